/*
 * Cancels five methods of the targeted screen at their start whenever its "tile" field reads null,
 * with every hook delegating to one shared guard. The guard uses a per-instance flag so the
 * deferred call through field_1724 is queued only the first time a null tile is seen; later calls
 * still cancel but queue nothing.
 */
package dev.bakumon.core.mixin.client;

import java.lang.reflect.Field;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the screen's init, tick and render work while its backing tile is missing, and asks the client
 * to close the screen once.
 */
@Pseudo
@Mixin(targets = "com.vsngarcia.fabric.client.gui.ElevatorScreen", remap = false)
public abstract class ElevatorScreenGuardMixin {
    /**
     * Set once the deferred call has been queued and never cleared, so repeated hook calls on the
     * same instance schedule it at most once.
     */
    @Unique
    private boolean bakumon$closing;

    @Inject(method = "method_25426", at = @At("HEAD"), cancellable = true, remap = false)
    private void bakumon$guardInit(final CallbackInfo ci) {
        bakumon$guard(ci);
    }

    @Inject(method = "method_37432", at = @At("HEAD"), cancellable = true, remap = false)
    private void bakumon$guardTick(final CallbackInfo ci) {
        bakumon$guard(ci);
    }

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true, remap = false)
    private void bakumon$guardRender(final net.minecraft.class_332 context, final int mouseX, final int mouseY, final float delta, final CallbackInfo ci) {
        bakumon$guard(ci);
    }

    @Inject(method = "method_2389", at = @At("HEAD"), cancellable = true, remap = false)
    private void bakumon$guardBackground(final net.minecraft.class_332 context, final float delta, final int mouseX, final int mouseY, final CallbackInfo ci) {
        bakumon$guard(ci);
    }

    @Inject(method = "method_2388", at = @At("HEAD"), cancellable = true, remap = false)
    private void bakumon$guardForeground(final net.minecraft.class_332 context, final int mouseX, final int mouseY, final CallbackInfo ci) {
        bakumon$guard(ci);
    }

    @Unique
    private void bakumon$guard(final CallbackInfo ci) {
        if (!bakumon$tileMissing()) {
            return;
        }
        // Cancelling at HEAD skips the whole original method body, so none of it runs while the
        // field is null.
        ci.cancel();
        if (!this.bakumon$closing) {
            this.bakumon$closing = true;
            final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            // The work is handed to execute instead of run inline, so it happens after the current
            // hook returns; the null check covers field_1724 being unset by then.
            client.execute(() -> {
                if (client.field_1724 != null) {
                    client.field_1724.method_7346();
                }
            });
        }
    }

    /** Reads the target screen's "tile" field reflectively; treats lookup failures as "not missing". */
    @Unique
    private boolean bakumon$tileMissing() {
        try {
            // getDeclaredField searches only the exact runtime class, so on a subclass without its
            // own "tile" this throws and the catch yields false.
            final Field tileField = this.getClass().getDeclaredField("tile");
            tileField.setAccessible(true);
            return tileField.get(this) == null;
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
