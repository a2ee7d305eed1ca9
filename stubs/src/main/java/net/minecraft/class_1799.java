// Stand-in for Minecraft's ItemStack (class_1799): an item and a count.
package net.minecraft;

public class class_1799 {
    private int count;

    public class_1799(int count) {
        this.count = count;
    }

    /** getCount */
    public int method_7947() {
        return count;
    }

    /** hashCode(ItemStack) */
    public static int method_57355(class_1799 stack) {
        return stack == null ? 0 : 31 * stack.getClass().hashCode();
    }
}
