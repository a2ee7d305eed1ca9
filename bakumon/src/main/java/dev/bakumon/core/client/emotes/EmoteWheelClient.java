package dev.bakumon.core.client.emotes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.EmoteWheelPayload;
import dev.bakumon.core.client.ClientPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Client side of the emote wheel: keeps the owned-emotes data the server
 * sends, points Emotecraft's emote-list screens at the wheel and auto-fills
 * newly owned emotes onto it.
 */
public final class EmoteWheelClient {
	/** From the latest server packet; the screen and register() read these directly. */
	static volatile boolean enabled;
	/** The emotes the player owns, as the server listed them. */
	static volatile List<Emote> owned = List.of();
	/**
	 * Same ids as owned, for lookups; each of these fields is replaced by a new immutable copy,
	 * never changed in place.
	 */
	static volatile Set<UUID> ownedIds = Set.of();
	/** Packs the player doesn't own yet, for the "locked" overlay. */
	static volatile List<String> locked = List.of();
	/** Where packs can be bought, as the server words it. */
	static volatile String shopHint = "";
	/** Server default, used unless a player picks a preference on the wheel. */
	static volatile boolean serverAutoFill = true;
	/** The last auto-fill message and when it was made. */
	static volatile String notice;
	static volatile long noticeAt;

	/** Emotecraft's emote screens, matched by class name. */
	private static final String EMOTE_MENU = "io.github.kosmx.emotes.arch.screen.EmoteMenu";
	/**
	 * Matched by name only: if these class names change, the redirect no longer happens.
	 */
	private static final String FAST_MENU = "io.github.kosmx.emotes.arch.screen.ingame.FastMenuScreen";
	private static final String FULL_MENU = "io.github.kosmx.emotes.arch.screen.ingame.FullMenuScreen";

	private EmoteWheelClient() {}

