/*
 * Mixin accessor interface for the prevSpeed, speed and pos fields of class_8080; callers cast an
 * instance to this interface to read or overwrite them.
 */
package dev.bakumon.core.mixin.client;

import net.minecraft.class_8080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private walk fields of the limb animator. */
@Mixin(class_8080.class)
public interface LimbAnimatorAccessor {
    /**
     * Each field has a getter and a setter. Both use the same target name, and Mixin tells them
     * apart by signature.
     */
    @Accessor("prevSpeed") float bakumon$prevSpeed();
    @Accessor("prevSpeed") void bakumon$setPrevSpeed(float value);
    @Accessor("speed") float bakumon$speed();
    @Accessor("speed") void bakumon$setSpeed(float value);
    @Accessor("pos") float bakumon$pos();
    @Accessor("pos") void bakumon$setPos(float value);
}
