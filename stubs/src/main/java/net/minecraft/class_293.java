// Stand-in for Minecraft's VertexFormat (class_293): a named vertex layout and its draw modes.
package net.minecraft;

public class class_293 {
    /** VertexFormat.DrawMode */
    public enum class_5596 {
        /** QUADS */
        field_27382
    }
}
