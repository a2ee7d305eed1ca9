// Stand-in for Cosmetic Armor's PayloadSyncHiddenFlags: one hidden flag of a player, for the clients.
package lain.mods.cos.impl.network.payload;

import java.util.UUID;
import lain.mods.cos.impl.inventory.InventoryCosArmor;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record PayloadSyncHiddenFlags(UUID player, String modid, String key, boolean hidden) implements class_8710 {
    public static final class_8710.class_9154<PayloadSyncHiddenFlags> ID =
            new class_8710.class_9154<>(class_2960.method_60655("cosmeticarmorreworkedforked", "sync_hidden_flags"));
    public static final class_9139<class_9129, PayloadSyncHiddenFlags> CODEC = class_9139.method_56905(
            class_4844.field_48453, PayloadSyncHiddenFlags::player, class_9135.method_56364(32767), PayloadSyncHiddenFlags::modid,
            class_9135.method_56364(32767), PayloadSyncHiddenFlags::key, class_9135.field_48547, PayloadSyncHiddenFlags::hidden,
            PayloadSyncHiddenFlags::new);

    /** The flag of the player's inventory as it is now. */
    public PayloadSyncHiddenFlags(UUID player, InventoryCosArmor inventory, String modid, String key) {
        this(player, modid, key, inventory.isHidden(modid, key));
    }

    @Override
    public class_8710.class_9154<PayloadSyncHiddenFlags> method_56479() {
        return ID;
    }
}
