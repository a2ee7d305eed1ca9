// Stand-in for Brigadier's Message: a piece of text that can be shown to a user.
package com.mojang.brigadier;

/** Anything with a plain string form; Minecraft's Text implements it. */
public interface Message {
    String getString();
}
