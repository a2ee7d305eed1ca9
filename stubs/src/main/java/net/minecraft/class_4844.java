// Stand-in for Minecraft's Uuids (class_4844): the UUID packet codec.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.UUID;

public final class class_4844 {
    private class_4844() {
    }

    /** PACKET_CODEC: two longs */
    public static final class_9139<ByteBuf, UUID> field_48453 = class_9139.method_56438((id, buf) -> {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));
}
