// Stand-in for Minecraft's ServerChunkLoadingManager (class_3898): no chunks are loaded, so no entity is tracked.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class class_3898 {
    /** Entity id to tracker; named as the accessor mixin reads it. */
    private final Int2ObjectMap<Object> entityTrackers = new Int2ObjectOpenHashMap<>();
}
