// Stand-in for Brigadier's StringRange: a start and end index into the command text.
package com.mojang.brigadier.context;

/** The characters from {@code start} (inclusive) to {@code end} (exclusive). */
public record StringRange(int start, int end) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
