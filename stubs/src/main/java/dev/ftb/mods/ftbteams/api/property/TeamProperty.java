// Stand-in for FTB Teams' TeamProperty: a typed key for a team's property.
package dev.ftb.mods.ftbteams.api.property;

public final class TeamProperty<T> {
    private final String id;

    TeamProperty(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
