/*
 * Runs before each EMI stack-provider registration and drops it when the screen class is the
 * vanilla beacon screen or any subclass of it.
 */
package dev.bakumon.core.mixin.client;

import dev.emi.emi.api.EmiStackProvider;

import net.minecraft.class_466;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps EMI from registering any stack provider for beacon screens (the vanilla beacon screen and its subclasses).
 */
@Pseudo
@Mixin(targets = "dev.emi.emi.registry.EmiRegistryImpl", remap = false)
public abstract class EmiBeaconGuardMixin {

  @Inject(method = "addStackProvider", at = @At("HEAD"), cancellable = true, remap = false,
      require = 0)
  private void bakumon$noBeaconProvider(Class<?> screen, EmiStackProvider<?> provider,
      CallbackInfo info) {
    // The null check comes first because isAssignableFrom throws on a null argument; a null screen
    // class falls through to EMI's own handling.
    if (screen != null && class_466.class.isAssignableFrom(screen)) {
      info.cancel();
    }
  }
}
