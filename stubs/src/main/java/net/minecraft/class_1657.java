// Stand-in for Minecraft's PlayerEntity (class_1657): a game profile, abilities and chat.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    /** Set by a mod's display-name hook (FTB Library's stand-in), as its mixin does in the game. */
    public class_2561 displayName;
    public boolean spectator;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.uuid = profile.getId();
        this.dimensions = new class_4048(0.6f, 1.8f, 1.62f);
    }

    /** isSpectator */
    public boolean method_7325() {
        return spectator;
    }

    /** isPartVisible: every skin layer shows */
    public boolean method_7348(class_1664 part) {
        return true;
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    /** getDisplayName */
    public class_2561 method_5476() {
        return displayName != null ? displayName : method_5477();
    }

    @Override
    public String method_5820() {
        return profile.getName();
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return abilities;
    }

    /** sendMessage(Text, overlay) */
    public abstract void method_7353(class_2561 message, boolean overlay);
}
