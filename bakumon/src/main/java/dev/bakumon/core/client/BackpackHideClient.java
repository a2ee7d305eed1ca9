package dev.bakumon.core.client;

import dev.bakumon.core.BackpackPayloads;
import dev.bakumon.core.mixin.client.HandledScreenAccessor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_490;

/**
 * Client side of hiding the backpack worn on a player's back: keeps the set of hidden
 * players sent by the server and adds a toggle button to the inventory and COS screens.
 * Does nothing unless Sophisticated Backpacks is loaded.
 */
public final class BackpackHideClient {

    private static final String COS_SCREEN = "lain.mods.cos.impl.client.gui.GuiCosArmorInventory";
    private static final Set<UUID> HIDDEN = new HashSet<>();

    private BackpackHideClient() {
    }

    public static boolean isHidden(UUID player) {
        return HIDDEN.contains(player);
    }

    public static void register() {
        if (!FabricLoader.getInstance().isModLoaded("sophisticatedbackpacks")) return;
        ClientPlayNetworking.registerGlobalReceiver(BackpackPayloads.Hidden.ID,
                (payload, context) -> {
                    // Each server update carries the full set, so it replaces the local one rather
                    // than merging; an empty list means nobody is hidden.
                    HIDDEN.clear();
                    HIDDEN.addAll(payload.players());
                });
        // Cleared on disconnect so hidden players from one server never carry over to the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> HIDDEN.clear());
        ScreenEvents.AFTER_INIT.register(BackpackHideClient::addButton);
    }

    static boolean ownHidden() {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null && HIDDEN.contains(client.field_1724.method_5667());
    }

    static void toggle() {
        class_310 client = class_310.method_1551();
        // Changes nothing unless the toggle can be sent, so the local set never shows a change the
        // server was not told about.
        if (client.field_1724 == null || !ClientPlayNetworking.canSend(BackpackPayloads.Toggle.ID)) return;
        boolean hide = !ownHidden();
        // Updated locally before sending so the button shows the new state at once; the next
        // Hidden payload from the server overwrites it.
        if (hide) HIDDEN.add(client.field_1724.method_5667());
        else HIDDEN.remove(client.field_1724.method_5667());
        ClientPlayNetworking.send(new BackpackPayloads.Toggle(hide));
    }

    private static void addButton(class_310 client, class_437 screen, int scaledWidth, int scaledHeight) {
        boolean supported = screen instanceof class_490
                || screen.getClass().getName().equals(COS_SCREEN);
        // The screen must also be a class_465, because the button reads the screen's position
        // through HandledScreenAccessor.
        if (!supported || !(screen instanceof class_465<?> container)) return;
        // No button at all when the server cannot receive the toggle.
        if (!ClientPlayNetworking.canSend(BackpackPayloads.Toggle.ID)) return;
        int[] offset = offset();
        Screens.getButtons(screen).add(new BackpackToggleButton(
                (HandledScreenAccessor) container, offset[0], offset[1]));
    }

    /**
     * Reads the position of the COS button from the COS config by reflection, falling
     * back to a fixed offset when COS is not available.
     */
    private static int[] offset() {
        try {
            Class<?> config = Class.forName("lain.mods.cos.impl.ModConfigs");
            Method left = config.getMethod("getCosArmorGuiButton_Left");
            Method top = config.getMethod("getCosArmorGuiButton_Top");
            Method hidden = config.getMethod("getCosArmorGuiButton_Hidden");
            int x = (Integer) left.invoke(null);
            int y = (Integer) top.invoke(null);
            // Takes the COS button's place when that one is hidden, otherwise sits just above it.
            return (boolean) hidden.invoke(null) ? new int[]{x, y} : new int[]{x, y - 11};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Used whenever any lookup or call above fails, measured from the screen's origin like
            // the COS values.
            return new int[]{65, 56};
        }
    }
}
