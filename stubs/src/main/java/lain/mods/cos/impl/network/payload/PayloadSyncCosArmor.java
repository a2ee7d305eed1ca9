// Stand-in for Cosmetic Armor's PayloadSyncCosArmor: one cosmetic armor slot of a player, for the clients.
package lain.mods.cos.impl.network.payload;

import io.netty.buffer.ByteBuf;
import java.util.UUID;
import lain.mods.cos.impl.inventory.InventoryCosArmor;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record PayloadSyncCosArmor(UUID player, int slot, class_1799 stack) implements class_8710 {
    public static final class_8710.class_9154<PayloadSyncCosArmor> ID =
            new class_8710.class_9154<>(class_2960.method_60655("cosmeticarmorreworkedforked", "sync_cos_armor"));
    /** A stack as its item's id and its count. */
    private static final class_9139<ByteBuf, class_1799> STACK = class_9139.method_56435(
            class_9135.method_56364(32767), stack -> class_7923.field_41178.method_10221(stack.method_7909()).toString(),
            class_9135.field_48550, class_1799::method_7947,
            (id, count) -> new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(id)), count));
    public static final class_9139<class_9129, PayloadSyncCosArmor> CODEC = class_9139.method_56436(
            class_4844.field_48453, PayloadSyncCosArmor::player, class_9135.field_48550, PayloadSyncCosArmor::slot,
            STACK, PayloadSyncCosArmor::stack, PayloadSyncCosArmor::new);

    /** The slot of the player's inventory as it is now. */
    public PayloadSyncCosArmor(UUID player, InventoryCosArmor inventory, int slot) {
        this(player, slot, inventory.method_5438(slot));
    }

    @Override
    public class_8710.class_9154<PayloadSyncCosArmor> method_56479() {
        return ID;
    }
}
