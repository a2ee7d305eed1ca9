package dev.bakumon.core.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.brigadier.StringReader;

import net.minecraft.class_2303;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Lets entity selectors such as {@code @e[name=…]} match nicknames:
 *  1. an unquoted value is read up to whitespace or a selector delimiter,
 *     instead of stopping at the first character vanilla doesn't allow
 *  2. the 16-character limit is raised to 24
 */
@Mixin(class_2303.class)
public abstract class EntitySelectorNameMixin {

	/**
	 * These characters end an unquoted name, in addition to whitespace. Quotes and brackets inside
	 * a name therefore cut it off.
	 */
	private static final String STOP = ",]}=[{\"'";

	/** An unquoted value runs until whitespace or a delimiter. */
	@WrapOperation(
			method = "readRegular",
			at = @At(value = "INVOKE", target = "Lcom/mojang/brigadier/StringReader;readString()Ljava/lang/String;", remap = false)
	)
	private String bakumonCore$nicknameWord(StringReader reader, Operation<String> original) {
		if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
			return original.call(reader); // quoted: the vanilla behavior, escapes and all
		}
		// The start is taken before the vanilla read, so the returned substring also covers the
		// characters vanilla consumed.
		int start = reader.getCursor();
		original.call(reader); // advances over the vanilla-allowed characters, value discarded
		while (reader.canRead() && !Character.isWhitespace(reader.peek()) && STOP.indexOf(reader.peek()) < 0) {
			reader.skip(); // then read the unquoted name as far as it goes
		}
		// Empty when the cursor already sits on whitespace or a delimiter.
		return reader.getString().substring(start, reader.getCursor());
	}

	/** The 16-character cap widened to 24. */
	@ModifyConstant(method = "readRegular", constant = @Constant(intValue = 16))
	private int bakumonCore$nicknameLength(int vanilla) {
		// Only the constant 16 in readRegular is replaced. Names of 17 to 24 characters now pass,
		// and 25 or more still hit the limit.
		return 24;
	}
}
