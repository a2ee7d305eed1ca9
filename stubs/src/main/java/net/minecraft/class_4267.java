// Stand-in for Minecraft's MultiplayerServerListWidget (class_4267): only its server entry type, a mixin target.
package net.minecraft;

public class class_4267 {
    /** ServerEntry */
    public class class_4270 {
    }
}
