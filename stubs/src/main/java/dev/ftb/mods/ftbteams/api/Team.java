// Stand-in for FTB Teams' Team: a party with a stable id, short name, display name, colour and members.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3222;

public final class Team {
    private final String shortName;
    private final UUID id;
    private final Integer color;
    private final List<String> members;
    private final Map<TeamProperty<?>, Object> properties;

    Team(String shortName, String displayName, Integer color, List<String> members) {
        this.shortName = shortName;
        // Derived from the name, so the id stays the same from one start to the next.
        this.id = UUID.nameUUIDFromBytes(("ftbteams:" + shortName).getBytes(StandardCharsets.UTF_8));
        this.color = color;
        this.members = members;
        this.properties = Map.of(TeamProperties.DISPLAY_NAME, displayName);
    }

    public UUID getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    /** The display name, in the team's colour. */
    public class_2561 getName() {
        class_2583 style = color == null ? class_2583.field_24360 : class_2583.field_24360.method_36139(color);
        return class_2561.method_43470(getProperty(TeamProperties.DISPLAY_NAME)).method_10862(style);
    }

    /** Every team read from teams.json is a party. */
    public boolean isPartyTeam() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(TeamProperty<T> property) {
        return (T) properties.get(property);
    }

    boolean hasMember(class_3222 player) {
        return members.stream().anyMatch(m -> m.equalsIgnoreCase(player.method_5845()) || m.equalsIgnoreCase(player.method_7334().getName()));
    }
}
