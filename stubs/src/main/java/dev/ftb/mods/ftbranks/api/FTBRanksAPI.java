// Stand-in for FTB Ranks' FTBRanksAPI: the rank manager, read from the run folder's ftbranks/ on first use.
package dev.ftb.mods.ftbranks.api;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

public final class FTBRanksAPI {
    private static RankManager manager;

    private FTBRanksAPI() {
    }

    public static synchronized RankManager manager() {
        if (manager == null) manager = new RankManager(FabricLoader.getInstance().getGameDir().resolve("ftbranks"));
        return manager;
    }

    /** The node's value in the player's highest-power rank that sets it; empty when none does. */
    public static PermissionValue getPermissionValue(class_3222 player, String node) {
        for (Rank rank : manager().getRanks(player)) {
            if (rank.permissions.containsKey(node)) return new PermissionValue(rank.permissions.get(node));
        }
        return new PermissionValue(null);
    }
}
