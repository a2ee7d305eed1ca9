package dev.bakumon.core.mixin.client;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the protected {@code Entity.setFlag}/{@code getFlag} entity flag methods.
 */
@Mixin(class_1297.class)
public interface EntityFlagInvoker {

  /**
   * No range check happens here. The flag index goes straight to setFlag.
   */
  @Invoker("setFlag")
  void bakumon$setFlag(int flag, boolean value);

  @Invoker("getFlag")
  boolean bakumon$getFlag(int flag);
}
