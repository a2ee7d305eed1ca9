/*
 * Hooks a third-party elytra render layer on the client so that, for any entity whose UUID the
 * cosmetics lookup reports as wearing wings, that layer is skipped and only the wing cosmetic
 * shows.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.cosmetics.ClientCosmetics;

import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 装备了翅膀饰品的玩家：在 render() 开头取消 Elytra Slot 的鞘翅层渲染。
 * remap=false（目标类不属于 Minecraft）；require=0 使注入点缺失时不至崩溃。
 */
@Pseudo
@Mixin(targets = "com.illusivesoulworks.elytraslot.client.ElytraSlotLayer")
public abstract class ElytraSlotHideMixin {
    /**
     * The handler's parameters mirror the layer's render arguments, but only the entity is read,
     * once per render call.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void bakumon$hideUnderWings(
        class_4587 pMatrixStack,
        class_4597 pBuffer,
        int pPackedLight,
        class_1309 pLivingEntity,
        float pLimbSwing,
        float pLimbSwingAmount,
        float pPartialTicks,
        float pAgeInTicks,
        float pNetHeadYaw,
        float pHeadPitch,
        CallbackInfo ci) {
        UUID uuid = pLivingEntity.method_5667();
        // Cancelling here skips the whole layer for this entity only, while other entities still
        // render it normally.
        if (ClientCosmetics.wearsWings(uuid)) {
            ci.cancel();
        }
    }
}
