/*
 * Snapshots the player's limb animator, leaning pitch, fall-flying ticks and flag, and entity
 * pose, then overwrites them with fixed values for the named state. Callers keep the object apply
 * returns and call restore on it; the snapshot is taken before any write, so restore puts back
 * exactly the values seen at apply time. All fields are reached through mixin accessor interfaces
 * cast onto the player and its limb animator.
 */
package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.mixin.client.EntityFlagInvoker;
import dev.bakumon.core.mixin.client.LimbAnimatorAccessor;
import dev.bakumon.core.mixin.client.LivingEntityPoseAccessor;

import net.minecraft.class_4050;
import net.minecraft.class_746;

/**
 * Forces a preview pose (walk, run, sneak, swim, glide, fly) onto the player
 * and remembers the previous limb, leaning, fall-flying and pose state so
 * {@link #restore} can put it back afterwards.
 *
 * <p>Every pose writes the limb animator's position from the wall clock, so
 * the stride keeps moving while the preview is shown.
 */
public final class PreviewPose {

    /** Entity flag index for fall flying. */
    private static final int FALL_FLYING = 7;

    private final class_746 player;
    private final float prevSpeed;
    private final float speed;
    private final float pos;
    private final float leaning;
    private final float lastLeaning;
    private final int fallFlyingTicks;
    private final boolean fallFlying;
    private final class_4050 entityPose;

    /**
     * Private so a snapshot only ever comes from apply, before it changes anything.
     */
    private PreviewPose(final class_746 player) {
        this.player = player;
        final var limb = (LimbAnimatorAccessor) player.field_42108;
        this.prevSpeed = limb.bakumon$prevSpeed();
        this.speed = limb.bakumon$speed();
        this.pos = limb.bakumon$pos();
        final var living = (LivingEntityPoseAccessor) player;
        this.leaning = living.bakumon$leaningPitch();
        this.lastLeaning = living.bakumon$lastLeaningPitch();
        this.fallFlyingTicks = living.bakumon$fallFlyingTicks();
        this.fallFlying = ((EntityFlagInvoker) player).bakumon$getFlag(FALL_FLYING);
        this.entityPose = player.method_18376();
    }

    /**
     * Forces {@code state} onto the player; unknown states stand still.
     * Returns the saved state for {@link #restore}.
     */
    public static PreviewPose apply(final class_746 player, final String state) {
        final var saved = new PreviewPose(player);
        // Milliseconds over 50 gives 20 units per second, wrapped every 600,000 ms to keep the
        // float precise; at 1,000 ms a walk stride of 0.55 sets position 11.
        final float t = (System.currentTimeMillis() % 600_000L) / 50f;
        float speed = 0f;
        float stride = 0f;
        // The standing pose with zero speed and stride is what unknown states keep.
        class_4050 entityPose = class_4050.field_18076;
        float leaning = 0f;
        boolean fallFlying = false;
        int fallFlyingTicks = 0;
        switch (state) {
            case "walk" -> {
                speed = 0.55f;
                stride = 0.55f;
            }
            case "run" -> {
                speed = 1f;
                stride = 0.9f;
            }
            case "sneak" -> {
                entityPose = class_4050.field_18081;
                speed = 0.3f;
                stride = 0.3f;
            }
            case "swim" -> {
                entityPose = class_4050.field_18079;
                leaning = 1f;
                speed = 0.6f;
                stride = 0.5f;
            }
            case "glide" -> {
                entityPose = class_4050.field_18077;
                // Glide and fly differ only in the fall-flying tick count, 7 versus 9.
                fallFlying = true;
                fallFlyingTicks = 7;
            }
            case "fly" -> {
                entityPose = class_4050.field_18077;
                fallFlying = true;
                fallFlyingTicks = 9;
            }
            default -> {
            }
        }
        final var limb = (LimbAnimatorAccessor) player.field_42108;
        // Previous and current values are set equal so the renderer has nothing to interpolate
        // between frames.
        limb.bakumon$setPrevSpeed(speed);
        limb.bakumon$setSpeed(speed);
        limb.bakumon$setPos(t * stride);
        final var living = (LivingEntityPoseAccessor) player;
        living.bakumon$setLeaningPitch(leaning);
        living.bakumon$setLastLeaningPitch(leaning);
        living.bakumon$setFallFlyingTicks(fallFlyingTicks);
        ((EntityFlagInvoker) player).bakumon$setFlag(FALL_FLYING, fallFlying);
        player.method_18380(entityPose);
        return saved;
    }

    /**
     * Writes back the snapshot from apply; calling it again rewrites the same values.
     */
    public void restore() {
        final var limb = (LimbAnimatorAccessor) player.field_42108;
        limb.bakumon$setPrevSpeed(prevSpeed);
        limb.bakumon$setSpeed(speed);
        limb.bakumon$setPos(pos);
        final var living = (LivingEntityPoseAccessor) player;
        living.bakumon$setLeaningPitch(leaning);
        living.bakumon$setLastLeaningPitch(lastLeaning);
        living.bakumon$setFallFlyingTicks(fallFlyingTicks);
        ((EntityFlagInvoker) player).bakumon$setFlag(FALL_FLYING, fallFlying);
        player.method_18380(entityPose);
    }
}
