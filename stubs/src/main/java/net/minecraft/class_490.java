// Stand-in for Minecraft's InventoryScreen (class_490): the player's inventory; drawing entities draws nothing here.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class class_490 extends class_465<class_1703> {
    protected class_490(class_1703 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    /** drawEntity: a living entity at a point of the screen; no graphics, so nothing is drawn */
    public static void method_48472(class_332 context, float x, float y, float size, Vector3f offset,
                                    Quaternionf rotation, Quaternionf cameraRotation, class_1309 entity) {
    }
}
