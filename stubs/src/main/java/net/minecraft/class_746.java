// Stand-in for Minecraft's ClientPlayerEntity (class_746): the client's own player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** networkHandler */
    public final class_634 field_3944;

    public class_746(class_638 world, GameProfile profile, class_634 networkHandler) {
        super(world, profile);
        this.field_3944 = networkHandler;
    }

    /** sendMessage: into the chat, or over the hotbar */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().showMessage(message, overlay);
    }

    /** closeHandledScreen */
    public void method_7346() {
        class_310.method_1551().method_1507(null);
    }
}
