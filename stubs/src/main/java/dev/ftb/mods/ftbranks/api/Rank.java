// Stand-in for FTB Ranks' Rank: an id, name, power and permission nodes, held by players given it or meeting its condition.
package dev.ftb.mods.ftbranks.api;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import java.util.Map;
import net.minecraft.class_3222;

public final class Rank {
    private final RankManager manager;
    private final String id;
    private final String name;
    private final int power;
    final Map<String, JsonElement> permissions;
    /** "always", "op" or null (only players given the rank). */
    private final String condition;

    Rank(RankManager manager, String id, String name, int power, Map<String, JsonElement> permissions, String condition) {
        this.manager = manager;
        this.id = id;
        this.name = name;
        this.power = power;
        this.permissions = permissions;
        this.condition = condition;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPower() {
        return power;
    }

    /** Gives the player this rank; false when it was already given. */
    public boolean add(GameProfile profile) {
        return manager.setAdded(profile, id, true);
    }

    /** Takes the given rank away; false when it wasn't given. */
    public boolean remove(GameProfile profile) {
        return manager.setAdded(profile, id, false);
    }

    boolean holds(class_3222 player) {
        if ("always".equals(condition)) return true;
        // An op is a player whose ops.json level reaches the game's op command level, 2.
        if ("op".equals(condition)) return player.method_5682().commandSource(player).method_9259(2);
        return manager.addedIds(player.method_7334()).contains(id);
    }
}
