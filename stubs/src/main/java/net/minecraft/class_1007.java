// Stand-in for Minecraft's PlayerEntityRenderer (class_1007): draws client players with the player model.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    public class_1007() {
        super(new class_591<>());
    }
}
