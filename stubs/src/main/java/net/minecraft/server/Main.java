// Stand-in for Minecraft's dedicated-server Main: loads the mods on the class path, runs their "main"
// then "server" entry points (the voice chat stand-in mod loads "voicechat" plugins from its own), and runs the server
// in the current folder.
package net.minecraft.server;

import java.nio.file.Path;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (net.fabricmc.loader.impl.launch.knot.KnotClassLoader.relaunch(Main.class, args)) return;
        Path runDir = Path.of("").toAbsolutePath();
        FabricLoader loader = FabricLoader.load(EnvType.SERVER, runDir);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("server", DedicatedServerModInitializer.class).forEach(DedicatedServerModInitializer::onInitializeServer);
        new MinecraftServer(runDir).run();
        System.exit(0);
    }
}
