// Stand-in for FTB Teams' FTBTeamsAPI: the team manager, read from the run folder's ftbteams/teams.json on first use.
package dev.ftb.mods.ftbteams.api;

import net.fabricmc.loader.api.FabricLoader;

public final class FTBTeamsAPI {
    private static final FTBTeamsAPI API = new FTBTeamsAPI();

    private TeamManager manager;

    private FTBTeamsAPI() {
    }

    public static FTBTeamsAPI api() {
        return API;
    }

    public synchronized TeamManager getManager() {
        if (manager == null) manager = new TeamManager(FabricLoader.getInstance().getGameDir().resolve("ftbteams").resolve("teams.json"));
        return manager;
    }
}
