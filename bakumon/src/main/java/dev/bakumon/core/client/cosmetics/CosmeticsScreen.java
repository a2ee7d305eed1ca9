package dev.bakumon.core.client.cosmetics;

import dev.bakumon.core.BakumonCore;
import dev.bakumon.core.cosmetics.CosmeticDef;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_437;

/**
 * The cosmetics window with two tabs:
 *
 * <ul>
 *   <li><b>Wardrobe</b> — owned cosmetics laid out by slot, every card a
 *       thumbnail drawn from the item itself, the worn row along the bottom.
 *       Click to wear, click again to take it off.</li>
 *   <li><b>Shop</b> — bundles and every item for sale: select one to try it on
 *       in the preview, then buy it through a confirmation popup.</li>
 * </ul>
 *
 * <p>What exists, what it costs, what this player owns and wears all come from
 * {@link WardrobeClient}; clicks are sent back as actions.
 */
public final class CosmeticsScreen extends class_437 {

    /**
     * Short label under a worn-row tile: "leggings" becomes "Legs", a skin slot shows just its
     * item name, and any other slot is capitalised.
     */
    private static String slotLabel(String slot) {
        return "leggings".equals(slot) ? "Legs"
                : CosmeticDef.isSkin(slot) ? skinName(slot)
                : pretty(slot);
    }

    /** Just the item's name, for a header that sits under the "Skins" heading. */
    private static String skinName(String slot) {
        // Strips the skin suffix and widens "chest", so "chest_skin" becomes "chest", then
        // "chestplate", then "Chestplate".
        return pretty(slot.replace("_skin", "").replace("chest", "chestplate"));
    }

    /** Where the skin shows: on something held or over something worn. */
    private static String skinHint(String slot) {
        return CosmeticDef.isHandheldSkin(slot)
                ? "Shows on the " + skinName(slot).toLowerCase(Locale.ROOT) + " you hold"
                : "Shows over the " + skinName(slot).toLowerCase(Locale.ROOT) + " you wear";
    }

    /**
     * Item-icon texture → {@code [w, h]}, read from the image itself so icons of
     * any size are drawn whole. {@code [0, 0]} means the texture is missing, which
     * {@link #icon} draws as a letter. Read once per texture, not per frame.
     */
    private static final Map<class_2960, int[]> ICON_SIZES = new HashMap<>();

    // -------------------------------------------------------------------- layout

    private static final int CARD_W = 52;
    /**
     * The card fits a 34 px figure from y+3 to y+37, the name at y+41 and the status or price at
     * y+48/49. CARD_W 52 is the 34 px figure plus 9 px on each side.
     */
    private static final int CARD_H = 58;
    /**
     * The gap is used both across and down, so one card step is 58 px wide and 64 px tall.
     */
    private static final int GAP = 6;

    /** The animation states the preview figure can be put through. */
    private static final List<String> CHIPS =
            List.of("idle", "walk", "run", "jump", "sneak", "swim", "glide", "fly");

    private boolean shopTab;
    private String selected;
    private boolean confirmBuy;
    private String buying;
    private final List<Hit> popupHits = new ArrayList<>();
    private String chip = "idle";
    private double scroll;
    private int contentHeight;
    private float yaw;
    private boolean dragging;

    private int fx, fy, fw, fh;
    private int lx, ly, lw, lh;
    private int px, py, pw, ph;
    private int by, bh;

    private final List<Card> cards = new ArrayList<>();
    /** Height of a bundle card on the shop shelf. */
    private static final int BUNDLE_H = 66;
    private final List<BundleCard> bundleCards = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Drives the screen for QA: tab, selection, chip, scroll, yaw, the buy popup,
     * a hover or click position, a screenshot, a report or closing. An absent
     * field leaves that part alone.
     */
    void qa(com.google.gson.JsonObject qa) {
        // switchTab does nothing when the tab is already the one asked for.
        if (qa.has("tab")) switchTab("shop".equals(qa.get("tab").getAsString()));
        if (qa.has("select")) {
            String id = qa.get("select").getAsString();
            // An empty string clears the selection.
            selected = id.isEmpty() ? null : id;
        }
        if (qa.has("chip")) chip = qa.get("chip").getAsString();
        if (qa.has("scroll")) scroll = qa.get("scroll").getAsDouble();
        if (qa.has("yaw")) yaw = qa.get("yaw").getAsFloat();
        // Opening the popup buys whatever is selected. buyPopup closes it again on the next frame
        // if that is not for sale or already owned.
        if (qa.has("confirm")) { confirmBuy = qa.get("confirm").getAsBoolean(); buying = confirmBuy ? selected : null; }
        // Unlike the other fields, hover and click are cleared when absent, so each QA call must
        // repeat them to keep them.
        qaHover = qa.has("hover") ? new int[]{qa.getAsJsonArray("hover").get(0).getAsInt(), qa.getAsJsonArray("hover").get(1).getAsInt()} : null;
        qaClick = qa.has("click") ? new int[]{qa.getAsJsonArray("click").get(0).getAsInt(), qa.getAsJsonArray("click").get(1).getAsInt()} : null;
        // Anything but letters, digits, '_' and '-' becomes '_', so the name cannot carry dots or
        // path separators. The count of 4 is spent one per frame in qaAfterFrame.
        if (qa.has("shot")) { qaShot = qa.get("shot").getAsString().replaceAll("[^A-Za-z0-9_-]", "_"); qaShotFrames = 4; }
        if (qa.has("report") && qa.get("report").getAsBoolean())
            BakumonCore.LOGGER.info("QA report: {}", ClientCosmetics.report());
        if (qa.has("close") && qa.get("close").getAsBoolean())
            method_25419();
    }

    /** A fixed cursor position, relative to the frame, used instead of the mouse. */
    private int[] qaHover;
    /** A synthetic click relative to the frame: a press and a release, once. */
    private int[] qaClick;
    /** Name of the screenshot to take after a few frames. */
    private String qaShot;
    private int qaShotFrames;

    /**
     * Runs at the end of render, after this frame's hit lists are rebuilt, so a synthetic click
     * lands on what was just drawn.
     */
    private void qaAfterFrame() {
        if (qaClick != null) {
            int[] at = qaClick;
            qaClick = null;
            // Press then release, so a press on the preview does not leave dragging switched on.
            method_25402(fx + at[0], fy + at[1], 0);
            method_25406(fx + at[0], fy + at[1], 0);
            // A click frame skips the screenshot countdown, so the shot shows the result of the
            // click.
            return;
        }
        // Counts down over frames that carry no click. It fires on the fourth such frame, once the
        // hover and popup have been drawn.
        if (qaShot != null && --qaShotFrames <= 0) {
            // A few frames later, so the hover and the popup are in the picture.
            String name = qaShot + ".png";
            qaShot = null;
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // Handed to the client as a task rather than captured in the middle of this draw.
            mc.method_18858(() -> net.minecraft.class_318.method_22690(mc.field_1697, name, mc.method_1522(),
                    m -> BakumonCore.LOGGER.info("QA screenshot: {}", m.getString())));
        }
    }

    public CosmeticsScreen() {
        super(net.minecraft.class_2561.method_43470("Cosmetics"));
    }

    /**
     * Runs again on every resize, so all layout fields are derived here from the window size and
     * nothing else.
     */
    @Override
    protected void method_25426() {
        // The frame keeps an 8 px margin on each side and is capped at 500 by 304, centred.
        fw = Math.min(field_22789 - 16, 500);
        fh = Math.min(field_22790 - 16, 304);
        fx = (field_22789 - fw) / 2;
        fy = (field_22790 - fh) / 2;

        lx = fx + 8;
        ly = fy + 24;
        // 24 is three 8 px gutters (left, between list and preview, right). The list takes three
        // quarters of the rest: with fw 500 that is 357, leaving the preview 119.
        lw = (fw - 24) * 3 / 4;
        // The worn row and the rubies share the bottom strip.
        bh = 54;
        // Subtracts the title (24), bottom margin (8), gap (6) and the bottom strip. With fh 304
        // the list is 212 tall, and the strip ends exactly 8 px above the frame's bottom.
        lh = fh - 24 - 8 - 6 - bh;

        px = lx + lw + 8;
        pw = fx + fw - 8 - px;
        py = ly;
        ph = lh;

        by = ly + lh + 6;

        // Search box: filters items by name; typing scrolls back to the top.
        search = CosmeticsSearch.create(field_22793, fx, fy, fw, () -> scroll = 0);
        // Registered for input only. render draws it itself right after the list, so it sits over
        // the cards.
        method_25429(search);
    }

