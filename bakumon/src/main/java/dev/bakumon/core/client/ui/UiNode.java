/*
 * Builds a tree of UiNode objects from JSON objects, then sizes, positions and draws it each frame
 * through the screen object s, which supplies theme colors, clipping and the registries for hit
 * targets, hovers, tooltips, drags and sounds. Sizing is pulled from the children: a parent asks
 * each child for its natural width or for its height at a given width, and arrange writes every
 * node's x, y, w and h, which render then reads, so render must follow arrange on the same tree.
 * Most props are read from the JSON on each call, while scroll offsets, spin, typewriter progress
 * and effect clocks live in fields that survive frames. rebuildKids carries part of that state
 * onto newly built children by matching id and type. Static state is shared by all nodes: the
 * stack shown by slot-bound items, one offscreen picture for tilted subtrees, and the set of
 * overflow locations already logged.
 */
package dev.bakumon.core.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.serialization.JsonOps;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.hud.Shimmer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1087;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4608;
import net.minecraft.class_5455;
import net.minecraft.class_5481;
import net.minecraft.class_6367;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * One node of the UI tree, built from its JSON props with forgiving defaults,
 * plus the per-node runtime state (drag spin, scroll, dialogue typing) that
 * persists across frames.
 *
 * <p>This class owns structure, layout and generic drawing; reels, slots and
 * the hero live in {@link UiFx}, pack tearing and cards in {@link UiTcg}.
 * Layout runs {@code prefW} -> {@code measureH} -> {@code arrange}, then
 * {@code render}.
 */
final class UiNode {
    /**
     * Base line height in unscaled text units, used for text, timer and badge heights and the
     * ticker clip; leading is added on top, so two lines with the default leading of 1 at scale 1
     * measure ceil(2 * 10 * 1) = 20 plus padding.
     */
    static final int LINE = 9;
    /**
     * An "item" prop equal to this marker makes stack() return the shared slotStack directly,
     * bypassing parsing and the per-node cache.
     */
    static final String SLOT = "@slot";
    /** The stack shown by {@code item} nodes bound to {@link #SLOT}. */
    static class_1799 slotStack = class_1799.field_8037;

    /**
     * Read once from "type", defaulting to "column"; later edits to the "type" prop do not change
     * it, and rebuildKids compares it to decide whether state carries over.
     */
    final String type;
    /**
     * Empty when absent. Empty ids are skipped when rebuildKids transfers state, and the entity
     * key falls back to an identity-based string for them.
     */
    final String id;
    /**
     * Not final, and the prop helpers read it on every call, so edits to this object show up on
     * the next layout or frame; type, id, the initial input buffer and the children are the parts
     * taken only at construction or rebuild.
     */
    JsonObject p;
    /**
     * Filled in prop order "children", "body", "child" by the constructor and again by
     * rebuildKids.
     */
    final List<UiNode> kids = new ArrayList<>();

    /**
     * Written only by arrange and read by render, contains and the parent's overflow check; before
     * the first arrange they are all zero, so contains is false everywhere.
     */
    int x, y, w, h;     // arranged bounds
    /**
     * arrange clamps this to [0, content extent minus viewport], so a scroll set too far by input
     * snaps back on the next layout.
     */
    double scroll;      // scroll offset for "scroll"/"hscroll"
    /**
     * For "hscroll" this holds the total content width, not a height; the render code compares it
     * against w for that type.
     */
    int contentH;       // measured content extent for "scroll"/"hscroll" (this frame)
    /**
     * Initialised from "value" only for "input" nodes; other types leave it null, and drawInput
     * reads null as an empty string.
     */
    String input;       // editing buffer for "input"
    /**
     * Added to the spin angle by entity and showcase drawing; resumeSpinIfIdle rewrites it so the
     * visible angle does not jump when a frozen spin restarts.
     */
    float dragYaw;      // manual yaw offset added by dragging

    /** The current spin angle for {@code rate} degrees/second, wall-clock modulo an hour. */
    static float spinNow(float rate) {
        // Taking the clock modulo one hour keeps the seconds value small; for any whole-number
        // rate an hour is a whole number of turns (rate * 3600 is a multiple of 360), so the
        // hourly wrap causes no jump. At 100 s with rate 40 the angle is 4000 % 360 = 40 degrees.
        double seconds = System.currentTimeMillis() % 3_600_000L / 1000.0;
        return (float) (rate * seconds % 360.0);
    }

    /**
     * Resumes a frozen spin after 3 s without interaction, folding the frozen
     * angle into dragYaw so the on-screen angle stays continuous.
     */
    void resumeSpinIfIdle(float rate) {
        // NaN means the spin was never paused, so there is nothing to resume; with rate 0 the
        // frozen angle simply stays in place and the caller keeps adding it.
        if (Float.isNaN(spinFrozen) || rate == 0f) return;
        // touchedAt must be kept current by whatever freezes the spin, otherwise the 3000 ms idle
        // test passes immediately.
        if (System.currentTimeMillis() - touchedAt > 3000L) {
            // Worked example: dragYaw 10, frozen 100, current spin 250 gives dragYaw -140; the
            // next frame shows -140 + 250 = 110, the same as 10 + 100 shown while frozen.
            dragYaw = dragYaw + spinFrozen - spinNow(rate);
            spinFrozen = Float.NaN;
        }
    }
    /**
     * NaN while spinning; any other value is the held spin angle that drawing code adds to dragYaw
     * instead of the live spin.
     */
    float spinFrozen = Float.NaN; // paused spin angle (NaN = spinning)
    long touchedAt;     // last interaction time (ms)
    /**
     * Index into the "lines" array; readers clamp it to the last line, so an index past the end
     * shows the final line.
     */
    int line;           // current dialogue line
    /**
     * visibleChars replaces 0 with the current time on first use, so the reveal clock starts when
     * the line is first drawn, not when it is selected.
     */
    long lineStart;     // typewriter start time (0 = not started, -1 = fully revealed)
    /**
     * voice lowers this to the shown count when fewer characters are visible, which keeps it
     * consistent after a reset or a new line.
     */
    int voiced;         // chars voiced so far on the current line
    long fxStart;       // effect clock for effect nodes
    Object fxCache;     // effect cache for effect nodes
    int fxTick = Integer.MIN_VALUE;
    boolean fxDone;
    float fxProgress;
    /**
     * Parsed result of the item binding, reused while stackKey matches the current binding text.
     */
    private class_1799 stack;   // cached binding stack (item/slot/frames)
    /**
     * Starts null while real keys are never null (at least ""), so the first stack() call always
     * parses.
     */
    private String stackKey;    // cache key: the item binding's JSON text
    /**
     * Captured once per object; nodes recreated by rebuildKids get a new value, so their anim
     * wrapper and image frames start over.
     */
    final long born = class_156.method_658(); // creation time: drives anim and image frames
    /**
     * Set only for the duration of the inner render call made by the anim wrapper.
     */
    private boolean animating;  // re-entry guard for the anim wrapper in render()

    /**
     * Builds the whole subtree eagerly and recursively; each node keeps the same JsonObject it was
     * given rather than a copy.
     */
    UiNode(JsonObject p) {
        this.p = p;
        this.type = str("type", "column");
        this.id = str("id", "");
        // Accept children / body / child as single-or-array.
        for (String key : new String[]{ "children", "body", "child" }) {
            JsonElement el = p.get(key);
            if (el == null) continue;
            if (el.isJsonArray()) {
                for (JsonElement kid : el.getAsJsonArray())
                    if (kid.isJsonObject()) kids.add(new UiNode(kid.getAsJsonObject()));
            } else if (el.isJsonObject()) kids.add(new UiNode(el.getAsJsonObject()));
        }
        // Only input nodes get a buffer; the "value" prop is not read again afterwards, so later
        // changes to it do not reach the buffer.
        if (type.equals("input")) this.input = str("value", "");
    }

    // ---------------- prop helpers ----------------

