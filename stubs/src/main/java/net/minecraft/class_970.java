// Stand-in for Minecraft's ArmorFeatureRenderer (class_970): the armour layer, a mixin target only.
package net.minecraft;

public class class_970 {
}
