package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.BadgeCycle;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@code DrawContext.drawHoverEvent}: when {@link BadgeCycle#tooltip} builds a tooltip for the hovered style, that
 * tooltip is drawn instead of the vanilla hover text; otherwise the vanilla hover event is drawn as usual. The hovered
 * text itself is drawn through {@link BadgeCycle#swap}, so its badges step along with the tooltip.
 */
@Mixin(class_332.class)
public abstract class BadgeCycleTooltipMixin {

  /**
   * Shadowed so the replacement tooltip goes through the same tooltip drawing, at the same x and y
   * as the hover text.
   */
  @Shadow
  public abstract void method_51434(class_327 textRenderer, List<class_2561> text, int x, int y);

  @Inject(method = "drawHoverEvent", at = @At("HEAD"), cancellable = true)
  private void bakumon$cycleBadges(class_327 textRenderer, class_2583 style, int x, int y,
      CallbackInfo info) {
    // A null result means there is no badge tooltip for this style. Nothing is cancelled and the
    // vanilla hover handling runs.
    var showing = BadgeCycle.tooltip(style);

    if (showing != null) {
      // Drawn before cancelling, so only this tooltip appears and the vanilla hover text is
      // skipped.
      method_51434(textRenderer, showing, x, y);
      info.cancel();
    }
  }

  @ModifyVariable(method = "drawText(Lnet/minecraft/client/font/TextRenderer;Lnet/minecraft/text/OrderedText;IIIZ)I",
      at = @At("HEAD"), argsOnly = true)
  private class_5481 bakumon$cycleGlyphs(class_5481 text) {
    return BadgeCycle.swap(text);
  }
}
