/*
 * Builds the Pokémon cosmetics screen from the wardrobe JSON in WardrobeClient.pokemon, re-reading
 * and filtering it on every frame instead of caching it. Each render clears the hit list, and then
 * the grid, preview, party strip and buy corner each draw themselves and register clickable
 * rectangles whose closures carry that frame's data. A left click runs the first rectangle that
 * contains the pointer, so click targets always match the last drawn frame. The layout rectangles
 * are computed at init and shared by drawing, clicking, dragging and scrolling. Selection, buy
 * confirmation, scroll offset and preview rotation persist in fields, while equips, applies,
 * removals and purchases go out through WardrobeClient.pokemonAction.
 */
package dev.bakumon.core.client.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bakumon.core.client.ui.UiPreviews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Pokémon styles screen: a searchable grid of styles grouped by species, a
 * rotating preview of the selected style, the party strip for applying or
 * removing it on single party members, and the buy corner.
 */
public final class PokemonStylesScreen extends class_437 {

    /**
     * Card size in pixels; together with GAP it fixes the grid's column count and the height of
     * each row.
     */
    private static final int CARD_W = 52;
    private static final int CARD_H = 58;
    private static final int GAP = 6;
    private static final int FRAME = 0xF0181A1B;
    private static final int WELL = 0xDC0C0C0E;
    private static final int WELL_EDGE = 0xFF3A3A40;
    private static final int PANEL = 0xFF28282D;
    private static final int PANEL_HI = 0xFF4A4A50;
    private static final int PANEL_LO = 0xFF0E0E10;
    private static final int PANEL_PURPLE = 0xFF302846;
    private static final int ACCENT = 0xFFB29CF2;
    private static final int TEXT = 0xFFECECF0;
    private static final int TEXT_DIM = 0xFF96969E;
    private static final int SEPARATOR = 0xFF3A3A40;
    private static final int LOCKED = 0xFF1A1A1D;
    private static final int OWNED = 0xFF7FD48A;

    /**
     * Parsed style entry. onAll holds for owned with fits 3 and wearing 3, fails with wearing 2,
     * and fails when fits is 0 even if owned.
     */
    private record Style(String id, String name, List<String> species, List<String> aspects,
                         long price, boolean owned, long fits, long wearing) {
        /** Worn by every party member it fits? */
        boolean onAll() { return owned && fits > 0 && wearing >= fits; }
    }

    private record Member(int slot, String species, String name, boolean shiny,
                          String style, List<String> aspects) {}

    /**
     * Screen rectangle with its click action; the right and bottom edges are exclusive, so two
     * hits sharing an edge never both match one point.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Idle spin angle: one full turn every 20 seconds. */
    private static float spinNow() {
        // Example: 45,000 ms past a multiple of 20,000 gives 5,000 / 20,000 * 360 = 90 degrees;
        // the value drops back to 0 every 20 seconds.
        return (float) (System.currentTimeMillis() % 20000L / 20000.0 * 360.0);
    }

    /**
     * Id of the chosen style; may be null or filtered out by search, in which case selectedStyle
     * falls back to the first listed style.
     */
    private String selected;
    /**
     * Arms the two-step purchase; cleared by selecting a card, by the confirming click, and by any
     * left click that hits nothing.
     */
    private boolean confirmBuy;
    /**
     * Grid scroll in pixels, clamped in list() once the content height of the current frame is
     * known.
     */
    private double scroll;
    private int contentHeight;
    /**
     * Base preview angle set by dragging; while spinning, spinNow() is added on top of it at draw
     * time.
     */
    private float yaw;
    private boolean dragging;
    /**
     * Set while the preview is frozen after a drag; touchedAt records the last press or drag to
     * time the 3 second resume.
     */
    private boolean spinStopped;
    private long touchedAt;
    /**
     * Frame, grid and preview rectangles; by and bh give the top and height of the bottom row
     * shared by the party strip and buy corner.
     */
    private int fx, fy, fw, fh;
    private int lx, ly, lw, lh;
    private int px, py, pw, ph;
    private int by, bh;
    /**
     * Rebuilt on every render, so it only ever holds the current frame's targets.
     */
    private final List<Hit> hits = new ArrayList<>();
    private class_342 search;

    public PokemonStylesScreen() {
        super(class_2561.method_43470("Pokémon Cosmetics"));
    }

