// Stand-in for Minecraft's DebugHud (class_340): the F3 screen, never shown here.
package net.minecraft;

public class class_340 {
    /** shouldShowDebugHud */
    public boolean method_53536() {
        return false;
    }
}
