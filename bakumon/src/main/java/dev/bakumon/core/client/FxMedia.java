/*
 * Plays sound and banner effects chosen by a type string. "sound" plays one sound, "banner" shows
 * a banner and may play an attached sound object, "banner_clear" removes one banner by id, and any
 * other type is ignored. A sound comes in one of two forms: a "media" name is turned into a path
 * under MEDIA_NAMESPACE and played through MediaSound, while an "id" is looked up as a registered
 * sound event. Missing volume and pitch fall back to 1, and a missing category uses the name
 * "master".
 */
package dev.bakumon.core.client;

import com.google.gson.JsonObject;

import dev.bakumon.core.client.ui.UiBanners;

import java.util.Locale;

import net.minecraft.class_1102;
import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_5862;
import net.minecraft.class_7923;

public final class FxMedia {
    public static final String MEDIA_NAMESPACE = "bakumon_cosmetics";

    private FxMedia() {
    }

    static void handle(class_310 client, String type, JsonObject fx) {
        switch (type) {
            case "sound" -> sound(client, fx);
            case "banner" -> {
                UiBanners.show(fx);
                // The pattern match doubles as a guard, so a missing or non-object "sound" entry
                // plays nothing.
                if (fx.get("sound") instanceof JsonObject sound) {
                    sound(client, sound);
                }
            }
            // A banner_clear without an id passes an empty string on to UiBanners.clear.
            case "banner_clear" -> UiBanners.clear(fx.has("id") ? fx.get("id").getAsString() : "");
            default -> {
            }
        }
    }

    static void sound(class_310 client, JsonObject fx) {
        float volume = fx.has("volume") ? fx.get("volume").getAsFloat() : 1f;
        float pitch = fx.has("pitch") ? fx.get("pitch").getAsFloat() : 1f;
        class_3419 category = category(fx.has("category") ? fx.get("category").getAsString() : "master");
        // "media" takes priority, so when it is present any "id" is ignored.
        if (fx.has("media")) {
            // The name is lowercased and every other character becomes "_". A trailing ".ogg" is
            // dropped, since the sound entry adds the extension itself. For example, "Win
            // Fanfare!.ogg" becomes bakumon_cosmetics:media/win_fanfare_.
            String name = fx.get("media").getAsString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_")
                    .replaceAll("\\.ogg$", "");
            client.method_1483().method_4873(new MediaSound(
                    class_2960.method_60655(MEDIA_NAMESPACE, "media/" + name), category, volume, pitch));
            return;
        }
        class_2960 id = class_2960.method_12829(fx.has("id") ? fx.get("id").getAsString() : "");
        // A null parse result drops the effect without a sound or an error.
        if (id == null) {
            return;
        }
        // An unregistered id still plays, because a sound event is built on the spot from the id
        // instead of failing the lookup.
        class_3414 event = class_7923.field_41172.method_17966(id).orElse(class_3414.method_47908(id));
        client.method_1483().method_4873(new class_1109(
                event.method_14833(), category, volume, pitch, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
    }

    /**
     * Names match case-insensitively, so "MUSIC" and "music" pick the same category; an unknown
     * name falls back to field_15250.
     */
    private static class_3419 category(String name) {
        for (class_3419 category : class_3419.values()) {
            if (category.method_14840().equalsIgnoreCase(name)) {
                return category;
            }
        }
        return class_3419.field_15250;
    }

    static void clear() {
        UiBanners.clearAll();
    }

    private static final class MediaSound extends class_1102 {
        MediaSound(class_2960 id, class_3419 category, float volume, float pitch) {
            super(id, category, class_1113.method_43221());
            this.field_5442 = volume;
            this.field_5441 = pitch;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
        }

        @Override
        public class_1146 method_4783(class_1144 manager) {
            // Builds a one-entry set from this sound's own id instead of looking the id up, so
            // each media name maps straight to a single entry at that path.
            class_1146 set = new class_1146(this.field_5448, null);
            set.method_4885(new class_1111(this.field_5448,
                    class_5862.method_33908(1f),
                    class_5862.method_33908(1f),
                    1,
                    class_1111.class_1112.field_5474,
                    true,
                    false,
                    16));
            this.field_5444 = set.method_4887(class_5819.method_43047());
            return set;
        }
    }
}
