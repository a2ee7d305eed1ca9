package dev.bakumon.core.client.cosmetics;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;

/**
 * The Trainer | Pokémon switch in the headers of the two cosmetics menus. Clicking the inactive label opens the
 * other menu.
 */
final class CosmeticsTitleSwitch {
    /**
     * Hit box of the inactive label from the last draw. click() uses whatever the latest draw left
     * here.
     */
    private static int ox, oy, ow, oh;
    private static boolean otherIsPokemon;

    private CosmeticsTitleSwitch() {}

    static void draw(class_332 context, class_327 tr, int x, int y, boolean pokemonActive,
                     int mouseX, int mouseY) {
        // ow doubles as the "clickable" flag for click(): it is only set when an inactive label is drawn.
        ow = 0;
        // Without a Pokémon there is nothing to switch to: only the Trainer label is drawn.
        var both = WardrobeClient.pokemon != null;
        var labels = both ? new String[] {"Trainer", "Pokémon"} : new String[] {"Trainer"};
        var cx = x;
        for (var i = 0; i < labels.length; i++) {
            var label = labels[i];
            // With only the Trainer label and pokemonActive true, Trainer is inactive and clicking
            // it opens CosmeticsScreen.
            var active = (i == 1) == pokemonActive;
            // 8 pixels of padding on each side of the text, which is drawn at cx + 8.
            var w = tr.method_1727(label) + 16;
            var h = 15;
            var hover = !active && mouseX >= cx && mouseX < cx + w && mouseY >= y && mouseY < y + h;
            context.method_25294(cx, y, cx + w, y + h, active ? 0xFF302846 : hover ? 0xFF2E2E34 : 0xFF1E1E22);
            context.method_49601(cx, y, w, h, active ? 0xFFB29CF2 : hover ? 0xFF7A7A84 : 0xFF3A3A40);
            context.method_51433(tr, label, cx + 8, y + 4, active ? 0xFFE1C8FF : 0xFF96969E, active);
            if (!active) {
                ox = cx;
                oy = y;
                ow = w;
                oh = h;
                otherIsPokemon = i == 1;
            }
            cx += w + 4;
        }
    }

    /** Goes to the other page. Returns whether it consumed the click. */
    static boolean click(double mouseX, double mouseY) {
        // Before any draw, or when every drawn label is active, ow is 0 and the click is not
        // consumed.
        if (ow == 0 || mouseX < ox || mouseX >= ox + ow
            || mouseY < oy || mouseY >= oy + oh) {
            return false;
        }
        var client = class_310.method_1551();
        client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        client.method_1507(otherIsPokemon ? new PokemonStylesScreen() : new CosmeticsScreen());
        return true;
    }
}
