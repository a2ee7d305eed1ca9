// Stand-in for Minecraft's InputUtil (class_3675): which keys the client start holds down.
package net.minecraft;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private class_3675() {
    }

    /** isKeyPressed */
    public static boolean method_15987(long window, int code) {
        return HELD.contains(code);
    }

    /** Holds or lets go of a key; key bindings on that key follow it, and count a press while no screen is open. */
    public static void press(int code, boolean down) {
        if (down) HELD.add(code);
        else HELD.remove(code);
        boolean free = down && class_310.method_1551().field_1755 == null;
        class_304.ALL.stream().filter(binding -> binding.code() == code).forEach(binding -> {
            binding.setPressed(down);
            if (free) binding.onPress();
        });
    }

    /** A GLFW key code from a number or a name such as esc, enter, tab, backspace, space, a-z, 0-9. */
    public static int code(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "esc", "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "space" -> 32;
            case "left" -> 263;
            case "right" -> 262;
            case "up" -> 265;
            case "down" -> 264;
            default -> key.length() == 1 ? Character.toUpperCase(key.charAt(0)) : Integer.parseInt(key);
        };
    }
}
