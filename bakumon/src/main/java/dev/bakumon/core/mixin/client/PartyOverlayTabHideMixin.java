package dev.bakumon.core.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Cobblemon's party overlay while the tab list is open.
 * require = 0, so with Cobblemon absent the mixin simply doesn't apply.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.PartyOverlay")
public abstract class PartyOverlayTabHideMixin {
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void bakumon$hideUnderTabList(net.minecraft.class_332 context, net.minecraft.class_9779 tickCounter, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // This is the same tab test as the minimap hide but without the battle-view check, so the
        // overlay stays during battles.
        if (client.field_1755 == null && client.field_1690.field_1907.method_1434()) ci.cancel();
    }
}
