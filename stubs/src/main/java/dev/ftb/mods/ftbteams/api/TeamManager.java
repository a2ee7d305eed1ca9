// Stand-in for FTB Teams' TeamManager: the parties of ftbteams/teams.json
// (team name -> {displayName, color: "#RRGGBB" or an int, members: [player names or UUIDs]}).
package dev.ftb.mods.ftbteams.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_3222;

public final class TeamManager {
    private final List<Team> teams = new ArrayList<>();

    TeamManager(Path file) {
        if (!Files.exists(file)) return;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
                JsonObject team = e.getValue().getAsJsonObject();
                List<String> members = new ArrayList<>();
                if (team.has("members")) team.getAsJsonArray("members").forEach(m -> members.add(m.getAsString()));
                String color = team.has("color") ? team.get("color").getAsString() : null;
                teams.add(new Team(e.getKey(), team.has("displayName") ? team.get("displayName").getAsString() : e.getKey(),
                        color == null ? null : Integer.decode(color.startsWith("#") ? "0x" + color.substring(1) : color), members));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The parties, in file order. */
    public Collection<Team> getTeams() {
        return teams;
    }

    /** The first party listing the player by name or UUID; empty for a player in no party. */
    public Optional<Team> getTeamForPlayer(class_3222 player) {
        return teams.stream().filter(team -> team.hasMember(player)).findFirst();
    }
}
