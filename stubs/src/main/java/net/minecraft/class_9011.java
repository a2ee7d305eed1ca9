// Stand-in for Minecraft's ScoreboardEntry (class_9011): one line of a sidebar.
package net.minecraft;

public record class_9011(String owner, int value, boolean hidden) {
    /** hidden */
    public boolean method_55385() {
        return hidden;
    }
}
