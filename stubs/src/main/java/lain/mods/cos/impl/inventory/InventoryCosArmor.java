// Stand-in for Cosmetic Armor's InventoryCosArmor: a player's cosmetic armor slots, and the hidden flags, each
// named by a mod id and a key.
package lain.mods.cos.impl.inventory;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.class_1263;
import net.minecraft.class_1799;

public class InventoryCosArmor implements class_1263 {
    private final class_1799[] stacks = new class_1799[4];
    private final Set<List<String>> hidden = new LinkedHashSet<>();

    public InventoryCosArmor() {
        Arrays.fill(stacks, class_1799.field_8037);
    }

    public int getSlots() {
        return stacks.length;
    }

    @Override
    public int method_5439() {
        return stacks.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }

    public void setStack(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }

    public boolean isHidden(String modid, String key) {
        return hidden.contains(List.of(modid, key));
    }

    public void setHidden(String modid, String key, boolean hide) {
        if (hide) hidden.add(List.of(modid, key));
        else hidden.remove(List.of(modid, key));
    }

    /** Each hidden flag's mod id and key. */
    public void forEachHidden(BiConsumer<String, String> action) {
        hidden.forEach(flag -> action.accept(flag.get(0), flag.get(1)));
    }
}
