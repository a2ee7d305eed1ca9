// Stand-in for EMI's Comparison: how two stacks of one item are told apart.
package dev.emi.emi.api.stack;

public final class Comparison {
    private static final Comparison COMPARE_COMPONENTS = new Comparison("components");
    private final String name;

    private Comparison(String name) {
        this.name = name;
    }

    /** Stacks differ when their components differ. */
    public static Comparison compareComponents() {
        return COMPARE_COMPONENTS;
    }

    @Override
    public String toString() {
        return "Comparison[" + name + "]";
    }
}
