/*
 * Carries the player metadata list from server to client: the list codec applies Entry.CODEC to
 * each player in turn, and each Entry writes its seven fields as a plain sequence with no field
 * tags, so both ends must share exactly this layout.
 */
package dev.bakumon.core;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The server-to-client list of Bakumon player metadata: name, power, badges and team, one entry per
 * player (at most 1024).
 */
public record PlayerMetaPayload(List<PlayerMetaPayload.Entry> players) implements class_8710 {
    public static final class_8710.class_9154<PlayerMetaPayload> ID = new class_8710.class_9154<>(BakumonCore.id("player_meta"));

    /** One player's metadata. */
    public record Entry(UUID uuid, String name, int power, String badges, String teamLabel, int teamColor, String sortTeam) {
        static final class_9139<class_9129, Entry> CODEC = class_9139.method_56438(Entry::encode, Entry::decode);

        /**
         * Reads fields in the same order and with the same codec arguments that encode writes
         * them: uuid, name, power, badges, teamLabel, teamColor, sortTeam; changing one side alone
         * shifts every later field.
         */
        private static Entry decode(class_9129 buf) {
            return new Entry(class_4844.field_48453.decode(buf),
                    class_9135.method_56364(64).decode(buf), class_9135.field_48550.decode(buf),
                    class_9135.method_56364(32).decode(buf), class_9135.method_56364(64).decode(buf),
                    class_9135.field_49675.decode(buf), class_9135.method_56364(64).decode(buf));
        }

        private static void encode(Entry entry, class_9129 buf) {
            class_4844.field_48453.encode(buf, entry.uuid());
            class_9135.method_56364(64).encode(buf, entry.name());
            class_9135.field_48550.encode(buf, entry.power());
            class_9135.method_56364(32).encode(buf, entry.badges());
            class_9135.method_56364(64).encode(buf, entry.teamLabel());
            class_9135.field_49675.encode(buf, entry.teamColor());
            class_9135.method_56364(64).encode(buf, entry.sortTeam());
        }
    }

    /**
     * Wraps Entry.CODEC in the list codec bounded at 1024 and maps the payload through its players
     * accessor and constructor.
     */
    public static final class_9139<class_9129, PlayerMetaPayload> CODEC = class_9139.method_56434(
            Entry.CODEC.method_56433(class_9135.method_58000(1024)), PlayerMetaPayload::players,
            PlayerMetaPayload::new);

    @Override
    public class_8710.class_9154<PlayerMetaPayload> method_56479() {
        return ID;
    }
}
