// Stand-in for Minecraft's BossBarHud (class_337): no boss bars are shown here.
package net.minecraft;

public class class_337 {
}
