package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.client.cosmetics.snowstorm.Snowstorm;
import dev.bakumon.core.client.ui.UiClip;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the local player as a menu figure wearing the previewed cosmetics, particles included.
 *
 * <p>The player's rotations are forced for the draw and restored afterwards; everything is clipped to the box.
 */
public final class CosmeticPreview {
    private CosmeticPreview() {}

    /**
     * @param yawDeg        turn of the figure; 0 faces the viewer
     * @param focus         vertical offset of the figure in the box, before the player's scale
     * @param size          draw size, before the player's scale
     * @param key           identifies this figure's particle preview
     * @param particleScale scale of the preview particles
     */
    public static void figure(class_332 context, int x0, int y0, int x1, int y1, String tryOn,
            boolean only, String state, float yawDeg, float focus, float size,
            final String key, float particleScale) {
        // With no local player or an empty box, nothing is drawn and no clip is pushed, so the
        // finally block below never runs unbalanced.
        var player = class_310.method_1551().field_1724;
        if (player == null || x1 <= x0 || y1 <= y0) {
            return;
        }
        UiClip.push(context, x0, y0, x1, y1);
        // Body, head and look rotations are forced to the requested yaw for the draw; all six are restored below.
        var bodyYaw = player.field_6283;
        var bodyYawPrev = player.field_6220;
        var yaw = player.method_36454();
        var pitch = player.method_36455();
        var headYaw = player.field_6241;
        var headYawPrev = player.field_6259;
        // yawDeg 0 gives 180, which faces the viewer. Current and previous values get the same
        // angle, so the figure doesn't turn between them.
        player.field_6283 = 180 + yawDeg;
        player.field_6220 = 180 + yawDeg;
        player.method_36456(180 + yawDeg);
        player.method_36457(0);
        player.field_6241 = 180 + yawDeg;
        player.field_6259 = 180 + yawDeg;
        // Preview mode is switched on before the pose is applied; the finally block switches it
        // off.
        ClientCosmetics.preview(true, state, tryOn, only, key);
        var pose = PreviewPose.apply(player, state);
        // Undo the player's own scale so every figure fills the box the same way.
        var scale = Math.max(0.05f, player.method_55693());
        size /= scale;
        focus *= scale;
        try {
            class_490.method_48472(context, (x0 + x1) / 2f, (y0 + y1) / 2f, size,
                    new Vector3f(0, focus, 0), new Quaternionf().rotateZ((float) Math.PI), null, player);
            // Particles over the figure: the entity draw doesn't include them.
            var figureKey = key + "|" + (tryOn == null ? "" : tryOn);
            Snowstorm.preview(figureKey, ClientCosmetics.wornForRender(player.method_5667()), state, 180 + yawDeg);
            Snowstorm.renderPreview(context, figureKey, (x0 + x1) / 2f, (y0 + y1) / 2f, size, focus, particleScale);
        } finally {
            // Undone in reverse: pose, preview mode, then rotations. The clip is popped last to
            // match the push, even if the draw throws.
            pose.restore();
            ClientCosmetics.preview(false, null, null);
            player.field_6283 = bodyYaw;
            player.field_6220 = bodyYawPrev;
            player.method_36456(yaw);
            player.method_36457(pitch);
            player.field_6241 = headYaw;
            player.field_6259 = headYawPrev;
            UiClip.pop(context);
        }
    }
}
