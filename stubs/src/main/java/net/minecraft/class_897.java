// Stand-in for Minecraft's EntityRenderer (class_897): the base of entity renderers; draws nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    /** renderLabelIfPresent: named as the invoker mixin calls it */
    protected void renderLabelIfPresent(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light, float tickDelta) {
    }
}
