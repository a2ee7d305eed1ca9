// Stand-in for Minecraft's Scoreboard (class_269): teams and their members.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamOf = new HashMap<>();
    /**
     * Nothing fills this or the entries map, so slot lookups give null and entry lists stay empty,
     * unlike Minecraft's scoreboard.
     */
    private final Map<class_8646, class_266> slots = new HashMap<>();
    private final Map<class_266, java.util.List<class_9011>> entries = new HashMap<>();

    /** getTeam */
    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    /** addTeam */
    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    /** addScoreHolderToTeam */
    public boolean method_1172(String holder, class_268 team) {
        class_268 old = teamOf.get(holder);
        if (old != null) method_1157(holder, old);
        teamOf.put(holder, team);
        return team.members.add(holder);
    }

    /** removeScoreHolderFromTeam */
    public void method_1157(String holder, class_268 team) {
        if (teamOf.get(holder) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.method_1197() + "'.");
        }
        teamOf.remove(holder);
        team.members.remove(holder);
    }

    /** getScoreHolderTeam */
    public class_268 method_1164(String holder) {
        return teamOf.get(holder);
    }

    /** getObjectiveForSlot */
    public class_266 method_1189(class_8646 slot) {
        return slots.get(slot);
    }

    /** getScoreboardEntries */
    public java.util.Collection<class_9011> method_1184(class_266 objective) {
        return entries.getOrDefault(objective, java.util.List.of());
    }
}
