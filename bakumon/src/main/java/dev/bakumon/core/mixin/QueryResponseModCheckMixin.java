/*
 * Hooks both sides of the server-list status packet's JSON. When writing, if
 * ModCheckList.serverField() gives a value, the status becomes a JSON tree, the field is added and
 * the tree is written as one string. Otherwise, or on any runtime error, the vanilla encoding runs
 * instead. When reading, the string is parsed once to pick out the field, then the buffer is
 * rewound for the vanilla decoder.
 */
package dev.bakumon.core.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.bakumon.core.ModCheckList;
import dev.bakumon.core.ModCheckPing;

import net.minecraft.class_2540;
import net.minecraft.class_2924;
import net.minecraft.class_2926;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds a {@code bakumon_modpack} JSON field to the server-list status response
 * when writing it, and reads that field back when a status response is received.
 */
@Mixin(class_2924.class)
public abstract class QueryResponseModCheckMixin {

	@WrapOperation(
			method = "write",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/network/PacketByteBuf;encodeAsJson(Lcom/mojang/serialization/Codec;Ljava/lang/Object;)V")
	)
	private void bakumonCore$addModpack(
			class_2540 buf,
			Codec<Object> codec,
			Object value,
			Operation<Void> original
	) {
		String modpack = ModCheckList.serverField();
		if (modpack != null) {
			try {
				// getOrThrow raises on an encoding failure, and the catch below turns that into
				// the vanilla fallback.
				JsonElement statusJson = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
				String vanillaJson = statusJson.toString();
				// The length of the unmodified JSON is measured before addTo changes the tree.
				ModCheckList.addTo(statusJson, modpack, vanillaJson.length());
				buf.method_10814(statusJson.toString());
				// Returning here skips the original call, so the status is not written a second
				// time.
				return;
			} catch (RuntimeException e) {
				// fall back to the vanilla encoding
			}
		}

		original.call(buf, codec, value);
	}

	@WrapOperation(
			method = "<init>(Lnet/minecraft/network/PacketByteBuf;)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/network/PacketByteBuf;decodeAsJson(Lcom/mojang/serialization/Codec;)Ljava/lang/Object;")
	)
	private static Object bakumonCore$readModpack(
			class_2540 buf,
			Codec<Object> codec,
			Operation<Object> original
	) {
		String serverModpack = null;

		// Reading the string consumes buffer bytes, so the position is saved first to undo the
		// peek.
		int readerIndex = buf.readerIndex();
		try {
			JsonElement statusJson = JsonParser.parseString(buf.method_19772());
			// Only a JSON object under FIELD is kept, stored as its JSON text. Any other value, or
			// a missing field, leaves it null.
			if (statusJson.isJsonObject() && statusJson.getAsJsonObject().get(ModCheckList.FIELD) instanceof JsonObject field) {
				serverModpack = field.toString();
			}
		} catch (RuntimeException e) {
			// no readable JSON / field
		}

		buf.method_52988(readerIndex); // rewind so the vanilla decoder reads the same string
		Object result = original.call(buf, codec);

		// remember is called even when no field was found, in which case it is passed null.
		if (result instanceof class_2926 serverMetadata) {
			ModCheckPing.remember(serverMetadata, serverModpack);
		}

		return result;
	}
}
