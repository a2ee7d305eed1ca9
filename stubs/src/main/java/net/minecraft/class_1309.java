// Stand-in for Minecraft's LivingEntity (class_1309).
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public boolean climbing, fallFlying;
    /** limbAnimator */
    public final class_8080 field_42108 = new class_8080();
    // Named as the accessor mixin reads them.
    private float leaningPitch, lastLeaningPitch;
    private int fallFlyingTicks;
    /** bodyYaw, prevBodyYaw, headYaw, prevHeadYaw */
    public float field_6283, field_6220, field_6241, field_6259;
    private final java.util.Map<class_1304, class_1799> equipment = new java.util.EnumMap<>(class_1304.class);

    protected class_1309(class_1937 world) {
        super(world);
    }

    /** getScale: the scale attribute, at its default */
    public float method_55693() {
        return 1.0F;
    }

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** isClimbing */
    public boolean method_6101() {
        return climbing;
    }

    /** isFallFlying */
    public boolean method_6128() {
        return fallFlying;
    }
}
