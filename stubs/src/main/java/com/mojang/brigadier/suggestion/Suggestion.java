// Stand-in for Brigadier's Suggestion: one completion text and the range of input it replaces.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** Replacing {@code range} of the input with {@code text} completes it. */
public record Suggestion(StringRange range, String text) {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
