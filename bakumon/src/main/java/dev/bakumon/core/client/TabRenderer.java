package dev.bakumon.core.client;

import dev.bakumon.core.PlayerMetaPayload;
import dev.bakumon.core.TabExtrasPayload;
import dev.bakumon.core.client.branding.Branding;
import dev.bakumon.core.hud.Shimmer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_640;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the enhanced tab card: the wordmark over a card backed by the loading
 * image, stat pills, the player list (badged names, coloured pings, spectators
 * in grey italics, optional 2-column layout), an optional rotating event strip,
 * a footer of live server stats plus an optional Discord invite, and side
 * panels beside the card.
 */
public final class TabRenderer {
    private TabRenderer() {}

    // --- layout ---
    private static final int ROW = 12;
    private static final int PAD = 8;             // card padding
    private static final int COL_GAP = 6;
    private static final int LOGO_W = 150;
    private static final int LOGO_H = 50;
    private static final long EVENT_MILLIS = 12_000L;
    /** Master shrink for the card. */
    private static final float TARGET_SCALE = 0.78f;
    /**
     * BOTTOM_KEEP is in screen units; limit() converts it to layout units.
     */
    private static final int BOTTOM_KEEP = 63;    // screen pixels kept clear at the bottom
    /**
     * LIST_TOP must equal listY in draw(): 4 + 50 + 2 + 13 + 6 = 75.
     */
    private static final int LIST_TOP = 75;       // layout top .. player rows
    /**
     * BELOW_LIST must match draw() when an event strip is shown: 6 + 22 + 4 + 16 + 6 = 54 below
     * the rows.
     */
    private static final int BELOW_LIST = 54;     // rows .. card bottom (strip+footer+pad)

    // --- colour ---
    private static final int CARD_SHADE = 0xB80C0B12;
    private static final int CARD_EDGE = 0xFF8D7BE0;
    private static final int SIDE_FILL = 0xF0101014;   // side panel fill
    private static final int LABEL = 0xFF9A98A8;
    private static final int GREEN = 0xFF7EE0A2;
    private static final int AMBER = 0xFFFFC46B;
    private static final int BLUE = 0xFF8DB8FF;
    private static final int RED = 0xFFFF6B7A;
    private static final int LAVENDER = 0xFFC9B6FF;
    private static final int BLURPLE = 0xFF5865F2;

    public static boolean active() {
        return ClientMeta.tabExtras() != null;
    }

    /** Pose scale for the card: the nearest whole GUI scale to {@link #TARGET_SCALE}
     *  of the current one, relative to the current one. */
    public static float scale() {
        double gui = net.minecraft.class_310.method_1551().method_22683().method_4495();
        // The max(1) keeps the result above zero. For example, GUI 3 gives round(2.34) = 2 and a
        // scale of 0.667; GUI 1 gives 1 and a scale of 1.
        long k = Math.max(1L, Math.round(gui * TARGET_SCALE));
        return (float) (k / gui);
    }

    /** The usable height in layout units, keeping the bottom of the screen clear. */
    private static float limit() {
        // For example, 270 - 63 = 207 at scale 0.667 gives about 310 layout units.
        return (net.minecraft.class_310.method_1551().method_22683().method_4502() - BOTTOM_KEEP) / scale();
    }

    /** Rows that fit between the card top and the scaled bottom limit. */
    public static int maxRows() {
        // Clamped to 4..20 rows. For example, (310 - 75 - 54) / 12 = 15.
        return Math.max(4, Math.min(20, (int) ((limit() - LIST_TOP - BELOW_LIST) / ROW)));
    }

