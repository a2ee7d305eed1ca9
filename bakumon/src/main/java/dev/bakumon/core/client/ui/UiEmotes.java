package dev.bakumon.core.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bakumon.core.BakumonCore;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;
import io.github.kosmx.emotes.main.EmoteHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1664;
import net.minecraft.class_310;
import net.minecraft.class_745;
import net.minecraft.class_746;

/**
 * Plays Emotecraft emotes on UI previews. A throwaway puppet copy of the player is animated
 * directly through PlayerAnimator, the same engine Emotecraft uses.
 *
 * <p>PlayerAnimator is used via an {@link Animator} facade that's only reached after confirming
 * both mods exist. One puppet per preview slot, cached while its emote list stays the same, and
 * caught up to the elapsed time on each call. Anything going wrong just disables animated previews
 * rather than breaking the menu.
 */
final class UiEmotes {
    /** Both mods are required to touch PlayerAnimator at all. */
    private static final boolean AVAILABLE = FabricLoader.getInstance().isModLoaded("emotecraft")
            && FabricLoader.getInstance().isModLoaded("playeranimator");

    private static final Map<String, Puppet> PUPPETS = new HashMap<>();
    /**
     * Shared by every puppet. Once set, advance() and next() do nothing for all slots, and clear()
     * leaves it set.
     */
    private static boolean broken;

    private UiEmotes() {}

    /** Drop the puppets. */
    static void clear() {
        PUPPETS.clear();
    }

    /**
     * The puppet to draw for a preview slot (advanced to the current time), or {@code null} when
     * there's no player or world.
     */
    static class_745 puppet(class_310 mc, String key, JsonObject spec) {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        // The raw JSON text of the list only serves as a cache key for spotting a changed list. It
        // is "" when neither field is present.
        String list = spec.has("emotes") ? spec.get("emotes").toString()
                : spec.has("emote") ? spec.get("emote").toString() : "";
        Puppet puppet = PUPPETS.get(key);
        // Rebuild when the world has changed under the cached entity or the list text differs. A
        // changed "cycle" alone keeps the old puppet.
        if (puppet == null || puppet.entity.method_37908() != mc.field_1687 || !puppet.list.equals(list)) {
            puppet = new Puppet(mc, list, entries(spec),
                    spec.has("cycle") ? spec.get("cycle").getAsFloat() : 0f);
            PUPPETS.put(key, puppet);
        }
        puppet.advance();
        return puppet.entity;
    }

    /** Cycle a puppet's emote by hand: +1 for next, -1 for prev. */
    static void step(String key, int delta) {
        Puppet puppet = PUPPETS.get(key);
        if (puppet == null || puppet.emotes.isEmpty()) return;
        int n = puppet.emotes.size();
        // One back, because next() adds one. Example with n=3, index=0: delta -1 gives ((-2 % 3) +
        // 3) % 3 = 1, and next() lands on 2. Delta +1 gives 0, and next() lands on 1. The outer "+
        // n) % n" undoes Java's negative remainder.
        puppet.index = (((puppet.index + delta - 1) % n) + n) % n;
        puppet.next();
    }

    static int count(String key) {
        Puppet puppet = PUPPETS.get(key);
        return puppet == null ? 0 : puppet.emotes.size();
    }

    /** The currently-playing puppet emote's label ({@code ""} if none). */
    static String playing(String key) {
        Puppet puppet = PUPPETS.get(key);
        return puppet == null ? "" : puppet.label();
    }

    /** One playable emote: the id used to look it up, plus the name shown for it. */
    private record Entry(String id, String label) {}

