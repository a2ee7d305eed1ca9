// Stand-in for Minecraft's SystemToast (class_370): a titled notice of a kind; the toast manager logs it.
package net.minecraft;

public class class_370 {
    private final class_9037 type;
    private final class_2561 title;
    private final class_2561 description;

    private class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** create */
    public static class_370 method_29047(class_310 client, class_9037 type, class_2561 title, class_2561 description) {
        return new class_370(type, title, description);
    }

    /** hide(manager, type): takes the shown toast of this kind away */
    public static void method_55507(class_374 manager, class_9037 type) {
        manager.hide(toast -> toast.type == type);
    }

    @Override
    public String toString() {
        return title.getString() + (description == null ? "" : " / " + description.getString());
    }

    /** Type: a kind of toast, shown for its duration */
    public static class class_9037 {
        private final long displayDuration;

        public class_9037(long displayDuration) {
            this.displayDuration = displayDuration;
        }
    }
}
