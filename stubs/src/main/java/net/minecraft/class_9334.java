// Stand-in for Minecraft's DataComponentTypes (class_9334): the item data kinds the project reads.
package net.minecraft;

public final class class_9334 {
    private class_9334() {
    }

    /** CUSTOM_DATA */
    public static final class_9331<class_9279> field_49628 = new class_9331<>() {
        @Override
        public String toString() {
            return "minecraft:custom_data";
        }
    };
}
