// Stand-in for Minecraft's ToastManager (class_374): keeps the toasts shown and logs each as it comes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_374 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ToastManager");
    private final List<class_370> shown = new ArrayList<>();

    /** add */
    public synchronized void method_1999(class_370 toast) {
        shown.add(toast);
        LOGGER.info("[TOAST] {}", toast);
    }

    /** Takes away the shown toasts that match. */
    synchronized void hide(Predicate<class_370> which) {
        shown.removeIf(which);
    }
}
