// Stand-in for Minecraft's VertexConsumerProvider (class_4597): hands out vertex consumers that draw nothing.
package net.minecraft;

public interface class_4597 {
    /** getBuffer */
    class_4588 getBuffer(class_1921 layer);

    /** VertexConsumerProvider.Immediate */
    class class_4598 implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return class_4588.NONE;
        }

        /** draw */
        public void method_22993() {
        }
    }
}
