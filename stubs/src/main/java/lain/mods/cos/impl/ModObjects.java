// Stand-in for the Cosmetic Armor mod (folder cosmeticarmorreworkedforked) and its ModObjects, which hold the
// inventory manager (invMan). Its "main" entry point registers the two sync payloads; on a server it loads a
// player's cosmetic armor as they join, saves it as they leave, and gives players the /cosarmor command:
//   /cosarmor <slot 0-3> <item id>   puts the item in that cosmetic slot (minecraft:air empties it)
//   /cosarmor hide <modid> <key>     turns a hidden flag on, or off again
package lain.mods.cos.impl;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import lain.mods.cos.impl.inventory.InventoryCosArmor;
import lain.mods.cos.impl.inventory.InventoryManager;
import lain.mods.cos.impl.network.payload.PayloadSyncCosArmor;
import lain.mods.cos.impl.network.payload.PayloadSyncHiddenFlags;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.class_7923;

public final class ModObjects implements ModInitializer {
    public static final InventoryManager invMan = new InventoryManager();

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playS2C().register(PayloadSyncCosArmor.ID, PayloadSyncCosArmor.CODEC);
        PayloadTypeRegistry.playS2C().register(PayloadSyncHiddenFlags.ID, PayloadSyncHiddenFlags.CODEC);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> invMan.dir = server.method_27050(class_5218.field_24188).resolve("cosarmor"));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> invMan.getCosArmorInventory(handler.field_14140.method_5667()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> invMan.unload(handler.field_14140.method_5667()));
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(class_2170.method_9247("cosarmor")
                .then(class_2170.method_9247("hide").then(class_2170.method_9244("modid", StringArgumentType.word())
                        .then(class_2170.method_9244("key", StringArgumentType.word()).executes(ModObjects::hide))))
                .then(class_2170.method_9244("slot", IntegerArgumentType.integer(0, 3))
                        .then(class_2170.method_9244("item", StringArgumentType.greedyString()).executes(ModObjects::wear)))));
    }

    private static int wear(CommandContext<class_2168> context) throws CommandSyntaxException {
        InventoryCosArmor inventory = invMan.getCosArmorInventory(context.getSource().method_9207().method_5667());
        String item = StringArgumentType.getString(context, "item");
        class_2960 id = class_2960.method_12829(item);
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            context.getSource().method_9213(class_2561.method_43470("Unknown item " + item));
            return 0;
        }
        int slot = IntegerArgumentType.getInteger(context, "slot");
        inventory.setStack(slot, new class_1799(class_7923.field_41178.method_10223(id)));
        context.getSource().method_9226(() -> class_2561.method_43470("Cosmetic armor slot " + slot + " now holds " + id), false);
        return 1;
    }

    private static int hide(CommandContext<class_2168> context) throws CommandSyntaxException {
        InventoryCosArmor inventory = invMan.getCosArmorInventory(context.getSource().method_9207().method_5667());
        String modid = StringArgumentType.getString(context, "modid"), key = StringArgumentType.getString(context, "key");
        boolean hide = !inventory.isHidden(modid, key);
        inventory.setHidden(modid, key, hide);
        context.getSource().method_9226(() -> class_2561.method_43470(modid + ":" + key + (hide ? " is hidden" : " shows again")), false);
        return 1;
    }
}
