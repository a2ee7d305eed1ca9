package dev.bakumon.core.client.cosmetics;

import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_342;

/**
 * The cosmetics menu's search field, placed in the header left of the close button. The query is shared by every
 * screen that creates the field.
 *
 * <p>Match: case-insensitive substring against any of the given texts, with underscores read as spaces.
 */
final class CosmeticsSearch {
    static final int W = 108;
    static final int H = 14;
    /**
     * Static, so the query survives closing and reopening the menus while the client runs.
     */
    private static String query = "";

    private CosmeticsSearch() {}

    /** Whether a non-blank query is set. */
    static boolean active() {
        return !query.isBlank();
    }

    /** A new field showing the current query; every edit updates the query and runs {@code onChange}. */
    static class_342 create(class_327 textRenderer, int frameX, int frameY, int frameW,
                                  Runnable onChange) {
        // Right-aligned with 8 + 64 pixels to the frame's right edge. frameX 0 with frameW 400
        // gives x 220.
        var field = new class_342(textRenderer, frameX + frameW - 8 - 64 - W, frameY + 6, W, H,
                class_2561.method_43470("Search"));
        field.method_1880(32);
        field.method_47404(class_2561.method_43470("Search...").method_27692(class_124.field_1063));
        // Set before the listener is attached, so the initial text doesn't run onChange.
        field.method_1852(query);
        field.method_1863(text -> {
            query = text;
            onChange.run();
        });
        return field;
    }

    /** Everything matches an empty query. */
    static boolean matches(String... texts) {
        // Underscores are replaced in both the query and the texts. Query "red hat" matches
        // "red_hat", and so does query "red_hat".
        var q = query.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
        if (q.isEmpty()) {
            return true;
        }
        for (var text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).replace('_', ' ').contains(q)) {
                return true;
            }
        }
        return false;
    }
}
