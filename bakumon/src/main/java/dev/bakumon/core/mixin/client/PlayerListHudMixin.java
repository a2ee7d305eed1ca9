package dev.bakumon.core.mixin.client;

import dev.bakumon.core.PlayerMetaPayload;
import dev.bakumon.core.TabExtrasPayload;
import dev.bakumon.core.client.ClientMeta;
import dev.bakumon.core.client.TabRenderer;
import dev.bakumon.core.hud.Shimmer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sorts and pages the tab list, replaces its header with a rule, the shimmering title and
 * a line with the online count, queue size and page countdown, and draws side panels next
 * to the list box. When TabRenderer is active it draws the list instead.
 */
@Mixin(class_355.class)
public abstract class PlayerListHudMixin {

    @Shadow @Final private class_310 field_2155;
    @Shadow private class_2561 field_2153;
    // Header before the replacement, restored once render returns.
    @Unique private class_2561 bakumon$originalHeader;

    /**
     * The page index comes from the clock, so pages rotate every five seconds without a stored
     * timer.
     */
    @Unique private static final long PAGE_MILLIS = 5_000L;

    @Unique private static final int LABEL = 0x9A9A9A;       // cool grey captions
    @Unique private static final int SEPARATOR = 0x555555;   // vanilla separator grey
    // Three-colour count line: big number, divider, cold-blue pagination so the
    // page info reads at a glance but never steals the eye from the online count.
    @Unique private static final int COUNT = 0xA8E6CF;       // mint - the focal number
    @Unique private static final int RANGE = 0xA0C4FF;       // soft blue - shown range
    @Unique private static final int TIMER = 0xFFD6A5;       // warm gold - queue and page countdown

    // Struck-through grey rule above the title.
    @Unique private static final class_2561 RULE = class_2561
            .method_43470("                              ")
            .method_10862(net.minecraft.class_2583.field_24360
                    .method_27703(net.minecraft.class_5251.method_27717(SEPARATOR)).method_36140(true));

    @Unique private static final int PAGE_SIZE = 40;
    /** Gap between the list box and a side panel. */
    @Unique private static final int GAP = 4;
    /**
     * Written by collectPlayerEntries and read by render for the header line and TabRenderer.
     */
    @Unique private int bakumon$page;
    @Unique private int bakumon$pages = 1;
    @Unique private int bakumon$total;
    @Unique private int bakumon$shownFrom;
    @Unique private int bakumon$shownTo;

    @Shadow protected abstract java.util.List<net.minecraft.class_640> method_48213();

    // All players sorted by tab order; returns the current page, which rotates every PAGE_MILLIS.
    @Inject(method = "collectPlayerEntries", at = @At("RETURN"), cancellable = true)
    private void bakumon$orderAndPage(CallbackInfoReturnable<java.util.List<net.minecraft.class_640>> callback) {
        if (field_2155.field_1724 == null) return;
        java.util.List<net.minecraft.class_640> all = field_2155.field_1724.field_3944
                .method_45732().stream().sorted(ClientMeta.TAB_ORDER).toList();
        bakumon$total = all.size();
        // two columns of TabRenderer rows when it is active, otherwise the fixed page size
        int pageSize = TabRenderer.active() ? 2 * TabRenderer.maxRows() : PAGE_SIZE;
        // This is ceiling division with at least one page: 0 players give 1 page, 41 give 2 with
        // PAGE_SIZE 40.
        bakumon$pages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        // With 3 pages and a reading of 12,000: 12000 / 5000 = 2, and 2 % 3 gives page 2.
        bakumon$page = (int) ((net.minecraft.class_156.method_658() / PAGE_MILLIS) % bakumon$pages);
        int from = bakumon$page * pageSize;
        // shownFrom is 1-based and shownTo is the sublist end. With 45 players, page 1 has from 40
        // and shows 41-45.
        bakumon$shownFrom = from + 1;
        bakumon$shownTo = Math.min(all.size(), from + pageSize);
        callback.setReturnValue(all.subList(from, bakumon$shownTo));
    }

