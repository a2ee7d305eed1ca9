package dev.bakumon.core;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Server-to-client: the extra tab list content — small panels with players and labels, a queue count, event lines,
 * server performance numbers and the Discord footer line, in a single payload.
 */
public record TabExtrasPayload(
        List<Panel> panels,
        int queued,
        List<Event> events,
        int tps10, // TPS × 10
        int mspt10, // MSPT × 10
        int ramUsedMb,
        int ramMaxMb,
        String discord // the server's Discord line for the tab footer
) implements class_8710 {

    public static final class_8710.class_9154<TabExtrasPayload> ID = new class_8710.class_9154<>(BakumonCore.id("tab_extras"));

    /**
     * The encoder and decoder must write and read the fields in the same order with the same
     * codecs, or every later field is misread. The decoder reads them in constructor order. tps10
     * and mspt10 carry one decimal as an int, e.g. 19.5 TPS is sent as 195.
     */
    public static final class_9139<class_9129, TabExtrasPayload> CODEC = class_9139.method_56438(
            (value, buf) -> {
                Panel.CODEC.method_56433(class_9135.method_58000(8)).encode(buf, value.panels());
                class_9135.field_48550.encode(buf, value.queued());
                Event.CODEC.method_56433(class_9135.method_58000(8)).encode(buf, value.events());
                class_9135.field_49675.encode(buf, value.tps10());
                class_9135.field_49675.encode(buf, value.mspt10());
                class_9135.field_49675.encode(buf, value.ramUsedMb());
                class_9135.field_49675.encode(buf, value.ramMaxMb());
                class_9135.method_56364(64).encode(buf, value.discord());
            },
            buf -> new TabExtrasPayload(
                    Panel.CODEC.method_56433(class_9135.method_58000(8)).decode(buf),
                    class_9135.field_48550.decode(buf),
                    Event.CODEC.method_56433(class_9135.method_58000(8)).decode(buf),
                    class_9135.field_49675.decode(buf),
                    class_9135.field_49675.decode(buf),
                    class_9135.field_49675.decode(buf),
                    class_9135.field_49675.decode(buf),
                    class_9135.method_56364(64).decode(buf)
            )
    );

    @Override
    public class_8710.class_9154<TabExtrasPayload> method_56479() {
        return ID;
    }

    /** One tab panel: a corner, a titled entry block, and the players and labels it lists. */
    public record Panel(String corner, String title, int color, boolean dot, List<UUID> players, List<String> labels) {
        /**
         * Codec fields must follow the record's component order, since Panel::new takes the
         * decoded values positionally. The string limits here must match what the sender builds.
         */
        static final class_9139<class_9129, Panel> CODEC = class_9139.method_58025(
                class_9135.method_56364(16), Panel::corner,
                class_9135.method_56364(64), Panel::title,
                class_9135.field_49675, Panel::color,
                class_9135.field_48547, Panel::dot,
                class_4844.field_48453.method_56433(class_9135.method_58000(256)), Panel::players,
                class_9135.method_56364(64).method_56433(class_9135.method_58000(256)), Panel::labels,
                Panel::new
        );
    }

    /** One event line: a title, its text and a color. */
    public record Event(String title, String text, int color) {
        /**
         * Same rule as Panel: codec order equals the component order of title, text and color.
         */
        static final class_9139<class_9129, Event> CODEC = class_9139.method_56436(
                class_9135.method_56364(64), Event::title,
                class_9135.method_56364(256), Event::text,
                class_9135.field_49675, Event::color,
                Event::new
        );
    }
}
