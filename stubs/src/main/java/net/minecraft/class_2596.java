// Stand-in for Minecraft's Packet (class_2596): a game packet the starts carry as a "packet" frame.
package net.minecraft;

public interface class_2596 {
    /** Writes the packet's fields; the frame names the packet by its class. */
    void write(class_2540 buf);
}
