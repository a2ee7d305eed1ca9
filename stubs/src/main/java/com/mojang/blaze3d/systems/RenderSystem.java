// Stand-in for blaze3d's RenderSystem: the GL state calls draw nothing; the projection and
// model-view matrices are kept so callers can save and restore them.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.class_5944;
import net.minecraft.class_8251;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static Matrix4f projection = new Matrix4f();
    private static class_8251 sorting = class_8251.field_43361;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    private RenderSystem() {
    }

    /** There is no separate render thread here: every thread may render. */
    public static boolean isOnRenderThreadOrInit() {
        return true;
    }

    /** Runs the call at once, as every thread counts as the render thread. */
    public static void recordRenderCall(RenderCall call) {
        call.execute();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(int srcFactor, int dstFactor) {
    }

    public static void blendFuncSeparate(GlStateManager.class_4535 srcFactor, GlStateManager.class_4534 dstFactor,
            GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void setShader(Supplier<class_5944> shader) {
    }

    public static void setShaderTexture(int unit, int textureId) {
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static class_8251 getVertexSorting() {
        return sorting;
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 vertexSorting) {
        projection = new Matrix4f(matrix);
        sorting = vertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {
    }
}
