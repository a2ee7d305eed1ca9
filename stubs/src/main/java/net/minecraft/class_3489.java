// Stand-in for Minecraft's ItemTags (class_3489): the vanilla item tags the project checks, with their items.
package net.minecraft;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class class_3489 {
    private class_3489() {
    }

    /** SWORDS */
    public static final class_6862<class_1792> field_42611 = tag("swords", "wooden_sword", "stone_sword",
            "iron_sword", "golden_sword", "diamond_sword", "netherite_sword");
    /** AXES */
    public static final class_6862<class_1792> field_42612 = tag("axes", "wooden_axe", "stone_axe",
            "iron_axe", "golden_axe", "diamond_axe", "netherite_axe");

    /**
     * Membership is fixed here from the listed item names, while in the game data packs fill item
     * tags when they load.
     */
    private static class_6862<class_1792> tag(String path, String... items) {
        Set<class_2960> members = Stream.of(items).map(class_2960::method_60656).collect(Collectors.toUnmodifiableSet());
        return new class_6862<>(class_2960.method_60656(path), members);
    }
}
