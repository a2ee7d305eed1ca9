package dev.bakumon.core.mixin.client;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * FTB Library's Amecs key provider checks key modifiers on every mapping. A mapping that is not an Amecs mapping with key
 * modifiers (or any mapping when Amecs is absent) is treated as matching, and FTB's own check is skipped for it. Amecs
 * mappings still go through FTB's check. {@code require = 0}: with FTB absent or {@code matchModifier} renamed, nothing is
 * applied.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftblibrary.integration.fabric.keys.AmecsKeyProvider", remap = false)
public abstract class FtbAmecsKeyFixMixin {

  private static final String AMECS_MAPPING =
      "de.siphalor.amecs.key_modifiers.api.AmecsKeyMappingWithKeyModifiers";

  /**
   * Set only by a successful lookup. After a failed one it stays null, so the lookup is retried on
   * every call.
   */
  private static Class<?> amecsMapping;

  @Inject(method = "matchModifier", at = @At("HEAD"), cancellable = true, remap = false,
      require = 0)
  private void bakumon$vanillaMappingHasNoModifier(class_304 mapping,
      CallbackInfoReturnable<Boolean> cir) {
    if (amecsMapping == null) {
      try {
        amecsMapping = Class.forName(AMECS_MAPPING);
      } catch (ClassNotFoundException | LinkageError e) {
        // Amecs absent: no mapping can carry Amecs modifiers
        cir.setReturnValue(true);
        // This return is required because amecsMapping is still null, and the isInstance call
        // below would throw.
        return;
      }
    }
    // Amecs mappings leave cir unset, so they fall through to FTB's own modifier check.
    if (!amecsMapping.isInstance(mapping)) {
      // a plain mapping has no Amecs modifiers to match
      cir.setReturnValue(true);
    }
  }
}
