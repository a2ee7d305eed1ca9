// Stand-in for Emotecraft's ClientConfig: the client's config, here only the fast menu's emotes
// (10 pages of 8 slots, null for an empty slot).
package io.github.kosmx.emotes.main.config;

import io.github.kosmx.emotes.common.SerializableConfig;
import java.util.UUID;

public class ClientConfig extends SerializableConfig {
    public UUID[][] fastMenuEmotes = new UUID[10][8];
}
