// Stand-in for Minecraft's Camera (class_4184): a camera at the world origin looking straight ahead.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private final class_243 pos = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();

    /** getPos */
    public class_243 method_19326() {
        return pos;
    }

    /** getRotation */
    public Quaternionf method_23767() {
        return rotation;
    }
}
