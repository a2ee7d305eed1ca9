// Stand-in for Minecraft's ClientLoginNetworkHandler (class_635): the login phase, only a type here.
package net.minecraft;

public class class_635 {
}
