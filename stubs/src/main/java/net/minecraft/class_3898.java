// Stand-in for Minecraft's ServerChunkLoadingManager (class_3898): only the accessor mixin's target.
package net.minecraft;

public class class_3898 {
}
