// Stand-in for Minecraft's PlayerListEntry (class_640): a player in the tab list.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private class_2561 displayName;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    /** getProfile */
    public GameProfile method_2966() {
        return profile;
    }

    /** getDisplayName */
    public class_2561 method_2971() {
        return displayName;
    }

    /** setDisplayName */
    public void method_2962(class_2561 name) {
        displayName = name;
    }

    /** getLatency: loopback answers at once */
    public int method_2959() {
        return 0;
    }

    /** getSkinTextures: the default skin */
    public class_8685 method_52810() {
        return new class_8685(class_2960.method_60656("textures/entity/player/wide/steve.png"));
    }

    /** getGameMode */
    public class_1934 method_2958() {
        return class_1934.field_9215;
    }
}
