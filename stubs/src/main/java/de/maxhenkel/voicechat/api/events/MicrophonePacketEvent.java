// Stand-in for Simple Voice Chat's MicrophonePacketEvent: a player's microphone packet reached the server
// (no audio here); a listener can cancel it, which drops the packet.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public class MicrophonePacketEvent {
    private final VoicechatConnection sender;
    private boolean cancelled;

    public MicrophonePacketEvent(VoicechatConnection sender) {
        this.sender = sender;
    }

    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
