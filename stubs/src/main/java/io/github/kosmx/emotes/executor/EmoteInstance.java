// Stand-in for Emotecraft's EmoteInstance: holds the loaded config.
package io.github.kosmx.emotes.executor;

import io.github.kosmx.emotes.common.SerializableConfig;
import io.github.kosmx.emotes.server.config.Serializer;

public final class EmoteInstance {
    public static SerializableConfig config = Serializer.loadConfig();

    private EmoteInstance() {
    }
}