    /** Scissor in LAYOUT space — the row's pose is scaled by {@link #scale}, and
     *  a raw scissor would clip in screen pixels. */
    public static void clip(net.minecraft.class_332 c, float x1, float y1, float x2, float y2) {
        Matrix4f m = c.method_51448().method_23760().method_23761();
        // Both corners go through the current pose so the scissor lands in screen coordinates.
        // Floor and ceil widen it to whole pixels so edge pixels are not cut. Callers end each
        // clip with the matching call after drawing.
        Vector3f a = m.transformPosition(x1, y1, 0, new Vector3f());
        Vector3f b = m.transformPosition(x2, y2, 0, new Vector3f());
        c.method_44379((int) Math.floor(a.x), (int) Math.floor(a.y),
                (int) Math.ceil(b.x), (int) Math.ceil(b.y));
    }

    /** Draws the whole card under the {@link #scale} pose. */
    public static void render(net.minecraft.class_332 c, int realScreenW,
                              List<class_640> entries, int total, int page, int pages) {
        c.method_51448().method_22903();
        c.method_51448().method_22905(scale(), scale(), 1f);
        // The pose is popped in finally, so an exception in draw() cannot leave later rendering
        // scaled.
        try {
            // Screen width is converted to layout width. For example, 640 / 0.667 gives 960.
            draw(c, Math.round(realScreenW / scale()), entries, total, page, pages);
        } finally {
            c.method_51448().method_22909();
        }
    }

    private static void draw(net.minecraft.class_332 c, int screenW,
                             List<class_640> entries, int total, int page, int pages) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_327 tr = client.field_1772;
        TabExtrasPayload extras = ClientMeta.tabExtras();
        java.util.UUID me = client.field_1724 == null ? null : client.field_1724.method_5667();
        long now = net.minecraft.class_156.method_658();

        // --- measure ---
        int widest = 0;
        for (class_640 e : entries) widest = Math.max(widest, rowContentWidth(tr, e));
        // More than 8 entries, or more than one column's rows, switches to two columns.
        int cols = entries.size() > Math.min(8, maxRows()) ? 2 : 1;
        // Only fill the taller card when there are pages to page through — otherwise a
        // short list leaves an empty husk of a card.
        int rows = pages > 1 ? maxRows() : Math.min(maxRows(), Math.max(1, (entries.size() + cols - 1) / cols));
        int colW = Math.max(150, Math.min(240, widest));
        // The card is at least 300 wide and never narrower than the footer. The next statement then hands
        // any extra width to the columns.
        int cardW = Math.max(cols * colW + (cols - 1) * COL_GAP + PAD * 2,
                Math.max(300, footerWidth(tr, extras) + PAD * 2));
        colW = (cardW - PAD * 2 - (cols - 1) * COL_GAP) / cols;

        // --- card geometry ---
        List<TabExtrasPayload.Event> events = extras.events();
        int logoY = 4;
        // cardY = 4 + 50 - 22 = 32, so the lower 22 px of the logo overlap the card.
        int cardY = logoY + LOGO_H - 22;          // logo dips just over the card top
        int pillsY = logoY + LOGO_H + 2;
        int listY = pillsY + 13 + 6;              // pills + gap
        int eventY = listY + rows * ROW + 6;
        int footerY = eventY + (events.isEmpty() ? 0 : 22) + 4;
        int cardH = (footerY + 16 + 6) - cardY;
        int cardX = (screenW - cardW) / 2;

        // --- card fill: the loading image, then a translucent shade so the list reads ---
        Branding.drawImage(c, Branding.LOADING, cardX + 1, cardY + 1, cardW - 2, cardH - 2, true, 1f);
        round(c, cardX, cardY, cardW, cardH, CARD_SHADE);
        outline(c, cardX, cardY, cardW, cardH, CARD_EDGE);
        // A second, translucent outline 1 px outside the first.
        outline(c, cardX - 1, cardY - 1, cardW + 2, cardH + 2, 0x40A08CFF);

        // --- logo + stat pills ---
        Branding.drawImage(c, Branding.WORDMARK, (screenW - LOGO_W) / 2f, logoY, LOGO_W, LOGO_H, false, 1f);

