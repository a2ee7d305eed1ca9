// Stand-in for Fabric API's TriState.
package net.fabricmc.fabric.api.util;

public enum TriState {
    FALSE,
    DEFAULT,
    TRUE;

    /** The boolean this stands for, or {@code fallback} for DEFAULT. */
    public boolean orElse(boolean fallback) {
        return this == DEFAULT ? fallback : this == TRUE;
    }
}
