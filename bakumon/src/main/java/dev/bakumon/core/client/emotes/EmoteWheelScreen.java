/*
 * Lets the player place owned emotes on EmotecraftWheel pages using a searchable card list grouped
 * by pack, a ring of slots for the current page, and a preview in the middle of the ring. Each
 * call of method_25394 redraws everything and refills the cards and hits lists, so method_25402
 * tests clicks against the last frame drawn. A press on a card or a filled slot only records
 * dragId. method_25403 turns that press into a drag after more than 3 pixels of movement, and
 * method_25406 then handles it as either a click or a drop. Every wheel edit is saved as soon as
 * it is made, and clearing a page keeps a single undo snapshot.
 */
package dev.bakumon.core.client.emotes;

import dev.bakumon.core.client.ui.EmotePreview;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts owned emotes onto the Emotecraft wheel: a searchable list of emotes on
 * the left, the current wheel page as a ring of slots on the right, and a
 * preview of the highlighted emote in the centre of that ring.
 */
final class EmoteWheelScreen extends net.minecraft.class_437 {
    /**
     * Size of a card in the emote list and of the icon drawn inside it. GAP spaces cards and card
     * rows, and also separates the two buttons under the wheel.
     */
    private static final int CARD_W = 44;
    private static final int CARD_H = 48;
    private static final int ICON = 28;
    private static final int GAP = 4;

    /**
     * Side of a square wheel slot. slotPos subtracts SLOT / 2, so radius measures to slot centres.
     */
    private static final int SLOT = 30;
    /**
     * Colours are ARGB ints: the top byte is alpha, so the 0xF0 and 0xDC values are slightly
     * see-through and the 0xFF ones are opaque.
     */
    private static final int FRAME = 0xF0181A1B;
    private static final int EDGE = 0xFF060607;
    private static final int WELL = 0xDC0C0C0E;
    private static final int WELL_EDGE = 0xFF3A3A40;
    private static final int PANEL_HI = 0xFF4A4A50;
    private static final int PANEL_LO = 0xFF0E0E10;
    private static final int PANEL = 0xFF28282D;
    private static final int PANEL_PURPLE = 0xFF302846;
    private static final int ACCENT = 0xFFB29CF2;
    private static final int TEXT = 0xFFECECF0;
    private static final int TEXT_DIM = 0xFF96969E;
    private static final int TEXT_PURPLE = 0xFFE1D4FF;
    private static final int SEPARATOR = 0xFF3A3A40;
    private static final int LOCKED = 0xFF1A1A1D;
    private static final int GOLD = 0xFFFFD27A;

    /** Where to go when the screen is done. Null opens nothing behind it. */
    private final net.minecraft.class_437 parent;

    /**
     * Index of the wheel page on screen. It is clamped to 0 .. pages-1 in method_25426 and in
     * every switchPage call.
     */
    private int page;

    /** Slot of the picked page that an emote card will fill, or -1. */
    private int selectedSlot = -1;
    /**
     * How many pixels the list content is shifted up. The scroll handler keeps it between 0 and
     * contentHeight - lh, and a change to the search text resets it to 0.
     */
    private double scroll;
    /**
     * Height of the list content measured by the last list() call. The scrollbar and the scroll
     * clamp both read it.
     */
    private int contentHeight;

    /**
     * Outer frame rectangle, recomputed by method_25426 from field_22789 and field_22790.
     */
    private int fx, fy, fw, fh;
    /**
     * List well rectangle. method_25426 takes 18 off ly and lh after placing the search box, so
     * cards start below the box.
     */
    private int lx, ly, lw, lh;
    /**
     * Wheel well rectangle, plus the ring centre (cx, cy) and the ring radius used by slotPos.
     */
    private int wx, wy, ww, wh, cx, cy, radius;

    /**
     * Cards and hit areas from the most recent frame. Mouse handling reads them, so a press maps
     * to what was last drawn.
     */
    private final List<Card> cards = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();

    /** The emote (or assigned id) being dragged. */
    private java.util.UUID dragId;
    /** Slot it was dragged off, or -1 if it came from the list. */
    private int dragFromSlot = -1;
    /**
     * Cursor position at the press. method_25403 compares against it to decide when a press has
     * become a drag.
     */
    private double pressX;
    private double pressY;
    /**
     * Becomes true only once movement passes the threshold; until then a release is treated as a
     * click.
     */
    private boolean dragging;

    /** What the preview shows, kept so it does not blank when the cursor leaves. */
    private java.util.UUID previewId;

    /**
     * Snapshot taken by clearPage: the page it cleared and that page's former slot ids. Any assign
     * on that page drops the snapshot, so undo only restores a page that has not been edited since
     * it was cleared.
     */
    private int undoPage = -1;
    private java.util.UUID[] undoSlots;

    private net.minecraft.class_342 search;
    /**
     * Held outside the widget so the typed text carries over when method_25426 builds a new search
     * box.
     */
    private String query = "";

