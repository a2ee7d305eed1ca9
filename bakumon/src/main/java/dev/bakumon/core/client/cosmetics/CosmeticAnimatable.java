package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.cosmetics.CosmeticDef;

import java.util.UUID;

import net.minecraft.class_310;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Per-(player, cosmetic) GeckoLib animatable. Its controller plays the clip mapped to the
 * wearer's state from {@link ClientCosmetics#state} and forwards sound and particle keyframes
 * to {@link ClientCosmetics}. A player with several cosmetics runs an independent animation per model.
 */
public final class CosmeticAnimatable implements GeoAnimatable {
	/**
	 * Captured once at class load and shared, so every cosmetic animates on the same clock.
	 */
	private static final long CLOCK_START_NANOS = System.nanoTime();

	final UUID player;

	final String id;

	/** Preview runs states off the local preview state instead of server state. */
	final boolean preview;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	CosmeticAnimatable(UUID player, String id, boolean preview) {
		this.player = player;
		this.id = id;
		this.preview = preview;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
		// The third argument is GeckoLib's transition length in ticks, used when blending between
		// clips.
		registrar.add(new AnimationController<>(this, "state", 3, state -> {
			CosmeticDef def = ClientCosmetics.def(this.id);
			// A still cosmetic stays at its rest pose; any state clips it declares are ignored.
			if (def == null || (def.placement != null && def.placement.still)) {
				return PlayState.STOP;
			}
			String current = this.preview ? ClientCosmetics.previewState() : ClientCosmetics.state(this.player).state();
			// An unmapped state falls back to the "idle" clip; with neither, the controller stops.
			String anim = def.states.getOrDefault(current, def.states.get("idle"));
			if (anim == null) {
				return PlayState.STOP;
			}
			// jump plays once outside preview; every other state loops
			RawAnimation raw = "jump".equals(current) && !this.preview
					? RawAnimation.begin().thenPlay(anim)
					: RawAnimation.begin().thenLoop(anim);
			return state.setAndContinue(raw);
		})
				.setSoundKeyframeHandler(sound -> {
					// Preview animatables emit no sounds or particles.
					if (!this.preview) {
						ClientCosmetics.effectSound(this.player, sound.getKeyframeData().getSound());
					}
				})
				.setParticleKeyframeHandler(particle -> {
					if (!this.preview) {
						ClientCosmetics.effectParticle(this.player, this.id,
								particle.getKeyframeData().getEffect(), particle.getKeyframeData().getLocator());
					}
				}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public double getTick(Object renderState) {
		// wall-clock ticks (20 per second) since class load; 0 while no world is loaded
		var client = class_310.method_1551();
		// 5.0e7 ns is one twentieth of a second, so 1 s elapsed reads as tick 20.
		return client.field_1687 == null ? 0 : (System.nanoTime() - CLOCK_START_NANOS) / 5.0e7;
	}
}