    @Override
    protected void method_25426() {
        // Frame is capped at 500 by 304 and keeps at least 8 px clear on each side, then is
        // centered.
        fw = Math.min(this.field_22789 - 16, 500);
        fh = Math.min(this.field_22790 - 16, 304);
        fx = (this.field_22789 - fw) / 2;
        fy = (this.field_22790 - fh) / 2;
        // Search and title row on top; grid left, preview right, party strip
        // under the grid, rubies and buy corner under the preview.
        lx = fx + 8;
        ly = fy + 24;
        // Grid takes three quarters of the inner width. With fw 500: lw = 476 * 3 / 4 = 357, px =
        // fx + 373 and pw = 500 - 8 - 373 = 119.
        lw = (fw - 24) * 3 / 4;
        bh = 54;
        // Height left after the 24 px title row, 8 px bottom margin, 6 px gap and the bottom row;
        // with fh 304: 304 - 24 - 8 - 6 - 54 = 212.
        lh = fh - 24 - 8 - 6 - bh;
        px = lx + lw + 8;
        pw = fx + fw - 8 - px;
        py = ly;
        ph = lh;
        by = ly + lh + 6;

        // The search field's change callback resets scroll so a new filter starts at the top of
        // the grid.
        search = CosmeticsSearch.create(this.field_22793, fx, fy, fw, () -> scroll = 0);
        method_25429(search);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // --- Data helpers over the wardrobe JSON ---

    private static List<Style> styles() {
        // Returns an empty list when no data or no "styles" key exists; absent numeric fields
        // default to 0 and absent "owned" to false.
        List<Style> out = new ArrayList<>();
        JsonObject data = WardrobeClient.pokemon;
        if (data == null || !data.has("styles")) {
            return out;
        }
        for (JsonElement e : data.getAsJsonArray("styles")) {
            JsonObject o = e.getAsJsonObject();
            Style s = new Style(str(o, "id"), str(o, "name"), list(o, "species"), list(o, "aspects"),
                    o.has("price") ? o.get("price").getAsLong() : 0L,
                    o.has("owned") && o.get("owned").getAsBoolean(),
                    o.has("fits") ? o.get("fits").getAsLong() : 0L,
                    o.has("wearing") ? o.get("wearing").getAsLong() : 0L);
            // Live search over name, id and species.
            if (!CosmeticsSearch.matches(s.name(), s.id(), String.join(" ", s.species()))) {
                continue;
            }
            out.add(s);
        }
        return out;
    }

    private static List<Member> party() {
        List<Member> out = new ArrayList<>();
        JsonObject data = WardrobeClient.pokemon;
        // Members without a "style" key get a null style, which partyStrip's equals check treats
        // as not wearing anything.
        if (data == null || !data.has("party")) {
            return out;
        }
        for (JsonElement e : data.getAsJsonArray("party")) {
            JsonObject o = e.getAsJsonObject();
            out.add(new Member(o.get("slot").getAsInt(), str(o, "species"), str(o, "name"),
                    o.has("shiny") && o.get("shiny").getAsBoolean(),
                    o.has("style") ? str(o, "style") : null, list(o, "aspects")));
        }
        return out;
    }

    private static String currency() {
        JsonObject data = WardrobeClient.pokemon;
        // Falls back to "rubies"; the name is used to look up both the currency icon and its text
        // color.
        return data != null && data.has("currency") ? data.get("currency").getAsString() : "rubies";
    }

    private static long rubies() {
        JsonObject data = WardrobeClient.pokemon;
        return data != null && data.has("rubies") ? data.get("rubies").getAsLong() : 0L;
    }

    private static String str(JsonObject o, String key) {
        // Missing or non-primitive values become an empty string, so callers never receive null.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray array = o.getAsJsonArray(key);
            array.forEach(x -> out.add(x.getAsString()));
        }
        return out;
    }

    private static String pretty(String id) {
        // Capitalizes only the first character, so "eevee" becomes "Eevee"; the empty species key
        // stays empty.
        return id.isEmpty() ? id : id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
    }

    /**
     * Builds the spec string handed to UiPreviews, e.g. species "eevee", shiny, aspects [a, b]
     * gives "eevee shiny aspect=a aspect=b".
     */
    private static String props(String species, List<String> aspects, boolean shiny) {
        StringBuilder out = new StringBuilder(species);
        if (shiny) {
            out.append(" shiny");
        }
        aspects.forEach(a -> out.append(" aspect=").append(a));
        return out.toString();
    }

