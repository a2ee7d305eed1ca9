/*
 * Defines five UI network payload records: Open, Patch, Close, Action and Hello. Each record pairs
 * an ID built from BakumonCore.id with a codec for its single field, and its overridden method
 * returns that ID. Strings are length-capped: MAX for Open and Patch JSON, 16384 for Action, 128
 * for a Close screen name. Hello carries an int kit version.
 */
package dev.bakumon.core.ui;

import dev.bakumon.core.BakumonCore;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** 自定义 UI 网络包。JSON 经 UTF-8 字符串承载，2MB 上限。 */
public final class UiPayloads {
    /**
     * Private constructor, so the class is never instantiated and only holds nested records and
     * constants.
     */
    private UiPayloads() {
    }

    // 2MB 上限：Open 与 Patch 的 JSON 字符串共用此长度限制。
    private static final int MAX = 2_097_152;

    /**
     * Hello's int kit field carries a version number of this kind during the handshake.
     */
    public static final int KIT = 1; // ui kit 协议版本

    /** 打开 UI，携带 UI JSON。 */
    public record Open(String json) implements class_8710 {
        public static final class_8710.class_9154<Open> ID =
            new class_8710.class_9154<>(BakumonCore.id("ui_open"));
        /**
         * Builds the codec from a string codec capped at MAX, the json accessor for writing and
         * the constructor for reading.
         */
        public static final class_9139<class_9129, Open> CODEC =
            class_9139.method_56434(class_9135.method_56364(MAX), Open::json, Open::new);

        /**
         * Returns the shared static ID, so every Open instance maps to the ui_open identifier.
         */
        @Override public class_8710.class_9154<Open> method_56479() { return ID; }
    }

    /** 向已开 UI 下发 patch JSON。 */
    public record Patch(String json) implements class_8710 {
        public static final class_8710.class_9154<Patch> ID =
            new class_8710.class_9154<>(BakumonCore.id("ui_patch"));
        public static final class_9139<class_9129, Patch> CODEC =
            class_9139.method_56434(class_9135.method_56364(MAX), Patch::json, Patch::new);

        @Override public class_8710.class_9154<Patch> method_56479() { return ID; }
    }

    /** 关闭指定 screen。 */
    public record Close(String screen) implements class_8710 {
        public static final class_8710.class_9154<Close> ID =
            new class_8710.class_9154<>(BakumonCore.id("ui_close"));
        /**
         * Only a screen name is sent here, so the cap is 128 rather than MAX.
         */
        public static final class_9139<class_9129, Close> CODEC =
            class_9139.method_56434(class_9135.method_56364(128), Close::screen, Close::new);

        @Override public class_8710.class_9154<Close> method_56479() { return ID; }
    }

    /** 用户动作，携带 JSON。 */
    public record Action(String json) implements class_8710 {
        public static final class_8710.class_9154<Action> ID =
            new class_8710.class_9154<>(BakumonCore.id("ui_action"));
        /**
         * Action JSON has its own cap of 16384, well below MAX.
         */
        public static final class_9139<class_9129, Action> CODEC =
            class_9139.method_56434(class_9135.method_56364(16384), Action::json, Action::new);

        @Override public class_8710.class_9154<Action> method_56479() { return ID; }
    }

    /** 握手，回报 kit 版本。 */
    public record Hello(int kit) implements class_8710 {
        public static final class_8710.class_9154<Hello> ID =
            new class_8710.class_9154<>(BakumonCore.id("ui_hello"));
        /**
         * Hello uses an int codec, not a string codec, for its field.
         */
        public static final class_9139<class_9129, Hello> CODEC =
            class_9139.method_56434(class_9135.field_48550, Hello::kit, Hello::new);

        @Override public class_8710.class_9154<Hello> method_56479() { return ID; }
    }
}
