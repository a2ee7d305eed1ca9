// Stand-in for Minecraft's PlayerRemoveS2CPacket (class_7828): takes players out of the tab list by UUID.
package net.minecraft;

import java.util.List;
import java.util.UUID;

public record class_7828(List<UUID> profileIds) implements class_2596 {
    public class_7828(class_2540 buf) {
        this(java.util.stream.Stream.generate(() -> class_4844.field_48453.decode(buf)).limit(buf.readInt()).toList());
    }

    @Override
    public void write(class_2540 buf) {
        buf.writeInt(profileIds.size());
        profileIds.forEach(id -> class_4844.field_48453.encode(buf, id));
    }
}