    /**
     * Where one emote card sat in the last list draw. Bounds are half-open, and cards are 4px
     * apart, so a point never matches two cards.
     */
    private record Card(EmoteWheelClient.Emote emote, int x, int y) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H;
        }
    }

    /**
     * A clickable rectangle and its action, registered while drawing. method_25402 runs the first
     * one that contains the cursor.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * parent is what method_25419 opens, and it also decides whether the close button reads Back
     * or Done.
     */
    EmoteWheelScreen(net.minecraft.class_437 parent) {
        super(net.minecraft.class_2561.method_43470("Emote Wheel"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The frame is at most 470x280 and keeps 8px margins on smaller screens. For example,
        // 500x300 gives fw 470, fh 280, fx 15, fy 10.
        fw = Math.min(field_22789 - 16, 470);
        fh = Math.min(field_22790 - 16, 280);
        fx = (field_22789 - fw) / 2;
        fy = (field_22790 - fh) / 2;

        // The list takes 11/20 of the width left after three 8px gutters. lh removes the 24px
        // title band, the 8px bottom margin and the 14px footer line. With fw 470 that gives lw =
        // 446*11/20 = 245 and lh = 280-46 = 234.
        lx = fx + 8;
        ly = fy + 24;
        lw = (fw - 24) * 11 / 20;
        lh = fh - 24 - 8 - 14;

        // The wheel well fills the rest of the frame to the right of the list, at the same height.
        // With the numbers above, wx = 276 and ww = 201.
        wx = lx + lw + 8;
        ww = fx + fw - 8 - wx;
        wy = ly;
        wh = lh;
        cx = wx + ww / 2;
        // The ring centre sits below the 18px page-label band, centred in the height left after
        // reserving 44px at the bottom for the toggle and the buttons.
        cy = wy + 18 + (wh - 18 - 44) / 2;
        // The radius fits the smaller free dimension, minus 15 for half a slot and 2 for margin,
        // and is never below 30. With ww 201 and wh 234: min(189, 172)/2 - 17 = 69.
        radius = Math.max(30, Math.min(ww - 12, wh - 18 - 44) / 2 - 15 - 2);

        // Re-clamps page in case EmotecraftWheel.pages() now reports fewer pages. Math.max keeps
        // the upper bound at 0 when there are no pages.
        page = net.minecraft.class_3532.method_15340(page, 0,
                Math.max(0, EmotecraftWheel.pages() - 1));

        // The search box fills the top 14px strip inside the list well.
        search = new net.minecraft.class_342(field_22793, lx + 1, ly + 1, lw - 2, 14,
                net.minecraft.class_2561.method_43470("Search emotes"));
        search.method_47404(net.minecraft.class_2561
                .method_43470("Search emotes or packs...").method_27692(net.minecraft.class_124.field_1063));
        search.method_1880(40);
        // Loads the kept query into the newly built widget.
        search.method_1852(query);
        // Each text change stores the query and jumps back to the top, because the filtered list
        // can be much shorter.
        search.method_1863(text -> {
            query = text;
            scroll = 0;
        });
        method_25429(search);

        // Moves the card area below the search box. This runs after the box is placed because the
        // box uses the unshifted ly.
        ly += 18;
        lh -= 18;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        net.minecraft.class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25432() {
        EmotePreview.clear();
        super.method_25432();
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // hits is emptied first because each widget drawn below adds its own rectangle again;
        // without this, old rectangles would stay clickable.
        hits.clear();

        panel(context, fx, fy, fw, fh, FRAME, EDGE);
        title(context, "Emote Wheel");
        closeButton(context, mouseX, mouseY);

        // The list, including its well, draws before the search box, so the box sits on top.
        var hovered = list(context, mouseX, mouseY);
        search.method_25394(context, mouseX, mouseY, delta);
        well(context, wx, wy, ww, wh);
        preview(context);

        // The wheel draws between method_22903 and method_22909 with a 300 offset on the third
        // axis, the same offset the dragged icon uses below.
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 300);
        int hoveredSlot = wheel(context, mouseX, mouseY);
        context.method_51448().method_22909();

        // Preview source, in priority order: the dragged emote, the hovered card, the hovered
        // filled slot, then the picked slot's emote. When none of these applies, previewId is left
        // as it was.
        var show = dragging && dragId != null ? dragId
                : hovered != null ? hovered.id()
                : hoveredSlot >= 0 && EmotecraftWheel.get(page, hoveredSlot) != null
                        ? EmotecraftWheel.get(page, hoveredSlot)
                        : selectedSlot >= 0 && EmotecraftWheel.get(page, selectedSlot) != null
                                ? EmotecraftWheel.get(page, selectedSlot) : null;
        if (show != null) {
            previewId = show;
        }
        footer(context);

        // Only one overlay is drawn per frame. A drag shows its icon under the cursor and hides
        // tooltips; otherwise a card tooltip is checked before a slot tooltip.
        if (dragging && dragId != null) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, 0, 300);
            icon(context, dragId, mouseX - ICON / 2, mouseY - ICON / 2, ICON, false);
            context.method_51448().method_22909();
        } else if (hovered != null) {
            tooltip(context, hovered, mouseX, mouseY);
        } else if (hoveredSlot >= 0) {
            slotTooltip(context, hoveredSlot, mouseX, mouseY);
        }
    }

    @Override
    public void method_25420(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
    }

    private void title(net.minecraft.class_332 context, String text) {
        // A soft highlight glides along the letters while the title sits otherwise
        // still: it draws the eye without ever moving the words.
        double t = (System.currentTimeMillis() % 4000) / 4000.0;
        float scale = 1.5f;
        var pose = context.method_51448();
        pose.method_22903();
        pose.method_46416(fx + 10, fy + 5, 0);
        pose.method_22905(scale, scale, 1f);

        int x = 0;
        int n = text.length();
        for (int k = 0; k < n; k++) {
            String ch = text.substring(k, k + 1);
            // d is the wrapped distance, from 0 to 0.5, between this letter's place k/n and the
            // sweep position t. For k 0, n 11 and t 0.25: (0 - 0.25 + 1.5) % 1 = 0.25, minus 0.5
            // gives |-0.25| = 0.25.
            double d = Math.abs((((double) k / n) - t + 1.5) % 1.0 - 0.5);
            // Only letters within 0.2 of the sweep brighten: shine is 1 at d 0 and 0 from d 0.2
            // upward, so the example above gets 0.
            float shine = (float) Math.max(0, 1 - d * 5);
            int r = lerp(0xE1, 0xFF, shine);
            int g = lerp(0xC8, 0xFF, shine);
            int b = lerp(0xFF, 0xFF, shine);
            // Glow alpha goes from 0x30 to 0x80 as shine rises, over the accent RGB.
            int glow = (int) (0x30 + 0x50 * shine) << 24 | 0x00B29CF2;
            // The letter is drawn at its eight surrounding one-pixel offsets to make a halo, then
            // once in the centre on top.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        context.method_51433(field_22793, ch, x + dx, dy, glow, false);
                    }
                }
            }
            context.method_51433(field_22793, ch, x, 0, 0xFF000000 | r << 16 | g << 8 | b, false);
            // x advances by unscaled widths, because the 1.5 scale is applied to the whole pose.
            x += field_22793.method_1727(ch);
        }
        pose.method_22909();
    }

    /**
     * Rounds to the nearest int: t 0 gives a and t 1 gives b. For example, lerp(0xE1, 0xFF, 0.5) =
     * 225 + 15 = 240.
     */
    private static int lerp(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    private void closeButton(net.minecraft.class_332 context, int mx, int my) {
        String label = parent != null ? "◀ Back" : "Done";
        // The button is the label width plus 14px padding, right-aligned to the frame with an 8px
        // margin; its hit runs method_25419.
        int w = field_22793.method_1727(label) + 14;
        int h = 15;
        int x = fx + fw - 8 - w;
        int y = fy + 5;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        panel(context, x, y, w, h, hover ? PANEL_PURPLE : PANEL, ACCENT);
        context.method_51433(field_22793, label, x + 7, y + 4, hover ? 0xFFFFFFFF : TEXT_PURPLE, true);
        hits.add(new Hit(x, y, w, h, this::method_25419));
    }

    /** Draws the emote list and returns the one the cursor is over, if any. */
    private EmoteWheelClient.Emote list(net.minecraft.class_332 context, int mx, int my) {
        well(context, lx, ly, lw, lh);
        cards.clear();

        // Filters by case-insensitive substring on the name or the pack name. The untrimmed query
        // appears only in the no-match message.
        List<EmoteWheelClient.Emote> emotes = EmoteWheelClient.owned;
        String needle = query.trim().toLowerCase(java.util.Locale.ROOT);
        if (!needle.isEmpty()) {
            emotes = emotes.stream()
                    .filter(emote -> emote.name().toLowerCase(java.util.Locale.ROOT).contains(needle)
                            || emote.packName().toLowerCase(java.util.Locale.ROOT).contains(needle))
                    .toList();
        }

        // Columns that fit after 14px for padding and the scrollbar. Adding GAP once allows for
        // the last card having no trailing gap. With lw 245: (231 + 4) / 48 = 4 columns.
        int columns = Math.max(1, (lw - 14 + GAP) / (CARD_W + GAP));
        // Centres the grid: 4 columns take 4*44 - 4 = 172px, leaving (231 - 172)/2 = 29px on the
        // left after the 6px inset.
        int left = lx + 6 + (lw - 14 - (columns * CARD_W - GAP)) / 2;
        // Content starts 5px down and moves up by scroll. top records the start, so contentHeight
        // = final y - top does not depend on scroll.
        int y = ly + 5 - (int) scroll;
        int top = y;
        context.method_44379(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1);

        EmoteWheelClient.Emote hovered = null;
        String group = null;
        int column = 0;

        if (emotes.isEmpty()) {
            context.method_27534(field_22793,
                    net.minecraft.class_2561.method_43470(needle.isEmpty()
                                    ? "No emotes yet"
                                    : "No emotes match \"" + query.trim() + "\"")
                            .method_27692(net.minecraft.class_124.field_1080),
                    lx + lw / 2, ly + lh / 2 - 4, TEXT_DIM);
        }

        // Only consecutive emotes with the same packName share a heading, so a pack that is split
        // in the list gets a second heading. A new group first steps past the previous row, then
        // adds 12px for the heading.
        for (var emote : emotes) {
            if (!emote.packName().equals(group)) {
                if (group != null) {
                    y += CARD_H + GAP;
                }
                group = emote.packName();
                column = 0;
                int width = field_22793.method_1727(group);
                context.method_51433(field_22793, group, lx + 8, y, TEXT_PURPLE, false);
                context.method_25294(lx + 12 + width, y + 4, lx + lw - 14, y + 5, SEPARATOR);
                y += 12;
            } else if (column == columns) {
                column = 0;
                y += CARD_H + GAP;
            }

            int x = left + column * (CARD_W + GAP);
            var card = new Card(emote, x, y);
            cards.add(card);
            // Hover only counts inside the well's visible height, so cards scrolled out of view
            // cannot be hovered, and no card highlights during a drag.
            boolean inside = my >= ly && my < ly + lh;
            boolean hover = inside && !dragging && card.contains(mx, my);
            if (hover) {
                hovered = emote;
            }
            card(context, emote, x, y, hover);
            column++;
        }

        // Closes the last row and adds 6px of bottom padding.
        if (!emotes.isEmpty()) {
            y += CARD_H + 6;
        }
        context.method_44380();

        contentHeight = y - top;
        // The thumb length matches the visible fraction, with a minimum of 14px, and its top
        // follows scroll over the maximum scroll. For example, lh 234 and content 468 give track
        // 226 and thumb 113.
        if (contentHeight > lh) {
            int track = lh - 8;
            int thumb = Math.max(14, track * lh / contentHeight);
            int thumbTop = ly + 4 + (int) ((track - thumb)
                    * (scroll / Math.max(1, contentHeight - lh)));
            context.method_25294(lx + lw - 7, ly + 4, lx + lw - 4, ly + 4 + track, PANEL);
            context.method_25294(lx + lw - 7, thumbTop, lx + lw - 4, thumbTop + thumb, ACCENT);
        }
        return hovered;
    }

    private void card(net.minecraft.class_332 context, EmoteWheelClient.Emote emote, int x, int y, boolean hover) {
        boolean onWheel = EmotecraftWheel.find(emote.id()) != null;
        // An outline of 0 makes panel skip the outline.
        panel(context, x, y, CARD_W, CARD_H, hover ? PANEL_PURPLE : PANEL, hover ? ACCENT : 0);
        // x + 8 centres the 28px icon on the 44px card: (44 - 28) / 2 = 8.
        icon(context, emote.id(), x + 8, y + 3, ICON, false);

        // The name is trimmed to the card width less 4px and drawn bright when the emote is on the
        // wheel, dim otherwise.
        String name = trimSmall(emote.name(), CARD_W - 4);
        small(context, name, x + (CARD_W - smallWidth(name)) / 2, y + ICON + 7,
                onWheel ? TEXT : TEXT_DIM);

        if (onWheel) {
            // Small corner mark for emotes already on the wheel.
            context.method_25294(x + CARD_W - 6, y + 3, x + CARD_W - 3, y + 6, ACCENT);
        }
    }

    private int wheel(net.minecraft.class_332 context, int mx, int my) {
        int pages = EmotecraftWheel.pages();
        // Math.max keeps the label reading "/ 1" when there are no pages.
        String label = "Page " + (page + 1) + " / " + Math.max(1, pages);
        int labelW = field_22793.method_1727(label);
        context.method_51433(field_22793, label, cx - labelW / 2, wy + 6, TEXT, false);
        // An arrow registers a hit only when the neighbouring page exists.
        arrow(context, "◀", cx - labelW / 2 - 16, wy + 3, mx, my, page > 0,
                () -> switchPage(page - 1));
        arrow(context, "▶", cx + labelW / 2 + 4, wy + 3, mx, my, page < pages - 1,
                () -> switchPage(page + 1));

        int hoveredSlot = -1;
        int n = EmotecraftWheel.slotsPerPage();
        for (int slot = 0; slot < n; slot++) {
            int[] at = slotPos(slot, n);
            boolean hover = mx >= at[0] && mx < at[0] + SLOT && my >= at[1] && my < at[1] + SLOT;
            if (hover) {
                hoveredSlot = slot;
            }
            slot(context, slot, at[0], at[1], hover);
        }

        // Toggle for adding newly granted emotes to the wheel automatically.
        boolean on = EmoteWheelClient.autoFillOn();
        String toggle = (on ? "☑" : "☐") + " Auto-add new emotes";
        int tw = field_22793.method_1727(toggle) + 12;
        int th = 15;
        int tx = wx + (ww - tw) / 2;
        int ty = wy + wh - 38;
        boolean toggleHover = mx >= tx && mx < tx + tw && my >= ty && my < ty + th;
        panel(context, tx, ty, tw, th, toggleHover ? PANEL_PURPLE : PANEL, on ? ACCENT : WELL_EDGE);
        context.method_51433(field_22793, toggle, tx + 6, ty + 4, on ? TEXT_PURPLE : TEXT_DIM, false);
        // The toggle's action plays the click and flips EmoteWheelClient's auto-fill setting.
        hits.add(new Hit(tx, ty, tw, th, () -> {
            click();
            EmoteWheelClient.setAutoFill(!EmoteWheelClient.autoFillOn());
        }));

        // Clear slot is enabled only when a picked slot holds an emote.
        boolean canClear = selectedSlot >= 0 && EmotecraftWheel.get(page, selectedSlot) != null;
        // Undo replaces Clear page only while the snapshot belongs to the page on screen.
        boolean undo = undoPage == page && undoSlots != null;
        boolean pageFilled = false;
        for (int slot = 0; slot < n; slot++) {
            pageFilled |= EmotecraftWheel.get(page, slot) != null;
        }

        // The second button keeps the width of "Clear page" whichever label it shows.
        String clear = "Clear slot";
        String second = undo ? "↶ Undo" : "Clear page";
        int bw = field_22793.method_1727(clear) + 14;
        int bw2 = field_22793.method_1727("Clear page") + 14;
        int bx = wx + (ww - bw - GAP - bw2) / 2;
        int bx2 = bx + bw + GAP;
        int by = wy + wh - 20;

        button(context, clear, bx, by, bw, mx, my, canClear, 0xFFDC465A, () -> assign(selectedSlot, null));
        // The second button is enabled when undo is offered or the page has any filled slot. A
        // gold edge marks undo, red marks clear.
        button(context, second, bx2, by, bw2, mx, my, undo || pageFilled,
                undo ? GOLD : 0xFFDC465A, undo ? this::undoClearPage : this::clearPage);
        return hoveredSlot;
    }

    private void button(net.minecraft.class_332 context, String label, int x, int y, int w,
                        int mx, int my, boolean active, int edge, Runnable action) {
        // Inactive buttons draw greyed and add no hit, so a press there goes on to later checks in
        // method_25402.
        boolean hover = active && mx >= x && mx < x + w && my >= y && my < y + 15;
        panel(context, x, y, w, 15, hover ? 0xFF4A2A30 : PANEL, active ? edge : WELL_EDGE);
        context.method_51433(field_22793, label,
                x + (w - field_22793.method_1727(label)) / 2, y + 4,
                active ? TEXT : 0xFF5A5A60, false);
        if (active) {
            // The registered action plays the click sound before running the button's action.
            hits.add(new Hit(x, y, w, 15, () -> {
                click();
                action.run();
            }));
        }
    }

    /** What the highlighted emote looks like, held at full size in the ring. */
    private void preview(net.minecraft.class_332 context) {
        // Fit inside the ring of slots.
        int half = Math.max(16, radius - SLOT / 2 - 10);
        // The preview box is 3 wide to 4 tall: its half width is 3/4 of half. With radius 69, half
        // = 69 - 15 - 10 = 44, giving a 66x88 box.
        int x0 = cx - half * 3 / 4;
        int x1 = cx + half * 3 / 4;
        int y0 = cy - half;
        int y1 = cy + half;
        // Drawn only for ids EmotecraftWheel still knows. Ids not in ownedIds also get a padlock
        // at the top-right.
        if (previewId != null && EmotecraftWheel.known(previewId)) {
            EmotePreview.draw(context, "emote-wheel", previewId, nameOf(previewId), x0, y0, x1, y1, false);
            if (!EmoteWheelClient.ownedIds.contains(previewId)) {
                padlock(context, x1 - 8, y0);
            }
            return;
        }
        // The hint text depends on state: a picked slot comes first, then an active drag.
        String hint = selectedSlot >= 0 ? "Pick an emote" : dragging ? "Drop on a slot" : "Drag emotes here";
        small(context, hint, cx - smallWidth(hint) / 2, cy - 2, TEXT_DIM);
    }

    private int[] slotPos(int slot, int total) {
        // Slot 0 sits straight below the centre, because y uses cos and screen y grows downward.
        // Later slots go counter-clockwise, with 360/total degrees between them. Math.max avoids
        // dividing by zero.
        double angle = Math.toRadians(360.0 / Math.max(1, total) * slot);
        int x = (int) Math.round(cx + radius * Math.sin(angle)) - SLOT / 2;
        int y = (int) Math.round(cy + radius * Math.cos(angle)) - SLOT / 2;
        return new int[]{x, y};
    }

    private void slot(net.minecraft.class_332 context, int slot, int x, int y, boolean hover) {
        var id = EmotecraftWheel.get(page, slot);
        boolean picked = slot == selectedSlot;
        boolean owned = id != null && EmoteWheelClient.ownedIds.contains(id);

        // The fill shows the slot's state: a sunken well when empty, a normal panel when owned,
        // dark when the emote is not owned. A picked slot's gold edge wins over the hover accent.
        int fill = id == null ? WELL : owned ? PANEL : LOCKED;
        int edge = picked ? GOLD : hover ? ACCENT : WELL_EDGE;
        context.method_25294(x, y, x + SLOT, y + SLOT, fill);
        context.method_49601(x, y, SLOT, SLOT, edge);
        if (picked) {
            context.method_49601(x - 1, y - 1, SLOT + 2, SLOT + 2, 0x80FFD27A);
        }

        if (id == null) {
            String plus = "+";
            small(context, plus, x + (SLOT - smallWidth(plus)) / 2, y + SLOT / 2 - 3, 0xFF5A5A60);
            return;
        }
        // The slot is left empty while its own emote is being dragged.
        if (dragging && dragFromSlot == slot) {
            return; // the icon rides with the cursor instead
        }
        // Unowned emotes are drawn dimmed and marked with a padlock.
        icon(context, id, x + 2, y + 2, SLOT - 4, !owned);
        if (!owned) {
            padlock(context, x + SLOT - 9, y + 2);
        }
    }

    private void arrow(net.minecraft.class_332 context, String glyph, int x, int y, int mx, int my, boolean active, Runnable action) {
        int w = 12;
        int h = 13;
        boolean hover = active && mx >= x && mx < x + w && my >= y && my < y + h;
        context.method_51433(field_22793, glyph, x + 2, y + 3,
                !active ? PANEL_HI : hover ? 0xFFFFFFFF : ACCENT, false);
        if (active) {
            hits.add(new Hit(x, y, w, h, () -> {
                click();
                action.run();
            }));
        }
    }

    private void footer(net.minecraft.class_332 context) {
        String line;
        String notice = EmoteWheelClient.notice;
        int color = TEXT_DIM;
        // Precedence: a notice less than 6000 ms old, then the list of locked emotes with the
        // optional shop hint, then a standing tip. The line goes through method_27523 with fw -
        // 16.
        if (notice != null && System.currentTimeMillis() - EmoteWheelClient.noticeAt < 6000) {
            line = notice;
            color = TEXT_PURPLE;
        } else if (!EmoteWheelClient.locked.isEmpty()) {
            line = "More emotes: " + String.join(" · ", EmoteWheelClient.locked)
                    + (EmoteWheelClient.shopHint.isEmpty() ? "" : "  → " + EmoteWheelClient.shopHint);
        } else {
            line = "Right-click a slot to clear it. Your wheel opens with Emotecraft's key.";
        }
        context.method_51433(field_22793, field_22793.method_27523(line, fw - 16),
                fx + 8, fy + fh - 17, color, false);
    }

    private void tooltip(net.minecraft.class_332 context, EmoteWheelClient.Emote emote, int mx, int my) {
        List<net.minecraft.class_2561> lines = new ArrayList<>();
        lines.add(net.minecraft.class_2561.method_43470(emote.name())
                .method_27694(style -> style.method_36139(0xFFFFFF)));
        lines.add(net.minecraft.class_2561.method_43470(emote.packName())
                .method_27694(style -> style.method_36139(0xB29CF2)));

        var description = EmotecraftWheel.description(emote.id());
        if (description != null && !description.getString().isBlank()) {
            lines.add(description.method_27661().method_27692(net.minecraft.class_124.field_1080));
        }

        // find gives the page at index 0, shown 1-based, or null when the emote is not on the
        // wheel.
        var at = EmotecraftWheel.find(emote.id());
        lines.add(net.minecraft.class_2561.method_43470(
                        at != null ? "On your wheel: page " + (at[0] + 1) : "Not on your wheel yet")
                .method_27692(net.minecraft.class_124.field_1063));
        // The last line describes what a click will do, which depends on whether a slot is picked.
        lines.add(net.minecraft.class_2561.method_43470(
                        selectedSlot >= 0 ? "Click to put it in the picked slot" : "Drag onto a slot, or click to add")
                .method_27692(net.minecraft.class_124.field_1063));
        context.method_51434(field_22793, lines, mx, my);
    }

    private void slotTooltip(net.minecraft.class_332 context, int slot, int mx, int my) {
        var id = EmotecraftWheel.get(page, slot);
        if (id == null) {
            context.method_51434(field_22793,
                    List.of(net.minecraft.class_2561.method_43470("Empty slot")
                                    .method_27692(net.minecraft.class_124.field_1080),
                            net.minecraft.class_2561.method_43470("Drag an emote here")
                                    .method_27692(net.minecraft.class_124.field_1063)),
                    mx, my);
            return;
        }
        List<net.minecraft.class_2561> lines = new ArrayList<>();
        lines.add(net.minecraft.class_2561.method_43470(nameOf(id))
                .method_27694(style -> style.method_36139(0xFFFFFF)));
        if (!EmoteWheelClient.ownedIds.contains(id)) {
            lines.add(net.minecraft.class_2561.method_43470("Locked: you don't own this emote")
                    .method_27692(net.minecraft.class_124.field_1061));
        }
        lines.add(net.minecraft.class_2561.method_43470("Drag to move · right-click to clear")
                .method_27692(net.minecraft.class_124.field_1063));
        context.method_51434(field_22793, lines, mx, my);
    }

    /**
     * Prefers the name from the owned list, then EmotecraftWheel's name, then a fixed fallback.
     */
    private static String nameOf(java.util.UUID id) {
        for (var emote : EmoteWheelClient.owned) {
            if (emote.id().equals(id)) {
                return emote.name();
            }
        }
        var name = EmotecraftWheel.name(id);
        return name == null ? "Unknown emote" : name.getString();
    }

    /**
     * The emote's sprite, or a coloured tile carrying its initials when no
     * icon is available.
     */
    private void icon(net.minecraft.class_332 context, java.util.UUID id, int x, int y, int size, boolean dim) {
        // For dim icons, method_51422 is set to 0.35/0.35/0.38, and it is set back to all ones
        // after drawing so the tint does not reach later draws.
        var icon = EmotecraftWheel.icon(id);
        if (icon != null) {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            if (dim) {
                context.method_51422(0.35f, 0.35f, 0.38f, 1f);
            }
            context.method_25293(icon.texture(), x, y, size, size,
                    0, 0, icon.width(), icon.height(), icon.width(), icon.height());
            context.method_51422(1f, 1f, 1f, 1f);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            return;
        }

        String name = nameOf(id);
        String pack = "";
        // Looks up the pack. The loop does not stop at a match, so the last match wins, and
        // unowned ids keep an empty pack.
        for (var emote : EmoteWheelClient.owned) {
            if (emote.id().equals(id)) {
                pack = emote.pack();
            }
        }

        // One hue per pack, so a family of emotes reads as a family.
        float hue = (pack.hashCode() & 0xFFFF) / 65535f;
        // The dim version uses a lower brightness for the same hue.
        int tile = 0xFF000000 | net.minecraft.class_3532.method_15369(hue, 0.45f, dim ? 0.2f : 0.38f);
        context.method_25294(x, y, x + size, y + size, tile);
        context.method_49601(x, y, size, size, 0x40FFFFFF);

        StringBuilder initials = new StringBuilder();
        // Splits on runs of spaces, hyphens and underscores and takes the first letters of up to
        // two words. For example, "happy-dance_2" gives "HD".
        for (String word : name.split("[ \\-_]+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        // Falls back to "?" when no word produced a letter, for example a name made only of
        // separators.
        String text = initials.isEmpty() ? "?" : initials.toString();
        context.method_51433(field_22793, text,
                x + (size - field_22793.method_1727(text)) / 2,
                y + (size - 8) / 2,
                dim ? 0xFF6A6A70 : 0xFFFFFFFF, true);
    }

    /** A 7px padlock over a corner of the icon. */
    private void padlock(net.minecraft.class_332 context, int x, int y) {
        // The shackle is three thin rectangles over a 7x5 body, with a dark two-pixel keyhole.
        context.method_25294(x + 1, y, x + 6, y + 1, 0xFFB0B0B8);
        context.method_25294(x + 1, y, x + 2, y + 3, 0xFFB0B0B8);
        context.method_25294(x + 5, y, x + 6, y + 3, 0xFFB0B0B8);
        context.method_25294(x, y + 3, x + 7, y + 8, 0xFFB0B0B8);
        context.method_25294(x + 3, y + 4, x + 4, y + 6, 0xFF303034);
    }

    private void panel(net.minecraft.class_332 context, int x, int y, int w, int h, int fill, int outline) {
        // A bevelled frame: lit along the top, shadowed along the bottom.
        context.method_25294(x, y, x + w, y + h, PANEL_LO);
        // Layering: a dark full rectangle, a light one that is one pixel shorter, then the fill
        // inset one pixel top and bottom. This leaves a one-pixel light line on top and a dark
        // line at the bottom.
        context.method_25294(x, y, x + w, y + h - 1, PANEL_HI);
        context.method_25294(x, y + 1, x + w, y + h - 1, fill);
        if (outline != 0) {
            context.method_49601(x, y, w, h, outline);
        }
    }

    /** The sunken basin the wheel and list sit in. */
    private void well(net.minecraft.class_332 context, int x, int y, int w, int h) {
        context.method_25294(x, y, x + w, y + h, WELL);
        context.method_49601(x, y, w, h, WELL_EDGE);
    }

    /**
     * Draws at 2/3 scale. smallWidth and trimSmall use the same ratio, so measurements match what
     * appears.
     */
    private void small(net.minecraft.class_332 context, String text, int x, int y, int color) {
        var pose = context.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0);
        pose.method_22905(0.6666667f, 0.6666667f, 1f);
        context.method_51433(field_22793, text, 0, 0, color, false);
        pose.method_22909();
    }

    private int smallWidth(String text) {
        // Integer division rounds down: text 10px wide at full size measures 6.
        return field_22793.method_1727(text) * 2 / 3;
    }

    /** Truncates by measuring in the small size the text is actually drawn at. */
    private String trimSmall(String text, int width) {
        if (smallWidth(text) <= width) {
            return text;
        }
        // Turns the small-size budget back into full-size pixels (times 3/2) and reserves room for
        // the ellipsis. A card's width of 40 becomes 60 minus the ellipsis width.
        String cut = field_22793.method_27523(text, width * 3 / 2 - field_22793.method_1727("…"));
        return cut + "…";
    }

    private void click() {
        net.minecraft.class_310.method_1551().method_1483()
                .method_4873(net.minecraft.class_1109.method_47978(
                        net.minecraft.class_3417.field_15015, 1.0f));
    }

    private void switchPage(int to) {
        // Clamps instead of wrapping, so arrows, keys and the scroll wheel stop at the first and
        // last pages. The picked slot is dropped because it referred to the old page.
        page = net.minecraft.class_3532.method_15340(to, 0,
                Math.max(0, EmotecraftWheel.pages() - 1));
        selectedSlot = -1;
    }

    private void assign(int slot, java.util.UUID id) {
        // Writes and saves at once, and uses up the picked slot. An edit on the page holding the
        // undo snapshot discards the snapshot, so undo cannot overwrite newer changes.
        EmotecraftWheel.set(page, slot, id);
        EmotecraftWheel.save();
        selectedSlot = -1;
        if (undoPage == page) {
            undoPage = -1;
            undoSlots = null;
        }
    }

    private void clearPage() {
        // Records every slot before nulling it, so undo restores the exact layout. Only one
        // snapshot is kept, so clearing another page replaces it.
        int total = EmotecraftWheel.slotsPerPage();
        var before = new java.util.UUID[total];
        for (int slot = 0; slot < total; slot++) {
            before[slot] = EmotecraftWheel.get(page, slot);
            EmotecraftWheel.set(page, slot, null);
        }
        EmotecraftWheel.save();
        selectedSlot = -1;
        undoPage = page;
        undoSlots = before;
    }

    private void undoClearPage() {
        if (undoSlots == null) {
            return;
        }
        for (int slot = 0; slot < undoSlots.length; slot++) {
            // Writes back to undoPage rather than page; the Undo button is only offered while the
            // two match.
            EmotecraftWheel.set(undoPage, slot, undoSlots[slot]);
        }
        EmotecraftWheel.save();
        undoPage = -1;
        undoSlots = null;
    }

    /**
     * Click-to-add. With a slot picked it lands there; otherwise it goes into
     * the first open slot on the page being shown; otherwise the first open
     * slot anywhere, turning the pages to show where it went.
     */
    private void cardClicked(EmoteWheelClient.Emote emote) {
        click();
        if (selectedSlot >= 0) {
            assign(selectedSlot, emote.id());
            return;
        }
        for (int slot = 0; slot < EmotecraftWheel.slotsPerPage(); slot++) {
            if (EmotecraftWheel.get(page, slot) == null) {
                assign(slot, emote.id());
                return;
            }
        }
        // firstEmpty is read as a page at index 0 and a slot at index 1; a null result shows the
        // full-wheel notice.
        var free = EmotecraftWheel.firstEmpty();
        if (free == null) {
            EmoteWheelClient.notice = "Your wheel is full: drag the emote onto a slot to replace it.";
            EmoteWheelClient.noticeAt = System.currentTimeMillis();
            return;
        }
        // The page must change before assign, because assign writes to and checks undo against the
        // current page.
        page = free[0];
        assign(free[1], emote.id());
    }

    private int slotAt(double mx, double my) {
        int total = EmotecraftWheel.slotsPerPage();
        // Uses the same geometry the wheel draws with. When slots overlap at small radii, the
        // lowest index wins.
        for (int slot = 0; slot < total; slot++) {
            int[] at = slotPos(slot, total);
            if (mx >= at[0] && mx < at[0] + SLOT && my >= at[1] && my < at[1] + SLOT) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Presses on the search box focus it and are always consumed; a press anywhere else takes
        // focus off it.
        if (search.method_25405(mx, my)) {
            method_25395(search);
            search.method_25365(true);
            // Right-click clears the search box.
            if (button == 1) {
                search.method_1852("");
            }
            if (!search.method_25402(mx, my, button)) {
            }
            return true;
        }
        if (search.method_25370()) {
            search.method_25365(false);
            method_25395(null);
        }

        int slot = slotAt(mx, my);
        // A right-click on a slot clears it, and the press is consumed even when the slot is
        // already empty.
        if (button == 1 && slot >= 0) {
            if (EmotecraftWheel.get(page, slot) != null) {
                click();
                assign(slot, null);
            }
            return true;
        }
        if (button != 0) {
            return super.method_25402(mx, my, button);
        }
        // Hits are checked in the order they were registered; the first match runs and ends
        // handling.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(mx, my)) {
                hit.action().run();
                return true;
            }
        }

        if (slot >= 0) {
            var id = EmotecraftWheel.get(page, slot);
            // Press, don't assign: the move has to wait for the mouse-up so a
            // drag can be told from a click.
            pressX = mx;
            pressY = my;
            dragId = id;
            // dragFromSlot records only a filled slot; an empty slot becomes the picked
            // destination instead.
            dragFromSlot = id == null ? -1 : slot;
            if (id == null) {
                // Clicking an empty slot picks it as the destination instead.
                click();
                selectedSlot = selectedSlot == slot ? -1 : slot;
                dragId = null;
            }
            return true;
        }
        // Card presses count only inside the well, matching the hover rule in list().
        if (mx >= lx && mx < lx + lw && my >= ly && my < ly + lh) {
            for (Card card : cards) {
                if (card.contains(mx, my)) {
                    pressX = mx;
                    pressY = my;
                    dragId = card.emote().id();
                    dragFromSlot = -1;
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // A Manhattan distance over 3px starts a drag. For example, moving 2 right and 2 down
        // (total 4) starts one.
        if (dragId != null && !dragging
                && Math.abs(mx - pressX) + Math.abs(my - pressY) > 3) {
            dragging = true;
        }
        return dragging || super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (dragId == null) {
            return super.method_25406(mx, my, button);
        }
        // Drag state is copied and reset before anything acts, so no return path below leaves a
        // drag behind.
        java.util.UUID id = dragId;
        int from = dragFromSlot;
        boolean dragged = dragging;
        dragId = null;
        dragFromSlot = -1;
        dragging = false;

        int target = slotAt(mx, my);
        if (!dragged) {
            // Click-to-add searches only owned emotes, so an id that is no longer owned does
            // nothing.
            if (from < 0) {
                // A plain click on a card adds it to the wheel.
                for (var emote : EmoteWheelClient.owned) {
                    if (emote.id().equals(id)) {
                        cardClicked(emote);
                        break;
                    }
                }
                return true;
            }
            // A slot was pressed and released without moving: it is a click.
            click();
            // Clicking the picked slot again unpicks it.
            selectedSlot = selectedSlot == from ? -1 : from;
            return true;
        }
        if (target >= 0) {
            click();
            // The source slot takes the target's old content, which may be null, then assign
            // writes the dragged id. Dropping a slot on itself writes the same id back.
            if (from >= 0) {
                // Slot to slot swaps the two.
                var there = EmotecraftWheel.get(page, target);
                EmotecraftWheel.set(page, from, there);
            }
            assign(target, id);
        } else if (from >= 0) {
            click();
            assign(from, null);
        }
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        if (mx >= lx && mx < lx + lw && my >= ly && my < ly + lh) {
            // Each scroll notch moves the list 24px, clamped to the content.
            scroll = net.minecraft.class_3532.method_15350(scroll - vertical * 24,
                    0, Math.max(0, contentHeight - lh));
            return true;
        }
        if (mx >= wx && mx < wx + ww && my >= wy && my < wy + wh) {
            // Over the wheel, a positive vertical scroll goes to the previous page and a negative
            // one to the next.
            switchPage(page - (int) Math.signum(vertical));
            return true;
        }
        return super.method_25401(mx, my, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (search.method_25370()) {
            if (keyCode == 256 || keyCode == 257) {
                // Escape first clears the text, then leaves the box; Enter just leaves it.
                if (keyCode == 256 && !search.method_1882().isEmpty()) {
                    search.method_1852("");
                } else {
                    search.method_25365(false);
                    method_25395(null);
                }
                return true;
            }
            // While the box is in use, keys never reach the shortcuts below.
            if (search.method_25404(keyCode, scanCode, modifiers) || search.method_20315()) {
                return true;
            }
        }
        // With a slot picked, either of these key codes clears it.
        if ((keyCode == 261 || keyCode == 259) && selectedSlot >= 0) {
            assign(selectedSlot, null);
            return true;
        }
        // These key codes turn back a page, and the pair below turns forward; the page is clamped
        // at each end.
        if (keyCode == 263 || keyCode == 266) {
            switchPage(page - 1);
            return true;
        }
        if (keyCode == 262 || keyCode == 267) {
            switchPage(page + 1);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
