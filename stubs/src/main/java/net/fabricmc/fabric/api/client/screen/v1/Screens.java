// Stand-in for Fabric API's Screens: a screen's own button list.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** The widgets of the screen; removing one removes it from the screen. */
    public static List<class_339> getButtons(class_437 screen) {
        return screen.buttons();
    }
}
