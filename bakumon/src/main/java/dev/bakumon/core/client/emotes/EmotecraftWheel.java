package dev.bakumon.core.client.emotes;

import dev.bakumon.core.BakumonCore;

import io.github.kosmx.emotes.executor.EmoteInstance;
import io.github.kosmx.emotes.main.EmoteHolder;
import io.github.kosmx.emotes.main.config.ClientConfig;
import io.github.kosmx.emotes.server.config.Serializer;

import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Reads and writes Emotecraft's fast-menu grid directly: the UUID[pages][slots]
 * array in its client config.
 */
final class EmotecraftWheel {
	private EmotecraftWheel() {}

	/** Null when Emotecraft's config isn't its client config. */
	private static UUID[][] slots() {
		// The array itself is returned, so set writes straight into Emotecraft's config; nothing
		// is persisted until save.
		return EmoteInstance.config instanceof ClientConfig c ? c.fastMenuEmotes : null;
	}

	static int pages() {
		var s = slots();
		return s == null ? 0 : s.length;
	}

	static int slotsPerPage() {
		var s = slots();
		// Reads page 0 only; get, set and the searches check each page's own length.
		return s == null || s.length == 0 ? 0 : s[0].length;
	}

	static UUID get(int page, int slot) {
		var s = slots();
		return s == null || page < 0 || page >= s.length
				|| slot < 0 || slot >= s[page].length ? null : s[page][slot];
	}

	static void set(int page, int slot, UUID id) {
		var s = slots();
		if (s == null || page < 0 || page >= s.length || slot < 0 || slot >= s[page].length) return;
		s[page][slot] = id;
	}

	/** Where an emote currently sits on the grid ({@link #get}'s coordinates), or null. */
	static int[] find(UUID id) {
		var s = slots();
		if (s == null || id == null) return null;
		// Page-major scan: the first match wins, e.g. {0, 3} before {1, 0}.
		for (int page = 0; page < s.length; page++)
			for (int slot = 0; slot < s[page].length; slot++)
				if (id.equals(s[page][slot])) return new int[] {page, slot};
		return null;
	}

	/** First empty slot (page-major), or null: auto-fill stops here. */
	static int[] firstEmpty() {
		var s = slots();
		if (s == null) return null;
		for (int page = 0; page < s.length; page++)
			for (int slot = 0; slot < s[page].length; slot++)
				if (s[page][slot] == null) return new int[] {page, slot};
		return null;
	}

	/** Writes Emotecraft's config; a failure is only logged. */
	static void save() {
		try {
			Serializer.saveConfig();
		} catch (RuntimeException error) {
			BakumonCore.LOGGER.warn("Emote wheel: couldn't save Emotecraft's config: {}", error.toString());
		}
	}

	/** Whether Emotecraft's registry knows this emote. */
	static boolean known(UUID id) {
		return id != null && EmoteHolder.getEmoteFromUuid(id) != null;
	}

	/** Emotecraft's own name for the emote, or null. */
	static class_2561 name(UUID id) {
		var holder = id == null ? null : EmoteHolder.getEmoteFromUuid(id);
		return holder == null ? null : holder.name;
	}

	static class_2561 description(UUID id) {
		var holder = id == null ? null : EmoteHolder.getEmoteFromUuid(id);
		return holder == null ? null : holder.description;
	}

	/** What Emotecraft itself draws for this emote: its registered icon texture plus the source image's dimensions. */
	record Icon(class_2960 texture, int width, int height) {}

	/** Null = no icon known. */
	static Icon icon(UUID id) {
		var holder = id == null ? null : EmoteHolder.getEmoteFromUuid(id);
		if (holder == null) return null;
		try {
			var texture = holder.getIconIdentifier();
			// Both the registered texture and the source image are needed; missing either gives no
			// icon.
			if (texture == null || holder.nativeIcon == null) return null;
			class_1011 image = holder.nativeIcon.method_4525();
			// When the image object is null, 256 by 256 is reported.
			return new Icon(texture, image == null ? 256 : image.method_4307(), image == null ? 256 : image.method_4323());
		} catch (RuntimeException broken) {
			// a broken icon must never take the screen down with it
			return null;
		}
	}
}
