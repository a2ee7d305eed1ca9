// Stand-in for Minecraft's Profiler (class_3695): times sections of work; nothing here measures.
package net.minecraft;

public interface class_3695 {
}
