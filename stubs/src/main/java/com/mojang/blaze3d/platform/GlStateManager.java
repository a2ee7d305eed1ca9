// Stand-in for blaze3d's GlStateManager: only its blend factor enums.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    /** SrcFactor */
    public enum class_4535 {
        ONE
    }

    /** DstFactor */
    public enum class_4534 {
        ONE_MINUS_SRC_ALPHA
    }
}
