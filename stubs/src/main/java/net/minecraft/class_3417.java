// Stand-in for Minecraft's SoundEvents (class_3417): the vanilla sound events the project plays, registered
// in the sound-event registry.
package net.minecraft;

public final class class_3417 {
    /** UI_BUTTON_CLICK */
    public static final class_6880<class_3414> field_15015 = reference("ui.button.click");
    /** BLOCK_NOTE_BLOCK_HAT */
    public static final class_6880<class_3414> field_15204 = reference("block.note_block.hat");
    /** BLOCK_NOTE_BLOCK_BELL */
    public static final class_6880<class_3414> field_14793 = reference("block.note_block.bell");
    /** UI_TOAST_CHALLENGE_COMPLETE */
    public static final class_3414 field_15195 = register("ui.toast.challenge_complete");
    /** ENTITY_PLAYER_LEVELUP */
    public static final class_3414 field_14709 = register("entity.player.levelup");
    /** ITEM_BOOK_PAGE_TURN */
    public static final class_3414 field_17481 = register("item.book.page_turn");
    /** ENTITY_ITEM_PICKUP */
    public static final class_3414 field_14983 = register("entity.item.pickup");

    private class_3417() {
    }

    private static class_3414 register(String path) {
        return class_2378.method_10230(class_7923.field_41172, class_2960.method_60656(path), class_3414.method_47908(class_2960.method_60656(path)));
    }

    private static class_6880<class_3414> reference(String path) {
        class_3414 event = register(path);
        return () -> event;
    }

    /** Registers the events above (loading the class does it). */
    static void bootstrap() {
    }
}
