/*
 * Registers a client-only /sb command with no arguments that flips the hudHidden preference, saves
 * it at once and tells the player the new state.
 */
package dev.bakumon.core.client;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;

// /sb hides and restores the scoreboard. The setting persists in the local
// prefs file.
public final class HudToggleCommand {
    private HudToggleCommand() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("sb")
                        .executes(context -> {
                            ClientPrefs prefs = ClientPrefs.get();
                            // Each use flips the flag, so running it twice returns to the first
                            // state; saving right away keeps the choice across restarts.
                            prefs.hudHidden = !prefs.hudHidden;
                            prefs.save();
                            context.getSource().sendFeedback(
                                    class_2561.method_43470(prefs.hudHidden
                                            ? "Scoreboard hidden. Type /sb to show it again."
                                            : "Scoreboard shown.").method_27692(class_124.field_1080));
                            // Returns 1 as the command's success count.
                            return 1;
                        })));
    }
}
