/*
 * Declares the backpack feature's two network payloads: Toggle carries one boolean, and Hidden
 * carries a list of player UUIDs. Each record pairs a fixed ID, named through BakumonCore.id, with
 * a codec built from its component accessor and canonical constructor, and method_56479 hands back
 * that ID.
 */
package dev.bakumon.core;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class BackpackPayloads {
	/**
	 * A private constructor stops instances of this class from being made outside it.
	 */
	private BackpackPayloads() {
	}

	public record Toggle(boolean hidden) implements class_8710 {
		public static final class_8710.class_9154<Toggle> ID = new class_8710.class_9154<>(BakumonCore.id("backpack_toggle"));
		public static final class_9139<class_9129, Toggle> CODEC =
				class_9139.method_56434(class_9135.field_48547, Toggle::hidden, Toggle::new);

		@Override
		public class_8710.class_9154<Toggle> method_56479() {
			return ID;
		}
	}

	public record Hidden(List<UUID> players) implements class_8710 {
		public static final class_8710.class_9154<Hidden> ID = new class_8710.class_9154<>(BakumonCore.id("backpack_hidden"));
		public static final class_9139<class_9129, Hidden> CODEC =
				class_9139.method_56434(class_4844.field_48453.method_56433(class_9135.method_58000(65536)), Hidden::players, Hidden::new);

		@Override
		public class_8710.class_9154<Hidden> method_56479() {
			return ID;
		}
	}
}
