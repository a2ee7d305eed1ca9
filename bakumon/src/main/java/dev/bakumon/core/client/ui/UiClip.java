package dev.bakumon.core.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;

import net.minecraft.class_332;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Scissor clipping for UI elements. On screen it uses the draw context's own scissor stack;
 * while rendering into an offscreen buffer it keeps its own stack of pixel boxes and sets the
 * scissor directly, flipped against the buffer's height.
 *
 * <p>Pushes must balance pops within one frame.
 */
public final class UiClip {

    /**
     * {@code > 0} while the screen renders into the offscreen buffer; the value is that
     * buffer's height in pixels.
     */
    private static int offscreenHeight;

    private UiClip() {}

    /** Offscreen clip boxes {@code {x0, y0, x1, y1}}, each already intersected with the one below. */
    private static final ArrayDeque<int[]> OFFSCREEN = new ArrayDeque<>();

    static boolean offscreen() {
        return offscreenHeight > 0;
    }

    static void beginOffscreen(int height) {
        offscreenHeight = height;
        // Starting fresh discards boxes left unbalanced by an earlier frame.
        OFFSCREEN.clear();
    }

    static void endOffscreen() {
        offscreenHeight = 0;
        OFFSCREEN.clear();
        RenderSystem.disableScissor();
    }

    /** Push a clip rect given in the current pose's coordinates. */
    public static void push(class_332 ctx, float x0, float y0, float x1, float y1) {
        // The corners go through the pose so the clip follows translation and scale. The min/max
        // bounding box handles flipped axes.
        Matrix4f m = ctx.method_51448().method_23760().method_23761();
        Vector3f p0 = m.transformPosition(new Vector3f(x0, y0, 0));
        Vector3f p1 = m.transformPosition(new Vector3f(x1, y1, 0));
        if (offscreenHeight > 0) {
            // Flush pending draws before the scissor changes.
            ctx.method_51452();
            int[] box = new int[] {
                (int) Math.floor(Math.min(p0.x, p1.x)),
                (int) Math.floor(Math.min(p0.y, p1.y)),
                (int) Math.ceil(Math.max(p0.x, p1.x)),
                (int) Math.ceil(Math.max(p0.y, p1.y)),
            };
            int[] top = OFFSCREEN.peek();
            // The box is intersected with its parent. Disjoint boxes produce x1 < x0, which apply
            // turns into zero width so nothing draws.
            if (top != null) {
                box = new int[] {
                    Math.max(box[0], top[0]),
                    Math.max(box[1], top[1]),
                    Math.min(box[2], top[2]),
                    Math.min(box[3], top[3])
                };
            }
            OFFSCREEN.push(box);
            apply(box);
            return;
        }
        ctx.method_44379(
                (int) Math.floor(Math.min(p0.x, p1.x)), (int) Math.floor(Math.min(p0.y, p1.y)),
                (int) Math.ceil(Math.max(p0.x, p1.x)), (int) Math.ceil(Math.max(p0.y, p1.y)));
    }

    /** Pop the most recent clip rect. */
    public static void pop(class_332 ctx) {
        if (offscreenHeight > 0) {
            ctx.method_51452();
            OFFSCREEN.poll();
            int[] top = OFFSCREEN.peek();
            // Popping the last box turns the scissor off. Otherwise the parent box, already
            // intersected, is restored.
            if (top == null) {
                RenderSystem.disableScissor();
            } else {
                apply(top);
            }
            return;
        }
        ctx.method_44380();
    }

    /** Set the scissor to {@code box}; the scissor's origin is the buffer's bottom-left. */
    private static void apply(int[] box) {
        int w = Math.max(0, box[2] - box[0]);
        int h = Math.max(0, box[3] - box[1]);
        // The y axis is flipped. Height 200 and box y 10..60 give a scissor at y 140 with height
        // 50.
        RenderSystem.enableScissor(box[0], offscreenHeight - box[3], w, h);
    }
}
