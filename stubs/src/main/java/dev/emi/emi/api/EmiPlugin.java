// Stand-in for EMI's EmiPlugin: an "emi" entry point that adds to the registry on each reload.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
