// Stand-in for Minecraft's Entity (class_1297): identity, name, position and world.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected class_1937 world;
    protected class_243 pos = class_243.field_1353;
    private class_2561 customName;
    private boolean customNameVisible;
    public boolean onGround = true;
    public boolean sneaking, sprinting, swimming, touchingWater;
    public boolean invisible;
    private final class_2945 dataTracker = new class_2945();
    private float yaw, pitch;
    /** prevYaw, prevPitch */
    public float field_5982, field_6004;
    /** prevX, prevY, prevZ: the position at the start of the tick */
    public double field_6014, field_6036, field_5969;
    private class_4050 pose = class_4050.field_18076;
    /** The dimensions of the current pose (0.6 wide, 1.8 high like the bounding box). */
    protected class_4048 dimensions = new class_4048(0.6f, 1.8f, 1.53f);

    protected class_1297(class_1937 world) {
        this.world = world;
    }

    /** getId */
    public int method_5628() {
        return id;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** getUuidAsString */
    public String method_5845() {
        return uuid.toString();
    }

    /** getName */
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName());
    }

    /** getNameForScoreboard */
    public String method_5820() {
        return uuid.toString();
    }

    /** setCustomName */
    public void method_5665(class_2561 name) {
        customName = name;
    }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) {
        customNameVisible = visible;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** getServer */
    public net.minecraft.server.MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    /** getScoreboardTeam */
    public class_268 method_5781() {
        return world == null ? null : world.method_8428().method_1164(method_5820());
    }

    /** getPos */
    public class_243 method_19538() {
        return pos;
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        pos = new class_243(x, y, z);
    }

    /** getX */
    public double method_23317() {
        return pos.field_1352;
    }

    /** getY */
    public double method_23318() {
        return pos.field_1351;
    }

    /** getZ */
    public double method_23321() {
        return pos.field_1350;
    }

    /** getBoundingBox: 0.6 wide, 1.8 high, standing on the position */
    public class_238 method_5829() {
        return new class_238(pos.field_1352 - 0.3, pos.field_1351, pos.field_1350 - 0.3,
                pos.field_1352 + 0.3, pos.field_1351 + 1.8, pos.field_1350 + 0.3);
    }

    /** squaredDistanceTo */
    public double method_5858(class_1297 other) {
        return pos.method_1025(other.pos);
    }

    /** isOnGround */
    public boolean method_24828() {
        return onGround;
    }

    /** isTouchingWater */
    public boolean method_5799() {
        return touchingWater;
    }

    /** isSwimming */
    public boolean method_5681() {
        return swimming;
    }

    /** isSprinting */
    public boolean method_5624() {
        return sprinting;
    }

    /** getDataTracker */
    public class_2945 method_5841() {
        return dataTracker;
    }

    /** getYaw */
    public float method_36454() {
        return yaw;
    }

    /** setYaw */
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    /** getRotationVector: the unit vector the entity looks along */
    public class_243 method_5720() {
        double pitchRad = Math.toRadians(pitch), yawRad = Math.toRadians(-yaw);
        double flat = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * flat, -Math.sin(pitchRad), Math.cos(yawRad) * flat);
    }

    /** getPitch */
    public float method_36455() {
        return pitch;
    }

    /** setPitch */
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** isInvisible */
    public boolean method_5767() {
        return invisible;
    }

    /** getPose */
    public class_4050 method_18376() {
        return pose;
    }

    /** setPose */
    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    /** getDimensions(pose) */
    public class_4048 method_18377(class_4050 pose) {
        return dimensions;
    }

    /** calculateDimensions: takes the dimensions of the current pose */
    public void method_18382() {
        dimensions = method_18377(pose);
    }

    /** getHeight */
    public float method_17682() {
        return dimensions.comp_2186();
    }

    /** getStandingEyeHeight */
    public float method_5751() {
        return dimensions.comp_2187();
    }

    /** isInSneakingPose */
    public boolean method_18276() {
        return sneaking;
    }

    // The entity flags (on fire, sneaking, sprinting, ...), through the names the invoker mixin calls.
    private int flags;

    private void setFlag(int index, boolean value) {
        flags = value ? flags | 1 << index : flags & ~(1 << index);
    }

    private boolean getFlag(int index) {
        return (flags & 1 << index) != 0;
    }
}
