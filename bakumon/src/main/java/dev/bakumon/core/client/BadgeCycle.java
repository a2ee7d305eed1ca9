package dev.bakumon.core.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5481;

/**
 * Shows three lines of a marked badge tooltip at a time and steps on to the next
 * three every few seconds. The hovered event is remembered across frames so the
 * cycle keeps its place while the pointer stays on the same text.
 */
public final class BadgeCycle {

    private static final String MARKER = "bakumon:badgecycle";
    private static final long STEP_MS = 3000;
    /** A hover not seen for longer than this starts the cycle over. */
    private static final long FORGET_MS = 250;
    private static final int SHOWN = 3;

    private static class_2568 hovered;
    private static long since;
    private static long seen;
    private static List<class_2561> lines = List.of();
    /** First code point of each of {@link #lines}, in the same order. */
    private static int[] glyphs = new int[0];

    private BadgeCycle() {
    }

    /**
     * Reduces a multi-line hover to three lines, or returns null to leave the
     * tooltip alone.
     */
    public static List<class_2561> tooltip(class_2583 style) {
        // Only styles carrying the marker insertion and a show-text hover are handled; anything
        // else keeps its normal tooltip.
        if (style == null || !MARKER.equals(style.method_10955())
                || style.method_10969() == null
                || style.method_10969().method_10892() != class_2568.class_5247.field_24342) {
            return null;
        }
        class_2568 event = style.method_10969();
        long now = class_156.method_658();
        // Same event seen within 250 ms keeps `since`, so the cycle continues instead of
        // restarting.
        if (!event.equals(hovered) || now - seen > FORGET_MS) {
            class_2561 value = event.method_10891(class_2568.class_5247.field_24342);
            List<class_2561> parts = new ArrayList<>();
            if (value != null) {
                for (class_2561 part : value.method_10855()) {
                    // Bare newline parts and empty parts are skipped, which also keeps
                    // codePointAt(0) below from failing.
                    if (!"\n".equals(part.getString()) && !part.getString().isEmpty()) {
                        parts.add(part);
                    }
                }
            }
            hovered = event;
            since = now;
            lines = parts;
            glyphs = parts.stream().mapToInt(part -> part.getString().codePointAt(0)).toArray();
        }
        // Refreshed on every call, so the hover stays remembered while the pointer rests.
        seen = now;
        if (lines.isEmpty()) {
            return null;
        }
        // Three or fewer lines are shown as they are, without cycling.
        if (lines.size() <= SHOWN) {
            return lines;
        }
        // With 7 lines at step 2, first is 6 and the lines shown are 6, 0 and 1.
        int first = step(now) * SHOWN;
        List<class_2561> out = new ArrayList<>();
        for (int k = 0; k < SHOWN; k++) {
            out.add(lines.get((first + k) % lines.size()));
        }
        return out;
    }

    private static int step(long now) {
        return (int) ((now - since) / STEP_MS);
    }

    /**
     * Replaces the marked glyphs of the hovered text with those of the lines
     * currently on display.
     */
    public static class_5481 swap(class_5481 text) {
        long now = class_156.method_658();
        class_2568 event = hovered;
        // Statics are copied once so the returned text keeps using this snapshot even if tooltip()
        // replaces them.
        int[] all = glyphs;
        // Glyphs has one entry per line, so this matches the case where tooltip() cycles.
        if (event == null || now - seen > FORGET_MS || all.length <= SHOWN) {
            return text;
        }
        int first = step(now) * SHOWN;
        return visitor -> {
            // Counter held in an array so the lambda can advance it; each accept starts again from
            // the first glyph.
            int[] k = {0};
            return text.accept((index, style, codePoint) -> {
                if (!MARKER.equals(style.method_10955()) || !event.equals(style.method_10969())) {
                    return visitor.accept(index, style, codePoint);
                }
                return visitor.accept(index, style, all[(first + k[0]++) % all.length]);
            });
        };
    }
}
