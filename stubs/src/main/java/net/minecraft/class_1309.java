// Stand-in for Minecraft's LivingEntity (class_1309).
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public boolean climbing, fallFlying;

    protected class_1309(class_1937 world) {
        super(world);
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