    private net.minecraft.class_342 search;

    /**
     * Not pausing means the world keeps updating behind the screen.
     */
    @Override
    public boolean method_25421() {
        // The game keeps running behind the window.
        return false;
    }

    // ----------------------------------------------------------------- lookups

    private static CosmeticDef def(String id) {
        // Null for an id with no definition. Every caller must handle that.
        return ClientCosmetics.defs().get(id);
    }

    private static String slotOf(String id) {
        CosmeticDef def = def(id);
        // Ids without a definition fall under "other".
        return def == null ? "other" : def.slot;
    }

    /**
     * The rarity tier: a bundle's own, else the shop's for the item, else the
     * one from the item's definition. "C" when none says.
     */
    private static String rarityOf(String id) {
        // A bundle uses only its own rarity. An untiered bundle is "C" and does not look at its
        // items.
        WardrobeClient.Bundle b = bundleOf(id);
        if (b != null) {
            String tier = CosmeticDef.tier(b.rarity());
            return tier == null ? "C" : tier;
        }
        WardrobeClient.ShopItem item = WardrobeClient.shop.get(id);
        String tier = item != null ? CosmeticDef.tier(item.rarity()) : null;
        if (tier == null) {
            CosmeticDef def = def(id);
            tier = def == null ? null : CosmeticDef.tier(def.rarity);
        }
        return tier == null ? "C" : tier;
    }

    /**
     * Any unknown tier is drawn like "C". "SS" cycles through the hue wheel every three seconds,
     * with the alpha ORed in because the hue conversion gives RGB only.
     */
    private static int rarityColor(String rarity) {
        return switch (rarity) {
            case "F" -> 0xFF8A8A8A;
            case "D" -> 0xFF7FD48A;
            case "C" -> 0xFFE6E6E6;
            case "B" -> 0xFF5599FF;
            case "A" -> 0xFFB26BFF;
            case "S" -> 0xFFFFB020;
            case "SS" -> 0xFF000000 | net.minecraft.class_3532.method_15369(
                    (System.currentTimeMillis() % 3000L) / 3000f, 0.55f, 1.0f);
            default -> 0xFFE6E6E6;
        };
    }

    private static String tierLabel(String rarity) {
        return rarity + " Tier";
    }

    /**
     * The bundle a key names: keys with the {@code bundle:} prefix are bundles,
     * looked up by the id after it. {@code null} for anything else.
     */
    private static WardrobeClient.Bundle bundleOf(String key) {
        // 7 is the length of "bundle:", so "bundle:x" looks up "x". A null key yields null, so the
        // nullable selection can be passed straight in.
        return key != null && key.startsWith("bundle:")
                ? WardrobeClient.bundles.get(key.substring(7)) : null;
    }

    /**
     * Falls back to the raw key when neither a bundle nor a definition knows it.
     */
    private static String nameOf(String key) {
        WardrobeClient.Bundle bundle = bundleOf(key);
        if (bundle != null) return bundle.name();
        CosmeticDef def = def(key);
        return def == null ? key : def.name;
    }

    /**
     * A rarity tag: small, on a dark backing so it stays readable over any
     * thumbnail, in the rarity colour.
     */
    private void tierBadge(net.minecraft.class_332 g, String rarity, int x, int y) {
        // The text width plus 2 px padding on each side. It is 7 px tall to frame the
        // two-thirds-scale text.
        int w = smallWidth(rarity) + 4;
        g.method_25294(x, y, x + w, y + 7, 0xC0000000);
        g.method_49601(x, y, w, 7, rarityColor(rarity));
        small(g, rarity, x + 2, y + 1, rarityColor(rarity));
    }

    private static String pretty(String slot) {
        // An empty slot name comes back unchanged; otherwise only the first letter is raised, e.g.
        // "head" to "Head".
        return slot.isEmpty() ? slot : slot.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + slot.substring(1);
    }

    /**
     * Categories in list order: the equip slots first, then the skin slots, then
     * any other slot a definition names.
     */
    private static List<String> slotOrder() {
        // A copy, so that appending does not change CosmeticDef.SLOTS. The contains check keeps
        // each slot once, in the order definitions are met.
        List<String> order = new ArrayList<>(CosmeticDef.SLOTS);
        order.addAll(CosmeticDef.SKIN_SLOTS);
        for (CosmeticDef def : ClientCosmetics.defs().values())
            if (!order.contains(def.slot)) order.add(def.slot);
        return order;
    }

    /**
     * The ids listed under a slot: on the wardrobe tab owned items first, then
     * everything the shop sells, each once, filtered by the search.
     */
    private List<String> entries(String slot) {
        // The contains check keeps an id that is both owned and sold from showing twice. Ids
        // without a definition are dropped.
        List<String> out = new ArrayList<>();
        // The wardrobe starts with what you own; the shop lists only its own
        // catalogue, owned items included.
        if (!shopTab)
            for (String id : WardrobeClient.owned)
                if (def(id) != null && slotOf(id).equals(slot)) out.add(id);
        for (String id : WardrobeClient.shop.keySet())
            if (def(id) != null && slotOf(id).equals(slot) && !out.contains(id)) out.add(id);
        // Only what matches the search (name or id).
        out.removeIf(id -> !CosmeticsSearch.matches(nameOf(id), id));
        return out;
    }

    @Override
    public void method_25394(net.minecraft.class_332 g, int mouseX, int mouseY, float delta) {
        // The QA cursor replaces the real mouse for the whole frame: hovers, button highlights and
        // the tooltip.
        if (qaHover != null) { mouseX = fx + qaHover[0]; mouseY = fy + qaHover[1]; }
        super.method_25394(g, mouseX, mouseY, delta);
        // Hits are rebuilt every frame, so a press always tests the layout last drawn.
        hits.clear();

        panel(g, fx, fy, fw, fh, shopTab ? 0xF0201016 : 0xF0181A1B, shopTab ? 0xFFB08A3C : 0xFF060607);
        if (WardrobeClient.pokemon != null)
            CosmeticsTitleSwitch.draw(g, field_22793, fx + 10, fy + 5, false, mouseX, mouseY);
        else
            title(g, shopTab ? "Cosmetics Shop" : "Cosmetics");

        // The list returns the hovered id. The tooltip for it is drawn last so nothing covers it.
        String hovered = list(g, mouseX, mouseY);
        search.method_25394(g, mouseX, mouseY, delta);
        // The latest server message, shown over the list for five seconds.

        String message = WardrobeClient.message;
        if (message != null && System.currentTimeMillis() - WardrobeClient.messageAt < 5000L) {
            int mw = Math.min(lw - 16, field_22793.method_1727(message) + 16);
            int mx = lx + (lw - mw) / 2;
            g.method_51448().method_22903();
            // Raised to depth 200 so the message sits over the card figures. The popup goes higher
            // still, at 400.
            g.method_51448().method_46416(0, 0, 200);
            g.method_25294(mx, ly + 4, mx + mw, ly + 20, 0xF0201810);
            g.method_49601(mx, ly + 4, mw, 16, 0xFFFFD27A);
            g.method_51433(field_22793, field_22793.method_27523(message, mw - 8), mx + 8, ly + 8, 0xFFFFD27A, true);

            g.method_51448().method_22909();
        }
        wearing(g, mouseX, mouseY);
        preview(g, mouseX, mouseY);
        rubies(g, mouseX, mouseY);

        if (shopTab) backButton(g, mouseX, mouseY);
        // An open popup takes the place of any tooltip.
        if (buying != null) buyPopup(g, mouseX, mouseY); else if (hovered != null) tooltip(g, hovered, mouseX, mouseY);
        qaAfterFrame();
    }