        int queued = extras.queued();
        String online = total + " online";
        String queue = queued + " in queue";
        String pageText = "Page " + (page + 1) + "/" + pages;
        // The total width must mirror the pill sequence below, including each 6 px gap, or the row
        // will not be centred.
        int pw = pillWidth(tr, online) + (queued > 0 ? 6 + pillWidth(tr, queue) : 0)
                + (pages > 1 ? 6 + pillWidth(tr, pageText) : 0);
        int px = (screenW - pw) / 2;
        px = pill(c, tr, px, pillsY, online, GREEN) + 6;
        if (queued > 0) px = pill(c, tr, px, pillsY, queue, AMBER) + 6;
        if (pages > 1) pill(c, tr, px, pillsY, pageText, BLUE);

        // --- player list ---
        for (int i = 0; i < entries.size(); i++) {
            // Rows restart at 0 in each column, so the zebra stripe restarts per column.
            int col = i / rows;   // column-major
            int row = i % rows;
            int x = cardX + PAD + col * (colW + COL_GAP);
            int y = listY + row * ROW;
            class_640 e = entries.get(i);
            // When there is no local player, me is null and equals() is false, so no row is
            // highlighted.
            row(c, tr, e, x, y, colW, (row % 2) == 1, e.method_2966().getId().equals(me));   // zebra per column
        }

        // --- event strip (round-robin) ---
        if (!events.isEmpty()) {
            // The index comes from the clock. For example, with 3 events and now/12000 = 100,
            // event 1 shows, and each event holds 12 s.
            int index = (int) ((now / EVENT_MILLIS) % events.size());
            eventStrip(c, tr, events.get(index), index, events.size(), cardX + PAD, eventY, cardW - PAD * 2);
        }

        // --- footer ---
        c.method_25294(cardX + PAD, footerY - 4, cardX + cardW - PAD, footerY - 3, 0x30FFFFFF);
        int sx = cardX + PAD + 2;
        int ty = footerY + 4;
        // A negative value hides the stat. Values arrive in tenths, so 197 shows as 19.7.
        if (extras.tps10() >= 0) {
            double tps = extras.tps10() / 10.0;
            sx = stat(c, tr, sx, ty, "TPS", String.format("%.1f", tps),
                    tps >= 19 ? GREEN : tps >= 15 ? AMBER : RED);
        }
        if (extras.mspt10() >= 0) {
            double mspt = extras.mspt10() / 10.0;
            sx = stat(c, tr, sx, ty, "MSPT", String.format("%.1f", mspt),
                    mspt <= 40 ? BLUE : mspt <= 50 ? AMBER : RED);
        }
        // RAM shows only when the max is positive. For example, 6144 MB shows as 6 GB.
        if (extras.ramUsedMb() >= 0 && extras.ramMaxMb() > 0) {
            stat(c, tr, sx, ty, "RAM", String.format("%.1f/%.0f GB", extras.ramUsedMb() / 1024.0, extras.ramMaxMb() / 1024.0), LAVENDER);
        }
        if (!extras.discord().isBlank()) {
            net.minecraft.class_2561 invite = net.minecraft.class_2561.method_43470(extras.discord())
                    .method_27692(net.minecraft.class_124.field_1067);
            int w = tr.method_27525(invite) + 12;
            int dx = cardX + cardW - PAD - w;
            round(c, dx, footerY, w, 15, BLURPLE);
            outline(c, dx, footerY, w, 15, 0xFF8891F6);
            c.method_27535(tr, invite, dx + 6, footerY + 4, 0xFFFFFFFF);
        }

