// Stand-in for Minecraft's ServerChunkManager (class_3215): only the chunk loading manager it holds.
package net.minecraft;

public class class_3215 {
    /** chunkLoadingManager */
    public final class_3898 field_17254 = new class_3898();
}