    String str(String key, String fallback) {
        // Objects, arrays and JSON null fall back; number and boolean primitives come back as
        // their literal text, for example 12 as "12".
        JsonElement e = p.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /**
     * A primitive that cannot be read as a number, such as the string "wide", throws inside the
     * library and is turned into the fallback by the catch.
     */
    float num(String key, float fallback) {
        try {
            JsonElement e = p.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsFloat() : fallback;
        } catch (RuntimeException bad) {
            return fallback;
        }
    }

    /**
     * Rounds the float through Math.round, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    int i(String key, int fallback) { return Math.round(num(key, fallback)); }

    /**
     * Non-boolean primitives go through the library's string conversion, so only text equal to
     * "true" in any case reads as true; the number 1 reads as false.
     */
    boolean bool(String key, boolean fallback) {
        JsonElement e = p.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : fallback;
    }

    /**
     * An explicit JSON null counts as absent, matching the prop helpers, which also return their
     * fallback for null.
     */
    boolean has(String key) { return p.has(key) && !p.get(key).isJsonNull(); }

    /** pad accepts number (all sides), [v,h], or [t,r,b,l]. */
    int[] pads() {
        // Result order is top, right, bottom, left; [4, 10] gives {4, 10, 4, 10}, so horizontal
        // padding totals 20.
        JsonElement e = p.get("pad");
        // Panels and boxes default to 6 on every side and frames to 8; other types have no padding
        // unless "pad" is given.
        int dflt = switch (type) {
            case "panel" -> 6;
            case "box" -> 6;
            case "frame" -> 8;
            default -> 0;
        };
        if (e == null) return new int[]{ dflt, dflt, dflt, dflt };
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() == 2) return new int[]{ a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(0).getAsInt(), a.get(1).getAsInt() };
            if (a.size() == 4) return new int[]{ a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt() };
        }
        int v = e.getAsInt();
        return new int[]{ v, v, v, v };
    }

    /** Text binding: a plain string, or a component in JSON form (registry-aware). */
    static class_2561 text(JsonElement e) {
        // Null or missing gives an empty component rather than null, so callers can measure and
        // draw the result without checks.
        if (e == null || e.isJsonNull()) return class_2561.method_43473();
        // Numbers and booleans become literal text, so a badge bound to 3 shows "3".
        if (e.isJsonPrimitive()) return class_2561.method_43470(e.getAsString());
        try {
            class_310 client = class_310.method_1551();
            // Registry access comes from client.field_1687 when it is set and from
            // class_5455.field_40585 otherwise, so component parsing also runs when that field is
            // null.
            class_7225.class_7874 registries = client.field_1687 != null ? client.field_1687.method_30349() : class_5455.field_40585;
            return class_2561.class_2562.method_10872(e, registries);
        } catch (RuntimeException bad) {
            // A component that fails to parse is shown as its raw JSON text instead of
            // disappearing.
            return class_2561.method_43470(e.toString());
        }
    }

    class_2561 text(String key) { return text(p.get(key)); }

    float scale() { return num("scale", 1f); }

    // ---------------- interactivity + measurement ----------------

    /** Enabled nodes with an action, or self-handling types (toggle/chips/tabs/input/dialogue, draggable entity/showcase). */
    boolean clickable() {
        // "disabled" overrides everything, including an "action" prop and the self-handling types.
        if (bool("disabled", false)) return false;
        if (has("action")) return true;
        return switch (type) {
            case "toggle", "chips", "tabs", "input", "dialogue" -> true;
            // Entity and showcase nodes are clickable only when "drag" is true; an "action" prop
            // above also makes them clickable.
            case "entity", "showcase" -> bool("drag", false);
            default -> false;
        };
    }

    boolean contains(double mx, double my) {
        // Right and bottom edges are exclusive, so two nodes that touch never both contain the
        // same point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Natural width without wrapping (drives row sizing). */
    int prefW(UiScreen s) {
        // An explicit "w" is returned as is, without adding padding.
        if (has("w")) return i("w", 0);
        class_327 tr = s.tr();
        int[] pad = pads();
        int padW = pad[1] + pad[3];
        return switch (type) {
            // Unwrapped width times scale, rounded up, plus horizontal padding; a 50-unit string
            // at scale 1.5 gives 75 plus padding.
            case "text" -> (int) Math.ceil(tr.method_27525(text("text")) * scale()) + padW;
            case "timer" -> (int) Math.ceil(tr.method_1727(timerText()) * scale()) + padW;
            // Adds 16 around the label and 14 more when there is an icon, matching the icon offset
            // used by drawButton.
            case "button" -> tr.method_27525(text("label")) + 16 + (has("icon") ? 14 : 0) + padW;
            // Reserves room for the ": Off" suffix that render appends; padding is not added for
            // this type.
            case "toggle" -> tr.method_27525(text("label")) + tr.method_1727(": Off") + 14;
            // Badge text is drawn by small() at 0.75 scale, so its width is three quarters of the
            // full text width plus 8.
            case "badge" -> (int) (tr.method_27525(text("text")) * 0.75f) + 8;
            case "item" -> i("size", 18);
            case "image" -> i("w", 16);
            case "chips" -> {
                int sum = 0;
                // Each chip is 0.75 of its label width plus 8, followed by a 3-unit gap; the
                // trailing gap is removed. Labels of 40 and 20 give 38 + 3 + 23 + 3 - 3 = 64.
                for (JsonElement o : arr("options")) sum += (int) (tr.method_27525(optLabel(o)) * 0.75f) + 8 + 3;
                yield Math.max(0, sum - 3);
            }
            case "row" -> {
                int sum = 0;
                for (UiNode k : kids) sum += k.prefW(s);
                // Children's widths plus one gap between each pair; three 20-wide children with
                // gap 4 give 60 + 8 plus padding.
                yield sum + Math.max(0, kids.size() - 1) * i("gap", 0) + padW;
            }
            case "column", "panel", "box" -> {
                int max = 0;
                for (UiNode k : kids) max = Math.max(max, k.prefW(s));
                yield max + padW;
            }
            // Types without a case, including grid, stack and scroll containers, have only their
            // padding as natural width, so in a row they need "w", "share" or "grow" to get room.
            default -> padW;
        };
    }

    /** Height when laid out at the given width. */
    int measureH(int width, UiScreen s) {
        // An explicit "h" wins outright, with no padding added.
        if (has("h")) return i("h", 0);
        int[] pad = pads();
        int padH = pad[0] + pad[2];
        // Kept at least 1 so the wrap width and division by scale below never hit zero.
        int innerW = Math.max(1, width - pad[1] - pad[3]);
        class_327 tr = s.tr();
        return switch (type) {
            case "text" -> {
                float sc = scale();
                int lines = 1;
                if (bool("wrap", true)) {
                    // Wrapping uses the width divided by scale, because the text is drawn scaled;
                    // innerW 90 at scale 1.5 wraps at 60 units.
                    lines = Math.max(1, tr.method_1728(text("text"), Math.max(1, (int) (innerW / sc))).size());
                }
                int max = i("maxLines", 0);
                if (max > 0) lines = Math.min(lines, max);
                // Each line takes LINE plus leading, times scale; three lines at leading 1 and
                // scale 1 give ceil(3 * 10) = 30 plus padding, after maxLines has capped the
                // count.
                yield (int) Math.ceil(lines * (LINE + num("leading", 1f)) * sc) + padH;
            }
            case "timer" -> (int) Math.ceil(LINE * scale()) + padH;
            // Buttons have fixed heights of 18, or 24 when "big", regardless of padding or scale.
            case "button" -> (bool("big", false) ? 24 : 18);
            case "toggle", "chips" -> 14;
            case "badge" -> LINE;
            case "item" -> i("size", 18);
            // Progress bars are always 6 units tall; a label does not add height.
            case "progress" -> 6 + (has("label") ? 0 : 0);
            case "separator" -> 3;
            case "input" -> 16;
            case "image" -> i("h", 16);
            case "entity", "portrait" -> 60;
            case "showcase" -> 64;
            case "chat" -> chatHeight(innerW, s) + padH;
            case "dialogue" -> 72;
            // Each tab is counted with its trailing gap; three tabs at the defaults measure 3 *
            // (18 + 3) = 63.
            case "tabs" -> arr("tabs").size() * (i("tabH", 18) + i("gap", 3));
            case "row" -> {
                // Height of row = max child height at its resolved width.
                layoutRow(0, 0, innerW, 0, s, true);
                int max = 0;
                for (UiNode k : kids) max = Math.max(max, k.has("h") ? k.i("h", 0) : k.measureH(k.w, s));
                yield max + padH;
            }
            case "column", "panel", "box" -> {
                int sum = 0;
                for (UiNode k : kids) {
                    // A child with its own "w" is measured at that width; others take the full
                    // inner width.
                    int kw = k.has("w") ? k.i("w", innerW) : innerW;
                    sum += k.has("h") ? k.i("h", 0) : k.measureH(kw, s);
                }
                // Heights plus gaps between consecutive children; this matches what layoutColumn
                // stacks when nothing grows.
                yield sum + Math.max(0, kids.size() - 1) * i("gap", 0) + padH;
            }
            case "grid" -> {
                int gap = i("gap", 4);
                // Uses the same gridCols and gridCellH as arrange, so measured and arranged grids
                // agree. innerW 220, gap 4, cell 52 gives 4 columns of 52; ten children need 3
                // rows, so 3 * cellH + 2 * 4 plus padding.
                int cols = gridCols(innerW);
                int cellW = (innerW - gap * (cols - 1)) / cols;
                int cellH = gridCellH(cellW, s);
                int rows = (kids.size() + cols - 1) / cols;
                yield rows * cellH + Math.max(0, rows - 1) * gap + padH;
            }
            case "stack" -> {
                int max = 0;
                // The extent is the lowest bottom edge among children, counting each child's "y"
                // offset; children anchored by "bottom" or "fill" are still measured from their
                // "y" offset here.
                for (UiNode k : kids)
                    max = Math.max(max, k.i("y", 0) + (k.has("h") ? k.i("h", 0)
                            : k.measureH(k.has("w") ? k.i("w", innerW) : innerW, s)));
                yield max + padH;
            }
            // Content is measured 6 units narrower to leave room for the scrollbar gutter, then
            // capped at "maxH", 200 by default, so taller content scrolls.
            case "scroll" -> Math.min(scrollContentH(innerW - 6, i("gap", 0), s), i("maxH", 200)) + padH;
            case "hscroll" -> {
                int max = 0;
                for (UiNode k : kids) {
                    // Children default to 60 wide; the tallest one sets the height, and 6 more
                    // units hold the horizontal scrollbar strip.
                    int kw = k.i("w", 60);
                    max = Math.max(max, k.has("h") ? k.i("h", 0) : k.measureH(kw, s));
                }
                yield max + 6 + padH;
            }
            // A 22-unit title band plus the first child only; further children are neither
            // measured, arranged nor drawn.
            case "frame" -> 22 + (kids.isEmpty() ? 0 : kids.get(0).measureH(innerW, s)) + padH;
            default -> padH;
        };
    }

    private int gridCols(int innerW) {
        // An explicit "cols" is used with a floor of 1; otherwise as many cell-plus-gap slots as
        // fit in the width plus one gap, since the last cell needs no trailing gap: (220 + 4) /
        // (52 + 4) = 4.
        if (has("cols")) return Math.max(1, i("cols", 1));
        int gap = i("gap", 4);
        int cell = i("cell", 52);
        return Math.max(1, (innerW + gap) / (cell + gap));
    }

    private int gridCellH(int cellW, UiScreen s) {
        // Order of precedence: explicit "cellH", then a square cell, then the tallest child at the
        // cell width, never less than 8.
        if (has("cellH")) return i("cellH", cellW);
        if (bool("square", false)) return cellW;
        int max = 0;
        for (UiNode k : kids) max = Math.max(max, k.measureH(cellW, s));
        return Math.max(max, 8);
    }

    // ---------------- layout ----------------

    void arrange(int ax, int ay, int aw, int ah, UiScreen s) {
        // Bounds are stored before anything else, so even leaves get their rectangle; the inner
        // rect below is clamped to zero size when padding exceeds the space.
        this.x = ax;
        this.y = ay;
        this.w = aw;
        this.h = ah;
        int[] pad = pads();
        int ix = ax + pad[3];
        int iy = ay + pad[0];
        int iw = Math.max(0, aw - pad[1] - pad[3]);
        int ih = Math.max(0, ah - pad[0] - pad[2]);

        switch (type) {
            // Overflow is checked only after the children have been arranged, because the check
            // reads their new bounds.
            case "row" -> { layoutRow(ix, iy, iw, ih, s, false); reportOverflow(ix, iy, iw, ih, s); }
            case "column", "panel", "box" -> { layoutColumn(ix, iy, iw, ih, s); reportOverflow(ix, iy, iw, ih, s); }
            case "grid" -> {
                int gap = i("gap", 4);
                int cols = gridCols(iw);
                int cellW = (iw - gap * (cols - 1)) / cols;
                int cellH = gridCellH(cellW, s);
                for (int k = 0; k < kids.size(); k++) {
                    // k % cols is the column and k / cols the row; with 4 columns the sixth child
                    // (k = 5) sits in column 1 of row 1.
                    int cx = ix + (k % cols) * (cellW + gap);
                    int cy = iy + (k / cols) * (cellH + gap);
                    kids.get(k).arrange(cx, cy, cellW, cellH, s);
                }
            }
            case "stack" -> {
                for (UiNode k : kids) {
                    // A "fill" child covers the whole inner rect and its x, y, w, h, right and
                    // bottom props are ignored.
                    if (k.bool("fill", false)) { k.arrange(ix, iy, iw, ih, s); continue; }
                    // Without "w" a child spans from its "x" offset to the right edge of the inner
                    // rect.
                    int kw = k.has("w") ? k.i("w", iw) : iw - k.i("x", 0);
                    int kh = k.has("h") ? k.i("h", ih) : k.measureH(kw, s);
                    // "right" and "bottom" anchor from the far edges: inner width 100, child width
                    // 20 and right 4 put the child at ix + 76.
                    int kx = k.has("right") ? ix + iw - kw - k.i("right", 0) : ix + k.i("x", 0);
                    int ky = k.has("bottom") ? iy + ih - kh - k.i("bottom", 0) : iy + k.i("y", 0);
                    k.arrange(kx, ky, kw, kh, s);
                }
            }
            case "scroll" -> {
                int gap = i("gap", 0);
                // overlay scrollbar: reserve the 6px gutter only when the
                // full-width content overflows
                int kw = iw;
                // Measured first at full width; only if that overflows is it measured again 6
                // units narrower, which may make the content taller still.
                contentH = scrollContentH(kw, gap, s);
                if (contentH > ih) {
                    kw = iw - 6;
                    contentH = scrollContentH(kw, gap, s);
                }
                // Clamping keeps the offset valid after content shrinks: contentH 300 in a
                // 120-tall viewport allows 0 to 180.
                scroll = class_3532.method_15350(scroll, 0, Math.max(0, contentH - ih));
                // Children start above the viewport top by the scroll offset; render culls and
                // clips those outside.
                int cy = iy - (int) scroll;
                for (UiNode k : kids) {
                    // Each child is measured again at the final width, so the stacked heights
                    // match the contentH computed above.
                    int kh = k.measureH(kw, s);
                    k.arrange(ix, cy, kw, kh, s);
                    cy += kh + gap;
                }
            }
            case "hscroll" -> {
                int gap = i("gap", 0);
                int total = 0;
                // Total width is each child's width (default 60) plus a gap, with the last gap
                // removed below; it is stored in contentH for the scrollbar.
                for (UiNode k : kids) total += k.i("w", 60) + gap;
                contentH = Math.max(0, total - gap);
                scroll = class_3532.method_15350(scroll, 0, Math.max(0, contentH - iw));
                int cx = ix - (int) scroll;
                // Children lose 6 units of height so the horizontal scrollbar at the bottom does
                // not cover them.
                int kh = Math.max(0, ih - 6);
                for (UiNode k : kids) {
                    int kw = k.i("w", 60);
                    k.arrange(cx, iy, kw, kh, s);
                    cx += kw + gap;
                }
            }
            case "frame" -> {
                if (!kids.isEmpty()) {
                    // The body starts 22 units below the top edge whatever the top padding is, and
                    // ends at the bottom padding; only the first child is laid out.
                    int body = ay + 22;
                    int bh = Math.max(0, (ay + ah - pad[2]) - body);
                    kids.get(0).arrange(ix, body, iw, bh, s);
                }
            }
            default -> {
                // Overlay / leaf-containers: children get the inner rect.
                for (UiNode k : kids) k.arrange(ix, iy, iw, ih, s);
            }
        }
    }

    /** Logs each visible child that spills out of this container's inner rect, once per distinct location. */
    private static final Set<String> OVERFLOW_SEEN = ConcurrentHashMap.newKeySet();

    private void reportOverflow(int ix, int iy, int iw, int ih, UiScreen s) {
        for (UiNode k : kids) {
            // Spill is measured past the right, left and bottom edges of the inner rect; spill
            // above the top is not checked.
            int right = k.x + k.w - (ix + iw), bottom = k.y + k.h - (iy + ih),
                    left = ix - k.x;
            int worst = Math.max(Math.max(right, left), bottom);
            // Children that fit, or are hidden, are not reported.
            if (worst <= 0 || k.bool("hidden", false)) continue;
            // The key combines screen id, parent and child types, and the child's id or quoted
            // text; the set is static and concurrent, so each distinct key is logged once for the
            // whole process.
            String where = (s == null ? "?" : s.screenId()) + " " + this.type
                    + ">" + k.type + (k.has("id") ? "#" + k.str("id", "")
                    : k.has("text") ? " '" + k.text("text").getString() + "'" : "");
            if (OVERFLOW_SEEN.add(where))
                BakumonCore.LOGGER.warn(
                        "[UI] overflow in {}: {} px ({}x{} at {},{} inside {}x{} at {},{})",
                        where, worst, k.w, k.h, k.x, k.y, iw, ih, ix, iy);
        }
    }

    /**
     * Sum of child heights at the given width plus one gap between each pair; zero for no
     * children.
     */
    private int scrollContentH(int width, int gap, UiScreen s) {
        int sum = 0;
        for (UiNode k : kids) sum += k.measureH(width, s);
        return sum + gap * Math.max(0, kids.size() - 1);
    }

    private void layoutRow(int ix, int iy, int iw, int ih, UiScreen s, boolean measureOnly) {
        int gap = i("gap", 0);
        int fixed = 0;
        float grow = 0;
        int[] widths = new int[kids.size()];
        for (int k = 0; k < kids.size(); k++) {
            UiNode kid = kids.get(k);
            // First pass: fixed widths for "share", "w" or non-growing children, and a running
            // total of grow weights for the rest, whose width stays 0 for now.
            float g = kid.num("grow", 0);
            // share: lays like content (fixed width) but never past its
            // fraction of the row
            if (kid.has("share")) {
                // A share child takes its natural width but no more than its fraction of the row:
                // row 200, share 0.25 and natural width 80 give 50.
                widths[k] = Math.min(kid.prefW(s), (int) (iw * kid.num("share", 1f)));
                fixed += widths[k];
            } else if (kid.has("w") || g <= 0)
                { widths[k] = kid.prefW(s); fixed += widths[k]; }
            else grow += g;
        }
        int gaps = gap * Math.max(0, kids.size() - 1);
        // Content wider than the row shrinks the fixed-width children proportionally.
        if (fixed + gaps > iw && fixed > 0) {
            float fit = (float) Math.max(0, iw - gaps) / fixed;
            int shrunk = 0;
            for (int k = 0; k < kids.size(); k++) {
                UiNode kid = kids.get(k);
                // Growing children are left out of the shrink; their width comes from the free
                // space afterwards.
                if (!kid.has("share") && !kid.has("w") && kid.num("grow", 0) > 0) continue;
                // Flooring can leave the shrunk total a few units under the available width.
                widths[k] = (int) Math.floor(widths[k] * fit);
                shrunk += widths[k];
            }
            fixed = shrunk;
        }
        // Free space after fixed widths and gaps, never negative; it is shared by growing children
        // or used for justification.
        int free = Math.max(0, iw - fixed - gaps);
        String justify = str("justify", "start");
        int cx = ix;
        // Justification only applies when no child grows, because growing children consume all
        // free space.
        if (grow <= 0) {
            // center/end shift applies only when nothing grows
            if (justify.equals("center")) cx += free / 2;
            else if (justify.equals("end")) cx += free;
        }

        for (int k = 0; k < kids.size(); k++) {
            UiNode kid = kids.get(k);
            float g = kid.num("grow", 0);
            // Growing children split free space by weight, truncated: 100 free with weights 1 and
            // 2 gives 33 and 66, leaving 1 unit unused.
            int kw = (kid.has("share") || kid.has("w") || g <= 0) ? widths[k]
                    : (int) (free * g / grow);
            // In measure-only mode only each child's width is recorded, for measureH; positions,
            // heights and grandchildren are untouched.
            if (measureOnly) {
                kid.w = kw;
                continue;
            }
            boolean textual = kid.type.equals("text") || kid.type.equals("timer");
            // Vertical alignment: "valign" wins; text and timer children otherwise take only the
            // row's "align", because their own "align" sets text alignment; other children use
            // their own "align", then the row's, defaulting to stretch.
            String align = kid.has("valign") ? kid.str("valign", "stretch")
                    : textual ? str("align", "stretch") : kid.str("align", str("align", "stretch"));
            // An explicit "h" is used even if taller than the row; stretch fills the row height;
            // other alignments use the measured height capped at the row height.
            int kh = kid.has("h") ? kid.i("h", ih) : (align.equals("stretch") ? ih : Math.min(ih, kid.measureH(kw, s)));
            int ky = switch (align) {
                case "center" -> iy + (ih - kh) / 2;
                case "end" -> iy + ih - kh;
                default -> iy;
            };
            kid.arrange(cx, ky, kw, kh, s);
            cx += kw + gap;
        }
    }

    private void layoutColumn(int ix, int iy, int iw, int ih, UiScreen s) {
        int gap = i("gap", 0);
        int fixed = 0;
        float grow = 0;
        int[] heights = new int[kids.size()];
        for (int k = 0; k < kids.size(); k++) {
            UiNode kid = kids.get(k);
            float g = kid.num("grow", 0);
            int kw = kid.has("w") ? kid.i("w", iw) : iw;
            // Non-growing children get an explicit "h" or their height measured at the width they
            // will get.
            if (kid.has("h") || g <= 0) { heights[k] = kid.has("h") ? kid.i("h", 0) : kid.measureH(kw, s); fixed += heights[k]; }
            else grow += g;
        }
        // Unlike rows, columns never shrink children; overflowing content leaves free at 0 and is
        // reported by reportOverflow.
        int free = Math.max(0, ih - fixed - gap * Math.max(0, kids.size() - 1));
        int cy = iy;
        String justify = str("justify", "start");
        if (grow <= 0) {
            if (justify.equals("center")) cy += free / 2;
            else if (justify.equals("end")) cy += free;
        }

        for (int k = 0; k < kids.size(); k++) {
            UiNode kid = kids.get(k);
            float g = kid.num("grow", 0);
            // Growing children split the free height by weight, truncated as in rows.
            int kh = (kid.has("h") || g <= 0) ? heights[k] : (int) (free * g / grow);
            // An explicit "w" is capped at the column's inner width.
            int kw = kid.has("w") ? Math.min(iw, kid.i("w", iw)) : iw;
            // Horizontal alignment comes from the child's "align", then the column's; stretch and
            // start both place the child at the left edge.
            String align = kid.str("align", str("align", "stretch"));
            int kx = switch (align) {
                case "center" -> ix + (iw - kw) / 2;
                case "end" -> ix + iw - kw;
                default -> ix;
            };
            kid.arrange(kx, cy, kw, kh, s);
            cy += kh + gap;
        }
    }

    // ---------------- rendering ----------------

    void render(class_332 c, UiScreen s, double mx, double my) {
        // A hidden node skips its whole subtree, including the hit targets the subtree would
        // register.
        if (bool("hidden", false)) return;
        // Animation wrapper: the guard keeps the recursive call below from
        // wrapping this node a second time.
        if (!animating && p.get("anim") instanceof JsonObject anim) {
            // The flag makes the nested call skip this branch; the finally block clears it and
            // closes the animation even if drawing throws.
            animating = true;
            float alpha = UiAnim.begin(c, anim, born, x, y, w, h);
            try { render(c, s, mx, my); }
            finally { animating = false; UiAnim.end(c, alpha); }
            return;
        }
        // Tilt rotates the whole subtree about its center: through an offscreen
        // picture when possible, otherwise through a rotated pose.
        float tilt = num("tilt", 0);
        // The offscreen picture path is not taken inside an offscreen pass or when tiltedPicture
        // declines; both cases fall through to the rotated pose below.
        if (tilt != 0 && !UiClip.offscreen() && tiltedPicture(c, s, mx, my, tilt)) return;
        if (tilt != 0) {
            c.method_51448().method_22903();
            // Translate to the centre, rotate, translate back: the subtree turns about its own
            // centre instead of the origin.
            c.method_51448().method_46416(x + w / 2f, y + h / 2f, 0);
            c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(tilt));
            c.method_51448().method_46416(-(x + w / 2f), -(y + h / 2f), 0);
            // roll accumulates the tilt of all enclosing tilted nodes while the body draws and is
            // restored in finally, so nested tilts add up and an exception cannot leave it offset.
            UiEntities.roll += tilt;
            try { renderBody(c, s, mx, my); }
            finally { UiEntities.roll -= tilt; }
            c.method_51448().method_22909();
        } else renderBody(c, s, mx, my);
    }

    /**
     * One picture shared by every tilted node; it is created on first use and resized whenever a
     * node needs a different pixel size.
     */
    private static class_6367 tiltPicture;

    /**
     * Renders the subtree into an offscreen target sized to its on-screen
     * pixel density, then draws that picture as a textured quad rotated by
     * {@code tilt}. Returns false when the picture would exceed 4096 px on a
     * side; the caller then draws through a rotated pose.
     */
    private boolean tiltedPicture(class_332 c, UiScreen s, double mx, double my, float tilt) {
        class_310 mc = class_310.method_1551();
        // Transforms the node's top edge with the current matrix and multiplies by the window
        // scale factor to find real pixels per layout unit; a 100-wide node whose edge maps to 100
        // units at factor 2 gives perUnit 2 and a 200-pixel-wide picture.
        Matrix4f m = new Matrix4f(c.method_51448().method_23760().method_23761());
        Vector3f a = m.transformPosition(new Vector3f(x, y, 0));
        Vector3f b = m.transformPosition(new Vector3f(x + w, y, 0));
        double scale = mc.method_22683().method_4495();
        float perUnit = (float) (a.distance(b) * scale / Math.max(1, w));
        int pw = Math.max(1, (int) Math.ceil(w * perUnit));
        int ph = Math.max(1, (int) Math.ceil(h * perUnit));
        if (pw > 4096 || ph > 4096) return false;
        c.method_51452(); // flush pending draws before switching targets
        if (tiltPicture == null) tiltPicture = new class_6367(pw, ph, true, class_310.field_1703);
        else if (tiltPicture.field_1482 != pw || tiltPicture.field_1481 != ph)
            tiltPicture.method_1234(pw, ph, class_310.field_1703);
        tiltPicture.method_1236(0, 0, 0, 0);
        tiltPicture.method_1230(class_310.field_1703);
        tiltPicture.method_1235(true);
        // private ortho projection and model-view for the offscreen pass
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 sorter = RenderSystem.getVertexSorting();
        // Top is 0 and bottom ph, so y grows downward as in layout coordinates; with the view
        // moved to -11000, z 0 lands at depth 11000, inside the 1000 to 21000 range, leaving about
        // 10000 units of depth on either side.
        RenderSystem.setProjectionMatrix(new Matrix4f()
                .setOrtho(0, pw, ph, 0, 1000, 21000), class_8251.field_43361);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.translation(0, 0, -11000f);
        RenderSystem.applyModelViewMatrix();
        // The clip helper is told the picture height for the offscreen pass and is always switched
        // back in finally.
        UiClip.beginOffscreen(ph);
        try {
            // A fresh context draws the subtree scaled by perUnit and shifted by -x, -y, so the
            // node's top-left corner lands at the picture origin; a node at (40, 30) draws from
            // (0, 0).
            class_332 flat = new class_332(mc, mc.method_22940().method_23000());
            flat.method_51448().method_22905(perUnit, perUnit, 1f);
            flat.method_51448().method_46416(-x, -y, 0);
            renderBody(flat, s, mx, my);
            // Pending draws are flushed before leaving the offscreen target so they land in the
            // picture.
            flat.method_51452();
        } finally {
            UiClip.endOffscreen();
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorter);
            // back to the main framebuffer
            mc.method_1522().method_1235(true);
        }
        tiltPicture.method_58226(9729);
        c.method_51448().method_22903();
        c.method_51448().method_46416(x + w / 2f, y + h / 2f, 0);
        c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(tilt));
        c.method_51448().method_46416(-(x + w / 2f), -(y + h / 2f), 0);
        // The rotated matrix is applied to the quad corners directly, so the picture is drawn in
        // layout units at the node's rectangle.
        Matrix4f q = c.method_51448().method_23760().method_23761();
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, tiltPicture.method_30277());
        RenderSystem.enableBlend();
        // Source factor ONE with ONE_MINUS_SRC_ALPHA treats the picture's colours as already
        // multiplied by alpha, which is how translucent content accumulates in the offscreen
        // target.
        RenderSystem.blendFuncSeparate(
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
        class_287 quad = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1585);
        // Top corners sample v = 1 and bottom corners v = 0, flipping the picture vertically to
        // match the target's bottom-up row order.
        quad.method_22918(q, x, y, 0).method_22913(0, 1);
        quad.method_22918(q, x, y + h, 0).method_22913(0, 0);
        quad.method_22918(q, x + w, y + h, 0).method_22913(1, 0);
        quad.method_22918(q, x + w, y, 0).method_22913(1, 1);
        class_286.method_43433(quad.method_60800());
        // The default blend function is restored before the pose is popped, so later draws use
        // normal blending.
        RenderSystem.defaultBlendFunc();
        c.method_51448().method_22909();
        return true;
    }

    private void renderBody(class_332 c, UiScreen s, double mx, double my) {
        UiTheme t = s.theme();
        // Hover needs both the pointer inside the bounds and the screen's permission, so modal
        // states can suppress hover everywhere.
        boolean hover = contains(mx, my) && s.hoverAllowed();

        // Per-node behaviors: tooltips, hover reports, hit targets.
        if (hover && has("tooltip") && !(p.get("tooltip").isJsonPrimitive() && p.get("tooltip").getAsJsonPrimitive().isBoolean()))
            s.tooltip(tooltipLines());
        if (hover && has("hover")) s.hovering(str("hover", ""), has("value") ? str("value", "") : null, mx, my);
        // Hit targets are registered during drawing: chips and tabs register each option
        // themselves, self-handling types register the node, and the rest register their action
        // and value.
        if (clickable()) switch (type) {
            // their sub-targets record themselves
            case "chips", "tabs" -> {}
            // the node itself is the hit target
            case "toggle", "input", "dialogue", "entity", "showcase" -> s.hitNode(x, y, w, h, this);
            default -> s.hit(x, y, w, h, str("action", ""), has("value") ? str("value", "") : null);
        }
        // Drag sources and drop targets are re-registered every frame from the current bounds.
        if (has("dragValue")) s.dragSource(x, y, w, h, this);
        if (has("drop")) s.dropTarget(x, y, w, h, this);

        switch (type) {
            case "frame" -> drawFrame(c, s, mx, my);
            case "panel", "box" -> {
                // Boxes default to the theme's "well" colour and panels to "panel"; the "bg" prop
                // overrides either.
                int bg = t.color(p, "bg", t.get(type.equals("box") ? "well" : "panel"));
                int edge = t.color(p, "border", t.get("line"));
                boolean lit = hover && clickable();
                if (lit) {
                    // Hover lightens the background by 18 per channel unless "hoverBg" is set, and
                    // switches the border to the accent unless "hoverBorder" is set.
                    bg = t.color(p, "hoverBg", lighter(bg));
                    edge = t.color(p, "hoverBorder", t.get("accent"));
                }
                // a drop target lights its edge while a drag hovers it
                if (has("drop") && s.dragActive() && contains(mx, my))
                    edge = t.get("gold");
                fill(c, bg, edge);
                if (bool("bulbs", false)) UiFx.bulbs(c, x, y, w, h, System.currentTimeMillis());
                if (has("bg2")) {
                    // The bottom colour defaults to bg; it is lightened too when lit so hover
                    // stays visible on both ends of the two-colour fill.
                    int bottom = t.color(p, "bg2", bg);
                    if (lit) bottom = lighter(bottom);
                    c.method_25296(x + 1, y + 1, x + w - 1, y + h - 1, bg, bottom);
                }
                if (bool("glow", false)) glow(c, t.color(p, "glowColor", t.get("gold")));
                if (has("stitch")) stitch(c, t.color(p, "stitch", 0xC8D6B484), i("stitchInset", 3));
            }
            case "text" -> drawText(c, s);
            case "timer" -> drawLine(c, s, class_2561.method_43470(timerText()), x, y, w,
                    t.color(p, "color", t.get("text")), str("align", "start"));
            case "button" -> drawButton(c, s, hover);
            case "toggle" -> {
                // The toggle shows the "value" prop; the node does not change it itself.
                boolean on = bool("value", false);
                fillRect(c, x, y, w, h, hover ? t.get("panelHi") : t.get("panel"),
                        on ? t.get("accent") : t.get("line"));
                class_2561 label = text("label").method_27661().method_27693(on ? ": On" : ": Off");
                drawLine(c, s, label, x, y + (h - 8) / 2, w,
                        on ? t.get("accent") : t.get("text"), "center");
            }
            case "chips" -> drawChips(c, s, mx, my);
            case "tabs" -> drawTabs(c, s, mx, my);
            case "badge" -> {
                // Badges default to the theme's "bad" colour and centre their 0.75-scale text
                // horizontally.
                int bg = t.color(p, "bg", t.get("bad"));
                c.method_25294(x, y, x + w, y + h, bg);
                small(c, s, text("text"),
                        x + (w - (int) (s.tr().method_27525(text("text")) * 0.75f)) / 2, y + 2,
                        t.color(p, "color", -1));
            }
            case "item" -> drawItem(c, s, hover);
            case "image" -> {
                // An unparsable texture id gives null and the image is skipped.
                class_2960 tex = class_2960.method_12829(str("texture", ""));
                if (tex != null) {
                    // Texture size falls back to the region size, then to 16.
                    int tw = i("texW", i("regionW", 16)), th = i("texH", i("regionH", 16));
                    int frames = i("frames", 1);
                    if (frames > 1) {
                        // Strip/grid animation driven by time since creation.
                        int cols = Math.max(1, i("cols", 1));
                        // Frame size defaults to the texture divided by columns and rows: 6 frames
                        // in 3 columns on a 64-tall texture give 2 rows of 32. At 750 ms and 100
                        // ms per frame, step 7 loops to frame 1, column 1 of row 0; without loop
                        // the last frame holds.
                        int fw = i("regionW", tw / cols);
                        int fh = i("regionH", th / ((frames + cols - 1) / cols));
                        long elapsed = class_156.method_658() - born;
                        int step = (int) (elapsed / Math.max(10, i("frameMs", 100)));
                        int frame = bool("loop", true) ? step % frames : Math.min(frames - 1, step);
                        c.method_25293(tex, x, y, w, h, (frame % cols) * fw, (float) (frame / cols) * fh, fw, fh, tw, th);
                    } else {
                        c.method_25293(tex, x, y, w, h, num("u", 0), num("v", 0), i("regionW", tw), i("regionH", th), tw, th);
                    }
                }
            }
            case "progress" -> {
                // Values outside 0 to 1 are clamped; the fill covers that fraction of the width
                // inside the 1-unit border.
                float v = class_3532.method_15363(num("value", 0), 0, 1);
                fillRect(c, x, y, w, h, t.color(p, "bg", t.get("panel")), t.color(p, "border", t.get("line")));
                int fillW = (int) ((w - 2) * v);
                // Without colour props the fill runs from the accent to gold; setting only "color"
                // makes both ends that colour.
                if (fillW > 0) c.method_25296(x + 1, y + 1, x + 1 + fillW, y + h - 1,
                        t.color(p, "color", t.get("accent")), t.color(p, "color2", t.color(p, "color", t.get("gold"))));
                // The label is drawn only when the bar is at least 8 tall, centred at 0.75 scale.
                if (has("label") && h >= 8) small(c, s, text("label"),
                        x + (w - (int) (s.tr().method_27525(text("label")) * 0.75f)) / 2, y + (h - 6) / 2, t.get("text"));
            }
            case "separator" -> c.method_25294(x, y + h / 2, x + w, y + h / 2 + 1, t.color(p, "color", t.get("line")));
            case "input" -> drawInput(c, s);
            case "entity", "portrait" -> {
                boolean portrait = type.equals("portrait");
                if (has("bg") || portrait)
                    fill(c, t.color(p, "bg", t.get("well")), t.color(p, "border", t.get("line")));
                // The key ties emote state to this node: its id, or a string unique to this object
                // when the id is empty.
                String key = id.isEmpty() ? "node@" + System.identityHashCode(this) : id;
                resumeSpinIfIdle(num("spin", 0));
                JsonObject spec = p;
                float turn = dragYaw;
                if (!Float.isNaN(spinFrozen)) {
                    // The copy keeps the shared props untouched while spin is forced to 0 for this
                    // draw.
                    spec = p.deepCopy();
                    spec.addProperty("spin", 0);       // hold still while idle-paused
                    turn += spinFrozen;                 // ...without snapping the angle
                }
                UiEntities.draw(c, spec, x + 1, y + 1, x + w - 1, y + h - 1, turn, portrait, key);
                // caption: the name of the playing emote; with two or more
                // emotes, arrow buttons cycle through them
                if (bool("caption", false)) {
                    class_2561 playing = class_2561.method_43470(UiEmotes.playing(key));
                    if (!playing.getString().isEmpty())
                        small(c, s, playing,
                                x + (w - (int) (s.tr().method_27525(playing) * 0.75f)) / 2,
                                y + h - 9, t.color(p, "captionColor", t.get("dim")));
                    if (UiEmotes.count(key) > 1) {
                        // Two 12 by 11 buttons sit in the bottom corners; each registers the
                        // "local:emote" action with the key and a step of -1 or 1.
                        int bw = 12, bh = 11, by = y + h - bh - 2;
                        for (int side = 0; side < 2; side++) {
                            int bx = side == 0 ? x + 3 : x + w - bw - 3;
                            boolean over = mx >= bx && mx < bx + bw && my >= by
                                    && my < by + bh && s.hoverAllowed();
                            fillRect(c, bx, by, bw, bh,
                                    over ? t.get("panelHi") : t.get("panel"),
                                    over ? t.get("accent") : t.get("line"));
                            class_2561 arrow = class_2561.method_43470(side == 0 ? "◀" : "▶");
                            small(c, s, arrow,
                                    bx + (bw - (int) (s.tr().method_27525(arrow) * 0.75f)) / 2,
                                    by + 3, t.get("text"));
                            s.hit(bx, by, bw, bh, "local:emote", key + "|" + (side == 0 ? -1 : 1));
                        }
                    }
                }
            }
            case "showcase" -> drawShowcase(c, s, hover);
            case "reel" -> UiFx.reel(this, c, s);
            case "slots" -> UiFx.slots(this, c, s);
            case "hero" -> UiFx.hero(this, c, s, mx, my);
            case "tear" -> UiTcg.tear(this, c, s);
            case "packcards" -> UiTcg.cards(this, c, s, mx, my);
            case "chat" -> drawChat(c, s);
            case "dialogue" -> drawDialogue(c, s, mx, my);
            default -> { /* column/row/grid/stack/scroll/hscroll: layout only */ }
        }

        // Children + interior scrollbars.
        if (type.equals("scroll")) {
            UiClip.push(c, x, y, x + w, y + h);
            s.pushClip(x, y, w, h); // hit targets inside stop at the viewport edge
            for (UiNode k : kids)
                if (k.y + k.h >= y && k.y <= y + h) k.render(c, s, mx, my);
            s.popClip();
            UiClip.pop(c);
            int ih = h;
            if (contentH > ih) {
                // overlay scrollbar: track = the viewport, thumb = ih/contentH of it
                int track = ih - 4;
                int thumb = Math.max(14, track * ih / contentH);
                int top = y + 2 + (int) ((track - thumb) * (scroll / (contentH - ih)));
                c.method_25294(x + w - 4, y + 2, x + w - 1, y + 2 + track, t.get("panel"));
                c.method_25294(x + w - 4, top, x + w - 1, top + thumb, t.get("accent"));
            }
        } else if (type.equals("hscroll")) {
            UiClip.push(c, x, y, x + w, y + h);
            s.pushClip(x, y, w, h);
            for (UiNode k : kids)
                if (k.x + k.w >= x && k.x <= x + w) k.render(c, s, mx, my);
            s.popClip();
            UiClip.pop(c);
            // The same thumb arithmetic along x, using the stored content width against the node
            // width.
            if (contentH > w) {
                int track = w - 4;
                int thumb = Math.max(14, track * w / contentH);
                int left = x + 2 + (int) ((track - thumb) * (scroll / (contentH - w)));
                c.method_25294(x + 2, y + h - 3, x + 2 + track, y + h - 1, t.get("panel"));
                c.method_25294(left, y + h - 3, left + thumb, y + h - 1, t.get("accent"));
            }
        } else if (!type.equals("frame")) {
            for (UiNode k : kids) {
                // skip children outside the visible area
                if (s.visible(k.x, k.y, k.w, k.h)) k.render(c, s, mx, my);
            }
        } else if (!kids.isEmpty()) kids.get(0).render(c, s, mx, my);
        // The corner badge is drawn after the children, raised 50 units in z, so it sits on top of
        // them; badge nodes skip it because they draw their own text.
        if (has("badge") && !type.equals("badge")) {
            class_2561 b = text("badge");
            int bw = (int) (s.tr().method_27525(b) * 0.75f) + 8;
            // corner badge, lifted above the node's content
            c.method_51448().method_22903();
            c.method_51448().method_46416(0, 0, 50);
            c.method_25294(x + w - bw - 3, y + 3, x + w - 3, y + 12, t.color(p, "badgeColor", t.get("bad")));
            small(c, s, b, x + w - bw + 1, y + 5, -1);
            c.method_51448().method_22909();
        }
    }

    /** Tooltip content: an array of lines (component or plain) or a single line. */
    private List<class_2561> tooltipLines() {
        // Called only when the "tooltip" prop is present, so the element here is never null.
        List<class_2561> out = new ArrayList<>();
        JsonElement e = p.get("tooltip");
        if (e.isJsonArray()) for (JsonElement line : e.getAsJsonArray()) out.add(text(line));
        else out.add(text(e));
        return out;
    }

    private void drawFrame(class_332 c, UiScreen s, double mx, double my) {
        UiTheme t = s.theme();
        // Frames draw a background, an outer "edge" outline and an inner outline one unit in.
        c.method_25294(x, y, x + w, y + h, t.color(p, "bg", t.get("frame")));
        c.method_49601(x, y, w, h, t.get("edge"));
        c.method_49601(x + 1, y + 1, w - 2, h - 2, t.get("inner"));
        if (has("title")) drawTitle(c, s, text("title"), x + 10, y + 6);
        int bx = x + w - 6;
        // Buttons pack leftward from 6 units inside the right edge: close first, then back to its
        // left.
        if (bool("close", false)) bx = topButton(c, s, mx, my, "✕", "close", bx);
        if (has("back")) topButton(c, s, mx, my, str("back", "◀ Back"), "back", bx);
    }

    /** RTL-packed button at the top edge; returns the next free right edge. */
    private int topButton(class_332 c, UiScreen s, double mx, double my, String label, String action, int right) {
        UiTheme t = s.theme();
        // Each button is its label width plus 12 wide and 14 tall; the returned edge leaves a
        // 4-unit gap before the next one.
        int bw = s.tr().method_1727(label) + 12, bh = 14;
        int bx = right - bw, by = y + 4;
        boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh && s.hoverAllowed();
        fillRect(c, bx, by, bw, bh, hover ? t.get("accentBg") : t.get("panel"), t.get("accent"));
        c.method_51433(s.tr(), label, bx + 6, by + 3, hover ? -1 : t.get("accent"), true);
        s.hit(bx, by, bw, bh, action, null);
        return bx - 4;
    }

    /** Frame title: glyphs brighten toward white as a moving band crosses them, over a soft glow. */
    private void drawTitle(class_332 c, UiScreen s, class_2561 title, int tx, int ty) {
        UiTheme t = s.theme();
        String full = title.getString();
        // The shine band crosses the title once every 4000 ms.
        double clock = System.currentTimeMillis() % 4000L / 4000.0;
        float sc = num("titleScale", 1.25f);
        c.method_51448().method_22903();
        c.method_51448().method_46416(tx, ty, 0);
        c.method_51448().method_22905(sc, sc, 1f);
        int cx = 0, base = t.get("title"), glowRgb = t.get("titleGlow") & 0xFFFFFF;
        for (int k = 0; k < full.length(); k++) {
            String ch = full.substring(k, k + 1);
            // wrapped distance of this glyph's sweep position to the band center
            double d = Math.abs(((double) k / Math.max(1, full.length()) - clock + 1.5) % 1.0 - 0.5);
            float shine = (float) Math.max(0, 1 - d * 5);
            int r = lerp(base >> 16 & 0xFF, 255, shine), g = lerp(base >> 8 & 0xFF, 255, shine),
                    b = lerp(base & 0xFF, 255, shine);
            // Halo alpha runs from 48 when unlit to 128 at full shine, over the theme's glow
            // colour.
            int glow = ((int) (48 + 80 * shine)) << 24 | glowRgb;
            // Eight offset copies, one unit in each direction around the glyph, form the halo
            // before the glyph itself is drawn on top.
            for (int dx = -1; dx <= 1; dx++)  // soft halo around the glyph
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    c.method_51433(s.tr(), ch, cx + dx, dy, glow, false);
                }
            c.method_51433(s.tr(), ch, cx, 0, 0xFF000000 | r << 16 | g << 8 | b, false);
            cx += s.tr().method_1727(ch);
        }
        c.method_51448().method_22909();
    }

    private void drawText(class_332 c, UiScreen s) {
        UiTheme t = s.theme();
        float sc = scale();
        int[] pad = pads();
        int iw = Math.max(1, w - pad[1] - pad[3]);
        class_2561 text = text("text");
        int color = t.color(p, "color", t.get("text"));
        boolean shadow = bool("shadow", true);
        String align = str("align", "start");
        String effect = str("effect", ""); // "signature", "rainbow", or any other value for a shine sweep
        c.method_51448().method_22903();
        c.method_51448().method_46416(x + pad[3], y + pad[0], 0);
        c.method_51448().method_22905(sc, sc, 1f);
        // The available width in unscaled text units, since everything below is drawn inside the
        // scaled transform.
        int width = (int) (iw / sc);
        // a single line is centred vertically in the node
        int full = s.tr().method_27525(text);
        // Text counts as one line when wrapping is off, it fits, or maxLines is 1; such text is
        // centred vertically: inner height 20 at scale 1 shifts down (20 - 8) / 2 = 6.
        boolean oneLine = !bool("wrap", true) || full <= width || i("maxLines", 0) == 1;
        if (oneLine) {
            int ih = h - pad[0] - pad[2];
            float dy = (ih / sc - 8f) / 2f;
            if (dy > 0) c.method_51448().method_46416(0, dy, 0);
        }
        // ticker: a line wider than the node scrolls in a seamless loop (two
        // copies behind a clip) after a 1.2 s rest
        if (bool("ticker", false) && full > width && width > 8) {
            int loop = full + 24;
            double runMs = loop * 35.0, pauseMs = 1200;
            double at = System.currentTimeMillis() % (long) (runMs + pauseMs);
            float shift = (float) (at < pauseMs ? 0 : (at - pauseMs) / runMs * loop);
            UiClip.push(c, 0f, -1f, width, LINE + 1f);
            c.method_51439(s.tr(), text, (int) -shift, 0, color, shadow);
            c.method_51439(s.tr(), text, (int) -shift + loop, 0, color, shadow);
            UiClip.pop(c);
        } else if (!effect.isEmpty()) {
            effectLine(c, s, text.getString(), align.equals("center")
                    ? (width - s.tr().method_27525(text)) / 2 : 0, 0, effect, color);
        } else {
            // Wrapped lines are capped by maxLines and advance by LINE plus the integer part of
            // the leading.
            List<class_5481> lines = bool("wrap", true) ? s.tr().method_1728(text, width)
                    : List.of(text.method_30937());
            int max = i("maxLines", 0);
            int ly = 0;
            for (int k = 0; k < lines.size(); k++) {
                if (max > 0 && k >= max) break;
                class_5481 line = lines.get(k);
                int lw = s.tr().method_30880(line);
                int lx = switch (align) {
                    case "center" -> (width - lw) / 2;
                    case "end" -> width - lw;
                    default -> 0;
                };
                c.method_51430(s.tr(), line, lx, ly, color, shadow);
                ly += LINE + (int) num("leading", 1f);
            }
        }
        c.method_51448().method_22909();
    }

    /**
     * Animated per-glyph colors: signature = the Shimmer palette, rainbow =
     * cycling hues with a soft glow, anything else = a bright band sweeping
     * over the base color.
     */
    private void effectLine(class_332 c, UiScreen s, String text, int lx, int ly,
                            String effect, int base) {
        // All three effects run on a 3000 ms cycle.
        long now = System.currentTimeMillis();
        double clock = now % 3000L / 3000.0;
        int cx = lx;
        for (int k = 0; k < text.length(); k++) {
            String ch = text.substring(k, k + 1);
            int rgb;
            if (effect.equals("signature")) {
                // Signature colours come from the Shimmer palette by glyph index and time, made
                // fully opaque.
                rgb = 0xFF000000 | Shimmer.color(k, now);
            } else if (effect.equals("rainbow")) {
                // Each glyph's hue is offset by 0.09 from its neighbour and cycles once every 3 s;
                // the glyph is then brightened by 60 per channel, capped at 255.
                rgb = class_3532.method_15369((float) ((clock + k * 0.09) % 1.0), 0.65f, 1f);
                // soft glow underneath: translucent copies one px to each side
                int glow = 0x40000000 | rgb;
                c.method_51433(s.tr(), ch, cx + 1, ly, glow, false);
                c.method_51433(s.tr(), ch, cx - 1, ly, glow, false);
                rgb = 0xFF000000 | Math.min(255, (rgb >> 16 & 0xFF) + 60) << 16
                        | Math.min(255, (rgb >> 8 & 0xFF) + 60) << 8
                        | Math.min(255, (rgb & 0xFF) + 60);
            } else {
                // Same band arithmetic as the frame title, lerping the base colour toward white by
                // shine.
                double d = Math.abs(((double) k / Math.max(1, text.length()) - clock + 1.5) % 1.0 - 0.5);
                float shine = (float) Math.max(0, 1 - d * 5);
                rgb = 0xFF000000 | lerp(base >> 16 & 0xFF, 255, shine) << 16
                        | lerp(base >> 8 & 0xFF, 255, shine) << 8
                        | lerp(base & 0xFF, 255, shine);
            }
            c.method_51433(s.tr(), ch, cx, ly, rgb, true);
            cx += s.tr().method_1727(ch);
        }
    }

    private void drawButton(class_332 c, UiScreen s, boolean hover) {
        UiTheme t = s.theme();
        String style = str("style", "primary");
        boolean disabled = bool("disabled", false);
        int bg, edge, fg;
        switch (style) {
            case "gold" -> { bg = hover ? 0xFF5A4418 : 0xFF4A3410; edge = 0xFFFFD27A; fg = 0xFFFFE9A8; }
            case "danger" -> { bg = hover ? 0xFF5A1A1A : 0xFF4A1414; edge = 0xFFFF6A6A; fg = 0xFFFFD0D0; }
            case "green" -> { bg = hover ? 0xFF2A4A30 : 0xFF1E3A24; edge = 0xFF7FD48A; fg = 0xFFC8F5CF; }
            case "plain" -> { bg = t.get(hover ? "panelHi" : "panel"); edge = t.get(hover ? "accent" : "line"); fg = t.get("text"); }
            // Unknown styles use the primary look with the theme's button colours and white text.
            default -> { bg = t.get(hover ? "buttonHi" : "button"); edge = t.get("buttonEdge"); fg = 0xFFFFFFFF; }
        }
        // Disabled colours replace the style colours, but the "bg", "border" and "color" props
        // still apply on top.
        if (disabled) { bg = 0xFF2A2A2E; edge = 0xFF46464C; fg = t.get("dim"); }
        bg = t.color(p, "bg", bg);
        edge = t.color(p, "border", edge);
        fillRect(c, x, y, w, h, bg, edge);
        class_2561 label = text("label");
        int lw = s.tr().method_27525(label);
        int icon = has("icon") ? 14 : 0;
        // Label and icon are centred as one block: width 100, label 40 and icon 14 give lx = x +
        // 23 + 14 = x + 37, with the icon drawn at lx - 13.
        int lx = x + (w - lw - icon) / 2 + icon;
        int ly = y + (h - 8) / 2;
        if (icon > 0) {
            class_1799 is = item(p.get("icon"));
            // An icon that fails to resolve is not drawn, but the label keeps its offset.
            if (!is.method_7960()) {
                c.method_51448().method_22903();
                c.method_51448().method_46416(lx - 13, y + (h - 12) / 2f, 0);
                c.method_51448().method_22905(0.75f, 0.75f, 1f);
                c.method_51427(is, 0, 0);
                c.method_51448().method_22909();
            }
        }
        // The rainbow effect is ignored on disabled buttons.
        boolean rain = !disabled && str("effect", "").equals("rainbow");
        if (rain) effectLine(c, s, label.getString(), lx, ly, "rainbow", fg);
        else c.method_51439(s.tr(), label, lx, ly, t.color(p, "color", fg), true);
    }

    private void drawChips(class_332 c, UiScreen s, double mx, double my) {
        UiTheme t = s.theme();
        String value = str("value", "");
        int cx = x;
        // justify end/center packs the chips from the right edge or the middle
        String justify = str("justify", "start");
        if (!justify.equals("start")) {
            // The running total starts at -3 to cancel the last chip's trailing gap, matching
            // prefW; a negative offset is clamped to 0.
            int total = -3;
            for (JsonElement o : arr("options"))
                total += (int) (s.tr().method_27525(optLabel(o)) * 0.75f) + 8 + 3;
            cx = x + Math.max(0, justify.equals("end") ? w - total : (w - total) / 2);
        }
        for (JsonElement o : arr("options")) {
            class_2561 label = optLabel(o);
            String v = optValue(o);
            int cw = (int) (s.tr().method_27525(label) * 0.75f) + 8;
            // A chip is selected when its option value equals the node's "value"; chips never
            // change that value themselves.
            boolean on = v.equals(value);
            boolean hover = mx >= cx && mx < cx + cw && my >= y && my < y + h && s.hoverAllowed();
            fillRect(c, cx, y, cw, h,
                    on ? t.get("accentBg") : (hover ? t.get("panelHi") : t.get("panel")),
                    on ? t.get("accent") : t.get("line"));
            small(c, s, label, cx + 4, y + (h - 6) / 2, on ? -1 : t.get("text"));
            // Each chip registers the node's action with its own option value.
            if (clickable()) s.hit(cx, y, cw, h, str("action", ""), v);
            cx += cw + 3;
        }
    }

    private void drawTabs(class_332 c, UiScreen s, double mx, double my) {
        UiTheme t = s.theme();
        int th = i("tabH", 18), gap = i("gap", 3);
        int ty = y;
        for (JsonElement el : arr("tabs")) {
            if (!el.isJsonObject()) continue;
            JsonObject tab = el.getAsJsonObject();
            // A tab is selected when its "selected" field reads true.
            boolean on = tab.has("selected") && tab.get("selected").getAsBoolean();
            boolean hover = mx >= x && mx < x + w && my >= ty && my < ty + th && s.hoverAllowed();
            fillRect(c, x, ty, w, th, on ? t.get("accentBg") : (hover ? t.get("panelHi") : t.get("panel")),
                    on ? t.get("accent") : t.get("line"));
            int tx = x + 5;
            if (tab.has("icon")) {          // 0.75-scale icon, as on buttons
                class_1799 is = item(tab.get("icon"));
                c.method_51448().method_22903();
                c.method_51448().method_46416(tx, ty + (th - 12) / 2f, 0);
                c.method_51448().method_22905(0.75f, 0.75f, 1f);
                c.method_51427(is, 0, 0);
                c.method_51448().method_22909();
                tx += 15;
            }
            class_2561 label = text(tab.get("label"));
            // a label wider than the tab: cut with an ellipsis when unselected,
            // a looping marquee when selected
            int room = x + w - 4 - tx;
            int lw = s.tr().method_27525(label);
            // An unselected tab cuts the label to leave space for "..." within room; the selected
            // tab instead scrolls it with the same timing as the text ticker.
            if (lw > room && room > 8 && !on) {
                String cut = s.tr().method_27523(label.getString(),
                        room - s.tr().method_1727("...")) + "...";
                c.method_51433(s.tr(), cut, tx, ty + (th - 8) / 2, t.get("text"), true);
            } else if (lw > room && room > 8) {
                int loop = lw + 24;
                double runMs = loop * 35.0, pauseMs = 1200;
                double at = System.currentTimeMillis() % (long) (runMs + pauseMs);
                double shift = at < pauseMs ? 0 : (at - pauseMs) / runMs * loop;
                UiClip.push(c, tx, ty, tx + room, ty + th);
                c.method_51448().method_22903();
                c.method_51448().method_46416((float) -shift, 0, 0);
                c.method_51439(s.tr(), label, tx, ty + (th - 8) / 2,
                        on ? -1 : t.get("text"), true);
                c.method_51439(s.tr(), label, tx + loop, ty + (th - 8) / 2,
                        on ? -1 : t.get("text"), true);
                c.method_51448().method_22909();
                UiClip.pop(c);
            } else {
                c.method_51439(s.tr(), label, tx, ty + (th - 8) / 2,
                        on ? -1 : t.get("text"), true);
            }
            // A tab badge is drawn at 0.75 scale on the theme's "bad" colour at the tab's right
            // edge.
            if (tab.has("badge")) {
                class_2561 b = text(tab.get("badge"));
                int bw = (int) (s.tr().method_27525(b) * 0.75f) + 6;
                c.method_25294(x + w - bw - 3, ty + 4, x + w - 3, ty + 12, t.get("bad"));
                small(c, s, b, x + w - bw, ty + 6, -1);
            }
            // The selected tab registers no hit target, so clicking it again does nothing.
            if (!on && tab.has("action") && clickable()) s.hit(x, ty, w, th, tab.get("action").getAsString(), null);
            ty += th + gap;
        }
    }

    private void drawItem(class_332 c, UiScreen s, boolean hover) {
        class_1799 is = stack();
        // An empty stack draws nothing at all, not even the background or slot frame.
        if (is.method_7960()) return;
        if (has("bg") || bool("slot", false)) {
            UiTheme t = s.theme();
            fill(c, t.color(p, "bg", t.get("panel")), hover ? t.get("accent") : t.color(p, "border", t.get("line")));
        }
        // Items are drawn 16 units wide scaled to fit: a 36 by 36 node gives scale 2, a 32-unit
        // item centred with 2 units to spare.
        float sc = Math.min(w, h) / 18f;
        // Cobblemon model items are clipped to the node's bounds.
        boolean model = "cobblemon".equals(class_7923.field_41178.method_10221(is.method_7909()).method_12836())
                && class_7923.field_41178.method_10221(is.method_7909()).method_12832().contains("pokemon_model");
        if (model) UiClip.push(c, x, y, x + w, y + h);
        c.method_51448().method_22903();
        c.method_51448().method_46416(x + (w - 16 * sc) / 2f, y + (h - 16 * sc) / 2f, 0);
        c.method_51448().method_22905(sc, sc, 1f);
        c.method_51427(is, 0, 0);
        // count overlay for stacks above one, or a countText override
        if (is.method_7947() > 1 || has("countText"))
            c.method_51432(s.tr(), is, 0, 0, has("countText") ? str("countText", "") : null);
        if (bool("fade", false)) { // translucent dark overlay above the item
            // The fade overlay is raised 250 units in z so it covers the item and count drawn
            // before it.
            c.method_51448().method_46416(0, 0, 250);
            c.method_25294(0, 0, 16, 16, 0xB0141418);
        }
        c.method_51448().method_22909();
        if (model) UiClip.pop(c);
        // Any "tooltip" prop, even a boolean, suppresses the item tooltip here; the item tooltip
        // shows only when no such prop is set.
        if (hover && bool("tooltip", true) && !has("tooltip") && s.hoverAllowed()) s.itemTooltip(is);
    }

    class_1799 stack() {
        JsonElement e = p.get("item");
        // The slot marker returns the shared stack directly, without the count override or
        // caching.
        if (e != null && e.isJsonPrimitive() && UiNode.SLOT.equals(e.getAsString())) return slotStack;
        JsonArray frames = p.has("frames") && p.get("frames").isJsonArray() ? p.getAsJsonArray("frames") : null;
        if (frames != null && !frames.isEmpty()) {
            // Frames cycle at no less than 200 ms each; three frames at the default 1200 ms pick
            // index (now / 1200) % 3.
            long ms = Math.max(200, (long) num("frameMs", 1200));
            e = frames.get((int) (System.currentTimeMillis() / ms % frames.size()));
        }
        // The cache key is the binding's JSON text, so the stack is parsed again only when the
        // binding or current frame changes.
        String key = e == null ? "" : e.toString();
        if (!key.equals(stackKey)) {
            stackKey = key;
            stack = item(e);
            // optional count override, clamped to 1..99
            if (has("count") && !stack.method_7960())
                stack.method_7939(Math.max(1, Math.min(99, i("count", 1))));
        }
        return stack;
    }

    /**
     * Item binding: an id string, or an item stack as a JSON object (through
     * the registry-aware codec); invalid input -> empty stack, never throws.
     */
    static class_1799 item(JsonElement e) {
        // Null or JSON null gives the empty stack.
        if (e == null || e.isJsonNull()) return class_1799.field_8037;
        try {
            if (e.isJsonPrimitive()) {
                // A string that is not a valid id gives the empty stack; a valid id goes to the
                // registry lookup.
                class_2960 id = class_2960.method_12829(e.getAsString());
                return id == null ? class_1799.field_8037
                        : new class_1799(class_7923.field_41178.method_10223(id));
            }
            class_310 client = class_310.method_1551();
            class_7225.class_7874 registries = client.field_1687 != null ? client.field_1687.method_30349() : class_5455.field_40585;
            // Objects go through the stack codec with registry-aware JSON ops; a parse error
            // yields the empty stack, and any runtime exception is caught below.
            return class_1799.field_24671.parse(
                            class_6903.method_46632(JsonOps.INSTANCE, registries), e)
                    .result().orElse(class_1799.field_8037);
        } catch (RuntimeException bad) {
            return class_1799.field_8037;
        }
    }

    /** The item as a spinning 3D model, with drag, idle pause and an optional bob. */
    private void drawShowcase(class_332 c, UiScreen s, boolean hover) {
        UiTheme t = s.theme();
        if (has("bg"))
            fill(c, t.color(p, "bg", t.get("well")), t.color(p, "border", t.get("line")));
        class_1799 is = stack();
        class_310 client = class_310.method_1551();
        // Nothing is drawn for an empty stack or while client.field_1687 is null, though a "bg"
        // fill above is still drawn.
        if (is.method_7960() || client.field_1687 == null) return;
        resumeSpinIfIdle(num("spin", 40f));
        double seconds = System.currentTimeMillis() % 3_600_000L / 1000.0;
        // a paused spin shows its frozen angle, so a drag continues from there
        float angle = num("yaw", 0f) + dragYaw
                + (Float.isNaN(spinFrozen) ? (float) (num("spin", 40f) * seconds % 360.0) : spinFrozen);
        // The model spans 55% of the smaller side by default; the bob moves it up and down by 3%
        // of the height on a sine of twice the seconds.
        float size = Math.min(w, h) * num("fill", 0.55f);
        float bob = bool("bob", true) ? (float) Math.sin(seconds * 2.0) * h * 0.03f : 0f;
        class_1087 model = client.method_1480().method_4019(is, client.field_1687, null, 0);
        // When the model's method_4712 returns true the size is multiplied by 1.6.
        if (model.method_4712()) size *= 1.6f;

        UiClip.push(c, x, y, x + w, y + h);
        c.method_51448().method_22903();
        try {
            c.method_51448().method_46416(x + w / 2f, y + h / 2f + bob, 150f + size);
            c.method_51448().method_22905(size, -size, size); // flip y for the gui plane
            c.method_51448().method_22907(class_7833.field_40714.rotationDegrees(num("tilt", 12f)));
            c.method_51448().method_22907(class_7833.field_40716.rotationDegrees(angle));
            class_308.method_34742();
            client.method_1480().method_23178(is, class_811.field_4319, 15728880, class_4608.field_21444,
                    c.method_51448(), c.method_51450(), client.field_1687, 0);
            c.method_51452();
        } catch (RuntimeException error) {
            BakumonCore.LOGGER.debug("Bakumon UI: showcase draw failed: {}", error.toString());
        } finally {
            class_308.method_24211();
            c.method_51448().method_22909();
            UiClip.pop(c);
        }
        if (hover && bool("tooltip", true) && !has("tooltip") && s.hoverAllowed()) s.itemTooltip(is);
    }

    // ---------------- complex nodes ----------------

    private int chatHeight(int innerW, UiScreen s) {
        // Lines wrap at (innerW - 6) / scale, each 10 units times scale, plus 6 of padding and 14
        // for a command bar: four wrapped lines at 0.75 give ceil(30) + 6 = 36, or 50 with a
        // command.
        float sc = num("scale", 0.75f);
        int lines = 0;
        for (JsonElement line : arr("lines"))
            lines += Math.max(1, s.tr().method_1728(text(line), Math.max(1, (int) ((innerW - 6) / sc))).size());
        return 6 + (int) Math.ceil(lines * 10 * sc) + (has("command") ? 14 : 0);
    }

    /** A box of chat lines plus an optional input bar that types out a command in a loop. */
    private void drawChat(class_332 c, UiScreen s) {
        UiTheme t = s.theme();
        int[] pad = pads();
        int ix = x + pad[3], iy = y + pad[0];
        int iw = w - pad[1] - pad[3], ih = h - pad[0] - pad[2];
        // The chat box defaults to a translucent black background.
        fillRect(c, ix, iy, iw, ih, t.color(p, "bg", 0x90000000), t.color(p, "border", t.get("line")));
        float sc = num("scale", 0.75f);
        UiClip.push(c, ix, iy, ix + iw, iy + ih);
        c.method_51448().method_22903();
        c.method_51448().method_46416(ix + 3, iy + 3, 0);
        c.method_51448().method_22905(sc, sc, 1f);
        int ly = 0;
        for (JsonElement line : arr("lines")) {
            for (class_5481 part : s.tr().method_1728(text(line), Math.max(1, (int) ((iw - 6) / sc)))) {
                c.method_51430(s.tr(), part, 0, ly, -1, true);
                ly += 10;
            }
        }
        c.method_51448().method_22909();

        if (has("command")) {
            String command = str("command", "");
            // Typing takes 70 ms per character, then holds the full command for 2200 ms before
            // restarting: a 10-character command shows 5 characters at 350 ms and stays complete
            // from 700 ms to 2900 ms.
            long cycle = command.length() * 70L + 2200L;
            int shown = (int) Math.min(command.length(), System.currentTimeMillis() % cycle / 70L);
            int by = iy + ih - 13;
            c.method_25294(ix + 1, by, ix + iw - 1, iy + ih - 1, 0xC0000000);
            String typed = command.substring(0, shown);
            // keep the end of the typed text visible
            String trimmed = s.tr().method_27524(typed, iw - 10, true);
            c.method_51433(s.tr(), trimmed, ix + 4, by + 2, 0xFFE0E0E0, false);
            // The caret blinks with a 400 ms half-period at the end of the visible text.
            if (System.currentTimeMillis() / 400L % 2 == 0) {
                int cx = ix + 4 + s.tr().method_1727(trimmed);
                c.method_25294(cx, by + 2, cx + 1, by + 10, 0xFFE0E0E0);
            }
        }
        UiClip.pop(c);
    }

    /**
     * Rebuilds the children from p; every new node sharing an id and type with
     * an old one inherits its drag yaw, spin state, last touch and scroll offset.
     */
    void rebuildKids() {
        // Old nodes are indexed by id across the whole old subtree; when two share an id, the one
        // later in pre-order wins.
        Map<String, UiNode> old = new HashMap<>();
        {
            List<UiNode> all = new ArrayList<>();
            for (UiNode k : kids) k.collect(all);
            for (UiNode node : all) if (!node.id.isEmpty()) old.put(node.id, node);
        }
        // New children come from the current props in the same key order as the constructor.
        kids.clear();
        for (String key : new String[]{ "children", "body", "child" }) {
            JsonElement el = p.get(key);
            if (el == null) continue;
            if (el.isJsonArray()) {
                for (JsonElement kid : el.getAsJsonArray())
                    if (kid.isJsonObject()) kids.add(new UiNode(kid.getAsJsonObject()));
            } else if (el.isJsonObject()) kids.add(new UiNode(el.getAsJsonObject()));
        }
        List<UiNode> now = new ArrayList<>();
        for (UiNode k : kids) k.collect(now);
        for (UiNode node : now) {
            UiNode before = node.id.isEmpty() ? null : old.get(node.id);
            // State moves only when the id matches and the type is the same; only drag yaw, spin,
            // last touch and scroll carry over, while typewriter, input and effect fields start
            // fresh.
            if (before == null || !before.type.equals(node.type)) continue;
            node.dragYaw = before.dragYaw;
            node.spinFrozen = before.spinFrozen;
            node.touchedAt = before.touchedAt;
            node.scroll = before.scroll;
        }
    }

    private void drawInput(class_332 c, UiScreen s) {
        UiTheme t = s.theme();
        boolean focused = s.focused() == this;
        fillRect(c, x, y, w, h, t.get("well"), focused ? t.get("accent") : t.get("line"));
        String value = input == null ? "" : input;
        boolean empty = value.isEmpty();
        // The placeholder shows only while the buffer is empty and the field is not focused.
        String shown = (empty && !focused) ? str("placeholder", "") : value;
        boolean placeholder = empty && !focused;
        // a placeholder shows its head (with an ellipsis when cut), a value its tail
        String trimmed = s.tr().method_27524(shown, w - 10, !placeholder);
        // A cut placeholder of more than one character is trimmed again to leave room for a
        // trailing ellipsis.
        if (placeholder && trimmed.length() < shown.length() && trimmed.length() > 1)
            trimmed = s.tr().method_27524(shown, w - 10 - s.tr().method_1727("…"), false) + "…";
        c.method_51433(s.tr(), trimmed, x + 4, y + (h - 8) / 2,
                empty && !focused ? t.get("dim") : t.get("text"), false);
        // The caret blinks with a 500 ms half-period and sits after the visible text.
        if (focused && System.currentTimeMillis() / 500L % 2 == 0) {
            int cx = x + 4 + s.tr().method_1727(trimmed);
            c.method_25294(cx, y + 3, cx + 1, y + h - 3, t.get("text"));
        }
    }

    // ---------------- dialogue ----------------

    private void drawDialogue(class_332 c, UiScreen s, double mx, double my) {
        UiTheme t = s.theme();
        c.method_25294(x, y, x + w, y + h, t.color(p, "bg", t.get("dialogue")));
        c.method_49601(x, y, w, h, t.color(p, "border", t.get("dialogueEdge")));
        c.method_49601(x + 1, y + 1, w - 2, h - 2, t.get("line"));

        // The portrait panel is at most 90 wide and 4 less than the node height; its bottom 12
        // units hold the speaker's name.
        int portraitW = has("portrait") ? Math.min(h - 4, 90) : 0;
        if (portraitW > 0) {
            int px = x + 3, py = y + 3, ph = h - 6 - 12;
            c.method_25294(px, py, px + portraitW, py + ph, t.get("well"));
            JsonObject spec = p.get("portrait").isJsonObject() ? p.getAsJsonObject("portrait") : new JsonObject();
            UiEntities.draw(c, spec, px + 1, py + 1, px + portraitW - 1, py + ph - 1, 0, true);
            c.method_25294(px, py + ph, px + portraitW, py + ph + 12, t.get("accentBg"));
            c.method_25294(px, py + ph, px + portraitW, py + ph + 1, t.color(p, "nameColor", t.get("accent")));
            class_2561 name = text("speaker");
            c.method_51439(s.tr(), name, px + (portraitW - s.tr().method_27525(name)) / 2, py + ph + 3,
                    t.color(p, "nameColor", t.get("title")), true);
            c.method_25294(x + portraitW + 5, y + 3, x + portraitW + 6, y + h - 3, t.get("line"));
        }

        JsonArray lines = arr("lines");
        boolean done = lineDone(lines);
        boolean last = line >= lines.size() - 1;
        JsonArray choices = arr("choices");
        // Choices appear only after the last line is fully revealed, taking at most 140 units or a
        // third of the width.
        int choiceW = done && last && !choices.isEmpty() ? Math.min(140, w / 3) : 0;
        int tx = x + portraitW + 12, ty = y + 8;
        int tw = w - (tx - x) - 10 - choiceW;
        if (!lines.isEmpty()) {
            // The line index is clamped, so an index past the end keeps showing the last line.
            class_2561 full = text(lines.get(Math.min(line, lines.size() - 1)));
            String plain = full.getString();
            int shown = visibleChars(plain.length());
            voice(s, shown);
            // While revealing, the text is a new plain component of the first shown characters
            // with the full line's style from method_10866; the original component is used once
            // every character shows.
            class_2561 visible = shown >= plain.length() ? full
                    : class_2561.method_43470(plain.substring(0, shown)).method_10862(full.method_10866());
            int ly = ty;
            float sc = num("textScale", 1.15f);
            c.method_51448().method_22903();
            c.method_51448().method_46416(tx, ty, 0);
            c.method_51448().method_22905(sc, sc, 1f);
            // Wrapping uses the text width divided by textScale, and each wrapped line advances 11
            // units.
            for (class_5481 ol : s.tr().method_1728(visible, (int) (tw / sc))) {
                c.method_51430(s.tr(), ol, 0, ly - ty, t.color(p, "color", t.get("text")), true);
                ly += 11;
            }
            c.method_51448().method_22909();
            // A blinking marker shows that more lines follow once the current one is complete.
            if (done && !last && System.currentTimeMillis() / 400L % 2 == 0)
                c.method_25294(x + w - choiceW - 14, y + h - 12, x + w - choiceW - 8, y + h - 6, t.get("accent"));
        }
        if (choiceW > 0) {
            int cy = y + 6;
            // Choice height is at most 18: a 72-tall box with 3 choices gives (72 - 12 - 6) / 3 =
            // 18.
            int ch = Math.min(18, (h - 12 - (choices.size() - 1) * 3) / Math.max(1, choices.size()));
            for (JsonElement el : choices) {
                if (!el.isJsonObject()) continue;
                JsonObject choice = el.getAsJsonObject();
                int cx = x + w - choiceW - 6;
                boolean hover = mx >= cx && mx < cx + choiceW && my >= cy && my < cy + ch && s.hoverAllowed();
                fillRect(c, cx, cy, choiceW, ch, hover ? t.get("accentBg") : t.get("panel"),
                        hover ? t.get("accent") : t.get("line"));
                c.method_51433(s.tr(), (hover ? "▶ " : "") + text(choice.get("label")).getString(), cx + 6, cy + (ch - 8) / 2,
                        hover ? -1 : t.get("text"), true);
                if (choice.has("action") && clickable()) s.hit(cx, cy, choiceW, ch, choice.get("action").getAsString(), null);
                cy += ch + 3;
            }
        }
    }

    /** Typewriter progress: chars revealed on the current line at cps chars/second. */
    private int visibleChars(int length) {
        // The first call stamps the start time; -1 means the line was revealed at once.
        if (lineStart == 0) lineStart = System.currentTimeMillis();
        if (lineStart < 0) return length;
        float cps = num("cps", 45);
        // At the default 45 characters per second, one second after the start shows 45 characters,
        // capped at the line length.
        return (int) Math.min(length, (System.currentTimeMillis() - lineStart) * cps / 1000f);
    }

    /** Is the current line fully revealed? */
    private boolean lineDone(JsonArray lines) {
        // An empty line list counts as done; otherwise the check also starts the reveal clock
        // through visibleChars.
        if (lines.isEmpty()) return true;
        return visibleChars(text(lines.get(Math.min(line, lines.size() - 1))).getString().length())
                >= text(lines.get(Math.min(line, lines.size() - 1))).getString().length();
    }

    /** Plays the voice sound once every voiceEvery newly revealed chars. */
    private void voice(UiScreen s, int shown) {
        // Without a voice or with no new characters, voiced is lowered to the shown count so a
        // restarted line is voiced again from its start.
        if (!has("voice") || shown <= voiced) {
            voiced = Math.min(voiced, shown);
            return;
        }
        // With voiceEvery 2, one new character plays nothing and the second plays the sound,
        // pitched randomly between 0.9 and 1.1.
        if (shown - voiced >= i("voiceEvery", 2)) {
            voiced = shown;
            s.sound(str("voice", ""), 0.9f + (float) Math.random() * 0.2f);
        }
    }

    /** Reveals the current line or advances one line; returns false when the dialogue is exhausted. */
    boolean advanceDialogue() {
        JsonArray lines = arr("lines");
        // The first advance on a partly shown line only reveals it fully; the next moves to the
        // following line.
        if (!lineDone(lines)) {
            // Reveal the rest of the current line.
            lineStart = -1;
            return true;
        }
        // Moving on resets the reveal clock and voice counter; on the last line, once fully shown,
        // the call returns false.
        if (line < lines.size() - 1) {
            line++;
            lineStart = 0;
            voiced = 0;
            return true;
        }
        return false;
    }

    /** Restart the typewriter from the first line. */
    void resetDialogue() {
        // Clearing lineStart to 0 lets the reveal clock restart when the first line is drawn
        // again.
        line = 0;
        lineStart = 0;
        voiced = 0;
    }

    JsonArray arr(String key) {
        JsonElement e = p.get(key);
        // A missing or non-array prop gives a new empty array not attached to p, so adding to it
        // does not change the props.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static class_2561 optLabel(JsonElement o) {
        // Options are either objects with a "label" or bare values used as the label text.
        return o.isJsonObject() ? text(o.getAsJsonObject().get("label")) : text(o);
    }

    private static String optValue(JsonElement o) {
        if (o.isJsonObject()) {
            JsonObject obj = o.getAsJsonObject();
            // An object option without "value" uses its label text as the value; a bare option is
            // its own value.
            return obj.has("value") ? obj.get("value").getAsString() : text(obj.get("label")).getString();
        }
        return o.getAsString();
    }

    // ---------------- widgets ----------------

    String timerText() {
        // read as double: epoch millis lose whole seconds in a float
        JsonElement ends = p.get("endsAt");
        long endsAt;
        try {
            endsAt = ends != null && ends.isJsonPrimitive() ? (long) ends.getAsDouble() : 0L;
        } catch (RuntimeException bad) {
            endsAt = 0L;
        }
        // Remaining whole seconds, never negative; a missing or unreadable "endsAt" counts as 0
        // and shows as finished.
        long left = Math.max(0, endsAt - System.currentTimeMillis()) / 1000L;
        String body;
        // Formats: a day or more as "2d 3h", an hour or more as "1h 2m" (3725 s), otherwise
        // minutes and two-digit seconds, "2:05" for 125 s.
        if (left >= 86400) body = (left / 86400) + "d " + (left % 86400 / 3600) + "h";
        else if (left >= 3600) body = (left / 3600) + "h " + (left % 3600 / 60) + "m";
        else body = String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60);
        // "doneText" replaces only the time part when it reaches zero; prefix and suffix are still
        // added.
        return str("prefix", "") + (left == 0 && has("doneText") ? str("doneText", "") : body) + str("suffix", "");
    }

    // ---------------- primitives ----------------

    /** Dashed frame inset from the node's edge. */
    private void stitch(class_332 c, int color, int inset) {
        int x0 = x + inset, y0 = y + inset, x1 = x + w - inset - 1, y1 = y + h - inset - 1;
        // Dashes are 3 units long every 5 units along each side, cut short at the far corner.
        for (int i = x0; i < x1; i += 5) {              // dashes along the inset rect
            c.method_25294(i, y0, Math.min(i + 3, x1), y0 + 1, color);
            c.method_25294(i, y1, Math.min(i + 3, x1), y1 + 1, color);
        }
        for (int i = y0; i < y1; i += 5) {
            c.method_25294(x0, i, x0 + 1, Math.min(i + 3, y1), color);
            c.method_25294(x1, i, x1 + 1, Math.min(i + 3, y1), color);
        }
    }

    private void fill(class_332 c, int bg, int edge) { fillRect(c, x, y, w, h, bg, edge); }

    static void fillRect(class_332 c, int x, int y, int w, int h, int bg, int edge) {
        c.method_25294(x, y, x + w, y + h, bg);
        // The unsigned shift tests the alpha byte, so an edge colour with zero alpha such as
        // 0x00FFFFFF draws no outline.
        if (edge >>> 24 != 0) c.method_49601(x, y, w, h, edge);
    }

    /** Three translucent outlines around the node, fading outward. */
    private void glow(class_332 c, int color) {
        for (int k = 1; k <= 3; k++) {
            // Alpha halves with each ring outward, 80, 40 and then 20, keeping the colour's RGB.
            int a = 80 >> (k - 1) << 24 | (color & 0xFFFFFF);
            c.method_49601(x - k, y - k, w + 2 * k, h + 2 * k, a);
        }
    }

    /** Lighter variant of an ARGB for hover fills. */
    private static int lighter(int argb) {
        // Adds 18 to each colour channel, capped at 255, and keeps the original alpha.
        int r = Math.min(255, (argb >> 16 & 0xFF) + 18);
        int g = Math.min(255, (argb >> 8 & 0xFF) + 18);
        int b = Math.min(255, (argb & 0xFF) + 18);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    private void drawLine(class_332 c, UiScreen s, class_2561 text, int lx, int ly, int width, int color, String align) {
        float sc = scale();
        // Alignment uses the scaled width: 40 units at scale 1.5 is 60, so in a 100-wide box
        // "center" offsets by 20.
        int tw = (int) (s.tr().method_27525(text) * sc);
        int dx = switch (align) {
            case "center" -> (width - tw) / 2;
            case "end" -> width - tw;
            default -> 0;
        };
        c.method_51448().method_22903();
        c.method_51448().method_46416(lx + dx, ly, 0);
        c.method_51448().method_22905(sc, sc, 1f);
        c.method_51439(s.tr(), text, 0, 0, color, true);
        c.method_51448().method_22909();
    }

    /** Small label drawn at 0.75 scale without shadow. */
    static void small(class_332 c, UiScreen s, class_2561 text, int sx, int sy, int color) {
        c.method_51448().method_22903();
        c.method_51448().method_46416(sx, sy, 0);
        c.method_51448().method_22905(0.75f, 0.75f, 1f);
        c.method_51439(s.tr(), text, 0, 0, color, false);
        c.method_51448().method_22909();
    }

    /**
     * Rounds to the nearest integer: lerp(100, 255, 0.5) is 177.5, which becomes 178.
     */
    private static int lerp(int a, int b, float t) { return Math.round(a + (b - a) * t); }

    // ---------------- tree search ----------------

    UiNode find(String wanted) {
        // Depth-first search in pre-order; the first node whose id equals the wanted string wins,
        // so an empty string matches the first node without an id.
        if (wanted.equals(id)) return this;
        for (UiNode k : kids) {
            UiNode found = k.find(wanted);
            if (found != null) return found;
        }
        return null;
    }

    void collect(List<UiNode> out) {
        // Pre-order: the node itself comes before its descendants, which rebuildKids relies on
        // when later duplicates overwrite earlier ones.
        out.add(this);
        for (UiNode k : kids) k.collect(out);
    }
}