    /**
     * The emotes to play. A plain string is both id and label; an object uses its {@code uuid}
     * (or {@code name}) as the id, with the name appended after {@code '|'} for a lookup by name,
     * and its {@code label} (or name, or id) as the label.
     */
    private static List<Entry> entries(JsonObject spec) {
        List<Entry> out = new ArrayList<>();
        JsonArray array = new JsonArray();
        if (spec.has("emotes") && spec.get("emotes").isJsonArray()) {
            array = spec.getAsJsonArray("emotes");
        } else if (spec.has("emote")) {
            array.add(spec.get("emote"));
        }
        for (JsonElement e : array) {
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                String id = o.has("uuid") ? o.get("uuid").getAsString()
                        : o.has("name") ? o.get("name").getAsString() : "";
                String label = o.has("label") ? o.get("label").getAsString()
                        : o.has("name") ? o.get("name").getAsString() : id;
                // Yields "uuid|name", "name|name" when there is no uuid, or plain "" when neither
                // is set. find() splits only at the first '|'.
                out.add(new Entry(id + (o.has("name") ? "|" + o.get("name").getAsString() : ""), label));
            } else if (e.isJsonPrimitive()) { // a plain id
                out.add(new Entry(e.getAsString(), e.getAsString()));
            }
        }
        return out;
    }

    /** A small client-side-only copy of the player, with its PlayerAnimator layer. Animator-typed
     * fields are held as {@code Object} so this class loads without the mods. */
    private static final class Puppet {
        final class_745 entity;
        final String list;
        final List<Entry> emotes;
        final float cycleSeconds;
        /**
         * -1 so that the first next() lands on index 0.
         */
        int index = -1;
        long started;
        int ticked;
        Object layer; // KeyframeAnimationPlayer, or null

        Puppet(class_310 mc, String list, List<Entry> emotes, float cycleSeconds) {
            this.list = list;
            this.emotes = emotes;
            this.cycleSeconds = cycleSeconds;
            class_746 self = mc.field_1724;
            this.entity = new class_745(mc.field_1687, self.method_7334()) {
                @Override
                public boolean method_7348(class_1664 part) {
                    // Asked of the current client player on every call, so the puppet follows that
                    // player's live settings. False when there is no player.
                    class_746 me = class_310.method_1551().field_1724;
                    return me != null && me.method_7348(part);
                }
            };
            this.entity.method_5814(self.method_23317(), self.method_23318(), self.method_23321());
            next();
        }

        /** The current emote's label, or {@code ""} when none is loaded. */
        String label() {
            return index >= 0 && index < emotes.size() ? emotes.get(index).label() : "";
        }

        /** Catch up on the elapsed ticks (at most 40 per call), moving to the next emote when the
         * current one's time is up. */
        void advance() {
            // With no layer loaded, nothing plays and the puppet never moves on by itself. step()
            // still retries.
            if (layer == null || broken) return;
            long now = System.currentTimeMillis();
            // 50 ms per tick (20 ticks a second). Example: after a 10 s stall, 200 ticks are due
            // but only 40 run this call, and the rest catch up over later calls.
            int target = (int) Math.min((now - started) / 50L, ticked + 40);
            try {
                while (ticked < target) {
                    Animator.tick(entity);
                    ticked++;
                }
                boolean done = !Animator.active(layer);
                int length = Animator.length(layer);
                /* A forced cycle time or, by default, the emote's own length plus a short pause,
                 * with a fallback so an infinite animation can't strand us on one emote. */
                int turn = cycleSeconds > 0 ? (int) (cycleSeconds * 20f)
                        : (length > 0 && length < 400) ? length + 10 : 120;
                // The ticked > 10 guard keeps a layer that hasn't reported active yet from being
                // skipped at once. Every emote gets at least 40 ticks.
                if ((done && ticked > 10) || ticked >= Math.max(40, turn)) next();
            } catch (RuntimeException | LinkageError error) {
                broken = true;
                BakumonCore.LOGGER.warn("Bakumon UI: emote previews off: {}", error.toString());
            }
        }

        /** Stop the current emote and start the next loadable one, cycling the whole list. */
        void next() {
            if (!AVAILABLE || broken || emotes.isEmpty()) return;
            try {
                if (layer != null) {
                    Animator.remove(entity, layer);
                    layer = null;
                }
                // Walk the list (one full pass, so a couple of unloadable ids don't stall it).
                for (int tries = 0; tries < emotes.size() && layer == null; tries++) {
                    index = (index + 1) % emotes.size();
                    layer = Animator.play(entity, emotes.get(index).id());
                }
                // Reset even when nothing loaded.
                started = System.currentTimeMillis();
                ticked = 0;
            } catch (RuntimeException | LinkageError error) {
                broken = true;
                BakumonCore.LOGGER.warn("Bakumon UI: emote previews off: {}", error.toString());
            }
        }
    }

    /** The only part that touches PlayerAnimator / Emotecraft — reached only behind AVAILABLE. */
    private static final class Animator {
        private static final int PRIORITY = 2000;

        static KeyframeAnimation find(String id) {
            // Limit 2 keeps any '|' inside the name.
            String[] parts = id.split("\\|", 2);
            String wanted = parts[0];
            String name = parts.length > 1 ? parts[1] : wanted;
            try { // by uuid first…
                // "" and other non-uuid strings throw here and fall through to the name searches.
                EmoteHolder holder = EmoteHolder.getEmoteFromUuid(UUID.fromString(wanted));
                if (holder != null && holder.emote != null) return holder.emote;
            } catch (IllegalArgumentException ignored) {
                // not a uuid
            }
            for (EmoteHolder holder : EmoteHolder.list) { // …then the loaded emotes, by name or uuid
                if (holder == null || holder.emote == null) continue;
                if (name.equalsIgnoreCase(holder.name.getString())
                        || name.equalsIgnoreCase(holder.emote.getName())
                        || wanted.equals(holder.emote.getUuid().toString())) {
                    return holder.emote;
                }
            }
            for (KeyframeAnimation emote : ClientEmoteAPI.clientEmoteList()) { // …then the API
                if (wanted.equals(String.valueOf(emote.getUuid())) || name.equalsIgnoreCase(emote.getName())) {
                    return emote;
                }
            }
            return null;
        }

        static Object play(class_745 entity, String id) {
            KeyframeAnimation emote = find(id);
            if (emote == null) return null;
            KeyframeAnimationPlayer player = new KeyframeAnimationPlayer(emote);
            PlayerAnimationAccess.getPlayerAnimLayer(entity).addAnimLayer(PRIORITY, player);
            return player;
        }

        static void remove(class_745 entity, Object layer) {
            PlayerAnimationAccess.getPlayerAnimLayer(entity).removeLayer((IAnimation) layer);
        }

        static void tick(class_745 entity) {
            PlayerAnimationAccess.getPlayerAnimLayer(entity).tick();
        }

        static boolean active(Object layer) {
            return ((KeyframeAnimationPlayer) layer).isActive();
        }

        static int length(Object layer) {
            KeyframeAnimation data = ((KeyframeAnimationPlayer) layer).getData();
            // -1 marks infinite; advance() treats any length of 0 or less as unknown.
            return data.isInfinite() ? -1 : data.getLength();
        }
    }
}
