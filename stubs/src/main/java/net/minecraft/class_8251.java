// Stand-in for Minecraft's VertexSorting (class_8251): how quads would be ordered; here only a name.
package net.minecraft;

public interface class_8251 {
    /** BY_Z */
    class_8251 field_43361 = new class_8251() {
    };
}
