// Stand-in for Minecraft's InventoryScreen (class_490): the player's inventory, opened by the inventory key;
// drawing entities draws nothing here.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_490 extends class_465<class_1703> {
    /** The player's own screen handler and slots aren't kept here. */
    public class_490(class_1657 player) {
        super(null, new class_1661(), class_2561.method_43471("container.crafting"));
    }

    /** drawEntity: a living entity at a point of the screen; no graphics, so nothing is drawn */
    public static void method_48472(class_332 context, float x, float y, float size, Vector3f offset,
                                    Quaternionf rotation, Quaternionf cameraRotation, class_1309 entity) {
    }
}
