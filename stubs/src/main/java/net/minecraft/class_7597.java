// Stand-in for Minecraft's ChatSuggestionsS2CPacket (class_7597): names the server adds to or removes from
// the client's chat completion pool.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_7597(class_7598 comp_886, List<String> comp_887) implements class_2596 {
    public class_7597(class_2540 buf) {
        this(class_7598.values()[buf.readByte()], read(buf));
    }

    private static List<String> read(class_2540 buf) {
        List<String> entries = new ArrayList<>();
        for (int n = buf.readInt(); n > 0; n--) entries.add(buf.method_19772());
        return entries;
    }

    @Override
    public void write(class_2540 buf) {
        buf.writeByte(comp_886.ordinal());
        buf.writeInt(comp_887.size());
        comp_887.forEach(buf::method_10814);
    }

    /** ChatSuggestionsS2CPacket.Action */
    public enum class_7598 {
        /** ADD */
        field_39802,
        /** REMOVE */
        field_39803
    }
}
