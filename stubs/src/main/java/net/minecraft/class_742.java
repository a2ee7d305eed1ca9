// Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): a player the client shows.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
