package dev.bakumon.core.client.emotes;

import com.google.gson.JsonParser;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.EmoteSyncPayloads;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.main.EmoteHolder;
import io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Installs the server's emotes into Emotecraft's own registry, so they play
 * without each player installing them. The server first sends a manifest of
 * file names and hashes; whatever isn't cached yet is requested and arrives
 * as raw bytes.
 *
 * Bytes are cached in the game directory by the SHA-1 of their content; a
 * changed file gets a new hash and is downloaded again.
 */
public final class EmoteSyncClient {
	/**
	 * Files are named <sha1>.json and, when there is an icon, <sha1>.png.
	 */
	private static final Path CACHE = FabricLoader.getInstance().getGameDir()
			.resolve("bakumon-core").resolve("emote-cache");
	/** Everything we added, so it can be removed again on disconnect. */
	private static final Set<UUID> ADDED = new HashSet<>();

	private EmoteSyncClient() {}

	public static void register() {
		// Without Emotecraft no receivers are registered, so manifest and data packets are never
		// handled.
		if (!EmoteWheelClient.emotecraft()) return;
		ClientPlayNetworking.registerGlobalReceiver(EmoteSyncPayloads.Manifest.ID,
				(payload, context) -> manifest(payload.json()));
		ClientPlayNetworking.registerGlobalReceiver(EmoteSyncPayloads.Data.ID,
				(payload, context) -> data(payload));
		// the server is gone: remove what we added, nothing more
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
				client.execute(EmoteSyncClient::forget));
	}

	private static void manifest(String json) {
		List<String> missing = new ArrayList<>();
		int cached = 0;
		try {
			for (var element : JsonParser.parseString(json).getAsJsonArray()) {
				var row = element.getAsJsonObject();
				String hash = row.get("h").getAsString();
				// The hash becomes a file name, so only 40 lowercase hex characters are accepted;
				// other rows are neither loaded nor requested.
				if (!hash.matches("[0-9a-f]{40}")) continue;
				String file = row.get("f").getAsString();
				Path jsonFile = CACHE.resolve(hash + ".json");
				Path iconFile = CACHE.resolve(hash + ".png");
				// A missing icon file is passed on as an empty array, which add treats as no icon.
				if (Files.isRegularFile(jsonFile)) {
					try {
						add(file, Files.readAllBytes(jsonFile),
								Files.isRegularFile(iconFile) ? Files.readAllBytes(iconFile) : new byte[0]);
						cached++;
						continue;
					} catch (IOException ignored) {
						// cache unreadable -> download
					}
				}
				missing.add(hash);
			}
		} catch (RuntimeException broken) {
			// A malformed row ends the whole manifest here; rows before it were already added from
			// the cache, rows after it are neither loaded nor requested.
			BakumonCore.LOGGER.warn("Emote sync: bad manifest from the server: {}", broken.toString());
			return;
		}
		BakumonCore.LOGGER.info("Emote sync: {} server emotes from the cache, {} to download.", cached, missing.size());
		if (!missing.isEmpty() && ClientPlayNetworking.canSend(EmoteSyncPayloads.Request.ID)) {
			// All missing hashes go in one request, comma-separated, and only when the server
			// accepts the request payload.
			ClientPlayNetworking.send(new EmoteSyncPayloads.Request(String.join(",", missing)));
		}
	}

	private static void data(EmoteSyncPayloads.Data payload) {
		// the hash is computed over the exact same bytes: a mismatch means a
		// transfer error or tampering, and nothing is loaded unchecked. Hash must be
		// 40 HEX: otherwise it's a filename we're NOT writing.
		if (!payload.hash().matches("[0-9a-f]{40}")
				|| !payload.hash().equals(sha1(payload.json(), payload.icon()))) {
			BakumonCore.LOGGER.warn("Emote sync: {} arrived damaged; skipped.", payload.file());
			return;
		}
		try {
			Files.createDirectories(CACHE);
			Files.write(CACHE.resolve(payload.hash() + ".json"), payload.json());
			// An empty icon writes no .png, matching the manifest's reading of a missing .png as
			// no icon.
			if (payload.icon().length > 0) {
				Files.write(CACHE.resolve(payload.hash() + ".png"), payload.icon());
			}
		} catch (IOException cacheFull) {
			BakumonCore.LOGGER.warn("Emote sync: couldn't cache {} ({}); it works this session only.",
					payload.file(), cacheFull.toString());
		}
		add(payload.file(), payload.json(), payload.icon());
	}

	/** Parses one animation file into the registry; icon attached. */
	private static void add(String file, byte[] json, byte[] icon) {
		List<KeyframeAnimation> animations;
		try {
			// One file can yield several animations; each is registered under its own UUID.
			animations = UniversalEmoteSerializer.readData(new ByteArrayInputStream(json), file);
		} catch (Exception bad) {
			// a broken emote file must not crash the client
			BakumonCore.LOGGER.warn("Emote sync: couldn't read {} ({}).", file, bad.toString());
			return;
		}
		for (KeyframeAnimation animation : animations) {
			UUID uuid = animation.getUuid();
			// never replace the player's own local emotes; our earlier additions
			// may be replaced
			var existing = EmoteHolder.list.get(uuid);
			if (existing != null && existing.fromInstance == null && !ADDED.contains(uuid)) continue;
			EmoteHolder holder = EmoteHolder.addEmoteToList(animation);
			if (icon.length > 0) {
				try {
					holder.assignIcon(new ByteArrayInputStream(icon));
				} catch (RuntimeException badIcon) {
					BakumonCore.LOGGER.warn("Emote sync: icon of {} unreadable ({}).", file, badIcon.toString());
				}
			}
			// Tracked even when it replaced our own earlier addition, so forget removes it by
			// UUID.
			ADDED.add(uuid);
		}
	}

	/** Removes everything we added from the registry again. */
	private static void forget() {
		for (UUID uuid : ADDED) EmoteHolder.list.remove(uuid);
		ADDED.clear();
	}

	/**
	 * Hashes the json bytes followed by the icon bytes; an empty icon adds nothing. The 20-byte
	 * digest prints as 40 lowercase hex characters, matching the checks above.
	 */
	private static String sha1(byte[] json, byte[] icon) {
		try {
			var digest = MessageDigest.getInstance("SHA-1");
			digest.update(json);
			digest.update(icon);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must support SHA-1, so this is not expected to throw.
			throw new IllegalStateException(impossible);
		}
	}
}
