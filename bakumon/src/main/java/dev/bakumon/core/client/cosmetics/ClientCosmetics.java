package dev.bakumon.core.client.cosmetics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.client.cosmetics.snowstorm.Snowstorm;
import dev.bakumon.core.cosmetics.CosmeticDef;
import dev.bakumon.core.cosmetics.CosmeticsPayloads;
import dev.bakumon.core.mixin.client.FireworkRocketAccessor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1671;
import net.minecraft.class_2223;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_742;

/**
 * Client-side cosmetic state: definitions from the server, who wears what and their state, and
 * the GeckoLib render feature hooked onto the player renderer. Render distance is hard-capped.
 */
public final class ClientCosmetics {

	/**
	 * Static holder only; all state lives in the static fields below.
	 */
	private ClientCosmetics() {
	}

	private static final Gson GSON = new Gson();

	/** Replaced as a whole when the server sends definitions, so readers see a consistent view. */
	private static volatile Map<String, CosmeticDef> defs = Map.of();
	/**
	 * Absent key means the player wears nothing. Empty sets are removed rather than stored, so
	 * WORN.isEmpty() means nobody in view wears anything, which lets the tick loop and rocket
	 * check return early.
	 */
	private static final Map<UUID, List<String>> WORN = new ConcurrentHashMap<>();
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

	/** Hard render distance cap in blocks. Cosmetics never draw (and never compute) beyond it. */
	public static final double RENDER_DISTANCE = 64;

