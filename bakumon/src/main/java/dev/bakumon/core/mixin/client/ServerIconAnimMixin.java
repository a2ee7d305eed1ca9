/*
 * Mixin on a server list entry that swaps in Bakumon branding for servers Branding recognizes.
 * Before vanilla draws an entry's icon, Branding may draw its own 32px icon and cancel vanilla's.
 * When render wraps the server's own MOTD object, MotdCycle's current line takes its place;
 * require = 0 lets the mixin load even if that wrapLines call is not found.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.branding.Branding;
import dev.bakumon.core.client.branding.MotdCycle;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4267;
import net.minecraft.class_5348;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server list: animated server icon + the MOTD cycler. */
@Mixin(class_4267.class_4270.class)
public abstract class ServerIconAnimMixin {

    @Shadow @Final private class_642 field_19120; // `server`

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void bakumon$animatedIcon(class_332 context, int x, int y, class_2960 textureId, CallbackInfo ci) {
        // Servers Branding does not recognize keep the vanilla icon.
        if (!Branding.isBakumonServer(field_19120.field_3761)) return;
        // Cancels only when Branding reports it drew, so a false result falls back to the vanilla
        // texture.
        if (Branding.drawServerIcon(context, x, y, 32)) ci.cancel();
    }

    // When the server's MOTD is wrapped for rendering, swap in the cycler line.
    @ModifyArg(method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/font/TextRenderer;wrapLines(Lnet/minecraft/text/StringVisitable;I)Ljava/util/List;"),
            index = 0,
            require = 0)
    private class_5348 bakumon$motdCycle(class_5348 text) {
        // Identity comparison: only the exact MOTD object is replaced, and any other text wrapped
        // in render passes through unchanged.
        if (text != field_19120.field_3757) return text;
        class_2561 shown = MotdCycle.current(field_19120);
        // With no cycler line available, the vanilla MOTD is kept.
        return shown != null ? shown : text;
    }
}
