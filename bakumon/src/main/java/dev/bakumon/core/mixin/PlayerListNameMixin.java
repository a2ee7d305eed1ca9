package dev.bakumon.core.mixin;

import dev.bakumon.core.BakumonCoreMod;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The tab list shows the decorated name: {@code getPlayerListName} answers
 * {@link BakumonCoreMod#listName}, which TabService re-sends when it changes.
 */
@Mixin(class_3222.class)
public abstract class PlayerListNameMixin {

	/** Null from listName (tab feature off) leaves the game's own answer. */
	@Inject(method = "method_14206", at = @At("HEAD"), cancellable = true, remap = false)
	private void bakumonCore$listName(CallbackInfoReturnable<class_2561> cir) {
		class_2561 name = BakumonCoreMod.listName((class_3222) (Object) this);
		if (name != null) {
			cir.setReturnValue(name);
		}
	}
}
