// Stand-in for Minecraft's FeatureRendererContext (class_3883): what a feature renderer draws on top of.
package net.minecraft;

public interface class_3883<T extends class_1297, M extends class_583<T>> {
    /** getModel */
    M method_4038();
}
