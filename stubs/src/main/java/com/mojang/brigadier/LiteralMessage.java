// Stand-in for Brigadier's LiteralMessage: a Message holding a fixed string.
package com.mojang.brigadier;

/** A message that is just its string. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }
}
