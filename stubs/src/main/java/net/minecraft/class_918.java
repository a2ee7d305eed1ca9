// Stand-in for Minecraft's ItemRenderer (class_918): item models and drawing items in the world, which
// draws nothing here. No model files are loaded, so every item has a flat model without transforms.
package net.minecraft;

public class class_918 {
    private static final class_1087 FLAT = new class_1087() {
        @Override
        public boolean method_4712() {
            return false;
        }

        @Override
        public class_809 method_4709() {
            return class_809.NONE;
        }
    };

    /** getModel(stack, world, entity, seed) */
    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return FLAT;
    }

    /** renderItem(stack, mode, light, overlay, matrices, vertexConsumers, world, seed) */
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
    }
}
