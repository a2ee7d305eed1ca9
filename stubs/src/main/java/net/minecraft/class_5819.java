// Stand-in for Minecraft's Random (class_5819): a seedable source of random numbers.
package net.minecraft;

public interface class_5819 {
    /** create */
    static class_5819 method_43047() {
        java.util.Random random = new java.util.Random();
        return random::nextDouble;
    }

    /** nextDouble */
    double method_43058();
}
