// Stand-in for Placeholder API's TextParserUtils: parses the simple tag format (<red>, <#RRGGBB>, <bold>/<b>,
// <italic>/<i>, <underline>/<u>, closing tags </name> or </>, <reset>) into styled text.
package eu.pb4.placeholders.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

public final class TextParserUtils {
    private static final Pattern TAG = Pattern.compile("<(/?)(#[0-9a-fA-F]{6}|[a-zA-Z_]*)>");
    private static final Map<String, String> ALIASES = Map.of("b", "bold", "i", "italic", "u", "underline");
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00),
            Map.entry("dark_aqua", 0x00AAAA), Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555),
            Map.entry("blue", 0x5555FF), Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
            Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55),
            Map.entry("white", 0xFFFFFF));

    private TextParserUtils() {
    }

    /**
     * An empty text with one sibling per run of equally styled characters. Unknown tags, and
     * closing tags with nothing open to close, stay in the text as written.
     */
    public static class_2561 formatText(String input) {
        class_5250 out = class_2561.method_43473();
        List<String> open = new ArrayList<>();
        List<class_2583> before = new ArrayList<>();
        class_2583 style = class_2583.field_24360;
        Matcher m = TAG.matcher(input);
        int last = 0;
        while (m.find()) {
            String name = m.group(2).toLowerCase(Locale.ROOT);
            name = ALIASES.getOrDefault(name, name);
            class_2583 next;
            if (m.group(1).isEmpty()) {
                next = name.equals("reset") ? class_2583.field_24360 : apply(style, name);
                if (next == null) continue;
            } else {
                // Closing a tag also closes every tag opened after it.
                int at = name.isEmpty() ? open.size() - 1 : open.lastIndexOf(name);
                if (at < 0) continue;
                next = before.get(at);
                open.subList(at, open.size()).clear();
                before.subList(at, before.size()).clear();
            }
            append(out, input.substring(last, m.start()), style);
            last = m.end();
            if (name.equals("reset")) {
                open.clear();
                before.clear();
            } else if (m.group(1).isEmpty()) {
                open.add(name);
                before.add(style);
            }
            style = next;
        }
        append(out, input.substring(last), style);
        return out;
    }

    private static class_2583 apply(class_2583 style, String name) {
        if (COLORS.containsKey(name)) return style.method_36139(COLORS.get(name));
        if (name.startsWith("#")) return style.method_36139(Integer.parseInt(name.substring(1), 16));
        return switch (name) {
            case "bold" -> style.method_10982(true);
            case "italic" -> style.method_10978(true);
            case "underline" -> style.method_30938(true);
            default -> null;
        };
    }

    private static void append(class_5250 out, String text, class_2583 style) {
        if (!text.isEmpty()) out.method_10852(class_2561.method_43470(text).method_10862(style));
    }
}
