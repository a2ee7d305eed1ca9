// Stand-in for Minecraft's ScoreboardDisplaySlot (class_8646): only the sidebar slots.
package net.minecraft;

public enum class_8646 {
    /** SIDEBAR */
    field_45157;

    /** fromFormatting: the team-coloured sidebar slot; none here. */
    public static class_8646 method_52622(class_124 formatting) {
        return null;
    }
}