	public static void register() {
		// The list is parsed into a fresh map and swapped in only once it is complete. On any
		// parse failure, including a JSON null that makes the loop throw, the previous definitions
		// stay. With duplicate ids the later one wins.
		ClientPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.Defs.ID, (payload, ctx) -> {
			try {
				var list = GSON.<List<CosmeticDef>>fromJson(payload.json(),
						new TypeToken<List<CosmeticDef>>() {}.getType());
				Map<String, CosmeticDef> map = new ConcurrentHashMap<>();
				for (CosmeticDef d : list) {
					map.put(d.id, d);
				}
				defs = map;
				// Cached particle parses, icons and renderer caches may reflect the old
				// definitions, so they are dropped after the swap.
				PARSED.clear();
				CosmeticsScreen.clearIcons();
				CosmeticFeatureRenderer.clearCaches();
				SkinRender.clearCaches();
			} catch (RuntimeException e) {
				BakumonCore.LOGGER.warn("Cosmetics: bad definitions from the server: {}", e.toString());
			}
		});
		ClientPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.Worn.ID,
				(payload, ctx) -> {
					if (payload.ids().isEmpty()) {
						WORN.remove(payload.player());
					} else {
						// Stored as an immutable copy so later changes to the payload list can't
						// show through.
						WORN.put(payload.player(), List.copyOf(payload.ids()));
					}
				});
		ClientPlayNetworking.registerGlobalReceiver(CosmeticsPayloads.State.ID,
				(payload, ctx) -> STATES.put(payload.player(), new State(payload.state(), payload.since())));
		// Per-server wear, state and bone data are cleared on disconnect; defs is left as it is
		// here.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			WORN.clear();
			STATES.clear();
			PARSED.clear();
			BONES.clear();
			LAST_STATE.clear();
			CosmeticFeatureRenderer.clearCaches();
			SkinRender.clearCaches();
		});
		// The feature renderer references GeckoLib classes, so it is only constructed when
		// GeckoLib is loaded.
		if (FabricLoader.getInstance().isModLoaded("geckolib")) {
			LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
				if (renderer instanceof class_1007 playerRenderer) {
					helper.register(new CosmeticFeatureRenderer(playerRenderer));
				}
			});
		} else {
			BakumonCore.LOGGER.warn("Cosmetics: GeckoLib isn't installed; cosmetics won't render.");
		}
		ClientTickEvents.END_CLIENT_TICK.register(ClientCosmetics::particles);
		Snowstorm.register();
		GlowTextures.register();
		SecurePackClient.register();
	}

	public static CosmeticDef def(String id) {
		return defs.get(id);
	}

	public static List<String> worn(UUID player) {
		return WORN.getOrDefault(player, List.of());
	}

	/**
	 * Preview flag: holds the local player in a state and can show a cosmetic to try on.
	 * Only meaningful for the local player.
	 */
	private static volatile boolean previewing;
	private static volatile String previewState = "idle";
	/** A cosmetic to render for the local player during preview (null = their worn set). */
	private static volatile String previewTry;
	/** The {@code only} flag last passed to {@link #preview}. */
	private static volatile boolean previewOnly;
	/** Whose preview this is ({@code "main"} by default). */
	private static volatile String previewKey = "main";
	/** Effect strings parsed to particle types (empty = parse failed, don't retry). */
	private static final Map<String, Optional<class_2394>> PARSED = new ConcurrentHashMap<>();
	/** Live bone positions published by the renderer, for particle placement. */
	private static final Map<String, BonePos> BONES = new ConcurrentHashMap<>();
	/** Last state seen per player, to fire {@code burst} when it changes. */
	private static final Map<UUID, String> LAST_STATE = new ConcurrentHashMap<>();
	private static final class_5819 RANDOM = class_5819.method_43047();

	public static void preview(boolean on, String state, String tryOn) {
		preview(on, state, tryOn, false, "main");
	}

	/**
	 * Null state falls back to "idle" and null key to "main". A null tryOn means the local
	 * player's worn set is rendered.
	 */
	public static void preview(boolean on, String state, String tryOn, boolean only, String key) {
		previewing = on;
		previewState = state == null ? "idle" : state;
		previewTry = tryOn;
		previewOnly = only;
		previewKey = key == null ? "main" : key;
	}
	/** Whose preview is active. */
	static String previewKey() {
		return previewKey;
	}

	static boolean previewing(UUID player) {
		var client = class_310.method_1551();
		// True only for the local player's UUID; every other player renders normally during a
		// preview.
		return previewing && client.field_1724 != null && client.field_1724.method_5667().equals(player);
	}

	/** Whether the given entity is the local player while a preview is on. */
	public static boolean previewingEntity(class_1297 entity) {
		return previewing && entity != null && previewing(entity.method_5667());
	}

	static String previewState() {
		return previewState;
	}

	/** The wear list actually rendered: the tried-on cosmetics during preview, else worn. */
	static List<String> wornForRender(UUID player) {
		List<String> worn = worn(player);
		if (previewTry == null || !previewing(player)) {
			return worn;
		}
		// An empty try list falls back to the real worn set rather than rendering nothing.
		List<String> list = WardrobeClient.tryList(previewTry);
		return list.isEmpty() ? worn : list;
	}

	/** Diagnostic dump with defs, worn sets, and states. */
	static String report() {
		var client = class_310.method_1551();
		var self = client.field_1724 == null ? null : client.field_1724.method_5667();
		return "defs=" + defs.keySet()
				+ " worn=" + WORN
				+ " states=" + STATES
				+ " self=" + self
				+ " selfWearsWings=" + (self != null && wearsWings(self))
				+ " bones=" + BONES.size()
				+ " geckolib=" + FabricLoader.getInstance().isModLoaded("geckolib")
				+ " wardrobe.worn=" + WardrobeClient.worn
				+ " wardrobe.owned=" + WardrobeClient.owned;
	}

	/**
	 * Where an effect should appear: the bone's last drawn position when fresh (at most 2 ticks
	 * old), else the declared locator pivot or the per-slot fallback. {@code locator} names the
	 * bone the emitter rides on.
	 */
	public static class_243 effectPosition(UUID wearer, String id, String locator) {
		var client = class_310.method_1551();
		class_1657 player = client.field_1687 == null ? null : client.field_1687.method_18470(wearer);
		// Null when there is no world or the wearer isn't a loaded class_742; callers must handle
		// null.
		if (!(player instanceof class_742 remote)) {
			return null;
		}
		// The bone this emitter moves on; empty = not bone-driven, fall back to a fixed slot.
		String bone = locator == null || locator.isEmpty() ? "" : locator;
		// BONES keys are "uuid|cosmeticId|bone", written by boneDrawn.
		BonePos pos = bone.isEmpty() ? null : BONES.get(wearer + "|" + id + "|" + bone);
		// Fresh means at most 2 world ticks old: a bone drawn at tick 100 is used up to tick 102.
		if (pos != null && client.field_1687.method_8510() - pos.time <= 2) {
			return pos.pos;
		}
		// A declared locator on an unattached or ground cosmetic whose bone hasn't drawn yet:
		// anchor at the locator's pivot height above the player's feet.
		CosmeticDef d = defs.get(id);
		if (d != null && d.locators != null && d.locators.containsKey(bone)
				&& (d.attach.isEmpty() || d.attach.contains("ground"))) {
			// Locator values are in sixteenths of a block. A pivot of 24 gives 1.5 blocks above
			// the feet, and the array needs at least two entries.
			double[] b = d.locators.get(bone);
			return new class_243(player.method_23317(), player.method_23318() + b[1] / 16.0, player.method_23321());
		}
		// Uses the first attach slot, or "back", which attachPoint treats like any unknown part.
		double[] point = attachPoint(remote, d != null && !d.attach.isEmpty() ? d.attach.get(0) : "back");
		return new class_243(point[0], point[1], point[2]);
	}

	public static Map<String, CosmeticDef> defs() {
		return defs;
	}

	public static State state(UUID player) {
		// Unknown players read as "idle" with since 0; the default is not stored.
		return STATES.getOrDefault(player, new State("idle", 0));
	}

	/** Whether this player currently wears any winged cosmetic (also used to hide their rockets). */
	public static boolean wearsWings(UUID player) {
		// Uses the render list, so a wing cosmetic tried on in preview counts too.
		List<String> ids = wornForRender(player);
		if (ids == null) {
			return false;
		}
		for (String id : ids) {
			CosmeticDef def = defs.get(id);
			if (def != null && "wings".equals(def.slot)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a client-side firework rocket is hidden because its shooter wears wings. */
	public static boolean hidesRocket(class_1671 rocket) {
		// With nobody wearing anything, the tracked data is never read.
		if (WORN.isEmpty() || !rocket.method_37908().field_9236) {
			return false;
		}
		OptionalInt shooter = rocket.method_5841()
				.method_12789(FireworkRocketAccessor.bakumon$shooterId());
		// An empty value means no shooter id is recorded, so the rocket is never hidden.
		if (shooter.isEmpty()) {
			return false;
		}
		var entity = rocket.method_37908().method_8469(shooter.getAsInt());
		return entity instanceof class_1657 player && wearsWings(player.method_5667());
	}

	static boolean tracksBone(CosmeticDef def, String bone) {
		// Requires def.particles to be non-null.
		for (CosmeticDef.Particle particle : def.particles) {
			if (bone.equals(particle.bone)) {
				return true;
			}
		}
		return false;
	}

	static void boneDrawn(UUID player, String id, String bone, class_243 pos) {
		var client = class_310.method_1551();
		if (client.field_1687 != null) {
			// Timestamps use world time, matching the 2-tick freshness checks and the 100-tick
			// prune.
			BONES.put(player + "|" + id + "|" + bone, new BonePos(pos, client.field_1687.method_8510()));
		}
	}

	/**
	 * Play a keyframe sound at its wearer. {@code value} is {@code "namespace:path [volume] [pitch]"},
	 * with volume clamped to 2.0. Skipped beyond the render distance or when the wearer is invisible.
	 */
	static void effectSound(UUID wearer, String value) {
		var client = class_310.method_1551();
		class_1657 player = client.field_1687 == null ? null : client.field_1687.method_18470(wearer);
		if (player == null || value == null || value.isBlank() || client.field_1724 == null) {
			return;
		}
		// Squared distances avoid a square root: a 64-block cap compares against 4096.
		if (player.method_5858(client.field_1724) > RENDER_DISTANCE * RENDER_DISTANCE || player.method_5767()) {
			return;
		}
		String[] parts = value.trim().split("\\s+");
		class_2960 id = class_2960.method_12829(parts[0]);
		if (id == null) {
			return;
		}
		// Unparsable volume or pitch falls back to 1. "ns:path 3 0.5" plays at volume 2.0 and
		// pitch 0.5; pitch is not clamped.
		float volume = parts.length > 1 ? parseFloat(parts[1], 1f) : 1f;
		float pitch = parts.length > 2 ? parseFloat(parts[2], 1f) : 1f;
		// Played at the player's torso.
		client.field_1687.method_8486(player.method_23317(), player.method_23318() + 1.0, player.method_23321(),
				class_3414.method_47908(id),
				class_3419.field_15248, Math.min(volume, 2.0f), pitch, false);
	}

	private static float parseFloat(String s, float fallback) {
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Spawn a keyframe particle effect at its wearer, emitted from the bone named by
	 * {@code locator} (default "back"). Skipped beyond the render distance or when the wearer is
	 * invisible. Reuses the same bone + particle-type plumbing as the state-driven loop.
	 */
	static void effectParticle(UUID wearer, String id, String value, String locator) {
		// Effects Snowstorm knows are handed to it instead of spawning a vanilla particle.
		if (Snowstorm.find(defs.get(id), value) != null) {
			Snowstorm.keyframe(wearer, id, value, locator == null ? "" : locator);
			return;
		}
		var client = class_310.method_1551();
		class_1657 player = client.field_1687 == null ? null : client.field_1687.method_18470(wearer);
		if (!(player instanceof class_742 remote) || value == null || value.isBlank() || client.field_1724 == null) {
			return;
		}
		if (player.method_5858(client.field_1724) > RENDER_DISTANCE * RENDER_DISTANCE || player.method_5767()) {
			return;
		}
		// Optional trailing count: "minecraft:heart*4" emits four particles in one event (at most 10).
		String s = value.trim();
		int burst = 1;
		int star = s.lastIndexOf('*');
		// The '*' must have text before it and only digits after it. "minecraft:heart*25" becomes
		// 10 particles of "minecraft:heart". "a*" and "*4" are kept whole as the effect string.
		if (star > 0 && star < s.length() - 1 && s.substring(star + 1).chars().allMatch(Character::isDigit)) {
			burst = Math.min(10, Integer.parseInt(s.substring(star + 1)));
			s = s.substring(0, star).trim();
		}
		class_2394 effect = effect(client, s);
		if (effect == null) {
			return;
		}
		// The locator names the bone to emit from; an omitted locator falls back to "back".
		String bone = locator == null || locator.isBlank() ? "back" : locator;
		BonePos drawn = BONES.get(wearer + "|" + id + "|" + bone);
		double[] start = (drawn != null && client.field_1687.method_8510() - drawn.time <= 2)
				? new double[] {drawn.pos.field_1352, drawn.pos.field_1351, drawn.pos.field_1350}
				: attachPoint(remote, bone);
		// A slight spread so a burst reads as a puff rather than stacked on one pixel.
		for (int n = 0; n < burst; n++) {
			// Each axis jitters by at most ±0.05 blocks.
			client.field_1687.method_8406(effect,
					start[0] + (RANDOM.method_43058() - 0.5) * 0.1,
					start[1] + (RANDOM.method_43058() - 0.5) * 0.1,
					start[2] + (RANDOM.method_43058() - 0.5) * 0.1, 0, 0.01, 0);
		}
	}

	/** The particle an effect string names, or null if it can't be parsed. Cached per string. */
	private static class_2394 effect(class_310 client, String value) {
		// Failures are cached as empty, so a bad string is warned about once and not reparsed
		// until the caches are cleared. The first parse needs a loaded world.
		return PARSED.computeIfAbsent(value, v -> {
			try {
				return Optional.of(class_2223.method_9418(new StringReader(v),
						client.field_1687.method_30349()));
			} catch (CommandSyntaxException | RuntimeException e) {
				BakumonCore.LOGGER.warn("Cosmetics: particle \"{}\" can't be used: {}", v, e.getMessage());
				return Optional.empty();
			}
		}).orElse(null);
	}

	private static void particles(class_310 client) {
		// Also skips the prune below, so stale entries wait until someone wears something again.
		if (client.field_1687 == null || client.field_1724 == null || client.method_1493() || WORN.isEmpty()) {
			return;
		}
		long now = client.field_1687.method_8510();
		for (class_742 player : client.field_1687.method_18456()) {
			// Reads WORN directly, so preview try-ons never emit tick particles.
			List<String> ids = WORN.get(player.method_5667());
			if (ids == null || player.method_5767() || player.method_7325()) {
				continue;
			}
			boolean far = player.method_5858(client.field_1724) > RENDER_DISTANCE * RENDER_DISTANCE;
			if (far) {
				continue;
			}
			String state = state(player.method_5667()).state();
			// put returns the previous state; a different one (or none yet) means the state was just entered.
			boolean changed = !state.equals(LAST_STATE.put(player.method_5667(), state));

			// A small shared budget so many cosmetics can't drown rendering.
			double budget = 10.0;

			for (String id : ids) {
				CosmeticDef def = defs.get(id);
				if (def == null) {
					continue;
				}
				for (CosmeticDef.Particle particle : def.particles) {
					if (!particle.states.isEmpty() && !particle.states.contains(state)) {
						continue;
					}
					// A state change fires its burst, capped at 10.
					int count = changed ? Math.min(particle.burst, 10) : 0;
					double share = Math.min(particle.perSecond, budget);
					budget -= Math.max(share, 0);
					// There are 20 ticks per second, so a 10/s share gives a 0.5 chance each tick.
					if (share > 0 && RANDOM.method_43058() < (share / 20.0)) {
						count++;
					}
					if (count <= 0) {
						continue;
					}

					class_2394 type = effect(client, particle.type);
					if (type == null) {
						continue;
					}

					// Bone precedence: the particle's bone, then the first attach slot, then "back".
					String bone = particle.bone != null && !particle.bone.isEmpty()
							? particle.bone
							: (def.attach.isEmpty() ? "back" : def.attach.get(0));
					BonePos drawn = BONES.get(player.method_5667() + "|" + id + "|" + bone);
					double[] start = (drawn != null && now - drawn.time <= 2)
							? new double[]{drawn.pos.field_1352, drawn.pos.field_1351, drawn.pos.field_1350}
							: attachPoint(player, bone);
					// Offset or velocity arrays shorter than 3 are replaced whole by the defaults.
					double[] offset = particle.offset != null && particle.offset.length >= 3
							? particle.offset
							: new double[]{0.2, 0.2, 0.2};
					double[] velocity = particle.velocity != null && particle.velocity.length >= 3
							? particle.velocity
							: new double[]{0, 0.01, 0};
					for (int n = 0; n < count; n++) {
						// Each axis is uniform within ±offset around the start point.
						client.field_1687.method_8406(type,
								start[0] + (RANDOM.method_43058() * 2 - 1) * offset[0],
								start[1] + (RANDOM.method_43058() * 2 - 1) * offset[1],
								start[2] + (RANDOM.method_43058() * 2 - 1) * offset[2],
								velocity[0], velocity[1], velocity[2]);
					}
				}
			}
		}
		// prune caches of players who stopped rendering, every ~10 seconds
		if (now % 200 == 0) {
			BONES.values().removeIf(p -> now - p.time > 100);
			LAST_STATE.keySet().removeIf(id -> !WORN.containsKey(id));
		}
	}

	/** Fallback wearer positions in world coordinates. */
	private static double[] attachPoint(class_742 player, String part) {
		float yaw = player.field_6283 * (float) (Math.PI / 180.0);
		double x = player.method_23317();
		double y = player.method_23318();
		double z = player.method_23321();
		double behindX = class_3532.method_15374(yaw) * 0.3;
		double behindZ = -class_3532.method_15362(yaw) * 0.3;
		// "back" and any unknown part take the default: raised and pushed 0.3 blocks along the
		// body yaw. Heights are lowered when method_18276 is true.
		return switch (part) {
			case "head" -> new double[]{x, y + (player.method_18276() ? 1.45 : 1.75), z};
			case "left_arm", "right_arm" -> new double[]{x, y + 1.1, z};
			case "left_leg", "right_leg" -> new double[]{x, y + 0.4, z};
			case "ground" -> new double[]{x, y + 0.05, z};
			default -> new double[]{x + behindX, y + (player.method_18276() ? 1.0 : 1.3), z + behindZ};
		};
	}

	public record State(String state, long since) {
	}

	/**
	 * time is the world time when the bone was last drawn.
	 */
	private record BonePos(class_243 pos, long time) {
	}
}
