package dev.bakumon.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * The set of players whose backpack is hidden from everyone — persistent per-world server state.
 *
 * <p>Clients are sent the full set when it changes (see {@link BackpackPayloads.Hidden}).
 */
final class BackpackVisibility extends class_18 {
	private static final String FILE_ID = "bakumon_hidden_backpacks";
	/**
	 * TYPE pairs the no-argument constructor, used when nothing is saved yet, with fromNbt for
	 * saved data.
	 */
	private static final class_18.class_8645<BackpackVisibility> TYPE =
			new class_18.class_8645<>(BackpackVisibility::new, BackpackVisibility::fromNbt, null);

	private final Set<UUID> hidden = new LinkedHashSet<>();

	static BackpackVisibility load(MinecraftServer server) {
		// Always read from the same server-level storage, so every dimension shares one set.
		return server.method_30002().method_17983().method_17924(TYPE, FILE_ID);
	}

	/**
	 * Entries that fail UUID parsing are logged and dropped, so one bad entry does not lose the
	 * rest. The set also collapses duplicate entries.
	 */
	private static BackpackVisibility fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
		BackpackVisibility state = new BackpackVisibility();
		// 8 is the NBT string tag type
		for (class_2520 element : nbt.method_10554("hidden", 8)) {
			try {
				state.hidden.add(UUID.fromString(element.method_10714()));
			} catch (IllegalArgumentException ignored) {
				BakumonCore.LOGGER.warn("Ignoring invalid hidden-backpack entry {}.", element.method_10714());
			}
		}
		return state;
	}

	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
		class_2499 list = new class_2499();
		// Written in insertion order, using the same text form that fromNbt parses back with
		// UUID.fromString.
		hidden.forEach(id -> list.add(class_2519.method_23256(id.toString())));
		nbt.method_10566("hidden", list);
		return nbt;
	}

	/** Set the flag; if it changed, persist it and push the new set to every connected client, otherwise resend it to this player. */
	void toggle(MinecraftServer server, class_3222 player, boolean hide) {
		// add and remove return false when the player is already in the requested state, so a
		// repeated toggle counts as no change.
		boolean changed = hide ? hidden.add(player.method_5667()) : hidden.remove(player.method_5667());
		// Only a real change is persisted and broadcast to all players. A repeat only resyncs the
		// requester, so its view cannot stay stale.
		if (changed) {
			method_80();
			server.method_3760().method_14571().forEach(this::send);
		} else {
			send(player);
		}
		player.method_7353(class_2561.method_43470(
				hide ? "Your backpack is hidden (for everyone, every join)." : "Your backpack is shown again.").method_27692(class_124.field_1080), true);
	}

	/** Push the current set to one client, if it can receive it. */
	void send(class_3222 player) {
		// Clients that cannot receive this payload are skipped rather than sent an unknown packet.
		if (ServerPlayNetworking.canSend(player, BackpackPayloads.Hidden.ID)) {
			// Copied so the payload holds a snapshot, not the live set that later toggles change.
			ServerPlayNetworking.send(player, new BackpackPayloads.Hidden(new ArrayList<>(hidden)));
		}
	}
}
