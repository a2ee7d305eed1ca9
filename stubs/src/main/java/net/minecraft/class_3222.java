// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a joined player with its network handler.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 implements class_2165 {
    /** networkHandler */
    public class_3244 field_13987;
    private final MinecraftServer server;
    private boolean disconnected;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    /** getServerWorld */
    public class_3218 method_51469() {
        return (class_3218) world;
    }

    /** getPlayerListName: the game leaves it null */
    public class_2561 method_14206() {
        return null;
    }

    /** isDisconnected */
    public boolean method_14239() {
        return disconnected;
    }

    /** onDisconnect */
    public void method_14231() {
        disconnected = true;
    }

    /** sendMessage(Text): to the player's chat */
    @Override
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (field_13987 != null) field_13987.sendMessage(message, overlay);
    }
}
