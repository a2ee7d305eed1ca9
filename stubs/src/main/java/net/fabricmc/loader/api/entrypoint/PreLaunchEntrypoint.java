// Stand-in for Fabric Loader's PreLaunchEntrypoint: the "preLaunch" entry point, run before the game starts.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
