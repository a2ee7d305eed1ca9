// Stand-in for Minecraft's TextContent (class_7417): the part of a text before its siblings.
package net.minecraft;

public interface class_7417 {
    /** The content as plain text. */
    String asString();
}
