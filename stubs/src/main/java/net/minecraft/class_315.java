// Stand-in for Minecraft's GameOptions (class_315): the options the project reads.
package net.minecraft;

public class class_315 {
    /** pauseOnLostFocus */
    public boolean field_1837 = true;
    /** hudHidden */
    public boolean field_1842;
    /** playerListKey: Tab */
    public final class_304 field_1907 = new class_304("key.playerlist", 258, "key.categories.multiplayer");
    /** inventoryKey: E */
    public final class_304 field_1822 = new class_304("key.inventory", 69, "key.categories.inventory");
    private class_5498 perspective = class_5498.field_26664;

    private final class_7172<Boolean> monochromeLogo = new class_7172<>(false);

    /** getMonochromeLogo */
    public class_7172<Boolean> method_41772() {
        return monochromeLogo;
    }

    /** getPerspective */
    public class_5498 method_31044() {
        return perspective;
    }

    /** setPerspective */
    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /** resourcePacks: the ids of the enabled packs, as last saved */
    public java.util.List<String> field_1890 = new java.util.ArrayList<>();

    /** refreshResourcePacks: saves the manager's enabled packs and reloads the resources when they changed */
    public void method_49598(class_3283 manager) {
        java.util.List<String> enabled = java.util.List.copyOf(manager.method_29210());
        if (enabled.equals(field_1890)) return;
        field_1890 = new java.util.ArrayList<>(enabled);
        class_310.method_1551().method_1521();
    }

    /** getClampedViewDistance */
    public int method_38521() {
        return 12;
    }
}
