// Stand-in for Minecraft's VertexConsumer (class_4588): takes vertices and draws nothing.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    /** A consumer that drops every vertex. */
    class_4588 NONE = new class_4588() {
    };

    /** vertex(x, y, z) */
    default class_4588 method_22912(float x, float y, float z) {
        return this;
    }

    /** vertex(matrix, x, y, z) */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    /** color */
    default class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    /** texture */
    default class_4588 method_22913(float u, float v) {
        return this;
    }

    /** overlay */
    default class_4588 method_22922(int overlay) {
        return this;
    }

    /** light */
    default class_4588 method_60803(int light) {
        return this;
    }

    /** normal */
    default class_4588 method_22914(float x, float y, float z) {
        return this;
    }
}
