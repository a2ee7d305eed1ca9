// Stand-in for Minecraft's WorldRenderer (class_761): there is no lighting here, so every block is fully lit.
package net.minecraft;

public class class_761 {
    /** getLightmapCoordinates: full block and sky light */
    public static int method_23794(class_1937 world, class_2338 pos) {
        return 15728880;
    }

    /** getChunksDebugString */
    public String method_3289() {
        return "C: 0/0 D: 0";
    }
}
