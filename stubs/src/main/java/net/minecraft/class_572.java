// Stand-in for Minecraft's BipedEntityModel (class_572): head, body, arms and legs at their rest pivots.
package net.minecraft;

public class class_572<T extends class_1309> extends class_583<T> {
    /** head */
    public final class_630 field_3398 = new class_630(class_5603.method_32090(0, 0, 0));
    /** body */
    public final class_630 field_3391 = new class_630(class_5603.method_32090(0, 0, 0));
    /** rightArm */
    public final class_630 field_3401 = new class_630(class_5603.method_32090(-5, 2, 0));
    /** leftArm */
    public final class_630 field_27433 = new class_630(class_5603.method_32090(5, 2, 0));
    /** rightLeg */
    public final class_630 field_3392 = new class_630(class_5603.method_32090(-1.9f, 12, 0));
    /** leftLeg */
    public final class_630 field_3397 = new class_630(class_5603.method_32090(1.9f, 12, 0));
}
