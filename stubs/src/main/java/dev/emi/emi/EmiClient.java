// Stand-in for EMI's client mod start: runs the first reload, which registers every "emi" plugin.
package dev.emi.emi;

import dev.emi.emi.runtime.EmiReloadManager;
import net.fabricmc.api.ClientModInitializer;

public final class EmiClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        EmiReloadManager.reload();
    }
}
