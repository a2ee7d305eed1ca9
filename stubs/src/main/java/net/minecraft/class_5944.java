// Stand-in for Minecraft's ShaderProgram (class_5944): a named shader that is never compiled.
package net.minecraft;

public class class_5944 {
}
