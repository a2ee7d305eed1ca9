// Stand-in for FTB Ranks' mod start: answers permission checks from the player's ranks' nodes.
package dev.ftb.mods.ftbranks;

import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import me.lucko.fabric.api.permissions.v0.PermissionCheckEvent;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class FTBRanks implements DedicatedServerModInitializer {
    @Override
    public void onInitializeServer() {
        PermissionCheckEvent.EVENT.register((source, node) -> {
            if (source instanceof class_2168 s && s.method_9228() instanceof class_3222 player) {
                return FTBRanksAPI.getPermissionValue(player, node).asBoolean()
                        .map(value -> value ? TriState.TRUE : TriState.FALSE).orElse(TriState.DEFAULT);
            }
            return TriState.DEFAULT;
        });
    }
}
