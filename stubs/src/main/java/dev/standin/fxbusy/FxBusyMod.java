// Stand-in for another server mod that asks the core's BakuFxApi.busy (reached by reflection since the stand-ins
// are built before the mod) whether a player's client has a screen or overlay open: its console command
// "fxbusy <player>" prints the answer, and it logs the answer for each player as they join.
package dev.standin.fxbusy;

import java.lang.reflect.Method;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class FxBusyMod implements DedicatedServerModInitializer {
    private Method busy;

    @Override
    public void onInitializeServer() {
        // Without the core (e.g. the older badges mod started alone) there is no API to ask.
        if (!FabricLoader.getInstance().isModLoaded("bakumon-core")) return;
        try {
            busy = Class.forName("dev.bakumon.core.BakuFxApi").getMethod("busy", class_3222.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("BakuFxApi isn't there to ask", e);
        }
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("fxbusy").then(class_2170.method_9244("player", class_2186.method_9305())
                        .executes(context -> {
                            String answer = answer(class_2186.method_9315(context, "player"));
                            context.getSource().method_9226(() -> class_2561.method_43470(answer), false);
                            return 1;
                        }))));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.log(answer(handler.field_14140) + " (joined)"));
    }

    private String answer(class_3222 player) {
        try {
            return player.method_7334().getName() + " busy: " + busy.invoke(null, player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
