// Stand-in for Minecraft's FireworkRocketEntity (class_1671): a rocket and who fired it.
package net.minecraft;

public class class_1671 extends class_1297 {
    private final class_1297 owner;

    public class_1671(class_1937 world, class_1297 owner) {
        super(world);
        this.owner = owner;
    }

    /** getOwner */
    public class_1297 method_24921() {
        return owner;
    }
}
