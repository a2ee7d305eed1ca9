package dev.bakumon.core.mixin;

import io.github.kosmx.emotes.api.events.server.ServerEmoteAPI;
import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps emoting players still: they aren't pushed by collision with others,
 * and they don't push others either.
 */
@Mixin(class_1297.class)
public abstract class EmoteNoPushMixin {

	/** Don't change the velocity while an emote is playing. */
	@Inject(method = "pushAwayFrom", at = @At("HEAD"), cancellable = true)
	private void bakumonCore$noPushWhileEmoting(class_1297 other, CallbackInfo ci) {
		// The push is cancelled if either entity is emoting, so neither side of the pair is moved.
		if (emoting((class_1297) (Object) this) || emoting(other)) {
			ci.cancel();
		}
	}

	/** Whether the given entity is playing an emote at the moment. {@code false} if the
	 *  Emotecraft mod is not installed. */
	private static boolean emoting(class_1297 entity) {
		if (!(entity instanceof class_1657 player)) {
			return false;
		}
		// Emotecraft types are touched only inside this try. A missing or mismatched mod surfaces
		// here as a LinkageError, for example when the class can't be loaded, and is treated as
		// not emoting.
		try {
			if (player instanceof IEmotePlayerEntity emotes && emotes.isPlayingEmote()) {
				return true; // emote state known on the player itself
			}
			// Server side: ask the Emotecraft server API.
			return player instanceof class_3222
					&& ServerEmoteAPI.getPlayedEmote(player.method_5667()) != null;
		} catch (RuntimeException | LinkageError mismatch) {
			return false; // Emotecraft missing or incompatible -> don't touch
		}
	}

}
