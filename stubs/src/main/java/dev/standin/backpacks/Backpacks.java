// Stand-in for the Sophisticated Backpacks mod (folder sophisticatedbackpacks): registers its backpack item,
// "sophisticatedbackpacks:backpack", in the item registry.
package dev.standin.backpacks;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class Backpacks implements ModInitializer {
    @Override
    public void onInitialize() {
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("sophisticatedbackpacks", "backpack"), new class_1792());
    }
}
