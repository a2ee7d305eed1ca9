/*
 * Draws and runs a 10-by-10 toggle button on a container screen for hiding the player's own
 * backpack. A click calls BackpackHideClient.toggle. On every frame, the button re-anchors itself
 * to the screen's current origin and asks BackpackHideClient.ownHidden for the current state. It
 * rebuilds its tooltip only when that state changes. The button draws a framed backpack icon,
 * which is shaded and crossed out while hidden.
 */
package dev.bakumon.core.client;

import dev.bakumon.core.mixin.client.HandledScreenAccessor;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/** Small button that toggles whether the player's own backpack is hidden. */
final class BackpackToggleButton extends class_4185 {

    private static final class_2960 BACKPACK =
            class_2960.method_60655("sophisticatedbackpacks", "backpack");

    private final HandledScreenAccessor screen;
    private final int offsetX;
    private final int offsetY;
    private final class_1799 icon =
            new class_1799(class_7923.field_41178.method_10223(BACKPACK));
    /**
     * The hidden state the current tooltip describes, kept so the tooltip is rebuilt only on a
     * change.
     */
    private boolean shownHidden;

    BackpackToggleButton(HandledScreenAccessor screen, int offsetX, int offsetY) {
        // The offsets are stored as well, because render recomputes the position from the screen
        // origin on every frame.
        super(screen.bakumon$x() + offsetX, screen.bakumon$y() + offsetY, 10, 10,
                class_2561.method_43470("Backpack"), button -> BackpackHideClient.toggle(),
                field_40754);
        this.screen = screen;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Starts from the live state so the first tooltip is already correct.
        this.shownHidden = BackpackHideClient.ownHidden();
        updateTooltip();
    }

    private void updateTooltip() {
        method_47400(shownHidden
                ? class_7919.method_47407(class_2561.method_43470("Backpack hidden").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("\nNobody sees the backpack on your back.\nClick to show it again.")
                        .method_27692(class_124.field_1080)))
                : class_7919.method_47407(class_2561.method_43470("Hide backpack").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("\nHides the backpack on your back for everyone.\nRemembered every time you join.")
                        .method_27692(class_124.field_1080))));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Re-anchored every frame so the button follows the screen when it moves.
        method_46421(screen.bakumon$x() + offsetX);
        method_46419(screen.bakumon$y() + offsetY);
        boolean hidden = BackpackHideClient.ownHidden();
        if (hidden != shownHidden) {
            shownHidden = hidden;
            updateTooltip();
        }
        int x = method_46426();
        int y = method_46427();
        // The dark square, then white inset by one pixel, then fill inset on all sides leaves dark
        // top and left edges and a white right and bottom edge.
        context.method_25294(x, y, x + 10, y + 10, 0xFF373737);
        context.method_25294(x + 1, y + 1, x + 10, y + 10, 0xFFffffff);
        context.method_25294(x + 1, y + 1, x + 9, y + 9, method_49606() ? 0xFFB5B5B5 : 0xFF8B8B8B);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + 1, y + 1, 0.0f);
        // Half scale shrinks the 16-pixel item to 8 pixels so it fills the inner area starting at
        // x+1, y+1.
        context.method_51448().method_22905(0.5f, 0.5f, 1.0f);
        context.method_51427(icon, 0, 0);
        context.method_51448().method_22909();
        // While hidden, darken the icon and cross it out.
        if (hidden) {
            context.method_51448().method_22903();
            // Raised on z so the shade and cross draw over the item.
            context.method_51448().method_46416(0.0f, 0.0f, 200.0f);
            context.method_25294(x + 1, y + 1, x + 9, y + 9, 0x88000000);
            for (int i = 0; i < 8; i++) {
                // At i=0 the pixels land at x+1 and x+8 on row y+1, and at i=7 at x+8 and x+1 on
                // row y+8, giving both diagonals.
                context.method_25294(x + 1 + i, y + 1 + i, x + 2 + i, y + 2 + i, 0xffe03030);
                context.method_25294(x + 8 - i, y + 1 + i, x + 9 - i, y + 2 + i, 0xffe03030);
            }
            context.method_51448().method_22909();
        }
    }
}
