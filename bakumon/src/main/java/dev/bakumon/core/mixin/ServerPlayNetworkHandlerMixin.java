/*
 * Hooks the start of both command-execution paths in class_3244 and cancels the call when
 * MuteService.blockCommand returns true.
 */
package dev.bakumon.core.mixin;

import dev.bakumon.core.MuteService;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7635;
import net.minecraft.class_9449;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ミュートされたプレイヤーのコマンド実行（署名なし・署名付きの両方）を抑止する。
 */
@Mixin(class_3244.class)
public abstract class ServerPlayNetworkHandlerMixin {

    @Shadow public class_3222 field_14140;

    /**
     * Cancelling at HEAD returns before the original body runs, so the command never executes.
     */
    @Inject(method = "executeCommand", at = @At("HEAD"), cancellable = true)
    private void bakumon$blockMutedCommand(String command, CallbackInfo ci) {
        if (MuteService.blockCommand(this.field_14140, command)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleCommandExecution", at = @At("HEAD"), cancellable = true)
    private void bakumon$blockMutedSignedCommand(class_9449 packet, class_7635 acknowledgment, CallbackInfo ci) {
        // The signed path takes the command text from the packet via comp_2532, so both paths run
        // the same check.
        if (MuteService.blockCommand(this.field_14140, packet.comp_2532())) {
            ci.cancel();
        }
    }
}
