package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.BattleLock;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cobblemon's {@code PartySendBinding} toggles the battle screen on press. While {@link BattleLock} holds and the battle
 * screen is open, that toggle is swallowed so the screen stays up.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.keybind.keybinds.PartySendBinding", remap = false)
public abstract class BattleToggleLockMixin {

  @Inject(method = "toggleBattleScreen", at = @At("HEAD"), cancellable = true, remap = false,
      require = 0)
  private void bakumon$stayInBattle(CallbackInfo info) {
    // Read at key-press time. A null screen means nothing is open, so the toggle is allowed.
    class_437 screen = class_310.method_1551().field_1755;
    // Matched by class-name suffix because BattleGUI is not compiled against. Any screen class
    // whose name ends in .BattleGUI counts.
    if (BattleLock.locked() && screen != null
        && screen.getClass().getName().endsWith(".BattleGUI")) {
      info.cancel();
    }
  }
}
