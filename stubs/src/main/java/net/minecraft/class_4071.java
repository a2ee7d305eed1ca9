// Stand-in for Minecraft's Overlay (class_4071): what covers the whole window, such as the loading overlay
// of a resource reload (reloads here finish at once, so none is ever shown).
package net.minecraft;

public abstract class class_4071 {
}
