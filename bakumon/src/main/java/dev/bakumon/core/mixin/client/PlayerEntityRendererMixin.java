package dev.bakumon.core.mixin.client;

import dev.bakumon.core.PlayerMetaPayload;
import dev.bakumon.core.client.ClientMeta;

import net.minecraft.class_1007;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two-line name tag: the name line, with the badge line one step above it.
 * Both are drawn with the renderer's own label helper.
 */
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {

    /** Vertical offset between the name line and the badge line. */
    @Unique private static final double LINE_HEIGHT = 0.25;

    /** Set while our own label calls run, so they pass through to vanilla. */
    @Unique private static boolean bakumon$drawingLine = false;

    @Inject(method = "renderLabelIfPresent(Lnet/minecraft/client/network/AbstractClientPlayerEntity;"
            + "Lnet/minecraft/text/Text;Lnet/minecraft/client/util/math/MatrixStack;"
            + "Lnet/minecraft/client/render/VertexConsumerProvider;IF)V", at = @At("HEAD"), cancellable = true)
    private void bakumon$twoLineNametag(class_742 player, class_2561 text, class_4587 matrices,
                                        class_4597 vertexConsumers, int light, float tickDelta, CallbackInfo ci) {
        // Our own helper calls re-enter this injection, and returning here lets them reach the
        // vanilla drawing instead of recursing.
        if (bakumon$drawingLine) return;

        PlayerMetaPayload.Entry meta = ClientMeta.get(player.method_5667());
        // Players with no metadata keep the vanilla single-line tag.
        if (meta == null) return;

        EntityRendererInvoker self = (EntityRendererInvoker) this;

        bakumon$drawingLine = true;
        try {
            self.bakumon$renderLabel(player, ClientMeta.nameLine(meta), matrices, vertexConsumers, light, tickDelta);

            class_2561 badges = ClientMeta.badgeLine(meta);
            if (badges != null) {
                // The offset applies only to the badge line and is undone after it, so the
                // caller's matrices come back unchanged.
                matrices.method_22903();
                matrices.method_22904(0.0, LINE_HEIGHT, 0.0);
                self.bakumon$renderLabel(player, badges, matrices, vertexConsumers, light, tickDelta);
                matrices.method_22909();
            }
        } finally {
            // Cleared in finally so that an exception while drawing cannot leave every later label
            // skipping this injection.
            bakumon$drawingLine = false;
        }
        // Cancelled only after both lines are drawn, so vanilla does not add its own tag on top.
        ci.cancel();
    }
}