        // --- side cards: measured first so they share one width, then drawn
        //     beside the main card, top- or bottom-aligned and kept on screen ---
        int sideW = 0;
        for (TabExtrasPayload.Panel panel : extras.panels()) {
            sideW = Math.max(sideW, sideCard(c, tr, panel, screenW, cardX, cardY, cardW, cardH, pillsY, 0, true));
        }
        for (TabExtrasPayload.Panel panel : extras.panels()) {
            sideCard(c, tr, panel, screenW, cardX, cardY, cardW, cardH, pillsY, sideW, false);
        }
    }

    /**
     * This must mirror the footer drawing in draw(). The leading 2 matches the PAD + 2 start, each
     * stat adds what stat() advances, and the invite adds 8 + its width + 12.
     */
    private static int footerWidth(net.minecraft.class_327 tr, TabExtrasPayload extras) {
        int w = 2;
        if (extras.tps10() >= 0) w += statWidth(tr, "TPS", String.format("%.1f", extras.tps10() / 10.0));
        if (extras.mspt10() >= 0) w += statWidth(tr, "MSPT", String.format("%.1f", extras.mspt10() / 10.0));
        if (extras.ramUsedMb() >= 0 && extras.ramMaxMb() > 0) {
            w += statWidth(tr, "RAM", String.format("%.1f/%.0f GB", extras.ramUsedMb() / 1024.0, extras.ramMaxMb() / 1024.0));
        }
        if (!extras.discord().isBlank()) {
            w += 8 + tr.method_27525(net.minecraft.class_2561.method_43470(extras.discord()).method_27692(net.minecraft.class_124.field_1067)) + 12;
        }
        return w;
    }

    private static int statWidth(net.minecraft.class_327 tr, String label, String value) {
        return tr.method_1727(label) + 4
                + tr.method_27525(net.minecraft.class_2561.method_43470(value).method_27692(net.minecraft.class_124.field_1067)) + 12;
    }

    private static int rowContentWidth(net.minecraft.class_327 tr, class_640 e) {
        PlayerMetaPayload.Entry meta = ClientMeta.get(e.method_2966().getId());
        // This must mirror row(): head offset 15, name, 8, ping pill and 4, plus badges and 3 when
        // present.
        int w = 15 + tr.method_27525(name(e, meta)) + 8 + pingWidth(tr, e) + 4;
        net.minecraft.class_2561 badges = meta == null ? null : ClientMeta.badgeLine(meta);
        if (badges != null) w += tr.method_27525(badges) + 3;
        return w;
    }

    private static net.minecraft.class_2561 name(class_640 e, PlayerMetaPayload.Entry meta) {
        if (meta != null) return ClientMeta.nameLine(meta);
        net.minecraft.class_2561 display = e.method_2971();
        return display != null ? display : net.minecraft.class_2561.method_43470(e.method_2966().getName());
    }

    // --- a single player row ---

    private static void row(net.minecraft.class_332 c, net.minecraft.class_327 tr, class_640 e,
                            int x, int y, int w, boolean stripe, boolean me) {
        if (stripe) c.method_25294(x, y, x + w, y + ROW, 0x14FFFFFF);
        if (me) outline(c, x, y, w, ROW, 0xFFA891FF);   // self-highlight
        // head: dark backing box, then the 8x8 head from the skin.
        c.method_25294(x + 2, y + 1, x + 12, y + ROW - 1, 0xFF2A2433);
        net.minecraft.class_7532.method_52722(c, e.method_52810(), x + 3, y + 2, 8);

        int tx = x + 15;
        PlayerMetaPayload.Entry meta = ClientMeta.get(e.method_2966().getId());
        net.minecraft.class_2561 badges = meta == null ? null : ClientMeta.badgeLine(meta);
        if (badges != null) {
            c.method_27535(tr, badges, tx, y + 2, 0xFFFFFFFF);
            tx += tr.method_27525(badges) + 3;
        }
        // The name is clipped at its ping column instead of running on under it.
        int pingW = pingWidth(tr, e);
        // The name stops 5 px before the row's right edge minus the ping pill. The pill starts at
        // 2 px, leaving a 3 px gap.
        int nameRight = x + w - pingW - 5;
        net.minecraft.class_2561 name = name(e, meta);
        if (e.method_2958() == net.minecraft.class_1934.field_9219) {   // SPECTATOR
            name = net.minecraft.class_2561.method_43473().method_10852(name).method_10862(
                    net.minecraft.class_2583.field_24360
                            .method_27703(net.minecraft.class_5251.method_27717(0x8A8A96))
                            .method_10978(true));
        }
        clip(c, tx, y, nameRight, y + ROW);
        c.method_27535(tr, name, tx, y + 2, 0xFFFFFFFF);
        c.method_44380();

        // ping, on a faint ping-coloured pill
        int ping = e.method_2959();
        // A negative ping shows "-" in the label colour. Below 100 is green, below 200 amber, else
        // red.
        int color = ping < 0 ? LABEL : ping < 100 ? GREEN : ping < 200 ? AMBER : RED;
        int px = x + w - pingW - 2;
        // This keeps the RGB and replaces the alpha with 0x2E.
        round(c, px, y + 1, pingW, ROW - 2, (color & 0xFFFFFF) | 0x2E000000);
        c.method_51433(tr, pingText(e), px + 3, y + 2, color, false);
    }

    private static String pingText(class_640 e) {
        return e.method_2959() < 0 ? "-" : e.method_2959() + "ms";
    }

    private static int pingWidth(net.minecraft.class_327 tr, class_640 e) {
        return tr.method_1727(pingText(e)) + 5;
    }

    // --- pills & strips ---

    private static int pillWidth(net.minecraft.class_327 tr, String text) {
        return tr.method_27525(net.minecraft.class_2561.method_43470(text).method_27692(net.minecraft.class_124.field_1067)) + 12;
    }

    private static int pill(net.minecraft.class_332 c, net.minecraft.class_327 tr,
                            int x, int y, String text, int color) {
        int w = pillWidth(tr, text);
        round(c, x, y, w, 13, (color & 0xFFFFFF) | 0x38000000);
        outline(c, x, y, w, 13, (color & 0xFFFFFF) | 0xB0000000);
        c.method_27535(tr, net.minecraft.class_2561.method_43470(text).method_27692(net.minecraft.class_124.field_1067), x + 6, y + 3, color);
        return x + w;
    }

    private static int stat(net.minecraft.class_332 c, net.minecraft.class_327 tr,
                            int x, int y, String label, String value, int color) {
        c.method_25303(tr, label, x, y, LABEL);
        x += tr.method_1727(label) + 4;
        net.minecraft.class_2561 v = net.minecraft.class_2561.method_43470(value).method_27692(net.minecraft.class_124.field_1067);
        c.method_27535(tr, v, x, y, color);
        return x + tr.method_27525(v) + 12;
    }

    private static void eventStrip(net.minecraft.class_332 c, net.minecraft.class_327 tr,
                                   TabExtrasPayload.Event event, int index, int count,
                                   int x, int y, int w) {
        // event.color() is treated as RGB, and full alpha is forced on.
        int color = 0xFF000000 | event.color();
        round(c, x, y, w, 16, (color & 0xFFFFFF) | 0x30000000);
        outline(c, x, y, w, 16, (color & 0xFFFFFF) | 0xC0000000);
        int tx = x + 7;
        c.method_25303(tr, "✦", tx, y + 4, color);
        tx += tr.method_1727("✦") + 5;
        net.minecraft.class_2561 title = net.minecraft.class_2561.method_43470(event.title())
                .method_27692(net.minecraft.class_124.field_1067);
        c.method_27535(tr, title, tx, y + 4, color);
        tx += tr.method_27525(title) + 10;
        // body text — static when it fits, marquee when it doesn't (looping gap)
        int dotsW = count > 1 ? count * 6 + 4 : 0;
        int room = x + w - dotsW - 6 - tx;
        int textW = tr.method_1727(event.text());
        if (textW <= room) {
            c.method_25303(tr, event.text(), tx, y + 4, 0xFFF4EEDD);
        } else {
            // The text advances 1 px per 30 ms. Two copies one loop apart fill the gap as the
            // first scrolls off. For example, textW 200 gives a loop of 240 px, repeating every
            // 7.2 s.
            int loop = textW + 40;
            int offset = (int) ((net.minecraft.class_156.method_658() / 30L) % loop);
            clip(c, tx, y + 1, tx + room, y + 15);
            c.method_25303(tr, event.text(), tx - offset, y + 4, 0xFFF4EEDD);
            c.method_25303(tr, event.text(), tx - offset + loop, y + 4, 0xFFF4EEDD);
            c.method_44380();
        }
        if (count > 1) {
            // Right-aligned 4 px squares on a 6 px pitch. The current event's dot is fully opaque.
            int dx = x + w - 6 - count * 6;
            for (int i = 0; i < count; i++) {
                c.method_25294(dx + i * 6, y + 6, dx + i * 6 + 4, y + 10,
                        i == index ? color : ((color & 0xFFFFFF) | 0x60000000));
            }
        }
    }

    /** The panel's corner, e.g. "top-left", or empty when unset. */
    private static String corner(TabExtrasPayload.Panel panel) {
        return panel.corner() == null ? "" : panel.corner();
    }

    /**
     * Draw one side card; on the measuring pass only report the width it needs.
     * The card hangs left or right of the main card's edge, aligned with its top
     * or bottom, and is clamped to stay on screen.
     */
    private static int sideCard(net.minecraft.class_332 c, net.minecraft.class_327 tr, TabExtrasPayload.Panel panel,
                                int screenW, int cardX, int cardY, int cardW, int cardH, int pillsY,
                                int minW, boolean measure) {
        List<PlayerMetaPayload.Entry> who = ClientMeta.entries(panel);
        // An empty panel returns width 0 on both passes and draws nothing.
        if (who.isEmpty()) return 0;
        java.util.Map<java.util.UUID, String> labels = new java.util.HashMap<>();
        // Labels pair with players by index, and extras on either list are ignored. A repeated
        // player keeps the last label.
        for (int i = 0; i < panel.players().size() && i < panel.labels().size(); i++) {
            labels.put(panel.players().get(i), panel.labels().get(i));
        }
        int color = 0xFF000000 | panel.color();
        int dot = panel.dot() ? RED : 0xFF57E37A;
        int top = corner(panel).startsWith("bottom") ? 0 : pillsY - 4;
        float bottom = corner(panel).startsWith("bottom") ? cardY + cardH : limit();
        // The header (26) and one row for "+N more" are taken off, then the count is clamped to
        // 1..12. For example, (310 - 52 - 26) / 12 - 1 = 18 is cut to 12.
        int max = Math.max(1, Math.min(12, (int) ((bottom - top - 26) / ROW) - 1));
        List<net.minecraft.class_5250> lines = new ArrayList<>();
        for (int i = 0; i < Math.min(max, who.size()); i++) {
            PlayerMetaPayload.Entry meta = who.get(i);
            net.minecraft.class_5250 line = net.minecraft.class_2561.method_43473();
            String label = labels.getOrDefault(meta.uuid(), "");
            int bar = label.indexOf('|');
            // A label reads as "tag|hexcolour". The tag appears only when it is non-empty, so a
            // bar at index 0 or no bar shows none. An empty or bad hex falls back to the default
            // colour.
            if (bar > 0) {
                int rgb;
                try { rgb = Integer.parseInt(label.substring(bar + 1), 16); }
                catch (NumberFormatException bad) { rgb = 0xCDB4FF; }   // garbage colour, not a killed card
                line.method_10852(net.minecraft.class_2561.method_43470("[" + label.substring(0, bar) + "] ")
                        .method_10862(net.minecraft.class_2583.field_24360
                                .method_27703(net.minecraft.class_5251.method_27717(rgb))));
            }
            // Plain white name; streaming players get the rainbow shimmer.
            net.minecraft.class_2583 plain = net.minecraft.class_2583.field_24360
                    .method_27703(net.minecraft.class_5251.method_27717(0xFFFFFF));
            line.method_10852(ClientMeta.streaming(meta.uuid())
                    ? Shimmer.rainbow(meta.name(), plain, System.currentTimeMillis())
                    : net.minecraft.class_2561.method_43470(meta.name()).method_10862(plain));
            lines.add(line);
        }
        net.minecraft.class_2561 title = net.minecraft.class_2561.method_43470(panel.title())
                .method_27692(net.minecraft.class_124.field_1067);
        int w = tr.method_27525(title);
        for (net.minecraft.class_2561 line : lines) w = Math.max(w, tr.method_27525(line) + 8);
        String more = who.size() > max ? "+" + (who.size() - max) + " more" : null;
        if (more != null) w = Math.max(w, tr.method_1727(more));
        // 16 px covers the side padding. minW gives every card the widest card's width on the
        // drawing pass.
        w = Math.max(w + 16, minW);
        if (measure) return w;
        int h = 22 + lines.size() * ROW + (more != null ? ROW : 0) + 4;

        String corner = corner(panel);
        boolean left = corner.endsWith("left");
        int x = left ? cardX - 8 - w : cardX + cardW + 8;
        // When the card is wider than the screen, the min goes below 2 and the max pins it at the
        // left edge.
        x = Math.max(2, Math.min(screenW - w - 2, x));   // never off either edge
        // The top must match `top` above, or the row budget will not fit the card.
        int y = corner.startsWith("bottom") ? cardY + cardH - h : pillsY - 4;
        round(c, x, y, w, h, SIDE_FILL);
        outline(c, x, y, w, h, (color & 0xFFFFFF) | 0xB0000000);
        // header: coloured title + a faint rule
        c.method_27535(tr, title, x + PAD, y + 6, color);
        c.method_25294(x + PAD, y + 17, x + w - PAD, y + 18, (color & 0xFFFFFF) | 0x70000000);
        for (int i = 0; i < lines.size(); i++) {
            int ly = y + 22 + i * ROW;
            int dy = ly + 1;   // status dot
            // A 4x4 square and a 2x6 bar overlap to form a small rounded dot.
            c.method_25294(x + PAD, dy + 1, x + PAD + 4, dy + 5, dot);
            c.method_25294(x + PAD + 1, dy, x + PAD + 3, dy + 6, dot);
            c.method_27535(tr, lines.get(i), x + PAD + 8, ly, 0xFFFFFFFF);
        }
        if (more != null) {
            c.method_25303(tr, more, x + PAD, y + 22 + lines.size() * ROW, LABEL);
        }
        return w;
    }

    /** A rounded filled rect (corners stepped in). */
    static void round(net.minecraft.class_332 c, int x, int y, int w, int h, int color) {
        // Corners step in 2 px, then 1 px. w and h should be at least 4.
        c.method_25294(x + 2, y, x + w - 2, y + 1, color);
        c.method_25294(x + 1, y + 1, x + w - 1, y + 2, color);
        c.method_25294(x, y + 2, x + w, y + h - 2, color);
        c.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, color);
        c.method_25294(x + 2, y + h - 1, x + w - 2, y + h, color);
    }

    /** A rounded 1px outline. */
    static void outline(net.minecraft.class_332 c, int x, int y, int w, int h, int color) {
        // Straight edges stop 2 px short of each corner, and one diagonal pixel per corner joins
        // them.
        c.method_25294(x + 2, y, x + w - 2, y + 1, color);
        c.method_25294(x + 2, y + h - 1, x + w - 2, y + h, color);
        c.method_25294(x, y + 2, x + 1, y + h - 2, color);
        c.method_25294(x + w - 1, y + 2, x + w, y + h - 2, color);
        c.method_25294(x + 1, y + 1, x + 2, y + 2, color);
        c.method_25294(x + w - 2, y + 1, x + w - 1, y + 2, color);
        c.method_25294(x + 1, y + h - 2, x + 2, y + h - 1, color);
        c.method_25294(x + w - 2, y + h - 2, x + w - 1, y + h - 1, color);
    }
}
