package dev.bakumon.core.mixin.client;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_637;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds nicknames to the player names offered for command-argument tab completion. A pool entry of the form {@code @<name>}
 * is a nickname: it is offered with the leading '@' stripped, so it completes like a real name. Other entries are left
 * untouched.
 */
@Mixin(class_637.class)
public abstract class CommandNameSuggestMixin {

  @Shadow
  @Final
  private Set<String> field_39794;

  @Inject(method = "getPlayerNames", at = @At("RETURN"), cancellable = true)
  private void bakumonCore$addNicknames(CallbackInfoReturnable<Collection<String>> cir) {
    // Created lazily, so the original collection is returned untouched when no nickname entry
    // exists.
    Set<String> out = null;
    for (String name : this.field_39794) {
      // Length above 1 skips a bare "@", which would otherwise complete to an empty name.
      if (name.length() > 1 && name.charAt(0) == '@') {
        if (out == null) {
          // LinkedHashSet keeps the original order, appends nicknames after it, and drops a
          // nickname equal to a name already present.
          out = new LinkedHashSet<>(cir.getReturnValue());
        }
        out.add(name.substring(1));
      }
    }
    if (out != null) {
      cir.setReturnValue(out);
    }
  }
}
