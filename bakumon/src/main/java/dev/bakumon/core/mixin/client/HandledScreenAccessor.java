package dev.bakumon.core.mixin.client;

import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor exposing a handled screen's container-panel layout: the {@code x}/{@code y} origin, the {@code
 * backgroundWidth}/{@code backgroundHeight} panel size, and the currently hovered {@code focusedSlot} (read-only).
 */
@Mixin(class_465.class)
public interface HandledScreenAccessor {

  @Accessor("x")
  int bakumon$x();

  @Accessor("y")
  int bakumon$y();

  @Accessor("backgroundWidth")
  int bakumon$backgroundWidth();

  @Accessor("backgroundHeight")
  int bakumon$backgroundHeight();

  /**
   * All five are getters only, each reading the field's value at call time. No setter is
   * generated, so the layout cannot be changed here.
   */
  @Accessor("focusedSlot")
  class_1735 bakumon$focusedSlot();
}