    /**
     * Linear scan by id; returns the first style when the selection is null or filtered out, and
     * null only when the list is empty.
     */
    private Style selectedStyle(List<Style> all) {
        for (Style s : all) {
            if (s.id().equals(selected)) {
                return s;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    // --- Drawing ---

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Cleared before any section draws so hits from an earlier frame, possibly with stale
        // style data, cannot be clicked.
        hits.clear();
        List<Style> all = styles();

        panel(context, fx, fy, fw, fh, FRAME, 0xFF060607);
        CosmeticsTitleSwitch.draw(context, this.field_22793, fx + 10, fy + 5, true, mouseX, mouseY);

        search.method_25394(context, mouseX, mouseY, delta);

        // Resolved once per frame and passed to every section so the grid highlight, preview,
        // strip and buy corner all describe the same style.
        Style current = selectedStyle(all);
        list(context, all, current, mouseX, mouseY);
        preview(context, current);
        partyStrip(context, current, mouseX, mouseY);
        buyCorner(context, current, mouseX, mouseY);
        // Drawn last, and raised in z, so the message sits above the grid cards.
        flashMessage(context);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
    }

    private void list(class_332 context, List<Style> all, Style current, int mx, int my) {
        well(context, lx, ly, lw, lh);
        // LinkedHashMap keeps species groups in the order they first appear in the server list;
        // styles with no species gather under the empty key.
        Map<String, List<Style>> bySpecies = new LinkedHashMap<>();
        all.forEach(s -> bySpecies
                .computeIfAbsent(s.species().isEmpty() ? "" : s.species().get(0), k -> new ArrayList<>())
                .add(s));
        // Example with lw 357: (357 - 16 + 6) / (52 + 6) = 5 columns; the floor of 1 keeps a
        // narrow grid drawable.
        int columns = Math.max(1, (lw - 16 + GAP) / (CARD_W + GAP));
        int y = ly + 7 - (int) scroll;
        // Clips drawing to the inside of the well so scrolled cards are cut at its edges; the clip
        // is closed after the loop.
        context.method_44379(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1);
        if (all.isEmpty()) {
            // Nothing to show: say so rather than leave the well blank.
            small(context, CosmeticsSearch.active()
                            ? "No style matches your search."
                            : "No Pokémon styles on this server yet.",
                    lx + 10, y + 2, TEXT_DIM);
        }
        for (var group : bySpecies.entrySet()) {
            String name = pretty(group.getKey());
            context.method_51433(this.field_22793, name, lx + 8, y, TEXT, true);
            long owned = group.getValue().stream().filter(Style::owned).count();
            String count = owned > 0 ? owned + " owned" : "";
            small(context, count, lx + 8 + this.field_22793.method_1727(name) + 5, y + 2, OWNED);
            // The separator starts after the name and the owned count, adding the 6 px gap only
            // when a count is shown.
            int lineX = lx + 8 + this.field_22793.method_1727(name) + 5 + smallWidth(count) + (count.isEmpty() ? 0 : 6);
            context.method_25294(lineX, y + 4, lx + lw - 14, y + 5, SEPARATOR);
            y += 12;
            List<Style> styles = group.getValue();
            for (int i = 0; i < styles.size(); i++) {
                // Card i sits at column i % columns and row i / columns; with 5 columns, i = 7
                // lands at column 2, row 1.
                int cx = lx + 8 + (i % columns) * (CARD_W + GAP);
                int cy = y + (i / columns) * (CARD_H + GAP);
                Style s = styles.get(i);
                // Hover also requires the pointer inside the well, so cards clipped off the edge
                // do not light up.
                boolean hover = mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H
                        && my >= ly && my < ly + lh;
                boolean isSelected = current != null && s.id().equals(current.id());
                card(context, s, cx, cy, hover, isSelected);
                // Only cards that overlap the well get a hit, cropped vertically to the well so
                // clicks outside it never reach a clipped card.
                if (cy + CARD_H > ly && cy < ly + lh) {
                    hits.add(new Hit(cx, Math.max(cy, ly), CARD_W,
                            Math.min(cy + CARD_H, ly + lh) - Math.max(cy, ly), () -> {
                        click();
                        selected = s.id();
                        // Changing the selection disarms a pending purchase so the next buy click
                        // cannot confirm a different style.
                        confirmBuy = false;
                        // Owned styles equip on click; unowned ones can be bought in the corner.
                        if (s.owned()) {
                            WardrobeClient.pokemonAction("equip", s.id(), 0);
                        }
                    }));
                }
            }
            // Ceiling division gives the row count; 7 styles in 5 columns make 2 rows, advancing y
            // by 2 * 64 + 6 = 134.
            y += ((styles.size() + columns - 1) / columns) * (CARD_H + GAP) + 6;
        }
        context.method_44380();
        // Adding scroll back undoes the offset applied to y, giving the unscrolled height of all
        // groups.
        contentHeight = y + (int) scroll - ly;
        // Clamped after drawing so a shrinking result set pulls scroll back into range; the max
        // with 0 keeps the range valid when everything fits.
        scroll = class_3532.method_15350(scroll, 0, Math.max(0, contentHeight - lh));
        if (contentHeight > lh) {
            int track = lh - 8;
            // Thumb length is proportional to the visible share with a 20 px minimum; lh 212 and
            // content 424 give track 204 and thumb 102.
            int thumb = Math.max(20, track * lh / contentHeight);
            // Division by contentHeight - lh is reached only inside the contentHeight > lh branch,
            // so the divisor is positive.
            int top = ly + 4 + (int) ((track - thumb) * (scroll / (contentHeight - lh)));
            context.method_25294(lx + lw - 7, ly + 4, lx + lw - 4, ly + 4 + track, PANEL);
            context.method_25294(lx + lw - 7, top, lx + lw - 4, top + thumb, ACCENT);
        }
    }

    private void card(class_332 context, Style s, int x, int y, boolean hover, boolean isSelected) {
        panel(context, x, y, CARD_W, CARD_H, s.owned() ? PANEL_PURPLE : PANEL,
                hover || isSelected ? ACCENT : 0);
        // Skips the model render for cards fully outside the well and for styles without a
        // species.
        if (y + CARD_H > ly && y < ly + lh && !s.species().isEmpty()) {
            UiPreviews.pokemon(context,
                    props(s.species().get(0), s.aspects(), false), x + 3, y + 3, x + CARD_W - 3, y + 39, 0f);
        }
        String name = s.name();
        // Each pass drops two characters and adds a dot, shrinking the name by one character until
        // it fits or is at most 3 characters long.
        while (smallWidth(name) > CARD_W - 4 && name.length() > 3) {
            name = name.substring(0, name.length() - 2) + ".";
        }
        small(context, name, x + (CARD_W - smallWidth(name)) / 2, y + 41, s.owned() ? TEXT : TEXT_DIM);
        if (s.owned()) {
            String state = s.onAll() ? "EQUIPPED" : "OWNED";
            small(context, state, x + (CARD_W - smallWidth(state)) / 2, y + 49,
                    s.onAll() ? ACCENT : OWNED);
        } else {
            price(context, s.price(), x + CARD_W / 2, y + 48);
        }
    }

    /** Currency icon + price centered on {@code cx}. */
    private void price(class_332 context, long price, int cx, int y) {
        String now = String.valueOf(price);
        // Width is the 8 px icon plus a 1 px gap plus the scaled price text, centered on cx.
        int w = 9 + smallWidth(now);
        int x = cx - w / 2;
        context.method_25293(WardrobeClient.icon(currency()), x, y, 8, 8, 0.0F, 0.0F, 32, 32, 32, 32);
        small(context, now, x + 9, y + 1, WardrobeClient.color(currency()));
    }

    private void preview(class_332 context, Style s) {
        well(context, px, py, pw, ph);
        if (s == null) {
            return;
        }
        // Resume idle spinning 3s after release.
        if (spinStopped && !dragging && System.currentTimeMillis() - touchedAt > 3000) {
            yaw -= spinNow();
            spinStopped = false;
        }
        if (!s.species().isEmpty()) UiPreviews.pokemon(context,
                props(s.species().get(0), s.aspects(), false),
                px + 4, py + 4, px + pw - 4, py + ph - 26,
                yaw + (spinStopped ? 0 : spinNow()));
        String name = this.field_22793.method_27523(s.name(), pw - 8);
        context.method_51433(this.field_22793, name, px + (pw - this.field_22793.method_1727(name)) / 2, py + ph - 22,
                s.owned() ? TEXT : TEXT_DIM, true);
        // Lists every species the style fits, not only the first one that is previewed.
        String fits = String.join(", ", s.species().stream().map(PokemonStylesScreen::pretty).toList());
        while (smallWidth(fits) > pw - 8 && fits.length() > 3) {
            fits = fits.substring(0, fits.length() - 2) + ".";
        }
        small(context, fits, px + (pw - smallWidth(fits)) / 2, py + ph - 11, TEXT_DIM);
    }

    private void partyStrip(class_332 context, Style s, int mx, int my) {
        well(context, lx, by, lw, bh);
        List<Member> party = party();
        // The strip always shows six slots; slots past the party size are drawn locked and get no
        // hit.
        int slotW = (lw - 8) / 6;
        for (int i = 0; i < 6; i++) {
            int x = lx + 4 + i * slotW;
            int y = by + 4;
            int w = slotW - 4;
            int h = bh - 8;
            Member m = i < party.size() ? party.get(i) : null;
            if (m == null) {
                panel(context, x, y, w, h, LOCKED, 0);
                continue;
            }
            // Fit is an exact string match of the member's species against the style's list;
            // wearing compares the style id with the member's possibly null style.
            boolean fits = s != null && s.species().contains(m.species());
            boolean wearing = s != null && s.id().equals(m.style());
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
            boolean usable = fits && s.owned();
            panel(context, x, y, w, h, wearing ? PANEL_PURPLE : usable ? PANEL : LOCKED,
                    wearing || (usable && hover) ? ACCENT : 0);
            if (!fits) {
                // Darkens and fades the model of members the style does not fit; the tint is reset
                // right after so later drawing is unaffected.
                context.method_51422(0.5f, 0.5f, 0.5f, 0.6f);
            }
            UiPreviews.pokemon(context,
                    props(m.species(), m.aspects(), m.shiny()),
                    x + 2, y + 1, x + w - 2, y + h - 10, 0f);
            context.method_51422(1f, 1f, 1f, 1f);
            String label = wearing ? (hover ? "Remove" : "Wearing")
                    : (usable && hover ? "Apply" : m.name());
            // Trimmed to 1.5 times the width because small() draws at two thirds scale.
            label = this.field_22793.method_27523(label, (int) ((w - 2) * 1.5f));
            small(context, label, x + (w - smallWidth(label)) / 2, y + h - 8,
                    wearing ? ACCENT : (usable && hover ? OWNED : (fits ? TEXT : TEXT_DIM)));
            // Only owned, fitting styles are clickable; wearing is captured at draw time and
            // decides between remove and apply.
            if (usable) {
                int slot = m.slot();
                hits.add(new Hit(x, y, w, h, () -> {
                    click();
                    WardrobeClient.pokemonAction(wearing ? "remove" : "apply", s.id(), slot);
                }));
            }
        }
    }

    private void buyCorner(class_332 context, Style s, int mx, int my) {
        well(context, px, by, pw, bh);
        context.method_25293(WardrobeClient.icon(currency()), px + 5, by + 3, 16, 16, 0.0F, 0.0F, 32, 32, 32, 32);
        context.method_51433(this.field_22793, String.format(Locale.ROOT, "%,d", rubies()), px + 23, by + 7,
                WardrobeClient.color(currency()), true);

        int bx = px + 5;
        int bY = by + 22;
        int bw = pw - 10;
        int bH = bh - 27;
        // With no style or an owned one there is no buy button and no hit, so confirmBuy cannot be
        // armed here.
        if (s == null || s.owned()) {
            // Nothing to buy: show how widely the style is worn.
            panel(context, bx, bY, bw, bH, 0xFF2A2A2E, 0xFF46464C);
            // Examples: fits 4 and wearing 1 gives "On 1 of 4"; fits 3 and wearing 3 gives "On all
            // 3".
            String hint = s == null ? "Pick a style"
                    : s.fits() == 0 ? "No Pokémon for it"
                    : s.onAll() ? "On all " + s.fits()
                    : "On " + s.wearing() + " of " + s.fits();
            context.method_51433(this.field_22793, hint, bx + (bw - this.field_22793.method_1727(hint)) / 2, bY + (bH - 8) / 2,
                    s == null ? TEXT_DIM : (s.onAll() ? ACCENT : OWNED), false);
            return;
        }
        boolean hover = mx >= bx && mx < bx + bw && my >= bY && my < bY + bH;
        panel(context, bx, bY, bw, bH, confirmBuy ? 0xFF7E5A20 : (hover ? 0xFF7E2032 : 0xFF6E1A28),
                confirmBuy ? 0xFFFFD27A : 0xFFDC465A);
        String label = confirmBuy ? "Confirm " + s.price() : "Buy " + s.price();
        context.method_51433(this.field_22793, label, bx + (bw - this.field_22793.method_1727(label)) / 2, bY + (bH - 8) / 2, 0xFFFFFFFF, true);
        // The first click only arms the confirmation; the second disarms it and sends the buy
        // request.
        hits.add(new Hit(bx, bY, bw, bH, () -> {
            click();
            if (confirmBuy) {
                confirmBuy = false;
                WardrobeClient.pokemonAction("buy", s.id(), 0);
            } else {
                confirmBuy = true;
            }
        }));
    }

    // --- Shared drawing bits ---

    private void panel(class_332 context, int x, int y, int w, int h, int fill, int outline) {
        // Three stacked fills leave a 1 px light top edge and a 1 px dark bottom edge around the
        // fill; an outline of 0 draws no border.
        context.method_25294(x, y, x + w, y + h, PANEL_LO);
        context.method_25294(x, y, x + w, y + h - 1, PANEL_HI);
        context.method_25294(x, y + 1, x + w, y + h - 1, fill);
        if (outline != 0) {
            context.method_49601(x, y, w, h, outline);
        }
    }

    private void well(class_332 context, int x, int y, int w, int h) {
        context.method_25294(x, y, x + w, y + h, WELL);
        context.method_49601(x, y, w, h, WELL_EDGE);
    }

    /** 2/3-scale text. */
    private void small(class_332 context, String text, int x, int y, int color) {
        // Pushes the matrix, moves to the target, scales by two thirds and draws at the origin,
        // then pops so the scale does not leak.
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(0.6666667F, 0.6666667F, 1.0F);
        context.method_51433(this.field_22793, text, 0, 0, color, false);
        context.method_51448().method_22909();
    }

    private int smallWidth(String text) {
        // Integer math matches the two thirds draw scale, rounding down.
        return this.field_22793.method_1727(text) * 2 / 3;
    }

    /** Shows the latest wardrobe message over the grid for five seconds. */
    private void flashMessage(class_332 context) {
        String message = WardrobeClient.message;
        // Shows only while less than 5000 ms have passed since WardrobeClient.messageAt.
        if (message == null || System.currentTimeMillis() - WardrobeClient.messageAt >= 5000) {
            return;
        }
        // Box width is the text plus 16 px padding, capped at the grid width minus 16; longer text
        // is trimmed to fit.
        int w = Math.min(lw - 16, this.field_22793.method_1727(message) + 16);
        int x = lx + (lw - w) / 2;
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 200.0F);
        context.method_25294(x, ly + 4, x + w, ly + 20, 0xF0201810);
        context.method_49601(x, ly + 4, w, 16, 0xFFFFD27A);
        context.method_51433(this.field_22793, this.field_22793.method_27523(message, w - 8), x + 8, ly + 8, 0xFFFFD27A, true);
        context.method_51448().method_22909();
    }

    private void click() {
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            // The title switch gets the first chance at the click before any hit.
            if (CosmeticsTitleSwitch.click(mx, my)) return true;
            // Iterates a copy so the hit list can change while an action runs; the first matching
            // hit wins.
            for (Hit hit : List.copyOf(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
            // A press on the preview that hit nothing starts a drag, baking the current spin into
            // yaw before freezing it so the model holds its angle.
            if (mx >= px && mx < px + pw && my >= py && my < py + ph) {
                dragging = true;
                if (!spinStopped) { yaw += spinNow(); spinStopped = true; }
                touchedAt = System.currentTimeMillis();
                return true;
            }
            // A left click on nothing cancels a pending purchase, then falls through to the
            // default handling, which includes the search field.
            confirmBuy = false;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double deltaX, double deltaY) {
        if (dragging) {
            touchedAt = System.currentTimeMillis();
            // 2.5 degrees per dragged pixel; the remainder keeps yaw within one turn, negative
            // values included.
            yaw = (yaw - (float) deltaX * 2.5f) % 360f;
            return true;
        }
        return super.method_25403(mx, my, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Ending the drag leaves touchedAt at the last press or drag, from which the 3 second
        // resume timer runs.
        dragging = false;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        Style shown = selectedStyle(styles());
        if (shown != null && !shown.species().isEmpty() && mouseX >= px && mouseX < px + pw && mouseY >= py && mouseY < py + ph) {
            // The wheel over the preview zooms the displayed model, keyed by the same spec string
            // used to draw it.
            UiPreviews.zoom(props(shown.species().get(0), shown.aspects(), false), deltaY);
            return true;
        }
        if (mouseX >= lx && mouseX < lx + lw && mouseY >= ly && mouseY < ly + lh) {
            // Each wheel step moves the grid 24 px, clamped to the same range that list() uses.
            scroll = class_3532.method_15350(scroll - deltaY * 24, 0, Math.max(0, contentHeight - lh));
            return true;
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }
}
