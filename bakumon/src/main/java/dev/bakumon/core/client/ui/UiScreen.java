package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Renders and runs a UiScreen from a JSON document in a fixed-resolution ("UI pixel")
 * coordinate space, scaled uniformly to fit the screen.
 */
public final class UiScreen extends class_437 {

    /**
     * Draws this screen's tree at (x, y) in its own design-space coords, scaled to fit
     * availW x availH, without taking input.
     */
    void renderDocked(class_332 g, int x, int y, int availW, int availH) {
        // A docked screen may never have been opened, so it is initialised once against the
        // window's scaled size before its tree is arranged.
        var mc = net.minecraft.class_310.method_1551();
        if (field_22787 == null) {
            method_25423(mc, mc.method_22683().method_4486(), mc.method_22683().method_4502());
        }
        // Viewport px → framebuffer px via the GUI scale; an integer factor keeps it crisp.
        double gui = mc.method_22683().method_4495();
        // For example, availW 230, availH 135, GUI scale 2 and a 460x270 design give k = 1 and f =
        // 0.5. That is half a scaled px per design px, which is one framebuffer px.
        int k = (int) Math.floor(Math.min(availW * gui / vw, availH * gui / vh));
        // Below one framebuffer px per design px, fall back to a continuous factor.
        float f = k >= 1 ? (float) (k / gui) : (float) Math.min((double) availW / vw, (double) availH / vh);
        // Only the root is arranged and drawn. A popup does not appear in the docked view.
        root.arrange(0, 0, vw, vh, this);
        hits.clear();
        dragSources.clear();
        dropTargets.clear();
        clips.clear();
        hoverAllowed = false; // a docked preview is not an input surface
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0f);
        g.method_51448().method_22905(f, f, 1f);
        root.render(g, this, -1, -1);
        g.method_51448().method_22909();
        // Hits recorded while drawing are discarded, so the preview leaves nothing clickable.
        hits.clear();
    }

    /** Design-space size. */
    int[] canvas() {
        return new int[] { vw, vh };
    }

    void reopen(JsonObject doc) {
        Map<String, UiNode> byId = new HashMap<>();
        List<UiNode> all = new java.util.ArrayList<>();
        root.collect(all);
        if (popup != null) popup.collect(all);
        // Nodes with an empty id are skipped. With duplicate ids, the last one collected wins.
        for (UiNode n : all) if (!n.id.isEmpty()) byId.put(n.id, n);
        load(doc, byId);
    }

    UiNode byId(String id) {
        // The popup is searched before the root. patch() searches in the opposite order.
        UiNode n = popup != null ? popup.find(id) : null;
        return n != null ? n : root.find(id);
    }

    /** Run an action as if it was triggered on this screen. */
    void act(String action, String value) {
        send(action, value);
    }

    private JsonObject doc;
    private String screenId;  // "" when the document has no id
    private String qaShot;    // internal QA hook: "qaShot" in the json -> screenshot sequence name
    private int qaFrames;
    private UiTheme theme;
    private UiNode popup;     // modal child, centred over root
    private UiNode root;
    private int vw, vh;              // design-space size
    private float factor;            // design px -> screen px
    private float ox, oy;            // design-space origin, snapped to the physical-pixel grid
    private boolean closedByServer;  // a server reply closed the screen
    private UiNode focused;          // input being typed
    private UiNode dragging;         // rotatable node under an active drag
    private double dragX;

    private final java.util.List<Hit> hits = new java.util.ArrayList<>();
    /** Active scroll clips (design-space rects) — hits outside the top clip are dropped. */
    private final java.util.Deque<int[]> clips = new java.util.ArrayDeque<>();
    private java.util.List<class_2561> tooltip; // reset per frame, set by hover nodes
    private class_1799 itemTooltip;       // item hover: vanilla's full item tooltip
    private boolean hoverAllowed = true; // popup dimming suppresses root tooltips
    private String lastHoverAction;       // previous frame's hovered hit, for hover sounds

    private record Hit(int x, int y, int w, int h, String action, String value, UiNode node) {}

    // Drag-and-drop: press a drag source, drop it on a drop target → action "<drop>"
    // with value "<dropValue>" and from "<dragValue>".
    private final java.util.List<Hit> dragSources = new java.util.ArrayList<>();
    private final java.util.List<Hit> dropTargets = new java.util.ArrayList<>();
    private UiNode pressSource;
    private double pressX, pressY;
    private boolean dragActive;
    private class_1799 dragStack = class_1799.field_8037;

    UiScreen(JsonObject doc) {
        super(net.minecraft.class_2561.method_43473());
        load(doc, null);
        // Opening sound is declared by the script (sounds.open); the client never
        // assumes one — a silent open must stay possible.
        JsonObject s = doc.has("sounds") && doc.get("sounds").isJsonObject()
                ? doc.getAsJsonObject("sounds") : new JsonObject();
        // An empty or missing "open" entry means no sound.
        sound(str(s, "open", ""), 1f);
    }

    String screenId() {
        return screenId;
    }

    void load(JsonObject doc, Map<String, UiNode> previous) {
        this.doc = doc;
        // Clearing the sent hover makes the new document report the current hover again.
        hoverSent = null;
        hoverPending = null;
        screenId = doc.has("id") ? doc.get("id").getAsString() : "";
        if (doc.has("qaShot")) {
            // Only letters, digits, '_' and '-' are kept, so the file name cannot carry dots or
            // path separators.
            qaShot = doc.get("qaShot").getAsString().replaceAll("[^A-Za-z0-9_-]", "");
            // A document without qaShot leaves the previous name and counter untouched.
            qaFrames = 8;
        }
        theme = UiTheme.of(doc.get("theme"));
        var sz = doc.get("size");
        // Size defaults to 460x270. A "size" array needs at least two numeric entries, or this
        // throws.
        vw = sz != null && sz.isJsonArray() ? sz.getAsJsonArray().get(0).getAsInt() : 460;
        vh = sz != null && sz.isJsonArray() ? sz.getAsJsonArray().get(1).getAsInt() : 270;
        root = doc.has("root") && doc.get("root").isJsonObject()
                ? new UiNode(doc.getAsJsonObject("root"))
                : new UiNode(new JsonObject());
        popup = doc.has("popup") && doc.get("popup").isJsonObject()
                ? new UiNode(doc.getAsJsonObject("popup")) : null;
        if (previous != null) {
            List<UiNode> now = new java.util.ArrayList<>();
            root.collect(now);
            if (popup != null) popup.collect(now);
            for (UiNode n : now) {
                // State carries over only between nodes with the same non-empty id and the same
                // type.
                UiNode old = n.id.isEmpty() ? null : previous.get(n.id);
                if (old == null || !old.type.equals(n.type)) continue;
                n.scroll = old.scroll;
                // Re-opening a screen must not replay one-shot animations.
                n.fxStart = old.fxStart;
                n.fxCache = old.fxCache;
                n.fxTick = old.fxTick;
                n.fxDone = old.fxDone;
                n.fxProgress = old.fxProgress;
                n.dragYaw = old.dragYaw;
                n.spinFrozen = old.spinFrozen;
                n.touchedAt = old.touchedAt;
                // Typed input survives unless the new document sets a value; the
                // focused box always keeps its buffer.
                if (n.type.equals("input") && (!n.p.has("value") || old == focused))
                    n.input = old.input;
                // Same content survives re-tabs mid-read; a new message starts fresh.
                if (n.type.equals("dialogue") && old.p.get("lines") != null
                        && old.p.get("lines").equals(n.p.get("lines"))) {
                    n.line = old.line;
                    n.lineStart = old.lineStart;
                    n.voiced = old.voiced;
                }
                // Focus moves to the rebuilt node that matches the old focused one.
                if (old == focused) focused = n;
            }
            // A focused box with no matching rebuilt node is gone, so focus is dropped.
            if (focused != null && !now.contains(focused)) focused = null;
        }
        relayout();
    }

    /** patchScreen op: edit nodes by id (props replace per key; "children" replaces the
     *  subtree), open/dismiss popups. Runtime state (tear yaw, entity angle) survives. */
    void patch(JsonObject p) {
        // The focused id and buffer are captured before nodes are rebuilt, because a rebuild can
        // replace the focused node.
        String focusId = focused != null && !focused.id.isEmpty() ? focused.id : null;
        String typed = focused == null ? null : focused.input;
        if (p.has("set") && p.get("set").isJsonObject()) {
            for (var e : p.getAsJsonObject("set").entrySet()) {
                UiNode n = root.find(e.getKey());
                if (n == null && popup != null) n = popup.find(e.getKey());
                if (n == null || !e.getValue().isJsonObject()) continue;
                // This works on a copy. Keys are replaced one by one at the top level, and nested
                // objects are swapped whole, not merged.
                JsonObject merged = n.p.deepCopy();
                for (var pe : e.getValue().getAsJsonObject().entrySet())
                    merged.add(pe.getKey(), pe.getValue());
                n.p = merged;
                JsonObject set = e.getValue().getAsJsonObject();
                if (set.has("children") || set.has("body") || set.has("child")) n.rebuildKids();
                // A new message restarts the dialogue and its reveal.
                if (e.getValue().getAsJsonObject().has("lines")) n.resetDialogue();
                // Rewriting a retained input rebinds its buffer to the new value.
                if (n.type.equals("input") && e.getValue().getAsJsonObject().has("value"))
                    n.input = n.str("value", "");
            }
        }
        if (p.has("popup")) {
            var pv = p.get("popup");
            // A "popup" key holding a non-object, such as JSON null, closes the popup.
            popup = pv != null && pv.isJsonObject() ? new UiNode(pv.getAsJsonObject()) : null;
        }
        // The focused box keeps its focus and typed buffer when a patch rebuilds it;
        // if it is gone or no longer an input, focus is dropped.
        if (focusId != null) {
            UiNode nf = root.find(focusId);
            if (nf == null && popup != null) nf = popup.find(focusId);
            // If nf is still the focused node, it was not rebuilt and its buffer is left alone.
            if (nf != null && nf != focused && nf.type.equals("input")) { // re-patched: new box
                nf.input = typed;
                focused = nf;
            } else if (nf != focused) {
                focused = null;
            }
        }
        relayout();
    }

    void closeFromServer() {
        // The flag must be set before closing so removal skips the "closed" report.
        closedByServer = true;
        method_25419();
    }

    @Override
    protected void method_25426() { // init()
        relayout();
    }

    private void relayout() {
        // This does nothing before the screen is initialised. Init and resize call it again.
        if (field_22787 == null) return;
        // Round the factor DOWN to a whole number of framebuffer px per design px so every
        // node edge lands on the pixel grid; the centring origin snaps below.
        var win = field_22787.method_22683();
        double gui = win.method_4495();
        int fbW = win.method_4489(), fbH = win.method_4506();
        // Both factors are whole framebuffer px per design px. At 1920x1080, kRef =
        // floor(min(1862.4/480, 1026/280)) = floor(min(3.88, 3.66)) = 3, and for a 460x270 screen
        // kFit = floor(min(4.05, 3.8)) = 3, so k = 3 and at GUI scale 3 the factor is 1.0. The
        // 0.97 and 0.95 leave a margin around the card.
        int kRef = (int) Math.floor(Math.min(fbW * 0.97 / 480.0, fbH * 0.95 / 280.0));
        int kFit = (int) Math.floor(Math.min(fbW * 0.97 / vw, fbH * 0.95 / vh));
        // Every screen uses the scale of a 480x280 reference card, and a screen larger
        // than that is fitted down further.
        int k = Math.min(kRef, kFit);
        factor = k >= 1
                ? (float) (k / gui)
                : (float) Math.min(field_22789 * 0.97 / vw, field_22790 * 0.95 / vh);
        // Centring origin truncates to a whole framebuffer px like the hit-test side.
        ox = (float) Math.floor(((field_22789 - vw * factor) / 2f) * gui) / (float) gui;
        oy = (float) Math.floor(((field_22790 - vh * factor) / 2f) * gui) / (float) gui;
        root.arrange(0, 0, vw, vh, this);
        if (popup != null) {
            // Without "w", the width is min(260, vw - 40): 260 for vw 460, 160 for vw 200. Without
            // "h", the height is measured from the content at that width. With vw 460 the popup
            // starts at x = 100.
            int pw = popup.has("w") ? popup.i("w", 240) : Math.min(260, vw - 40);
            int ph = popup.has("h") ? popup.i("h", 140) : popup.measureH(pw, this);
            popup.arrange((vw - pw) / 2, (vh - ph) / 2, pw, ph, this);
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta); // blur/dim background
        hits.clear();
        dragSources.clear();
        dropTargets.clear();
        clips.clear();
        tooltip = null;
        itemTooltip = null;

        // mouse in design-pixel space (hit-test space too)
        double vx = (mouseX - ox) / factor, vy = (mouseY - oy) / factor;
        g.method_51448().method_22903();
        g.method_51448().method_46416(ox, oy, 0);
        g.method_51448().method_22905(factor, factor, 1);
        hoverAllowed = popup == null;
        root.render(g, this, vx, vy);
        if (popup != null) {
            // Root hits are dropped after the root has drawn, so only popup hits remain for
            // clicks. hoverAllowed was false during the root pass, so root tooltips are suppressed
            // too.
            hits.clear(); // modal: the dimmed root is decorative
            // Scrim over the whole viewport at a higher z, past the design-space edges.
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, 0, 300);
            // The rectangle is in design space and runs from the screen's left and top edges
            // (-ox/factor) to past the right and bottom, one unit wider on each side, so it covers
            // the letterbox bars as well.
            g.method_25294(-(int) (ox / factor) - 1, -(int) (oy / factor) - 1,
                    (int) (field_22789 / factor) + 1, (int) (field_22790 / factor) + 1, 0xA0000000);
            hoverAllowed = true;
            popup.render(g, this, vx, vy);
            g.method_51448().method_22909();
        }
        g.method_51448().method_22909();

        Hit hov = topHit(vx, vy);
        String hk = hov == null ? null : hov.action() + "|" + hov.value();
        // The sound plays only when the hovered hit's action|value changes. Leaving all hits
        // resets the key to null, so re-entering the same hit plays it again.
        if (hk != null && !hk.equals(lastHoverAction))
            sound(sounds("hover"), 1.0f);
        lastHoverAction = hk;
        sendHover();

        // floating drag ghost follows the cursor above everything
        if (dragActive && !dragStack.method_7960()) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, 0, 500);
            g.method_51427(dragStack, mouseX - 8, mouseY - 8);
            g.method_51448().method_22909();
        } else if (itemTooltip != null) {
            g.method_51446(field_22793, itemTooltip, mouseX, mouseY);
        } else if (tooltip != null) {
            g.method_51434(field_22793, tooltip, mouseX, mouseY);
        }
        // The capture waits 8 rendered frames after a load that set qaShot. It runs once, because
        // qaShot is cleared.
        if (qaShot != null && --qaFrames <= 0) {
            String name = qaShot + ".png";
            qaShot = null;
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            mc.method_18858(() -> net.minecraft.class_318.method_22690(
                    mc.field_1697, name, mc.method_1522(),
                    m -> dev.bakumon.core.BakumonCore.LOGGER.info("QA screenshot: {}", m.getString())));
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // background policy: declared {blur, dim} (defaults on/0.35) — documents
        // that opt out skip the blur entirely
        JsonObject bg = doc.has("background") && doc.get("background").isJsonObject()
                ? doc.getAsJsonObject("background") : new JsonObject();
        boolean blur = !bg.has("blur") || bg.get("blur").getAsBoolean();
        // Without a world, the default background is drawn and the blur and dim settings are not
        // used.
        if (field_22787 != null && field_22787.field_1687 != null) {
            if (blur) method_57734(delta);
            float dim = bg.has("dim") ? bg.get("dim").getAsFloat() : 0.35f;
            // Dim is clamped to 0..1 and used as alpha: 0.35 gives (int)89.25 = 0x59.
            g.method_25294(0, 0, field_22789, field_22790,
                    ((int) (Math.max(0, Math.min(1, dim)) * 0xFF)) << 24);
        } else {
            super.method_25420(g, mouseX, mouseY, delta);
        }
    }

    int rootX() {
        // Together these give the design-space rect covering the whole screen, letterbox included.
        // Floor, ceil and +2 guard against partial pixels. With width 640, factor 1 and ox 90,
        // rootX is -90 and rootW is 642.
        return (int) Math.floor(-ox / factor);
    }

    int rootY() {
        return (int) Math.floor(-oy / factor);
    }

    int rootW() {
        return (int) Math.ceil(field_22789 / factor) + 2;
    }

    int rootH() {
        return (int) Math.ceil(field_22790 / factor) + 2;
    }

    // --- Render helpers ---

    /** This screen's text renderer, or the client's when the screen is not initialised yet. */
    class_327 tr() {
        return field_22793 != null ? field_22793 : net.minecraft.class_310.method_1551().field_1772;
    }
    UiTheme theme() { return theme; }
    boolean hoverAllowed() { return hoverAllowed; }

    UiNode focused() { return focused; }

    public boolean typing() { return focused != null; }

    void tooltip(List<class_2561> lines) {
        this.tooltip = lines;
    }

    // --- Hover ---

    private String hoverWant, hoverWantValue;
    private String hoverSent, hoverPending;
    private long hoverSince;

    void hovering(String action, String value, double mx, double my) {
        // Hovering a part scrolled out of the active clip does not count.
        int[] clip = clips.peek();
        // Clip rects hold {x0, y0, x1, y1}, with exclusive right and bottom edges.
        if (clip != null && (mx < clip[0] || mx >= clip[2] || my < clip[1] || my >= clip[3])) return;
        // The first report in a frame wins. Later reports in the same render pass are ignored.
        if (hoverWant == null) {
            hoverWant = action;
            hoverWantValue = value;
        }
    }

    private void sendHover() {
        // The "\0" separator keeps different action/value pairs from building the same key. A null
        // value is keyed as empty.
        String want = hoverWant == null ? null : hoverWant + "\0" + (hoverWantValue == null ? "" : hoverWantValue);
        String a = hoverWant, v = hoverWantValue;
        // The wish is cleared every frame, so a hover only counts while some node reports it
        // during that frame's render.
        hoverWant = null;
        hoverWantValue = null;
        // This returns after clearing the wish but before touching hoverPending or hoverSent, so
        // the state from before the popup is still there when it closes.
        if (popup != null) return; // no hover reports while a popup is open
        long now = System.currentTimeMillis();
        // This debounces hovers. A new target restarts the timer, and it is only sent after
        // staying unchanged for hoverDelay ms (150 by default). hoverSent stops repeats.
        if (!java.util.Objects.equals(want, hoverPending)) {
            hoverPending = want;
            hoverSince = now;
        }
        if (java.util.Objects.equals(want, hoverSent)) return;
        long delay = doc.has("hoverDelay") ? doc.get("hoverDelay").getAsLong() : 150L;
        if (now - hoverSince < delay) return;
        hoverSent = want;
        if (want != null) send(a, v);
        else if (doc.has("hoverOff")) send(str(doc, "hoverOff", ""), null); // hover left everything
    }

    void itemTooltip(class_1799 stack) {
        this.itemTooltip = stack;
    }

    void pushClip(int x, int y, int w, int h) {
        clips.push(new int[] { x, y, x + w, y + h });
    }

    /** true if the box is not clipped away (list virtualization: skip off-screen rows). */
    boolean visible(int x, int y, int w, int h) {
        int[] c = clips.peek();
        // This is a strict overlap test, so a box that only touches the clip edge counts as
        // hidden.
        return c == null || (x + w > c[0] && x < c[2] && y + h > c[1] && y < c[3]);
    }

    void popClip() {
        // Popping with no clip pushed is a no-op.
        clips.poll();
    }

    void dragSource(int x, int y, int w, int h, UiNode n) {
        // Under a modal, only the popup's own pass (hoverAllowed true) records sources and
        // targets. The dimmed root registers none.
        if (popup == null || hoverAllowed) clipped(dragSources, x, y, w, h, n);
    }

    void dropTarget(int x, int y, int w, int h, UiNode n) {
        if (popup == null || hoverAllowed) clipped(dropTargets, x, y, w, h, n);
    }

    boolean dragActive() {
        return dragActive;
    }

    private void clipped(java.util.List<Hit> into, int x, int y, int w, int h, UiNode n) {
        int[] c = clips.peek();
        if (c != null) {
            int x0 = Math.max(x, c[0]), y0 = Math.max(y, c[1]);
            int x1 = Math.min(x + w, c[2]), y1 = Math.min(y + h, c[3]);
            // A rect clipped away entirely is dropped. A partly visible one is trimmed to its
            // visible part.
            if (x1 <= x0 || y1 <= y0) return;
            x = x0;
            y = y0;
            w = x1 - x0;
            h = y1 - y0;
        }
        into.add(new Hit(x, y, w, h, "", null, n));
    }

    private static UiNode at(java.util.List<Hit> hs, double vx, double vy) {
        // The search runs from the last added, so the node drawn topmost wins.
        for (int i = hs.size() - 1; i >= 0; i--) {
            var h = hs.get(i);
            if (vx >= h.x() && vx < h.x() + h.w() && vy >= h.y() && vy < h.y() + h.h()) return h.node();
        }
        return null;
    }

    void hit(int x, int y, int w, int h, String action, String value) {
        // Plain hits need an action. Node hits are always added, even with an empty action.
        if (action == null || action.isEmpty()) return;
        add(x, y, w, h, action, value, null);
    }

    void hitNode(int x, int y, int w, int h, UiNode n) {
        add(x, y, w, h, n.str("action", ""), null, n);
    }

    private void add(int x, int y, int w, int h, String action, String value, UiNode node) {
        int[] c = clips.peek();
        if (c != null) {
            int x0 = Math.max(x, c[0]), y0 = Math.max(y, c[1]);
            int x1 = Math.min(x + w, c[2]), y1 = Math.min(y + h, c[3]);
            if (x1 <= x0 || y1 <= y0) return;
            x = x0;
            y = y0;
            w = x1 - x0;
            h = y1 - y0;
        }
        hits.add(new Hit(x, y, w, h, action, value, node));
    }

    private Hit topHit(double vx, double vy) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            var h = hits.get(i);
            if (vx >= h.x() && vx < h.x() + h.w() && vy >= h.y() && vy < h.y() + h.h()) return h;
        }
        return null;
    }

    // --- Input ---

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { // mouseClicked
        double vx = (mouseX - ox) / factor, vy = (mouseY - oy) / factor;
        // left-press on a drag source: arms a drag, not a click (Minecraft-style)
        if (button == 0) {
            UiNode src = at(dragSources, vx, vy);
            if (src != null) {
                // The press is consumed here and never reaches clickAt, so any pending typed value
                // is committed first.
                if (focused != null) {
                    commitTyped(focused);
                    focused = null;
                }
                pressSource = src;
                pressX = mouseX;
                pressY = mouseY;
                dragActive = false;
                dragStack = src.has("dragItem") ? UiNode.item(src.p.get("dragItem")) : class_1799.field_8037;
                return true;
            }
        }
        return clickAt(mouseX, mouseY, button);
    }

    private boolean clickAt(double mouseX, double mouseY, int button) {
        double vx = (mouseX - ox) / factor, vy = (mouseY - oy) / factor;

        // Only left (0) and right (1) are handled. Other buttons take the default path.
        if (button != 0 && button != 1) return super.method_25402(mouseX, mouseY, button);

        Hit hit = topHit(vx, vy);
        // click-away from an input commits its typed value; focus is dropped either way
        if (focused != null && (hit == null || hit.node() != focused)) {
            commitTyped(focused);
        }
        focused = null;

        if (hit == null) {
            if (popup != null) {
                // clicking outside a modal sends its dismiss action, if declared
                if (popup.has("dismiss")) send(popup.str("dismiss", ""), null);
                return true;
            }
            return super.method_25402(mouseX, mouseY, button);
        }

        UiNode n = hit.node();
        if (n != null) {
            switch (n.type) {
                case "toggle" -> {
                    boolean v = !n.bool("value", false);
                    // The value flips before the server replies.
                    n.p.addProperty("value", v); // optimistic
                    click(n);
                    send(n.str("action", ""), String.valueOf(v));
                }
                case "input" -> { focused = n; }
                case "entity", "showcase" -> {
                    dragging = n;
                    dragX = mouseX;
                    // Only the first grab fills spinFrozen, with NaN meaning unset. Showcases
                    // default to a spin of 40, entities to 0.
                    if (Float.isNaN(n.spinFrozen))
                        n.spinFrozen = UiNode.spinNow(n.num("spin", n.type.equals("showcase") ? 40f : 0f));
                    n.touchedAt = System.currentTimeMillis();
                }
                case "tear" -> {
                    dragging = n;
                    dragX = mouseX;
                    if (Float.isNaN(n.spinFrozen))
                        n.spinFrozen = UiNode.spinNow(n.num("spin", 0f));
                    n.touchedAt = System.currentTimeMillis();
                }
                case "dialogue" -> {
                    // A click that advances the dialogue is consumed. The action is sent only when
                    // there is nothing left to advance.
                    if (n.advanceDialogue()) { click(n); break; }
                    if (n.has("action")) send(n.str("action", ""), null);
                }
                default -> {
                }
            }
            return true;
        }
        // "close" closes without sending that action. Removal still reports "closed".
        if (hit.action().equals("close")) { click(null); method_25419(); return true; }
        click(null);
        send(hit.action(), hit.value(), button);
        return true;
    }

    /** live inputs report every keystroke. */
    private void typedLive(UiNode n) {
        if (n.bool("live", false) && n.has("action")) {
            String v = n.input == null ? "" : n.input;
            n.p.addProperty("value", v); // the buffer is authoritative for this box
            send(n.str("action", ""), v);
        }
    }

    /** Report an input's typed value if it changed (click-away / drag press). */
    private void commitTyped(UiNode n) {
        String v = n.input == null ? "" : n.input;
        if (n.has("action") && !v.equals(n.str("value", ""))) {
            n.p.addProperty("value", v); // the buffer is authoritative for this box
            send(n.str("action", ""), v);
        }
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) { // mouseDragged
        if (pressSource != null) {
            // The 4 px threshold is in screen px, not design px.
            if (!dragActive && Math.hypot(mouseX - pressX, mouseY - pressY) > 4) dragActive = true;
            return true; // swallow the drag; it never reaches rotation/drag-pan
        }
        if (dragging != null && dragging.type.equals("tear")) {
            UiTcg.drag(dragging, dx, factor);
            return true;
        }
        if (dragging != null) {            // each design px of drag turns 2.5deg
            // Dividing by factor turns screen px into design px. At factor 2, dx 4 is 2 design px,
            // which is -5°. The % keeps the yaw within (-360, 360).
            dragging.dragYaw = (float) (((dragging.dragYaw - dx * 2.5 / factor) % 360));
            dragging.touchedAt = System.currentTimeMillis();
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) { // mouseReleased
        if (pressSource != null && button == 0) {
            UiNode src = pressSource;
            boolean dropped = dragActive;
            pressSource = null;
            dragActive = false;
            dragStack = class_1799.field_8037;
            // A press that never moved past the threshold is replayed as a left click at the press
            // point.
            if (!dropped) return clickAt(pressX, pressY, 0);
            double vx = (mouseX - ox) / factor, vy = (mouseY - oy) / factor;
            UiNode tgt = at(dropTargets, vx, vy);
            // drop on another node: click the target and report the drop
            if (tgt != null && tgt != src) {
                click(tgt);
                sendDrop(tgt.str("drop", ""),
                        tgt.has("dropValue") ? tgt.str("dropValue", "") : null,
                        src.str("dragValue", ""));
            }
            return true;
        }
        if (dragging != null && dragging.type.equals("tear")) UiTcg.release(dragging);
        dragging = null;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horiz, double vert) { // mouseScrolled
        double vx = (mouseX - ox) / factor, vy = (mouseY - oy) / factor;
        // a preview (pokemon entity) under the cursor zooms with the wheel instead of
        // scrolling pages — deepest preview wins
        UiNode model = pokemonAt(popup != null ? popup : root, vx, vy);
        // When zoom declines, the wheel falls through to scrolling.
        if (model != null && UiEntities.zoom(model.p, vert)) return true;
        UiNode target = scrollAt(popup != null ? popup : root, vx, vy);
        if (target != null && target.type.equals("hscroll")) {
            double dh = horiz != 0 ? horiz : vert; // native horizontal axis wins, else the vertical wheel
            // For hscroll, contentH is compared with the width. The scroll stays between 0 and
            // content minus viewport, with 24 per wheel step here and 20 for vertical scroll. For
            // example, contentH 500 with h 200 caps scroll at 300.
            target.scroll = Math.max(0, Math.min(Math.max(0, target.contentH - target.w), target.scroll - dh * 24));
            relayout();
            return true;
        }
        if (target != null) {
            target.scroll = Math.max(0, Math.min(Math.max(0, target.contentH - target.h), target.scroll - vert * 20));
            relayout();
            return true;
        }
        // root-level opt-in: scroll outside any scroll region still reports
        if (target == null && root.has("onScroll")) {
            send(root.str("onScroll", ""), vert > 0 ? "up" : "down");
            return true;
        }
        return super.method_25401(mouseX, mouseY, horiz, vert);
    }

    private static UiNode pokemonAt(UiNode n, double vx, double vy) {
        // Children are searched before the node itself, so the deepest match wins, and the first
        // child in order wins among siblings.
        if (!n.contains(vx, vy)) return null;
        for (UiNode k : n.kids) {
            UiNode f = pokemonAt(k, vx, vy);
            if (f != null) return f;
        }
        return n.type.equals("entity") && n.p != null && n.p.has("pokemon") ? n : null;
    }

    private static UiNode scrollAt(UiNode n, double vx, double vy) {
        if (!n.contains(vx, vy)) return null;
        for (UiNode k : n.kids) {
            UiNode f = scrollAt(k, vx, vy);
            if (f != null) return f;
        }
        return n.type.equals("scroll") || n.type.equals("hscroll") ? n : null;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (focused != null) {
            String t = focused.input == null ? "" : focused.input;
            if (keyCode == 259) { // backspace
                if (!t.isEmpty()) {
                    focused.input = t.substring(0, t.length() - 1);
                    typedLive(focused);
                }
                return true;
            }
            // Enter sends the buffer but keeps focus and leaves the stored "value" unchanged.
            if (keyCode == 257 || keyCode == 335) { // enter
                send(focused.str("action", ""), t);
                return true;
            }
            // The edit is dropped without being committed.
            if (keyCode == 256) { // esc cancels the edit, not the screen
                focused = null;
                return true;
            }
            // typing swallows every key except tab
            if (keyCode != 258) return true;
        }
        // space/enter advances a dialogue
        if (keyCode == 32 || keyCode == 257) {
            // Only the first dialogue in depth-first order is advanced.
            UiNode dlg = findType(popup != null ? popup : root, "dialogue");
            if (dlg != null && dlg.advanceDialogue()) return true;
        }
        if (keyCode == 256) {
            // esc: modals dismiss; a screen with escape "back" reports it instead of closing
            if (popup != null) {
                if (popup.has("dismiss")) send(popup.str("dismiss", ""), null);
                else { popup = null; relayout(); } // undeclared modal: esc just closes it
                return true;
            }
            // The escape policy defaults to "close", which falls through to the default handling.
            if ("back".equals(str(doc, "escape", "close"))) {
                send("back", null);
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) { // charTyped
        if (focused != null) {
            String t = focused.input == null ? "" : focused.input;
            boolean num = "number".equals(focused.str("mode", "text"));
            // Input length is capped at "max" (64 by default). Number mode also accepts the suffix
            // letters k, m and x, plus '.' and ','.
            if (t.length() < focused.i("max", 64)
                    && (!num || Character.isDigit(chr) || "kKmMxX.,".indexOf(chr) >= 0)) {
                focused.input = t + chr;
                typedLive(focused);
            }
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    private static UiNode findType(UiNode n, String type) {
        if (n.type.equals(type)) return n;
        for (UiNode k : n.kids) {
            UiNode f = findType(k, type);
            if (f != null) return f;
        }
        return null;
    }

    @Override
    public void method_25432() { // removed()
        UiEntities.clear();     // drop any live entity previews
        // report the close — but not when a server reply already ended the screen
        if (!closedByServer) send("closed", null);
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false; // no pause menu over a screen
    }

    @Override
    public void method_25410(net.minecraft.class_310 client, int width, int height) {
        super.method_25410(client, width, height);
        relayout(); // re-fit after a resize
    }

    /** Run the action on the server as a left click. */
    private void send(String action, String value) {
        send(action, value, 0);
    }

    /** Emit a drop action: value carries the target's dropValue, from the source's dragValue. */
    private void sendDrop(String action, String dropValue, String dragValue) {
        if (action == null || action.isEmpty()
                || !net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(
                        dev.bakumon.core.ui.UiPayloads.Action.ID)) return;
        JsonObject a = new JsonObject();
        a.addProperty("screen", screenId);
        a.addProperty("action", action);
        if (dropValue != null) a.addProperty("value", dropValue);
        a.addProperty("from", dragValue);
        ClientPlayNetworking.send(new dev.bakumon.core.ui.UiPayloads.Action(a.toString()));
    }

    private void send(String action, String value, int button) {
        // actions the TCG view handles locally never reach the server
        if (action != null && value != null && UiTcg.local(this, action, value)) return;
        // client-local emotion play: no server round-trip — play the next model
        // animation right here.
        if ("local:emote".equals(action) && value != null) {
            // The value is "<key>|<n>", for example "abc|2" gives step("abc", 2). lastIndexOf lets
            // the key contain '|'. bar > 0 needs a non-empty key, and a non-numeric suffix throws
            // NumberFormatException.
            int bar = value.lastIndexOf('|');
            if (bar > 0) UiEmotes.step(value.substring(0, bar), Integer.parseInt(value.substring(bar + 1)));
            return;
        }
        // Nothing is sent for a blank action or when the action channel cannot be sent on.
        if (action != null && !action.isEmpty()
                && net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(
                dev.bakumon.core.ui.UiPayloads.Action.ID)) {
            JsonObject a = new JsonObject();
            a.addProperty("screen", screenId);
            a.addProperty("action", action);
            if (value != null) a.addProperty("value", value);
            // The button is included only when it is not left, which means 1 from clickAt.
            if (button != 0) a.addProperty("button", button);
            ClientPlayNetworking.send(new dev.bakumon.core.ui.UiPayloads.Action(a.toString()));
        }
    }

    // --- click sounds (document "sounds" + per-node "sound") ---

    /** Declared sound of a named cue for this screen (the button click for "click", else ""). */
    private String sounds(String key) {
        JsonObject s = doc.has("sounds") && doc.get("sounds").isJsonObject()
                ? doc.getAsJsonObject("sounds") : null;
        // With no "sounds" object, only "click" has a sound. Every other cue is silent.
        if (s == null) return key.equals("click") ? "minecraft:ui.button.click" : "";
        return str(s, key, key.equals("click") ? "minecraft:ui.button.click" : "");
    }

    private void click(UiNode n) {
        sound(n != null && n.has("sound") ? n.str("sound", "") : sounds("click"), 1f); // "" = the node opts out of this click only
    }

    /** Play a registry sound by id. Blank id = silent; unknown ids fall back to a raw
     *  SoundEvent (modded sounds not in the vanilla registry can still resolve). */
    void sound(String id, float pitch) {
        if (id == null || id.isEmpty()) return;
        if (field_22787 == null && net.minecraft.class_310.method_1551() == null) return;
        net.minecraft.class_2960 sid = net.minecraft.class_2960.method_12829(id);
        // An id that does not parse plays nothing.
        if (sid == null) return;
        net.minecraft.class_3414 event = net.minecraft.class_7923.field_41172.method_17966(sid)
                .orElse(net.minecraft.class_3414.method_47908(sid));
        net.minecraft.class_310.method_1551().method_1483().method_4873(
                net.minecraft.class_1109.method_4757(event, pitch, 0.6f));
    }

    private static String str(JsonObject o, String k, String d) {
        // Missing keys and non-primitive values, including JSON null, give the default.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }
}
