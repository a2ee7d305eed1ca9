// Stand-in for Minecraft's QueryResponseS2CPacket (class_2924): the server-list status packet (a mixin target).
package net.minecraft;

public record class_2924(class_2926 metadata) {
    /** metadata */
    public class_2926 comp_1272() {
        return metadata;
    }
}
