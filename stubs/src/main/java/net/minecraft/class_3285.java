// Stand-in for Minecraft's ResourcePackProvider (class_3285): hands the pack manager the profiles it offers.
package net.minecraft;

import java.util.function.Consumer;

public interface class_3285 {
    /** register */
    void method_14453(Consumer<class_3288> adder);
}
