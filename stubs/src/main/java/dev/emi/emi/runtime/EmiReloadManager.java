// Stand-in for EMI's EmiReloadManager: a reload hands a fresh registry to every "emi" entry point's register
// and then keeps that registry as the current one, logging the recipes it holds.
package dev.emi.emi.runtime;

import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.registry.EmiRegistryImpl;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.LoggerFactory;

public final class EmiReloadManager {
    private static volatile EmiRegistryImpl registry = new EmiRegistryImpl();

    private EmiReloadManager() {
    }

    public static synchronized void reload() {
        EmiRegistryImpl fresh = new EmiRegistryImpl();
        for (EmiPlugin plugin : FabricLoader.getInstance().getEntrypoints("emi", EmiPlugin.class)) {
            plugin.register(fresh);
        }
        registry = fresh;
        LoggerFactory.getLogger("emi").info("Reloaded with {} recipe(s): {}", fresh.getRecipes().size(),
                fresh.getRecipes().stream().map(recipe -> recipe.getId() + " " + recipe.getInputs()).toList());
    }

    /** What the plugins registered in the last reload. */
    public static EmiRegistryImpl getRegistry() {
        return registry;
    }
}