    // Rainbow streamer names in the tab list.
    @Inject(method = "getPlayerName", at = @At("RETURN"), cancellable = true)
    private void bakumon$streamerRainbow(net.minecraft.class_640 entry, CallbackInfoReturnable<class_2561> callback) {
        PlayerMetaPayload.Entry meta = ClientMeta.get(entry.method_2966().getId());
        // The name is replaced only when the original is non-null and the player is streaming.
        if (meta != null && ClientMeta.streaming(meta.uuid()) && callback.getReturnValue() != null)
            callback.setReturnValue(ClientMeta.rainbowName(callback.getReturnValue(), meta));
    }

    // Swaps in the custom header for this render; it is restored at RETURN.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void bakumon$pageHeader(net.minecraft.class_332 context, int scaledWindowWidth, net.minecraft.class_269 scoreboard, net.minecraft.class_266 objective, CallbackInfo callback) {
        if (TabRenderer.active()) {
            // TabRenderer draws the whole list itself
            java.util.List<net.minecraft.class_640> page = this.method_48213();
            TabRenderer.render(context, scaledWindowWidth, page,
                    bakumon$total, bakumon$page, bakumon$pages);
            // Cancelling skips the rest of render, including the fills that bakumon$measureBox
            // records.
            callback.cancel();
            return;
        }
        // The header is saved before the null check, so RETURN restores whatever was there,
        // including null.
        this.bakumon$originalHeader = this.field_2153;
        if (this.field_2153 == null) return;
        long now = net.minecraft.class_156.method_658();
        net.minecraft.class_5250 line = bakumon$soft(String.valueOf(bakumon$total), COUNT)
                .method_10852(bakumon$soft(" online", LABEL));
        int queued = ClientMeta.queued();
        if (queued > 0) line.method_10852(bakumon$soft("  ·  ", SEPARATOR))
                .method_10852(bakumon$soft(String.valueOf(queued), TIMER))
                .method_10852(bakumon$soft(" in queue", LABEL));
        if (bakumon$pages > 1) {
            // This rounds up to whole seconds. At 1,200 ms into a page, (5000 - 1200 + 999) / 1000
            // = 4, so the countdown runs 5 down to 1 and never shows 0.
            long secondsLeft = (PAGE_MILLIS - (now % PAGE_MILLIS) + 999) / 1000;
            line.method_10852(bakumon$soft("  ·  ", SEPARATOR))
                    .method_10852(bakumon$soft(bakumon$shownFrom + "-" + bakumon$shownTo, RANGE))
                    .method_10852(bakumon$soft("  ↻ ", LABEL))
                    .method_10852(bakumon$soft(secondsLeft + "s", TIMER));
        }
        this.field_2153 = class_2561.method_43473()
                .method_10852(RULE).method_27693("\n")
                .method_10852(Shimmer.text("B A K U M O N", 0, System.currentTimeMillis()))
                .method_27693("\n").method_10852(line);
    }

    @Unique
    private static net.minecraft.class_5250 bakumon$soft(String text, int rgb) {
        return class_2561.method_43470(text).method_10862(
                net.minecraft.class_2583.field_24360.method_27703(net.minecraft.class_5251.method_27717(rgb)));
    }

    // restore the header and draw the side panels next to the measured list box
    @Inject(method = "render", at = @At("RETURN"))
    private void bakumon$restoreHeader(net.minecraft.class_332 context, int scaledWindowWidth, net.minecraft.class_269 scoreboard, net.minecraft.class_266 objective, CallbackInfo callback) {
        this.field_2153 = bakumon$originalHeader;
        // Panels need at least one measured fill. The reset stops one frame's bounds carrying into
        // the next.
        if (bakumonBoxRight > bakumonBoxLeft)
            for (TabExtrasPayload.Panel panel : ClientMeta.tabPanels())
                bakumon$panel(context, panel);
        bakumonBoxLeft = Integer.MAX_VALUE; bakumonBoxRight = Integer.MIN_VALUE;
        bakumonBoxTop = Integer.MAX_VALUE; bakumonBoxBottom = Integer.MIN_VALUE;
    }

    @Unique
    private void bakumon$panel(net.minecraft.class_332 context, TabExtrasPayload.Panel panel) {
        java.util.List<PlayerMetaPayload.Entry> who = ClientMeta.entries(panel);
        if (who.isEmpty()) return;
        String title = panel.title();
        int titleColor = panel.color();
        boolean dots = panel.dot();
        net.minecraft.class_327 font = field_2155.field_1772;
        java.util.List<net.minecraft.class_2561> lines = new java.util.ArrayList<>();
        // At most 12 names are listed. For 15 entries, 12 are shown followed by "+3 more".
        int max = 12;
        for (int i = 0; i < Math.min(max, who.size()); i++) {
            PlayerMetaPayload.Entry meta = who.get(i);
            net.minecraft.class_5250 line = class_2561.method_43473();
            if (dots) line.method_10852(bakumon$soft("● ", 0xFF5C7A));
            // badges only on panels without dots
            net.minecraft.class_2561 badges = ClientMeta.badgeLine(meta);
            if (badges != null && !dots) line.method_10852(badges).method_27693(" ");
            line.method_10852(ClientMeta.nameLine(meta));
            lines.add(line);
        }
        if (who.size() > max) lines.add(bakumon$soft("+" + (who.size() - max) + " more", LABEL));
        int width = font.method_1727(title);
        for (net.minecraft.class_2561 line : lines) width = Math.max(width, font.method_27525(line));
        // Height is 14 for the title row plus 10 per line, so 13 lines give 144.
        int boxW = width + GAP * 2, height = 14 + lines.size() * 10;
        // A null or unknown corner counts as right side, top.
        String corner = panel.corner() == null ? "" : panel.corner();
        boolean onLeft = corner.endsWith("left"), atBottom = corner.startsWith("bottom");
        int x = onLeft ? bakumonBoxLeft - GAP - boxW : bakumonBoxRight + GAP;
        // bottom corners align with the list box's bottom edge, top corners sit near its top
        int y = atBottom ? bakumonBoxBottom - height : bakumonBoxTop + 1 + 18 - (GAP - 1);
        context.method_25294(x, y, x + boxW, y + height, 0x80000000);
        context.method_27535(font, class_2561.method_43470(title), x + GAP, y + 3, titleColor);
        for (int i = 0; i < lines.size(); i++)
            context.method_27535(font, lines.get(i), x + GAP, y + 14 + i * 10, 0xFFFFFFFF);
    }

    /**
     * The bounds start at the extremes so the first fill sets them all; right > left then means
     * something was drawn.
     */
    @Unique private int bakumonBoxLeft = Integer.MAX_VALUE, bakumonBoxRight = Integer.MIN_VALUE,
            bakumonBoxTop = Integer.MAX_VALUE, bakumonBoxBottom = Integer.MIN_VALUE;

    // Records the bounds of every fill drawn by render, so the side panels can sit beside the list box.
    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/DrawContext;fill(IIIII)V"))
    private void bakumon$measureBox(net.minecraft.class_332 context, int x1, int y1, int x2, int y2, int color) {
        // Every fill in render counts, so the bounds are the union of all fills.
        bakumonBoxLeft = Math.min(bakumonBoxLeft, Math.min(x1, x2));
        bakumonBoxRight = Math.max(bakumonBoxRight, Math.max(x1, x2));
        bakumonBoxTop = Math.min(bakumonBoxTop, Math.min(y1, y2));
        bakumonBoxBottom = Math.max(bakumonBoxBottom, Math.max(y1, y2));
        // The redirect replaces the call, so it must still draw, or the list loses its
        // backgrounds.
        context.method_25294(x1, y1, x2, y2, color);
    }

}
