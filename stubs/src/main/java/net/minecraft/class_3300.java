// Stand-in for Minecraft's ResourceManager (class_3300): what textures and reload listeners are handed.
package net.minecraft;

public interface class_3300 {
    /** getResource: the file from the top-most pack that has it */
    java.util.Optional<class_3298> method_14486(class_2960 id);

    /** streamResourcePacks: the packs, bottom first */
    java.util.stream.Stream<class_3262> method_29213();

    /** findResources: every file under startingPath in any namespace whose id passes the filter (top-most pack wins) */
    java.util.Map<class_2960, class_3298> method_14488(String startingPath, java.util.function.Predicate<class_2960> allowedPathPredicate);
}
