package dev.bakumon.core;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2926;

/**
 * Pending mod-check status fields, keyed by the status metadata object they belong to. Weak keys
 * and single-use reads keep this process-wide without retaining forgotten entries.
 */
public final class ModCheckPing {
    /**
     * Wrapped because WeakHashMap alone is not thread-safe. Weak keys let an entry go once its
     * metadata object is unreachable.
     */
    private static final Map<class_2926, String> FIELDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ModCheckPing() {
    }

    /** Stores the field for the given metadata. Null fields are ignored. */
    public static void remember(class_2926 metadata, String field) {
        // Storing nothing for null keeps take's null meaning "no field".
        if (field != null) {
            FIELDS.put(metadata, field);
        }
    }

    /** Removes and returns the field for the given metadata, or null. */
    public static String take(class_2926 metadata) {
        // Removing makes each field single-use, so a second take returns null. Null metadata never
        // matches.
        return metadata == null ? null : FIELDS.remove(metadata);
    }
}