	static boolean emotecraft() {
		return FabricLoader.getInstance().isModLoaded("emotecraft");
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(EmoteWheelPayload.ID, (payload, context) -> {
			boolean open;
			try {
				// read assigns enabled, autoFill and shopHint first, so a packet that fails later
				// still changes those while the lists keep their old values.
				open = read(JsonParser.parseString(payload.json()).getAsJsonObject());
			} catch (RuntimeException bad) {
				BakumonCore.LOGGER.warn("Emote wheel: bad data from the server: {}", bad.toString());
				return;
			}
			var client = context.client();
			// no Emotecraft -> no wheel: only tell the player when one was asked for
			if (!emotecraft()) {
				if (open && client.field_1724 != null) {
					client.field_1724.method_7353(class_2561
							.method_43470("The emote wheel editor needs Emotecraft.")
							.method_27692(class_124.field_1061), false);
				}
				return;
			}
			// Runs on every packet while enabled, not only when a wheel is asked for.
			if (enabled) {
				autoFill();
			}
			// Only one wheel at a time.
			if (open && enabled && !(client.field_1755 instanceof EmoteWheelScreen)) {
				client.method_1507(new EmoteWheelScreen(null));
			}
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Only these are reset; shopHint, the server auto-fill default and the notice stay as
			// they were.
			enabled = false;
			owned = List.of();
			ownedIds = Set.of();
			locked = List.of();
		});
		// Emotecraft only: while enabled, redirect the fast menu's "All Emotes"
		// button and Emotecraft's emote-list screens to the wheel.
		if (emotecraft()) {
			ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
				if (!enabled) return;
				String name = screen.getClass().getName();
				if (name.equals(FAST_MENU)) {
					redirectAllEmotesButton(client, screen);
				} else if (name.equals(FULL_MENU) || name.equals(EMOTE_MENU)) {
					// hand over to the wheel once this screen is up
					client.method_18858(() -> {
						// Only if that screen is still current, so nothing opens when the player
						// has already left it.
						if (client.field_1755 == screen) client.method_1507(new EmoteWheelScreen(null));
					});
				}
			});
		}
	}

	/** Swaps the fast menu's {@code emotecraft.emotelist} "All emotes" button for one that opens the wheel. */
	private static void redirectAllEmotesButton(class_310 client, class_437 screen) {
		List<class_339> buttons = Screens.getButtons(screen);
		// Iterates over a copy because the loop removes from and adds to the screen's list.
		for (var widget : List.copyOf(buttons)) {
			if (!(widget instanceof class_4185 old)) continue;
			// Matched by translation key, so the button is found in any language.
			if (!(old.method_25369().method_10851() instanceof class_2588 key)
					|| !key.method_11022().equals("emotecraft.emotelist")) continue;
			buttons.remove(widget);
			// Same label, position and size as the old button; it is appended at the end of the
			// widget list.
			buttons.add(class_4185
					.method_46430(old.method_25369(), b -> client.method_1507(new EmoteWheelScreen(null)))
					.method_46434(old.method_46426(), old.method_46427(), old.method_25368(), old.method_25364())
					.method_46436(class_7919.method_47407(
							class_2561.method_43470("Set up your wheel with the emotes you own")))
					.method_46431());
		}
	}

	/** Decodes one packet; returns whether a wheel should open now. */
	private static boolean read(JsonObject json) {
		// Absent keys default to: enabled true, autoFill true, shopHint empty, open false.
		enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
		serverAutoFill = !json.has("autoFill") || json.get("autoFill").getAsBoolean();
		shopHint = json.has("shopHint") ? json.get("shopHint").getAsString() : "";
		var emotes = new ArrayList<Emote>();
		var ids = new LinkedHashSet<UUID>();
		if (json.has("emotes") && json.get("emotes").isJsonArray()) {
			for (var e : json.getAsJsonArray("emotes")) {
				if (!e.isJsonObject()) continue;
				var o = e.getAsJsonObject();
				try {
					var id = UUID.fromString(o.get("id").getAsString());
					// Without a name, the first 8 characters of the UUID stand in, e.g.
					// "123e4567".
					var name = o.has("name") ? o.get("name").getAsString() : id.toString().substring(0, 8);
					var pack = o.has("pack") ? o.get("pack").getAsString() : "";
					var packName = o.has("packName") ? o.get("packName").getAsString()
							: (pack.isEmpty() ? "Free" : pack);
					if (ids.add(id)) emotes.add(new Emote(id, name, pack, packName));
				} catch (RuntimeException ignored) {
					// one bad entry must not lose the others
				}
			}
		}
		var lockedList = new ArrayList<String>();
		if (json.has("locked") && json.get("locked").isJsonArray()) {
			// Unlike emotes, a non-string entry here throws and fails the whole packet.
			json.getAsJsonArray("locked").forEach(e -> lockedList.add(e.getAsString()));
		}
		owned = List.copyOf(emotes);
		ownedIds = Set.copyOf(ids);
		locked = List.copyOf(lockedList);
		return json.has("open") && json.get("open").getAsBoolean();
	}

	/** This player's preference, falling back to the server's default. */
	static boolean autoFillOn() {
		Boolean mine = ClientPrefs.get().emoteAutoFill;
		// Null means this player hasn't chosen yet.
		return mine != null ? mine : serverAutoFill;
	}

	/** Remembers the choice: next time the wheel doesn't have to ask. */
	static void setAutoFill(boolean on) {
		var prefs = ClientPrefs.get();
		prefs.emoteAutoFill = on;
		prefs.save();
		if (on) autoFill();
	}

	/**
	 * Seen-state is per account, not global: two accounts on the same client
	 * shouldn't hide each other's new emotes. It is kept in a map in
	 * ClientPrefs, keyed by the account name, lowercased.
	 */
	private static String account() {
		// Locale.ROOT keeps lowercasing independent of the system language; "Steve" and "steve"
		// share one entry.
		return class_310.method_1551().method_1548().method_1676()
				.toLowerCase(Locale.ROOT);
	}

	/**
	 * Puts every owned emote that this account hasn't seen yet and that isn't
	 * on the wheel already into the first empty slots, until there's no room
	 * left, and tells the player what was added. Afterwards everything owned
	 * counts as seen; the prefs are only saved when something changed.
	 */
	static synchronized void autoFill() {
		var prefs = ClientPrefs.get();
		if (prefs.emoteWheelSeen == null) prefs.emoteWheelSeen = new HashMap<>();
		String account = account();
		List<String> seenList = prefs.emoteWheelSeen.get(account);
		Set<String> seen = seenList == null
				? new LinkedHashSet<>() : new LinkedHashSet<>(seenList);

		int added = 0;
		// Zero pages means Emotecraft's client config isn't available.
		if (autoFillOn() && EmotecraftWheel.pages() > 0) {
			for (var emote : owned) {
				if (seen.contains(emote.id().toString())) continue;
				if (EmotecraftWheel.find(emote.id()) != null) continue;
				var slot = EmotecraftWheel.firstEmpty();
				// Wheel full: the remaining unseen emotes are still marked seen below, so they
				// won't be placed later when room frees up.
				if (slot == null) break;
				EmotecraftWheel.set(slot[0], slot[1], emote.id());
				added++;
			}
			if (added > 0) {
				EmotecraftWheel.save();
				// E.g. 1 gives "Added 1 new emote", 3 gives "Added 3 new emotes".
				notice = "Added " + added + " new emote" + (added == 1 ? "" : "s") + " to your wheel.";
				noticeAt = System.currentTimeMillis();
				var client = class_310.method_1551();
				if (client.field_1724 != null) {
					client.field_1724.method_7353(class_2561
							.method_43470("\u2726 " + notice + " /bakumon emotes wheel to rearrange.")
							.method_27694(s -> s.method_36139(0xC9A7FF)), false);
				}
			}
		}

		// everything owned counts as seen from now on, including what was just added
		boolean changed = false;
		// With auto-fill off nothing is placed, yet every owned emote is marked seen; switching it
		// on later only places emotes owned after that.
		for (var e : owned) changed |= seen.add(e.id().toString());
		// seenList == null saves even with nothing owned, so the account gets an entry on its
		// first run.
		if (changed || seenList == null) {
			prefs.emoteWheelSeen.put(account, new ArrayList<>(seen));
			prefs.save();
		}
	}

	/** What one owned emote shows up as on the wheel: its name, and which pack sells it (or "Free"). */
	public record Emote(UUID id, String name, String pack, String packName) {}
}
