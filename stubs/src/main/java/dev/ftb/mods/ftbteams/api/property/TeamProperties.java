// Stand-in for FTB Teams' TeamProperties: the property keys the project reads.
package dev.ftb.mods.ftbteams.api.property;

public final class TeamProperties {
    public static final TeamProperty<String> DISPLAY_NAME = new TeamProperty<>("display_name");

    private TeamProperties() {
    }
}
