// Stand-in for Minecraft's TextRenderer (class_327): measures text as 6 pixels a character, 9 a line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** fontHeight */
    public final int field_2000 = 9;

    private final class_5225 textHandler = new class_5225(this);

    /** getTextHandler */
    public class_5225 method_27527() {
        return textHandler;
    }

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    /** getWidth(StringVisitable) */
    public int method_27525(class_5348 text) {
        return method_1727(class_5348.plain(text));
    }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * 6;
    }

    /** trimToWidth(String, width) */
    public String method_27523(String text, int width) {
        return method_27524(text, width, false);
    }

    /** trimToWidth(String, width, backwards) */
    public String method_27524(String text, int width, boolean backwards) {
        // Counts chars, not code points; the game trims by each glyph's own width.
        int keep = Math.max(0, Math.min(text.length(), width / 6));
        return backwards ? text.substring(text.length() - keep) : text.substring(0, keep);
    }

    /** wrapLines: breaks at spaces so each line fits the width */
    public List<class_5481> method_1728(class_5348 text, int width) {
        String all = class_5348.plain(text);
        List<class_5481> lines = new ArrayList<>();
        int perLine = Math.max(1, width / 6);
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // A word wider than the line stays whole here; the game's wrapping also splits it.
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(class_2561.method_43470(line.toString()).method_30937());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(class_2561.method_43470(line.toString()).method_30937());
        }
        return lines;
    }
}