    @Override
    public void method_25420(net.minecraft.class_332 g, int mouseX, int mouseY, float delta) {
        method_52752(g);
    }

    /** The title, scaled up, with a glow and a shine sweeping across it. */
    private void title(net.minecraft.class_332 g, String text) {
        // The shine sweeps across the letters once every four seconds.
        long now = System.currentTimeMillis();
        double sheen = (now % 4000L) / 4000.0;
        float scale = 1.5f;
        int tx = fx + 10, ty = fy + 5;
        g.method_51448().method_22903();
        g.method_51448().method_46416(tx, ty, 0f);
        g.method_51448().method_22905(scale, scale, 1f);
        int cx = 0, n = text.length();
        for (int k = 0; k < n; k++) {
            String ch = text.substring(k, k + 1);
            // Position of letter k relative to the sweep, folded into 0..0.5. The +1.5 keeps the
            // value positive before %, since Java's % keeps the dividend's sign. Shine is 1 at the
            // sweep and 0 from 0.2 away.
            double dist = Math.abs(((double) k / n - sheen + 1.5) % 1.0 - 0.5);
            float shine = (float) Math.max(0, 1 - dist * 5);
            int lo = shopTab ? 0xFFD27A : 0xE1C8FF;
            int c = lerp(lo >> 16 & 255, 255, shine) << 16 | lerp(lo >> 8 & 255, 255, shine) << 8
                    | lerp(lo & 255, 255, shine);
            // Glow alpha runs from 0x30 at rest to 0x80 under the shine.
            int glow = ((int) (0x30 + 0x50 * shine)) << 24 | (shopTab ? 0xFF9A3C : 0xB29CF2);
            // Eight offset copies, every neighbour but the centre, make the glow outline.
            for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++)
                if (ox != 0 || oy != 0) g.method_51433(field_22793, ch, cx + ox, oy, glow, false);
            g.method_51433(field_22793, ch, cx, 0, 0xFF000000 | c, false);
            cx += field_22793.method_1727(ch);
        }
        g.method_51448().method_22909();
    }

    /**
     * t from 0 to 1 moves from a to b, rounded; e.g. lerp(225, 255, 0.5) is 240.
     */
    private static int lerp(int a, int b, float t) { return Math.round(a + (b - a) * t); }

    // ----------------------------------------------------------------- the list

    private void switchTab(boolean shop) {
        // Returning early avoids the sound and keeps scroll and selection when the tab is already
        // shown.
        if (shopTab == shop) return;
        shopTab = shop;
        scroll = 0;
        confirmBuy = false;
        // The selection matters only in the shop's preview, so it is dropped on the way back to
        // the wardrobe.
        if (!shop) selected = null;
        click();
    }

    /** The card list drawn from whichever catalogue the tab holds. Returns the hovered id. */
    private String list(net.minecraft.class_332 g, int mx, int my) {
        if (shopTab) {
            // The shop floor: warm, with a sheen sweeping across every six seconds.
            well(g, lx, ly, lw, lh, 0xE21A0A12);
            long now = System.currentTimeMillis();
            double sweep = (now % 6000L) / 6000.0;
            // The 40 px band travels lw + 80, so it starts fully off the left edge and leaves
            // fully past the right.
            int band = lx + (int) (sweep * (lw + 80)) - 40;
            for (int bx = 0; bx < 40; bx++) {
                // Alpha peaks at 18 in the band's middle (bx 20) and falls to 0 at its edges.
                int a = (int) (18 * (1 - Math.abs(bx - 20) / 20.0));
                if (band + bx > lx && band + bx < lx + lw - 1)
                    g.method_25294(band + bx, ly + 1, band + bx + 1, ly + lh - 1, a << 24 | 0xFFD27A);
            }

            // A warm frame over the sheen.
            g.method_49601(lx, ly, lw, lh, 0xFFB08A3C);
        } else {
            well(g, lx, ly, lw, lh);
        }
        cards.clear();
        bundleCards.clear();

        // With lw 357: (357 - 16 + 6) / 58 = 5 columns. At least one column when the window is
        // narrow.
        int cols = Math.max(1, (lw - 16 + GAP) / (CARD_W + GAP));
        int y = ly + 7 - (int) scroll;

        // Clips to inside the well's border until it is disabled below. Cards outside still go
        // into the hit lists, so hover and press also check the list bounds.
        g.method_44379(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1);
        String hovered = null;

        // In the shop, bundles come first, each in its own wide card.
        if (shopTab && !WardrobeClient.bundles.isEmpty()) {
            String label = "Bundles", sub = WardrobeClient.bundles.size() + " for sale";
            g.method_51433(field_22793, label, lx + 8, y, 0xFFFFD27A, true);
            small(g, sub, lx + 8 + field_22793.method_1727(label) + 5, y + 2, 0xFF96969E);
            int rule = lx + 8 + field_22793.method_1727(label) + 5 + smallWidth(sub) + 6;
            g.method_25294(rule, y + 4, lx + lw - 14, y + 5, 0xFF3A3A40);
            y += 12;
            // Leaves room on the right for the scrollbar at lx + lw - 7.
            int bw = lw - 16 - GAP;
            for (WardrobeClient.Bundle bundle : WardrobeClient.bundles.values()) {
                // Bundles are searched by their own name and id.
                if (!CosmeticsSearch.matches(bundle.name(), bundle.id())) continue;
                boolean hover = mx >= lx + 8 && mx < lx + 8 + bw && my >= y && my < y + BUNDLE_H
                        && my >= ly && my < ly + lh;
                // Same "bundle:" key as bundleOf reads, so tooltip, selection and buying share one
                // format.
                if (hover) hovered = "bundle:" + bundle.id();
                bundleCards.add(new BundleCard(bundle.id(), lx + 8, y, bw, BUNDLE_H));
                bundleCard(g, bundle, lx + 8, y, bw, hover);
                y += BUNDLE_H + GAP;
            }
            y += 6;
        }
        boolean skinsHeadingShown = false;
        for (String slot : slotOrder()) {
            List<String> ids = entries(slot);
            // Empty categories show only in the unsearched wardrobe, and never for skins.
            boolean skin = CosmeticDef.isSkin(slot);
            // A skin slot with no entries is always skipped. Other slots show an empty category
            // only in the wardrobe with no search running.
            if ((shopTab || CosmeticsSearch.active() || skin) && ids.isEmpty()) continue;

            // Skin slots are grouped under their own heading.
            if (skin && !skinsHeadingShown) {
                skinsHeadingShown = true;
                y += 2;
                g.method_51433(field_22793, "Skins", lx + 8, y, 0xFFFFD27A, true);
                small(g, "change how your armor and weapons look",
                        lx + 8 + field_22793.method_1727("Skins") + 5, y + 2, 0xFF96969E);
                y += 14;
            }
            long ownedHere = ids.stream().filter(WardrobeClient.owned::contains).count();
            String heading = skin ? skinName(slot) : pretty(slot);
            g.method_51433(field_22793, heading, lx + 8, y, 0xFFECECF0, true);
            String sub = shopTab ? ids.size() + " for sale" : ownedHere + " owned";
            small(g, sub, lx + 8 + field_22793.method_1727(heading) + 5, y + 2, 0xFF96969E);
            int rule = lx + 8 + field_22793.method_1727(heading) + 5 + smallWidth(sub) + 6;
            g.method_25294(rule, y + 4, lx + lw - 14, y + 5, 0xFF3A3A40);
            y += 12;

            if (ids.isEmpty()) {
                small(g, "Nothing here yet. Find more in the Shop.", lx + 10, y + 2, 0xFF96969E);
                // Room for the one line of "Nothing here yet" text.
                y += 8 + 8;
                continue;
            }
            for (int i = 0; i < ids.size(); i++) {
                int cx = lx + 8 + (i % cols) * (CARD_W + GAP);
                int cy = y + (i / cols) * (CARD_H + GAP);
                String id = ids.get(i);
                boolean owned = WardrobeClient.owned.contains(id);
                cards.add(new Card(id, slot, cx, cy, owned));

                boolean hover = mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H
                        && my >= ly && my < ly + lh;
                if (hover) hovered = id;
                card(g, id, cx, cy, owned, hover);
            }
            // Rows rounded up: 7 ids in 5 columns are 2 rows, i.e. 128 px plus the 6 px gap.
            y += ((ids.size() + cols - 1) / cols) * (CARD_H + GAP) + 6;
        }

        g.method_44380();
        // y started at ly + 7 - scroll, so this is the full content height whatever the scroll.
        contentHeight = y + (int) scroll - ly;
        // Clamped after drawing so a shorter list, after a search or tab change, pulls the scroll
        // back on the next frame.
        scroll = net.minecraft.class_3532.method_15350(scroll, 0, Math.max(0, contentHeight - lh));

        if (contentHeight > lh) {
            int track = lh - 8;
            // The nub is in proportion to the visible share, at least 20 px. With lh 212 and
            // content 424 the track is 204 and the nub 102.
            int nub = Math.max(20, track * lh / contentHeight);
            // Only reached when content exceeds lh, so the divisor is positive.
            int top = ly + 4 + (int) ((track - nub) * (scroll / (contentHeight - lh)));
            g.method_25294(lx + lw - 7, ly + 4, lx + lw - 4, ly + 4 + track, 0xFF28282D);
            g.method_25294(lx + lw - 7, top, lx + lw - 4, top + nub, 0xFFB29CF2);
        }
        return hovered;
    }

    /**
     * One card: the item drawn on a figure, its name, its status or price, a
     * sale tag in the corner and the rarity badge.
     */
    private void card(net.minecraft.class_332 g, String id, int x, int y, boolean owned, boolean hover) {
        CosmeticDef def = def(id);
        boolean worn = WardrobeClient.worn.contains(id);
        boolean isSelected = id.equals(selected);

        // In the wardrobe, items not owned are shown greyed out.
        boolean greyed = !owned && !shopTab;

        // A border of 0 draws no outline.
        panel(g, x, y, CARD_W, CARD_H, worn ? 0xFF302846 : greyed ? 0xFF1A1A1D : 0xFF28282D,
                worn ? 0xFFB29CF2 : (hover || isSelected) ? 0xFFB29CF2 : 0);

        // The grey tint must be reset right after the figure, or every later draw on this frame
        // stays tinted.
        if (greyed) g.method_51422(0.55f, 0.55f, 0.55f, 0.6f);
        cardFigure(g, id, x + 9, y + 3, 34);
        g.method_51422(1, 1, 1, 1);

        String name = def == null ? id : def.name;
        // Each pass drops two characters and adds ".", so the name shrinks by one per pass and
        // never goes below three characters.
        while (smallWidth(name) > CARD_W - 4 && name.length() > 3)
            name = name.substring(0, name.length() - 2) + ".";
        small(g, name, x + (CARD_W - smallWidth(name)) / 2, y + 41,
                worn ? 0xFFE1D4FF : greyed ? 0xFF96969E : 0xFFECECF0);

        WardrobeClient.ShopItem sale = WardrobeClient.shop.get(id);
        // Status by priority: worn, then owned in the shop, then a price only when not owned.
        // Owned in the wardrobe shows nothing.
        if (worn) {
            small(g, "WEARING", x + (CARD_W - smallWidth("WEARING")) / 2, y + 49, 0xFFB29CF2);
        } else if (owned && shopTab) {
            small(g, "OWNED", x + (CARD_W - smallWidth("OWNED")) / 2, y + 49, 0xFF7FD48A);
        } else if (!owned && sale != null) {
            price(g, sale, x + CARD_W / 2, y + 48);
        }
        // The shop's tag, if any, in the top-right corner.
        if (sale != null && sale.tag() != null && !sale.tag().isEmpty()) {
            int tw = smallWidth(sale.tag()) + 4;
            g.method_25294(x + CARD_W - tw - 1, y + 1, x + CARD_W - 1, y + 8, 0xFFB0283C);
            small(g, sale.tag(), x + CARD_W - tw + 1, y + 2, 0xFFFFFFFF);
        }
        tierBadge(g, rarityOf(id), x + 2, y + 2);
    }

    /**
     * A bundle's card: the whole set worn by a figure on the left, name, contents
     * and description in the middle, the price or "OWNED" on the right.
     */
    private void bundleCard(net.minecraft.class_332 g, WardrobeClient.Bundle bundle, int x, int y,
                            int w, boolean hover) {
        String key = "bundle:" + bundle.id();
        long ownedThem = bundle.items().stream().filter(WardrobeClient.owned::contains).count();
        // A bundle with no items counts as fully owned and shows "OWNED".
        boolean allOwned = ownedThem == bundle.items().size();
        boolean isSelected = key.equals(selected);

        panel(g, x, y, w, BUNDLE_H, allOwned ? 0xFF302846 : 0xFF2E1A22,
                (isSelected || hover) ? 0xFFFFD27A : 0xFF7A5A2E);

        // A highlight line across the whole top.
        g.method_25294(x + 1, y + 1, x + w - 1, y + 2, 0x60FFD27A);

        // A square 60 px frame, 3 px in from the card's edges.
        int frame = BUNDLE_H - 6;
        g.method_25294(x + 3, y + 3, x + 3 + frame, y + 3 + frame, 0xC012101A);
        // The whole set, worn together.
        figure(g, x + 3, y + 3, x + 3 + frame, y + 3 + frame, key, true, "idle",
                20f, 0.95f, frame / 2.2f, "bundle");

        int tx = x + frame + 10;
        String rarity = rarityOf(key);
        g.method_51433(field_22793, bundle.name(), tx, y + 6, rarityColor(rarity), true);
        tierBadge(g, rarity, tx + field_22793.method_1727(bundle.name()) + 5, y + 7);

        // What the bundle contains, trimmed to one line.
        List<String> names = new ArrayList<>();
        for (String id : bundle.items())
            names.add(nameOf(id) + (WardrobeClient.owned.contains(id) ? " (owned)" : ""));
        String includes = "Includes " + String.join(", ", names);
        int room = x + w - 8 - tx;
        // small() draws at two thirds, so trimming at 1.5 times the room fits the room once
        // scaled; room 200 trims at 300.
        small(g, field_22793.method_27523(includes, (int) (room * 1.5f)), tx, y + 18, 0xFF96969E);

        // The bundle's description, wrapped in small italic text while it fits.
        if (bundle.description() != null && !bundle.description().isEmpty()) {
            int dy = y + 27;
            for (net.minecraft.class_5481 line : field_22793.method_1728(
                    net.minecraft.class_2561.method_43470(bundle.description())
                            .method_27692(net.minecraft.class_124.field_1056), (int) (room * 1.5f))) {
                g.method_51448().method_22903();
                g.method_51448().method_46416(tx, dy, 0);
                g.method_51448().method_22905(0.6666667f, 0.6666667f, 1.0f);
                g.method_51430(field_22793, line, 0, 0, 0xFFD8C8A8, false);
                g.method_51448().method_22909();
                dy += 7;
                // Lines start at y+27 and step 7, so at most three fit (27, 34, 41) before the
                // price rows.
                if (dy > y + BUNDLE_H - 24) break;
            }
        }

        if (allOwned) {
            small(g, "OWNED", x + w - 8 - smallWidth("OWNED"), y + BUNDLE_H - 12, 0xFF7FD48A);
        } else {
            // Wrapped as a ShopItem only so price() can draw it.
            WardrobeClient.ShopItem priced = new WardrobeClient.ShopItem(key,
                    bundle.price(), bundle.oldPrice(), bundle.tag(), null, null);
            // Same width as price() computes. Centring on x+w-8-width/2 puts the right edge at
            // x+w-8.
            int width = 9 + smallWidth(String.valueOf(bundle.price()))
                    + (bundle.oldPrice() > bundle.price()
                    ? smallWidth(String.valueOf(bundle.oldPrice())) + 3 : 0);
            price(g, priced, x + w - 8 - width / 2, y + BUNDLE_H - 13);
            // Say how much of the set is already owned.
            if (ownedThem > 0) {
                String left = "you own " + ownedThem + " of " + bundle.items().size();
                small(g, left, x + w - 8 - smallWidth(left), y + BUNDLE_H - 21, 0xFFFFD27A);
            }
        }
        // The bundle's tag, if any, in the top-right corner.
        if (bundle.tag() != null && !bundle.tag().isEmpty()) {
            int tw = smallWidth(bundle.tag()) + 4;
            g.method_25294(x + w - tw - 1, y + 1, x + w - 1, y + 8, 0xFFB0283C);
            small(g, bundle.tag(), x + w - tw + 1, y + 2, 0xFFFFFFFF);
        }
    }

    /**
     * A price centred on {@code cx}: the currency icon, the old price struck
     * through when there is a discount, then the current price.
     */
    private void price(net.minecraft.class_332 g, WardrobeClient.ShopItem item, int cx, int y) {
        String now = String.valueOf(item.price());
        String old = item.oldPrice() > item.price() ? String.valueOf(item.oldPrice()) : null;
        // 9 is the 8 px icon plus 1 px. The old price adds its width and 3 px.
        int w = 9 + smallWidth(now) + (old == null ? 0 : smallWidth(old) + 3);
        int x = cx - w / 2;
        g.method_25293(WardrobeClient.icon(WardrobeClient.currency), x, y, 8, 8, 0, 0, 32, 32, 32, 32);
        x += 9;
        if (old != null) {
            small(g, old, x, y + 1, 0xFF96969E);
            // One-pixel strike through the middle of the small text.
            g.method_25294(x, y + 3, x + smallWidth(old), y + 4, 0xFF96969E);
            x += smallWidth(old) + 3;
        }
        small(g, now, x, y + 1, 0xFFFF7882);
    }

    // --------------------------------------------------------------- the worn row

    /**
     * One tile per equip slot showing what is worn there; clicking a filled tile
     * takes it off.
     */
    private void wearing(net.minecraft.class_332 g, int mx, int my) {
        well(g, lx, by, lw, bh);
        g.method_51433(field_22793, "Wearing",
                lx + (lw - field_22793.method_1727("Wearing")) / 2, by + 4, 0xFFECECF0, true);

        int slot = 22;
        // Each tile's step is at most 48 px and shrinks to fit. With 341 px across and 5 slots it
        // is 48, giving 22 px tiles; tiles never go below 14.
        float pitch = Math.min(slot + 26, (float) (lw - 16) / CosmeticDef.SLOTS.size());
        slot = Math.max(14, Math.min(slot, (int) pitch - 3));
        // Centres the whole row in the strip and each tile within its step.
        float ox = lx + (lw - pitch * CosmeticDef.SLOTS.size()) / 2f + (pitch - slot) / 2f;
        int ty = by + 14;

        for (int i = 0; i < CosmeticDef.SLOTS.size(); i++) {
            String name = CosmeticDef.SLOTS.get(i);
            int tx = (int) (ox + i * pitch);
            String id = null;
            // Should two worn items share a slot, the last one listed is shown.
            for (String worn : WardrobeClient.worn) if (slotOf(worn).equals(name)) id = worn;

            boolean active = mx >= tx && mx < tx + slot && my >= ty && my < ty + slot;
            panel(g, tx, ty, slot, slot, id != null ? 0xFF302846 : 0xFF1E1E22,
                    id != null ? 0xFFB29CF2 : (active ? 0xFF3A3A40 : 0));
            if (id != null) {
                cardFigure(g, id, tx + 1, ty + 1, slot - 2);
                // Taking off is sent by slot, not by id.
                hits.add(new Hit(tx, ty, slot, slot, () -> { WardrobeClient.action("off", null, name); click(); }));
            } else {
                // An empty tile shows a small dash.
                g.method_25294(tx + slot / 2 - 2, ty - 1 + slot / 2, tx + slot / 2 + 2, ty + slot / 2, 0xFF46464D);
            }
            String label = slotLabel(name);
            small(g, label, tx + slot / 2 - smallWidth(label) / 2, ty + slot + 3,
                    id != null ? 0xFFE1D4FF : 0xFF96969E);
        }
    }

    /** Draws a figure through {@link CosmeticPreview}, with a closer camera for card thumbnails. */
    private void figure(net.minecraft.class_332 g, int left, int top, int right, int bottom,
                        String id, boolean only, String pose, float yaw, float lift,
                        float fit, String seed) {
        // Only cardFigure passes the "card" seed, which gets the closer 2.2 camera.
        CosmeticPreview.figure(g, left, top, right, bottom, id, only,
                pose, yaw, lift, fit, seed, "card".equals(seed) ? 2.2f : 1.4f);
    }

    /** A card thumbnail: the figure framed on the body part the item's slot covers. */
    private void cardFigure(net.minecraft.class_332 g, String id, int x, int y, int s) {
        String slot = slotOf(id);
        // focus goes in as figure's lift and s / lift as its fit. A 34 px head card fits 34 / 0.75
        // = 45, against 34 / 1.9 = 18 by default.
        float focus = 0.9f, lift = 1.9f, yaw = 20f;
        switch (slot) {
            case "head" -> { focus = 1.6f; lift = 0.75f; yaw = 25f; }
            case "armor" -> { focus = 1.05f; lift = 1.0f; }
            case "leggings" -> { focus = 0.55f; lift = 1.0f; }
            case "shoes" -> { focus = 0.15f; lift = 0.6f; yaw = 30f; }
            // Yaw 160 turns the figure round to show the back.
            case "wings", "back" -> { focus = 1.2f; lift = 2.3f; yaw = 160f; }
            default -> { }
        }
        figure(g, x, y, x + s, y + s, id, true, "idle", yaw, focus, s / lift, "card");
    }

    // --------------------------------------------------------------- the stage

    /**
     * The preview: a full figure, turned by dragging and put through its paces
     * by a row of chips. In the shop it tries on the selected item.
     */
    private void preview(net.minecraft.class_332 g, int mx, int my) {
        well(g, px, py, pw, ph, 0xE612101A);
        g.method_51433(field_22793, "Preview", px + 8, py + 6, 0xFFECECF0, true);

        // The figure fits the space between the heading and the chips.
        int ftop = py + 26, fbot = chipsTop() - 4;
        // Sized by the smaller of width and height, so the figure fits either way.
        float fit = Math.min(pw * 0.38f, (fbot - ftop) / 2.3f);

        // "jump" lifts the figure on a sine wave.
        float jump = "jump".equals(chip)
                ? (float) Math.max(0, Math.sin((System.currentTimeMillis() % 1100L) / 1100.0 * Math.PI * 2)) * 0.45f
                : 0f;
        // The selection is tried on only in the shop. The wardrobe passes no id.
        figure(g, px + 1, ftop, px + pw - 1, fbot, shopTab ? selected : null, false,
                chip, yaw, 0.9625f - jump, fit, "main");

        int x = px + 6, y = chipsTop();
        for (String state : CHIPS) {
            String label = pretty(state);
            int w = smallWidth(label) + 6;
            // The wrapping must match chipsTop exactly (same widths, 3 px gaps, 11 px rows), or
            // the chips drift from where the figure stops.
            if (x + w > px + pw - 4) {
                x = px + 6;
                y += 11;
            }
            boolean on = state.equals(chip);
            g.method_25294(x, y, x + w, y + 9, on ? 0xFF302846 : 0xFF222226);
            if (on) g.method_49601(x, y, w, 9, 0xFFB29CF2);
            small(g, label, x + 3, y + 2, on ? 0xFFE1D4FF : 0xFF96969E);
            hits.add(new Hit(x, y, w, 9, () -> { chip = state; click(); }));
            x += w + 3;
        }
    }

    /** Top of the chip rows, which wrap to the preview's width. */
    private int chipsTop() {
        // With 2 rows this gives py+ph-24. The last row then ends at py+ph-4, 4 px above the
        // well's bottom.
        int rows = 1;
        int x = px + 6;
        for (String state : CHIPS) {
            int w = smallWidth(pretty(state)) + 6;
            if (x + w > px + pw - 4) { rows++; x = px + 6; }
            x += w + 3;
        }
        return py + ph - 4 - rows * 11 + 2;
    }

    // --------------------------------------------------------------- the footer

    /** The player's balance and the action button: to the Shop, or to buy the selection. */
    private void rubies(net.minecraft.class_332 g, int mx, int my) {
        well(g, px, by, pw, bh);
        g.method_25293(WardrobeClient.icon(WardrobeClient.currency), px + 5, by + 3, 16, 16, 0, 0, 32, 32, 32, 32);
        // Locale.ROOT groups with commas whatever the player's locale, e.g. 12,345.
        g.method_51433(field_22793, String.format(Locale.ROOT, "%,d", WardrobeClient.rubies), px + 23, by + 7, 0xFFFF7882, true);

        // The button runs from by+22 to by+49, 27 px tall, 5 px above the strip's bottom.
        int bx = px + 5, bY = by + 22, bw = pw - 10, bH = bh - 27;
        boolean hover = mx >= bx && mx < bx + bw && my >= bY && my < bY + bH;
        panel(g, bx, bY, bw, bH, hover ? 0xFF7E2032 : 0xFF6E1A28, 0xFFDC465A);

        WardrobeClient.ShopItem sale = selected == null ? null : WardrobeClient.shop.get(selected);
        WardrobeClient.Bundle selectedBundle = bundleOf(selected);
        String label;
        Runnable onClick;
        if (!shopTab) {
            label = "Shop";
            onClick = () -> switchTab(true);
        } else if (selectedBundle != null && !selectedBundle.items().stream().allMatch(WardrobeClient.owned::contains)) {
            label = "Buy " + selectedBundle.price();
            // Buying only opens the popup. The purchase is sent from its Confirm.
            onClick = () -> { buying = selected; click(); };
        } else if (sale != null && !WardrobeClient.owned.contains(selected)) {
            label = "Buy " + sale.price();
            onClick = () -> { buying = selected; click(); };
        } else {
            label = null;
            onClick = null;
        }

        if (label == null) {
            // Nothing to buy: a disabled button saying why.
            panel(g, bx, bY, bw, bH, 0xFF2A2A2E, 0xFF46464D);
            String hint = selected != null ? "Owned" : "Pick something";
            g.method_51433(field_22793, hint, bx + (bw - field_22793.method_1727(hint)) / 2,
                    bY + (bH - 8) / 2, 0xFF96969E, false);
        } else {
            rainbowText(g, label, bx + bw / 2, bY + (bH - 8) / 2);
            hits.add(new Hit(bx, bY, bw, bH, onClick));
        }
    }

    /** The shop's button back to the Wardrobe. */
    private void backButton(net.minecraft.class_332 g, int mx, int my) {
        String label = "\u25C0 Back";
        int w = field_22793.method_1727(label) + 14, h = 15;
        int x = fx + fw - 8 - w, y = fy + 5;
        boolean hot = mx >= x && mx < x + w && my >= y && my < y + h;
        panel(g, x, y, w, h, hot ? 0xFF4A3A2A : 0xFF2E2218, 0xFFB08A3C);
        g.method_51433(field_22793, label, x + 7, y + 4, hot ? 0xFFFFFFFF : 0xFFFFD27A, true);
        hits.add(new Hit(x, y, w, h, () -> switchTab(false)));
    }

    /**
     * Text in rainbow colours, the hue drifting along the letters and around
     * once every three seconds, with a pulsing glow.
     */
    private void rainbowText(net.minecraft.class_332 g, String text, int cx, int cy) {
        long now = System.currentTimeMillis();
        double base = (now % 3000L) / 3000.0;
        // The glow pulses between 0.3 and 1.0 every 1.5 seconds.
        float glow = 0.65f + 0.35f * (float) Math.sin((now % 1500L) / 1500.0 * Math.PI * 2);

        int x = cx - field_22793.method_1727(text) / 2;
        for (int i = 0; i < text.length(); i++) {
            String glyph = text.substring(i, i + 1);
            // The hue shifts 0.09 per letter, so neighbouring letters differ in colour.
            int hued = net.minecraft.class_3532.method_15369((float) ((base + i * 0.09) % 1.0), 0.65f, 1.0f);

            int halo = (int) (0x22 * glow) << 24 | hued;
            int rim = (int) (0x55 * glow) << 24 | hued;
            for (int ox = -2; ox <= 2; ox++) for (int oy = -2; oy <= 2; oy++) {
                int ring = Math.abs(ox) + Math.abs(oy);
                // A diamond of offsets out to distance 3: the inner ring is the stronger rim, the
                // rest a faint halo.
                if (ring != 0 && ring <= 3) g.method_51433(field_22793, glyph, x + ox, cy + oy, ring == 1 ? rim : halo, false);
            }
            // Each channel is lifted by 60, capped at 255, so the letter stands out from its glow.
            int red = Math.min(255, (hued >> 16 & 255) + 60);
            int green = Math.min(255, (hued >> 8 & 255) + 60);
            int blue = Math.min(255, (hued & 255) + 60);
            g.method_51433(field_22793, glyph, x, cy, 0xFF000000 | red << 16 | green << 8 | blue, false);
            x += field_22793.method_1727(glyph);
        }
    }

    // --------------------------------------------------------- the confirmation

    /**
     * The buy confirmation over a darkened screen: the item spinning on a
     * figure, its description, the price and the balance after, then Confirm and
     * Cancel. Closes itself when there is nothing left to buy.
     */
    private void buyPopup(net.minecraft.class_332 g, int mx, int my) {
        popupHits.clear();
        CosmeticDef def = def(buying);
        WardrobeClient.Bundle set = bundleOf(buying);
        WardrobeClient.ShopItem sale = set != null
                ? new WardrobeClient.ShopItem(buying, set.price(), set.oldPrice(), set.tag(),
                set.description(), set.rarity())
                : WardrobeClient.shop.get(buying);
        boolean haveAll = set != null
                ? set.items().stream().allMatch(WardrobeClient.owned::contains)
                : def == null || WardrobeClient.owned.contains(buying);
        // Closes itself when the key is not for sale or all is owned. An item without a definition
        // counts as owned.
        if (sale == null || haveAll) { buying = null; return; }

        String name = nameOf(buying);

        g.method_51448().method_22903();
        // Depth 400 puts the popup and its dimming over everything, the message at 200 included.
        g.method_51448().method_46416(0, 0, 400);
        g.method_25294(0, 0, field_22789, field_22790, 0xA0000000);

        // pw and ph here are the popup's own size and hide the preview fields of the same names.
        int pw = Math.min(240, fw - 40), ph = Math.min(160, fh - 30);
        int ppx = (field_22789 - pw) / 2, ppy = (field_22790 - ph) / 2;
        panel(g, ppx, ppy, pw, ph, 0xF8201016, 0xFFB08A3C);

        String rarity = rarityOf(buying);
        String head = "Buy " + name + "?";
        g.method_51433(field_22793, head, ppx + (pw - field_22793.method_1727(head)) / 2, ppy + 7, rarityColor(rarity), true);

        // The item on a figure, in the left half.
        int stx = ppx + 8, sty = ppy + 20, stw = pw / 2 - 12, sth = ph - 20 - 34;
        g.method_25294(stx, sty, stx + stw, sty + sth, 0xC012101A);
        g.method_49601(stx, sty, stw, sth, 0xFF3A3A40);
        float scale = Math.min(stw * 0.4f, sth / 2.3f);
        // It turns once every eight seconds.
        float yaw = (float) ((System.currentTimeMillis() % 8000L) / 8000.0 * 360);
        figure(g, stx + 1, sty + 1, stx + stw - 1, sty + sth - 1, buying, false, "idle", yaw, 0.9625f, scale, "popup");

        // Kind and tier, then the description.
        int ix = ppx + pw / 2 + 4, iy = sty + 2;
        // def is non-null for a single item here, since a missing definition returned early above.
        small(g, (set != null ? "Bundle of " + set.items().size() : pretty(def.slot))
                + "  -  " + tierLabel(rarity), ix, iy, rarityColor(rarity));
        // The shop's text first, then the definition's. A bundle's ShopItem carries the bundle
        // description.
        String words = sale.description() != null ? sale.description() : def != null ? def.description : "";
        if (set != null) {
            // A bundle lists its items by name and how many are already owned.
            List<String> inside = new ArrayList<>();
            long have = 0;
            for (String id : set.items()) {
                inside.add(nameOf(id));
                if (WardrobeClient.owned.contains(id)) have++;
            }
            words = "Includes " + String.join(", ", inside) + "."
                    + (have > 0 ? " You already own " + have + " of them." : "")
                    + (words == null || words.isEmpty() ? "" : " " + words);
        }
        if (words != null && !words.isEmpty()) {
            int dy = iy + 10;
            // Wrapped at 1.5 times the width, since it is drawn at two thirds scale.
            for (net.minecraft.class_5481 line : field_22793.method_1728(net.minecraft.class_2561.method_43470(words),
                    (int) ((ppx + pw - 8 - ix) * 1.5f))) {
                g.method_51448().method_22903();
                g.method_51448().method_46416(ix, dy, 0);
                g.method_51448().method_22905(0.6666667f, 0.6666667f, 1.0f);
                g.method_51430(field_22793, line, 0, 0, 0xFF96969E, false);
                g.method_51448().method_22909();
                dy += 7;
                // Stops 30 px above the stage's bottom, leaving the price and balance lines clear.
                if (dy > sty + sth - 30) break;
            }
        }
        // The price and what the balance would be after.
        long after = WardrobeClient.rubies - sale.price();
        int ty = sty + sth - 24;
        g.method_25293(WardrobeClient.icon(WardrobeClient.currency), ix, ty, 12, 12, 0, 0, 32, 32, 32, 32);
        g.method_51433(field_22793, String.format(Locale.ROOT, "%,d", sale.price()), ix + 15, ty + 2, 0xFFFF7882, true);
        small(g, after >= 0
                ? String.format(Locale.ROOT, "Balance after: %,d", after)
                : "Not enough " + WardrobeClient.unit(WardrobeClient.currency), ix, ty + 15,
                after >= 0 ? 0xFF96969E : 0xFFFF5555);

        int bw = (pw - 24) / 2, bh2 = 18, bby = ppy + ph - bh2 - 8;
        int yes = ppx + 8, no = ppx + 16 + bw;
        boolean afforded = after >= 0;
        boolean yesHot = mx >= yes && mx < yes + bw && my >= bby && my < bby + bh2;
        boolean noHot = mx >= no && mx < no + bw && my >= bby && my < bby + bh2;

        panel(g, yes, bby, bw, bh2, afforded ? (yesHot ? 0xFF7E2032 : 0xFF6E1A28) : 0xFF2A2A2E,
                afforded ? 0xFFDC465A : 0xFF46464D);
        if (afforded)
            rainbowText(g, "Confirm", yes + bw / 2, bby + 5);
        else
            g.method_51433(field_22793, "Confirm", yes + (bw - field_22793.method_1727("Confirm")) / 2,
                    bby + 5, 0xFF96969E, false);
        panel(g, no, bby, bw, bh2, noHot ? 0xFF4A4A50 : 0xFF28282D, 0);
        g.method_51433(field_22793, "Cancel", no + (bw - field_22793.method_1727("Cancel")) / 2, bby + 5, 0xFFECECF0, false);

        final String id = buying;
        // Confirm gets a hit only when affordable. Otherwise a press there falls through to the
        // popup-wide hit, which does nothing.
        if (afforded) popupHits.add(new Hit(yes, bby, bw, bh2, () -> {
            // Bundles are bought by their id without the prefix.
            if (id.startsWith("bundle:")) {
                // 7 strips "bundle:". The popup closes at once, without waiting for a reply.
                WardrobeClient.action("buyBundle", id.substring(7), null);
            } else {
                WardrobeClient.action("buy", id, null);
            }
            buying = null;
            click();
        }));
        popupHits.add(new Hit(no, bby, bw, bh2, () -> { buying = null; click(); }));
        // Clicks elsewhere on the popup do nothing rather than close it.
        popupHits.add(new Hit(ppx, ppy, pw, ph, () -> {}));

        g.method_51448().method_22909();
    }

    // ---------------------------------------------------------------- the tooltip

    /**
     * The tooltip for a card: name, kind and tier, description, author, and what
     * clicking does or what it costs.
     */
    private void tooltip(net.minecraft.class_332 g, String id, int mx, int my) {
        WardrobeClient.Bundle set = bundleOf(id);
        if (set != null) {
            String rarity = rarityOf(id);
            List<net.minecraft.class_2561> lines = new ArrayList<>();
            lines.add(net.minecraft.class_2561.method_43470(set.name()).method_54663(rarityColor(rarity)));
            lines.add(net.minecraft.class_2561.method_43470("Bundle  -  " + tierLabel(rarity))
                    .method_54663(rarityColor(rarity)));
            // Each item in the set, greyed when already owned.
            for (String inside : set.items())
                lines.add(net.minecraft.class_2561.method_43470(" \u2022 " + nameOf(inside)
                                + (WardrobeClient.owned.contains(inside) ? "  (owned)" : ""))
                        .method_27692(WardrobeClient.owned.contains(inside)
                                ? net.minecraft.class_124.field_1063 : net.minecraft.class_124.field_1068));
            if (set.description() != null && !set.description().isEmpty())
                lines.add(net.minecraft.class_2561.method_43470(set.description())
                        .method_27695(net.minecraft.class_124.field_1080, net.minecraft.class_124.field_1056));
            lines.add(net.minecraft.class_2561.method_43470(set.price() + " "
                                    + WardrobeClient.unit(WardrobeClient.currency) + " - click to try it all on")
                            .method_54663(WardrobeClient.color(WardrobeClient.currency)));
            g.method_51434(field_22793, lines, mx, my);
            return;
        }
        CosmeticDef def = def(id);
        if (def == null) return;
        String rarity = rarityOf(id);

        List<net.minecraft.class_2561> lines = new ArrayList<>();
        lines.add(net.minecraft.class_2561.method_43470(def.name).method_54663(rarityColor(rarity)));

        // Skins say what they cover and where they show.
        boolean skin = CosmeticDef.isSkin(def.slot);
        lines.add(net.minecraft.class_2561.method_43470((skin
                                ? "Skin  -  " + skinName(def.slot) : "Cosmetic  -  " + pretty(def.slot))
                                + "  -  " + tierLabel(rarity))
                        .method_54663(rarityColor(rarity)));
        if (skin)
            lines.add(net.minecraft.class_2561.method_43470(skinHint(def.slot))
                    .method_27692(net.minecraft.class_124.field_1080));
        // The shop's description wins over the definition's.
        WardrobeClient.ShopItem priced = WardrobeClient.shop.get(id);
        String words = priced != null && priced.description() != null ? priced.description() : def.description;
        if (words != null && !words.isEmpty())
            lines.add(net.minecraft.class_2561.method_43470(words)
                    .method_27695(net.minecraft.class_124.field_1080, net.minecraft.class_124.field_1056));

        if (def.artist != null && !def.artist.isEmpty())
            lines.add(net.minecraft.class_2561.method_43470("by " + def.artist)
                    .method_27692(net.minecraft.class_124.field_1063));

        boolean owned = WardrobeClient.owned.contains(id);
        // Matches cardClicked: in the shop a press only selects, it never wears.
        if (owned && shopTab) {
            // The shop does not wear things; that is the wardrobe's job.
            lines.add(net.minecraft.class_2561.method_43470("Owned - wear it from the Wardrobe").method_54663(0x7FD48A));
        } else if (owned) {
            lines.add(net.minecraft.class_2561.method_43470(
                    WardrobeClient.worn.contains(id) ? "Click to take off" : "Click to wear"));
        } else if (priced != null) {
            lines.add(net.minecraft.class_2561.method_43470(priced.price() + " " + WardrobeClient.unit(WardrobeClient.currency) + " - "
                            + (shopTab ? "click to try on" : "click to see it in the Shop"))
                            .method_54663(0xFF7882));
        }
        g.method_51434(field_22793, lines, mx, my);
    }

    // ----------------------------------------------------------------- the icon

    /** The item's icon texture if it exists, else the first letter of its name. */
    private void icon(net.minecraft.class_332 g, String id, int x, int y, int s) {
        class_2960 path = class_2960.method_60655("bakumon_cosmetics", "textures/gui/cosmetic/" + id + ".png");
        // Drawn with the texture's real size so icons of any size fill the box.
        int[] size = ICON_SIZES.computeIfAbsent(path, CosmeticsScreen::iconSize);
        if (size[0] == 0) {
            CosmeticDef def = def(id);
            String letter = def == null || def.name.isEmpty() ? "?" : def.name.substring(0, 1).toUpperCase(Locale.ROOT);
            // A missing icon falls back to a letter scaled to the box.
            g.method_51448().method_22903();
            g.method_51448().method_46416(x + s / 2f, y + s / 2f, 0);
            // Font glyphs are 8 px tall, so s / 12 makes the letter two thirds of the box; s 24
            // gives scale 2. The -4 centres it vertically.
            g.method_51448().method_22905(s / 12f, s / 12f, 1);
            g.method_51433(field_22793, letter, -field_22793.method_1727(letter) / 2, -4, 0xFF96969E, false);

            g.method_51448().method_22909();
            return;
        }
        g.method_25293(path, x, y, s, s, 0, 0, size[0], size[1], size[0], size[1]);
    }

    /** The {@code [w, h]} of an icon texture, or {@code [0, 0]} if it is missing or unreadable. */
    private static int[] iconSize(class_2960 texture) {
        Optional<net.minecraft.class_3298> resource = net.minecraft.class_310.method_1551().method_1478().method_14486(texture);
        if (resource.isEmpty()) return new int[]{0, 0};
        // Both the stream and the image are closed however the block ends. Any read failure draws
        // as a letter.
        try (InputStream in = resource.get().method_14482(); net.minecraft.class_1011 img = net.minecraft.class_1011.method_4309(in)) {
            return new int[]{img.method_4307(), img.method_4323()};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    /** Forgets the cached icon sizes, so they are read again from the current resources. */
    static void clearIcons() {
        ICON_SIZES.clear();
    }

    // ------------------------------------------------------------------ chrome

    private void panel(net.minecraft.class_332 g, int x, int y, int w, int h, int fill, int line) {
        // Dark base, lighter layer ending 1 px short, fill inset 1 px top and bottom: a 1 px
        // highlight on top and a shadow line underneath.
        g.method_25294(x, y, x + w, y + h, 0xFF0E0E10);
        g.method_25294(x, y, x + w, y + h - 1, 0xFF4A4A50);
        g.method_25294(x, y + 1, x + w, y + h - 1, fill);
        // A line colour of 0 means no outline.
        if (line != 0) g.method_49601(x, y, w, h, line);
    }

    private void well(net.minecraft.class_332 g, int x, int y, int w, int h) { well(g, x, y, w, h, 0xDC0C0C0E); }

    private void well(net.minecraft.class_332 g, int x, int y, int w, int h, int fill) {
        g.method_25294(x, y, x + w, y + h, fill);
        g.method_49601(x, y, w, h, 0xFF3A3A40);
    }

    private void small(net.minecraft.class_332 g, String text, int x, int y, int color) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        // All small text is two thirds of the font size. smallWidth must use the same factor.
        g.method_51448().method_22905(0.6666667f, 0.6666667f, 1.0f);
        g.method_51433(field_22793, text, 0, 0, color, false);
        g.method_51448().method_22909();
    }

    private int smallWidth(String text) {
        // Rounds down: 31 px of full-size text is 20.
        return field_22793.method_1727(text) * 2 / 3;
    }

    private void click() {
        net.minecraft.class_310.method_1551().method_1483()
                .method_4873(net.minecraft.class_1109.method_47978(net.minecraft.class_3417.field_15015, 1.0F));
    }

    // ----------------------------------------------------------------- input

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the popup is open it takes every press, from any button. A press outside it closes
        // it.
        if (buying != null) {
            // Iterates a copy so an action that changes the hit list cannot disturb the loop.
            for (Hit hit : List.copyOf(popupHits))
                if (hit.contains(mx, my)) { hit.action().run(); return true; }
            buying = null;
            return true;
        }
        // Only the left button reaches the screen's own hits, cards and preview.
        if (button != 0) return super.method_25402(mx, my, button);

        // Checked only while the title switch is drawn, matching render.
        if (WardrobeClient.pokemon != null && CosmeticsTitleSwitch.click(mx, my)) return true;
        // Buttons and chips are tested before cards, so they win where they overlap.
        for (Hit hit : List.copyOf(hits))
            if (hit.contains(mx, my)) { hit.action().run(); return true; }

        // The list bounds keep clipped, scrolled-away cards from taking presses.
        if (mx >= lx && mx < lx + lw && my >= ly && my < ly + lh) {
            for (BundleCard bundle : bundleCards)
                if (mx >= bundle.x() && mx < bundle.x() + bundle.w()
                        && my >= bundle.y() && my < bundle.y() + bundle.h()) {
                    click();
                    String key = "bundle:" + bundle.id();
                    // A second press on the selected bundle deselects it.
                    selected = key.equals(selected) ? null : key;
                    return true;
                }
            for (Card card : cards)
                if (mx >= card.x() && mx < card.x() + CARD_W && my >= card.y() && my < card.y() + CARD_H) {
                    cardClicked(card);
                    return true;
                }
            // Clicking empty list space in the shop clears the selection.
            if (shopTab && selected != null) { selected = null; confirmBuy = false; return true; }
        }

        // A press on the preview starts turning the figure.
        if (mx >= px && mx < px + pw && my >= py && my < py + ph) {
            // Dragging ends on release wherever the mouse is.
            dragging = true;
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    private void cardClicked(Card card) {
        click();
        confirmBuy = false;
        if (shopTab) {
            selected = card.id().equals(selected) ? null : card.id();
        } else if (card.owned()) {
            // Taking off goes by slot, wearing by id.
            if (WardrobeClient.worn.contains(card.id())) WardrobeClient.action("off", null, card.slot());
            else WardrobeClient.action("wear", card.id(), null);
        } else {
            // Set directly rather than through switchTab, which would play the click a second
            // time.
            shopTab = true;
            scroll = 0;
            selected = card.id();
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape (key code 256) closes only the popup and leaves the screen open.
        if (buying != null && keyCode == 256) { buying = null; return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Dragging turns the preview figure.
        if (dragging) {
            // 2.5 degrees per pixel, turning against the drag direction. % 360 keeps yaw within
            // one turn either way.
            yaw = (yaw - (float) dx * 2.5f) % 360;
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        dragging = false;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        if (mx >= lx && mx < lx + lw && my >= ly && my < ly + lh) {
            // 24 px per wheel notch, clamped to the same range render uses.
            scroll = net.minecraft.class_3532.method_15350(scroll - vertical * 24, 0, Math.max(0, contentHeight - lh));
            return true;
        }
        return super.method_25401(mx, my, horizontal, vertical);
    }

    private record Card(String id, String slot, int x, int y, boolean owned) {}

    /** A bundle's card on the shelf, kept for its hit-test. */
    private record BundleCard(String id, int x, int y, int w, int h) {}

    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            // Half-open on the right and bottom, like every other hit test here, so touching boxes
            // never both match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
