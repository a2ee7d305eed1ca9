/*
 * Hides PCGUI's cps$ widgets while another mod's public static showInventory flag is set, and puts
 * them back once it clears. Each method_25394 call reads that flag through a Field looked up once
 * and cached statically. On the first call with the flag on, the widgets are found by reflection,
 * their field_22764 values are saved and set false. On the first call with it off, the saved
 * values are written back.
 */
package dev.bakumon.core.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the item switcher's inventory overlay is shown over the PC (its public
 * showInventory flag), hide the PC's sort widgets - the fields prefixed cps$ - so
 * nothing stays clickable on top of the drawn item grid.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.pc.PCGUI")
public abstract class PcSortUnderInventoryMixin {

    /**
     * Shared by all instances. bakumon$looked makes the lookup run at most once, even when it
     * fails and leaves this null.
     */
    @Unique private static java.lang.reflect.Field bakumon$showInventory;
    @Unique private static boolean bakumon$looked;
    /** Toggle identity -> original visible flag, so only the hide is undone. */
    @Unique private final java.util.Map<net.minecraft.class_339, Boolean> bakumon$hidden =
            new java.util.IdentityHashMap<>();

    @Inject(method = "method_25394", at = @At("HEAD"), remap = false, require = 0)
    private void bakumon$hideSortButtons(net.minecraft.class_332 context, int mouseX, int mouseY, float delta, CallbackInfo info) {
        boolean open = bakumon$inventoryOpen();
        // Capture only while the map is empty, so later frames don't record the already-false flag
        // as the original value.
        if (open && bakumon$hidden.isEmpty()) {
            for (net.minecraft.class_339 widget : bakumon$sortWidgets()) {
                bakumon$hidden.put(widget, widget.field_22764);
                widget.field_22764 = false;     // un-clickable as well as invisible
            }
        } else if (!open && !bakumon$hidden.isEmpty()) {
            // Each widget gets back its own saved value, so a widget that was hidden before the
            // overlay opened stays hidden.
            bakumon$hidden.forEach((widget, visible) -> widget.field_22764 = visible);
            bakumon$hidden.clear();
        }
    }

    @Unique
    private static boolean bakumon$inventoryOpen() {
        if (!bakumon$looked) {
            bakumon$looked = true;
            try {
                bakumon$showInventory = Class.forName("com.yukami.cobblemonitemswitcher.client.PcInventoryOverlay")
                        .getField("showInventory");
            } catch (ReflectiveOperationException | LinkageError absent) {
                bakumon$showInventory = null;   // overlay feature absent - nothing to hide behind
            }
        }
        try {
            // getBoolean(null) reads the static field. A failed lookup or an access error reports
            // the overlay as closed.
            return bakumon$showInventory != null && bakumon$showInventory.getBoolean(null);
        } catch (IllegalAccessException failed) {
            return false;
        }
    }

    @Unique
    private java.util.List<net.minecraft.class_339> bakumon$sortWidgets() {
        java.util.List<net.minecraft.class_339> out = new java.util.ArrayList<>();
        // getDeclaredFields sees only one class, so the walk climbs from the runtime class through
        // every superclass to collect cps$ fields at any level.
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (!field.getName().startsWith("cps$")) continue;     // PC sort buttons
                try {
                    field.setAccessible(true);
                    // A field may hold one widget or a map whose values are widgets. Other values
                    // are ignored, and fields that throw on access are skipped.
                    Object value = field.get(this);
                    if (value instanceof net.minecraft.class_339 widget) out.add(widget);
                    else if (value instanceof java.util.Map<?, ?> map)
                        for (Object entry : map.values()) {
                            if (entry instanceof net.minecraft.class_339 widget) out.add(widget);
                        }
                } catch (ReflectiveOperationException | RuntimeException skip) { /* inaccessible - skip */ }
            }
        }
        // With no matching widgets this is empty, the map stays empty, and the capture is retried
        // on the next frame.
        return out;
    }
}
