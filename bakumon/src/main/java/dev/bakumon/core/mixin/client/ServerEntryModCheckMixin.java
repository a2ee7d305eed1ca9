/*
 * Adds a verdict mark and tooltip to each server row after it renders. ModCheckClient supplies the
 * verdict for the row's field_19120, and its status picks the mark and the mark's colour. The mark
 * is placed left of the count text, measured with the client font. Hovering it passes the tooltip
 * lines to field_19118 via method_47414. The tooltip has a status header, up to MAX_LINES
 * differences, and a closing hint that names the guide when one is given.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.ModCheckList;
import dev.bakumon.core.client.ModCheckClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_5481;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a ModCheck verdict mark in the server list: a green check when the pack matches,
 * a yellow "?" when mods differ, a red cross when the server runs another modpack version,
 * with a tooltip that itemizes the differences. Servers without a verdict get no mark.
 */
@Mixin(class_4267.class_4270.class)
public abstract class ServerEntryModCheckMixin {

    /**
     * Cap on listed differences. With 20 diffs the tooltip shows 14 lines, then "... and 6 more".
     */
    @Unique private static final int MAX_LINES = 14;

    @Shadow @Final private class_500 field_19118;
    @Shadow @Final private class_310 field_19119;
    @Shadow @Final private class_642 field_19120;

    @Inject(method = "render", at = @At("TAIL"))
    private void bakumonCore$modCheckMark(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta, CallbackInfo callback) {
        ModCheckClient.Verdict verdict = ModCheckClient.verdict(this.field_19120);
        // Rows without a verdict get no mark and no tooltip.
        if (verdict == null) return;
        String mark = switch (verdict.status()) {
            case MATCH -> "✔";
            case DIFFERENT -> "?";
            case OTHER_PACK -> "✘";
        };
        // green for a match, amber for differing mods, red for another pack
        int color = switch (verdict.status()) {
            case MATCH -> 0xFF55FF55;
            case DIFFERENT -> 0xFFFFD24A;
            case OTHER_PACK -> 0xFFFF5555;
        };
        // sit to the left of the ping + player count
        class_2561 count = (this.field_19120.method_55825() == class_642.class_9083.field_47883) ? this.field_19120.field_3760 : this.field_19120.field_3753;
        int countWidth = count == null ? 0 : this.field_19119.field_1772.method_27525(count);
        // With x 10, entryWidth 300, countWidth 20 and a mark 6 wide: 10 + 300 - 15 - 5 - 20 - 4 -
        // 6 = 260. The mark spans 260 to 266 and the count text starts at 270.
        int markX = x + entryWidth - 15 - 5 - countWidth - 4 - this.field_19119.field_1772.method_1727(mark);
        context.method_51433(this.field_19119.field_1772, mark, markX, y + 1, color, false);
        // The hover box is the mark's width plus one pixel on each side, and 10 pixels tall from
        // y.
        if (mouseX >= markX - 1 && mouseX < markX + this.field_19119.field_1772.method_1727(mark) + 1 && mouseY >= y && mouseY < y + 10)
            this.field_19118.method_47414(bakumonCore$tooltip(verdict));
    }

    @Unique
    private static List<class_5481> bakumonCore$tooltip(ModCheckClient.Verdict verdict) {
        List<class_5481> lines = new ArrayList<>();
        // An empty server pack name is left out so the header has no stray space.
        String pack = verdict.serverPack().isEmpty() ? "" : (" " + verdict.serverPack());
        switch (verdict.status()) {
            case MATCH -> {
                lines.add(bakumonCore$line("✔ Modpack" + pack + ": up to date", class_124.field_1060));
                lines.add(bakumonCore$line("Every pack mod is installed in the server's version.", class_124.field_1080));
                // MATCH returns early: no diff list and no guide hint.
                return lines;
            }
            // The wording follows the count. One gives "mod differs"; two or more give "mods
            // differ".
            case DIFFERENT -> lines.add(bakumonCore$line("? Modpack" + pack + ": " + verdict.diffs().size() + (verdict.diffs().size() == 1 ? " mod differs" : " mods differ"), class_124.field_1054));
            case OTHER_PACK -> {
                lines.add(bakumonCore$line("✘ Other modpack version", class_124.field_1061));
                lines.add(bakumonCore$line("Yours: " + verdict.clientPack() + "   Server: " + verdict.serverPack(), class_124.field_1068));
                // The sub-header appears only when diffs exist. The diff loop below also runs for
                // OTHER_PACK.
                if (!verdict.diffs().isEmpty()) lines.add(bakumonCore$line(verdict.diffs().size() + (verdict.diffs().size() == 1 ? " mod differs:" : " mods differ:"), class_124.field_1080));
            }
        }
        int shown = 0;
        for (ModCheckList.Diff diff : verdict.diffs()) {
            // shown++ compares before incrementing, so the check fires on the 15th diff: 14 lines,
            // the overflow line, then break. Exactly 14 diffs end the loop without it.
            if (shown++ == MAX_LINES) { lines.add(bakumonCore$line("  ... and " + (verdict.diffs().size() - MAX_LINES) + " more", class_124.field_1063)); break; }
            String text = switch (diff.kind()) {
                case "missing" -> "  - " + diff.name() + " " + diff.expected() + ": missing";
                case "version" -> "  ~ " + diff.name() + ": " + diff.installed() + " (server " + diff.expected() + ")";
                case "extra" -> "  + " + diff.name() + " " + diff.installed() + ": no longer in the pack";
                // Kinds other than missing, version and extra show only the name.
                default -> "  " + diff.name();
            };
            // Soft diffs are tagged optional and coloured field_1080, except extra ones. The rest
            // use field_1061 for missing and field_1054 otherwise.
            boolean optional = diff.soft() && !diff.kind().equals("extra");
            lines.add(bakumonCore$line(optional ? (text + " (optional)") : text, optional ? class_124.field_1080 : (diff.kind().equals("missing") ? class_124.field_1061 : class_124.field_1054)));
        }
        // An empty guide ends the sentence with a period; otherwise the guide follows a colon.
        String where = verdict.guide().isEmpty() ? "." : (": " + verdict.guide());
        lines.add(bakumonCore$line(verdict.status() == ModCheckClient.Status.OTHER_PACK ? ("Joining still works. Update with the installation guide" + where) : ("Joining still works. To fix it, follow the installation guide" + where), class_124.field_1063));
        return lines;
    }

    @Unique
    private static class_5481 bakumonCore$line(String text, class_124 color) {
        // method_30937 turns the styled text into the class_5481 element type the tooltip list
        // holds.
        return class_2561.method_43470(text).method_27692(color).method_30937();
    }
}
