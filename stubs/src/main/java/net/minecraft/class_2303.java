// Stand-in for Minecraft's EntitySelectorReader (class_2303): only the mixin target; selectors are read by class_2300.
package net.minecraft;

public class class_2303 {
}
