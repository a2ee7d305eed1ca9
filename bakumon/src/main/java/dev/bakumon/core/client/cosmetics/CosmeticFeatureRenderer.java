package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.cosmetics.CosmeticDef;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;

import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * One per player-model renderer. Draws the GeckoLib model of every worn cosmetic it can
 * render directly through a {@link CosmeticRenderer}.
 */
public final class CosmeticFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
	/**
	 * Keys are "uuid|id", or "preview|key|uuid|id" in preview, so preview animation state never
	 * mixes with the worn one and each preview key gets its own.
	 */
	private static final Map<String, CosmeticAnimatable> ANIMATABLES = new ConcurrentHashMap<>();
	/**
	 * Holds ids already warned about; "id!" marks render failures separately from missing models.
	 * Each logs once until clearCaches.
	 */
	private static final Set<String> WARNED = new HashSet<>();

	/** Drop cached animatables and logged warnings. */
	static void clearCaches() {
		ANIMATABLES.clear();
		WARNED.clear();
	}

	private final CosmeticRenderer renderer = new CosmeticRenderer();

	public CosmeticFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
		super(context);
	}

	@Override
	public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light,
			class_742 player, float limbAngle, float limbDistance, float tickDelta, float animationProgress,
			float headYaw, float headPitch) {
		List<String> worn = ClientCosmetics.wornForRender(player.method_5667());
		boolean preview = ClientCosmetics.previewing(player.method_5667());
		if (worn.isEmpty() || player.method_5767() || player.method_7325()) {
			return;
		}
		var client = class_310.method_1551();
		// The local player and previews skip the distance cap.
		if (!preview && client.field_1724 != null && player != client.field_1724
				&& player.method_5858(client.field_1724) > ClientCosmetics.RENDER_DISTANCE * ClientCosmetics.RENDER_DISTANCE) {
			return;
		}

		for (String id : worn) {
			CosmeticDef def = ClientCosmetics.def(id);
			// Handheld skins aren't drawn here; other skin cosmetics only where the armor
			// check lets them show, and always in preview.
			if (def == null || CosmeticDef.isHandheldSkin(def.slot)
					|| (CosmeticDef.isSkin(def.slot) && !preview && !SkinRender.armorSkinShows(player, def))) {
				continue;
			}
			// Skip until the cosmetic's model is loaded.
			if (!GeckoLibCache.getBakedModels().containsKey(CosmeticModel.geo(id))) {
				if (WARNED.add(id)) {
					BakumonCore.LOGGER.warn("Cosmetics: model for {} isn't loaded yet (cosmetics pack not applied?).", id);
				}
				continue;
			}
			CosmeticAnimatable animatable = ANIMATABLES.computeIfAbsent(
					(preview ? "preview|" + ClientCosmetics.previewKey() + "|" : "") + player.method_5667() + "|" + id,
					key -> new CosmeticAnimatable(player.method_5667(), id, preview));
			// Exceptions are caught per cosmetic, so the remaining worn cosmetics still draw.
			try {
				renderer.render(matrices, vertexConsumers, light, tickDelta, animatable, def, method_17165());
			} catch (RuntimeException e) {
				// A broken cosmetic model must never take the player's entity render down with it.
				if (WARNED.add(id + "!")) {
					BakumonCore.LOGGER.error("Cosmetics: rendering {} failed; it's skipped from now on this session.", id, e);
				}
			}
		}
	}
}
