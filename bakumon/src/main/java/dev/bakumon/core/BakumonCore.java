/*
 * Holds the mod id, the shared logger, a replaceable supplier of known player names and a helper
 * for identifiers in the mod's namespace.
 */
package dev.bakumon.core;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BakumonCore {
    public static final String MOD_ID = "bakumon-core";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private BakumonCore() {
    }

    /** Supplier of known player names; empty by default. */
    public static volatile Supplier<Collection<String>>
            knownNames = List::of;

    /**
     * Builds the identifier bakumon-core:path.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
