/*
 * Registers a Simple Voice Chat listener that cancels microphone packets from any player
 * MuteService reports as muted. The notice is not sent from inside the voice event; it is handed
 * to the player's server through method_5682().execute, where MuteService.voiceBlocked decides
 * whether to show it.
 */
package dev.bakumon.core;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import net.minecraft.class_3222;

/**
 * Drops any Simple Voice Chat microphone packet from a player currently
 * {@linkplain MuteService#isMuted(java.util.UUID) muted} via BanHammer, and tells them (throttled).
 */
public final class MuteVoicePlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "bakumon-core";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, event -> {
            VoicechatConnection sender = event.getSenderConnection();
            // Packets with no sender or no player pass through unchanged.
            if (sender == null || sender.getPlayer() == null) return;
            if (!MuteService.isMuted(sender.getPlayer().getUuid())) return;
            event.cancel(); // drop the packet
            Object playerEntity = sender.getPlayer().getPlayer();
            // The packet is already cancelled, so a player object that is not a class_3222 only
            // means no notice is sent.
            if (playerEntity instanceof class_3222 player) {
                player.method_5682().execute(() -> MuteService.voiceBlocked(player));
            }
        });
        BakumonCore.LOGGER.info("Voice chat mute enforcement active.");
    }
}
