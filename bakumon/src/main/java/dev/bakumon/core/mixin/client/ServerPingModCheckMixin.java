package dev.bakumon.core.mixin.client;

import dev.bakumon.core.ModCheckPing;
import dev.bakumon.core.client.ModCheckClient;
import dev.bakumon.core.client.branding.MotdCycle;

import net.minecraft.class_2924;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client: takes the mod-check field out of a server list ping response and
 * hands it to the MOTD cycler and the mod check client.
 */
@Mixin(targets = "net.minecraft.client.network.MultiplayerServerListPinger$1")
public abstract class ServerPingModCheckMixin {
    /**
     * Server entry of the pinger's anonymous listener; the taken field is recorded against it.
     */
    @Shadow @Final class_642 field_3776; // ServerInfo

    /**
     * Runs at HEAD, before vanilla handles the response.
     */
    @Inject(method = "onResponse", at = @At("HEAD"))
    private void bakumonCore$modCheck(class_2924 packet, CallbackInfo ci) {
        // Only RuntimeExceptions are swallowed, so vanilla onResponse still runs after a failure
        // here.
        try {
            // Any failure here must not break vanilla pings.
            String field = ModCheckPing.take(packet.comp_1272());
            // The cycler and the mod check client receive the same value, in this order.
            MotdCycle.remember(field_3776, field);
            ModCheckClient.onPing(field_3776, field);
        } catch (RuntimeException ignored) { }
    }
}
