// Stand-in for Minecraft's PlayerAssociatedNetworkHandler (class_5629): only a type the tracker accessor names.
package net.minecraft;

public interface class_5629 {
}
