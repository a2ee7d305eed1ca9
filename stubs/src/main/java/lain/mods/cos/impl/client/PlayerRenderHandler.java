// Stand-in for Cosmetic Armor's client PlayerRenderHandler (the client entry point of the
// cosmeticarmorreworkedforked stand-in): keeps the cosmetic armor the server syncs for each player, which the
// game would draw, and Disabled, the switch that stops drawing anyone's; its key (O) flips it and says so over
// the hotbar.
package lain.mods.cos.impl.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import lain.mods.cos.impl.inventory.InventoryCosArmor;
import lain.mods.cos.impl.network.payload.PayloadSyncCosArmor;
import lain.mods.cos.impl.network.payload.PayloadSyncHiddenFlags;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_304;

public final class PlayerRenderHandler implements ClientModInitializer {
    /** No one's cosmetic armor is drawn while set. */
    public static boolean Disabled;
    private static final Map<UUID, InventoryCosArmor> SYNCED = new ConcurrentHashMap<>();
    private static final class_304 KEY = new class_304("key.cosarmor.disable", 79, "key.categories.cosarmor");

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(PayloadSyncCosArmor.ID,
                (payload, context) -> synced(payload.player()).setStack(payload.slot(), payload.stack()));
        ClientPlayNetworking.registerGlobalReceiver(PayloadSyncHiddenFlags.ID,
                (payload, context) -> synced(payload.player()).setHidden(payload.modid(), payload.key(), payload.hidden()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (KEY.method_1436()) {
                Disabled = !Disabled;
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(Disabled ? "Cosmetic armor off for everyone" : "Cosmetic armor on"), true);
                }
            }
        });
    }

    private static InventoryCosArmor synced(UUID player) {
        return SYNCED.computeIfAbsent(player, id -> new InventoryCosArmor());
    }
}
