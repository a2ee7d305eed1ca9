// Stand-in for Minecraft's RenderLayer (class_1921): names how something would be drawn.
package net.minecraft;

public record class_1921(String name, class_2960 texture) {
    /** getEntityTranslucent */
    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    /** getEntityCutoutNoCull */
    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("entity_cutout_no_cull", texture);
    }

    /** getEntityTranslucentEmissive */
    public static class_1921 method_42600(class_2960 texture) {
        return new class_1921("entity_translucent_emissive", texture);
    }
}
