// Stand-in for EMI's EmiStackProvider: tells EMI which stack is under the cursor on a kind of screen.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.class_437;

@FunctionalInterface
public interface EmiStackProvider<T extends class_437> {
    /** The stack at the point, or null. */
    EmiStack getStackAt(T screen, int x, int y);
}
