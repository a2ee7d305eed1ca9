package dev.bakumon.core.mixin.client;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the protected name-tag helper so a second line can be drawn. */
@Mixin(class_897.class)
public interface EntityRendererInvoker {

    /**
     * Calls go through the renderer's own helper, so the player renderer's injection on that
     * helper fires again for each line drawn.
     */
    @Invoker("renderLabelIfPresent")
    void bakumon$renderLabel(class_1297 entity, class_2561 text, class_4587 poseStack, class_4597 buffer, int packedLight, float tickDelta);
}
