/*
 * Keeps the set of players who hid the side HUD in a saved-data object fetched from the overworld
 * by load and dropped by unload; the command, hidden and set all reach it through the static state
 * field. set changes the set, calls method_80 only when membership actually changed, and sends a
 * Hidden packet when the client can receive one, otherwise telling the player to rejoin.
 */
package dev.bakumon.core;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * The per-player switch that hides the side HUD, toggled by the sidehud command and saved with the
 * overworld's saved data so a restart keeps the choice.
 */
public final class SideHud {
    /**
     * Null before load and after unload; hidden then reports false and set changes nothing and
     * returns 0.
     */
    private static State state;

    /** Tells the client whether the side HUD should be hidden. */
    public record Hidden(boolean hidden) implements class_8710 {
        public static final class_8710.class_9154<Hidden> ID = new class_8710.class_9154(BakumonCore.id("hud_hidden"));
        public static final class_9139<class_9129, Hidden> CODEC = class_9139.method_56434(class_9135.field_48547, Hidden::hidden, Hidden::new);

        @Override
        public class_8710.class_9154<Hidden> method_56479() {
            return ID;
        }
    }

    private static final class State extends class_18 {
        private static final class_18.class_8645<State> TYPE = new class_18.class_8645(State::new, State::fromNbt, null);
        private final Set<UUID> hidden = new HashSet<>();

        private static State fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
            State state = new State();
            // Each stored string is parsed back into a UUID; a malformed one is skipped instead of
            // failing the whole load.
            for (class_2520 element : nbt.method_10554("hidden", 8)) {
                try {
                    state.hidden.add(UUID.fromString(element.method_10714()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return state;
        }

        @Override
        public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
            class_2499 list = new class_2499();
            // UUIDs are stored in their string form, the form fromNbt parses back.
            hidden.forEach(id -> list.add(class_2519.method_23256(id.toString())));
            nbt.method_10566("hidden", list);
            return nbt;
        }
    }
    private SideHud() {
    }
    static void load(MinecraftServer server) {
        // Must run before the command or hidden are used, or state stays null.
        state = server.method_30002().method_17983().method_17924(State.TYPE, "bakumon_sidehud");
    }

    static void unload() {
        state = null;
    }

    static boolean hidden(UUID player) {
        return state != null && state.hidden.contains(player);
    }

    static LiteralArgumentBuilder<class_2168> command() {
        return class_2170.method_9247("sidehud")
                .executes(context -> set(context.getSource().method_9207(), !hidden(context.getSource().method_9207().method_5667())))
                .then(class_2170.method_9247("hide").executes(context -> set(context.getSource().method_9207(), true)))
                .then(class_2170.method_9247("show").executes(context -> set(context.getSource().method_9207(), false)));
    }

    private static int set(class_3222 player, boolean hide) {
        if (state == null) {
            return 0;
        }
        // add and remove return whether the set changed, so hiding twice calls method_80 only
        // once.
        if (hide ? state.hidden.add(player.method_5667()) : state.hidden.remove(player.method_5667())) {
            state.method_80();
        }
        // A player whose client cannot receive Hidden is still recorded, and when hiding the reply
        // asks them to rejoin.
        boolean instant = ServerPlayNetworking.canSend(player, Hidden.ID);
        if (instant) {
            ServerPlayNetworking.send(player, new Hidden(hide));
        }
        player.method_43496(class_2561.method_43470(hide
                ? "Side HUD hidden. /bakumon sidehud show brings it back." + (instant ? "" : " Rejoin to clear it from your screen.")
                : "Side HUD shown.").method_27692(class_124.field_1080));
        // Brigadier counts 1 as one success; the null-state path's 0 counts as failure.
        return 1;
    }
}
