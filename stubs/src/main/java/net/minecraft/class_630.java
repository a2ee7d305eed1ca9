// Stand-in for Minecraft's ModelPart (class_630): a part of an entity model with a pivot and a rotation,
// starting at its rest transform; it has no cubes.
package net.minecraft;

import org.joml.Quaternionf;

public final class class_630 {
    /** pivotX, pivotY, pivotZ (pixels) */
    public float field_3657, field_3656, field_3655;
    /** pitch, yaw, roll (radians) */
    public float field_3654, field_3675, field_3674;
    private final class_5603 rest;

    public class_630(class_5603 rest) {
        this.rest = rest;
        field_3657 = rest.field_27702;
        field_3656 = rest.field_27703;
        field_3655 = rest.field_27704;
        field_3654 = rest.field_27705;
        field_3675 = rest.field_27706;
        field_3674 = rest.field_27707;
    }

    /** getDefaultTransform */
    public class_5603 method_41921() {
        return rest;
    }

    /** rotate: moves the stack to the part's pivot and turns it by the part's rotation */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }
}
