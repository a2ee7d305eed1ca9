package dev.bakumon.core;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Modpack check packets exchanged over the play connection.
 *
 * <p>Payloads are self-contained JSON strings so the shape can grow without changing the codec.</p>
 */
public final class ModCheckPayloads {
    private ModCheckPayloads() {
    }

    /** Client to server report. */
    public record Report(String json) implements class_8710 {
        public static final class_8710.class_9154<Report> ID = new class_8710.class_9154(BakumonCore.id("modcheck_report"));
        /**
         * The JSON string is capped at 256 * 1024 = 262,144 characters, and a longer report fails
         * to encode or decode.
         */
        public static final class_9139<class_9129, Report> CODEC =
                class_9139.method_56434(class_9135.method_56364(256 * 1024), Report::json, Report::new);

        @Override
        public class_8710.class_9154<Report> method_56479() {
            return ID;
        }
    }

    /** Server to client reply. */
    public record Result(String json) implements class_8710 {
        public static final class_8710.class_9154<Result> ID = new class_8710.class_9154(BakumonCore.id("modcheck_result"));
        /**
         * Same cap as the report, so either direction can carry a list of the same size.
         */
        public static final class_9139<class_9129, Result> CODEC =
                class_9139.method_56434(class_9135.method_56364(256 * 1024), Result::json, Result::new);

        @Override
        public class_8710.class_9154<Result> method_56479() {
            return ID;
        }
    }
}
