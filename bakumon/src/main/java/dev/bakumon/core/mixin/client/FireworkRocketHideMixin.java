package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.cosmetics.ClientCosmetics;

import net.minecraft.class_1671;
import net.minecraft.class_1937;
import net.minecraft.class_2394;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the visuals of firework rockets that {@link ClientCosmetics#hidesRocket} says to hide: the flight trail particles
 * spawned in {@code tick} (client world only) and the explosion effect played on status 17. Nothing else about the rocket
 * changes.
 */
@Mixin(class_1671.class)
public abstract class FireworkRocketHideMixin {

  @Redirect(method = "tick", at = @At(value = "INVOKE",
      target = "Lnet/minecraft/world/World;addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)V"))
  private void bakumon$trail(class_1937 world, class_2394 particle, double x, double y,
      double z, double vx, double vy, double vz) {
    // When field_9236 is false the particle call is always forwarded. Only the other case consults
    // hidesRocket.
    if (!world.field_9236
        || !ClientCosmetics.hidesRocket((class_1671) (Object) this)) {
      world.method_8406(particle, x, y, z, vx, vy, vz);
    }
  }

  @Inject(method = "handleStatus", at = @At("HEAD"), cancellable = true)
  private void bakumon$noBurst(byte status, CallbackInfo ci) {
    // Only this status is cancelled. Every other status still reaches the rocket's own handler.
    if (status == 17/* the rocket's explosion status */
        && ClientCosmetics.hidesRocket((class_1671) (Object) this)) {
      ci.cancel();
    }
  }
}
