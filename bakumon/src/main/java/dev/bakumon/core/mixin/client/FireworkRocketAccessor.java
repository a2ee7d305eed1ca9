package dev.bakumon.core.mixin.client;

import java.util.OptionalInt;

import net.minecraft.class_1671;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the firework rocket's tracked shooter entity id (a static {@code TrackedData<OptionalInt>}).
 */
@Mixin(class_1671.class)
public interface FireworkRocketAccessor {

  @Accessor("SHOOTER_ENTITY_ID")
  static class_2940<OptionalInt> bakumon$shooterId() {
    // This body never runs once the accessor is applied; Mixin replaces it with the field read.
    throw new AssertionError();
  }
}
