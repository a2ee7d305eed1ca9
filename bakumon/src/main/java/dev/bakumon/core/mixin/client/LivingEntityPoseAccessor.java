/*
 * Mixin accessor interface for three class_1309 fields, the leaning pitch pair and the fall-flying
 * tick counter, so callers can read and overwrite them through a cast.
 */
package dev.bakumon.core.mixin.client;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private leaning and fall-flying fields of living entities. */
@Mixin(class_1309.class)
public interface LivingEntityPoseAccessor {
    @Accessor("leaningPitch") float bakumon$leaningPitch();
    @Accessor("leaningPitch") void bakumon$setLeaningPitch(float v);
    @Accessor("lastLeaningPitch") float bakumon$lastLeaningPitch();
    @Accessor("lastLeaningPitch") void bakumon$setLastLeaningPitch(float v);
    /**
     * fallFlyingTicks is an int, unlike the two float pitch fields, so its pair uses int.
     */
    @Accessor("fallFlyingTicks") int bakumon$fallFlyingTicks();
    @Accessor("fallFlyingTicks") void bakumon$setFallFlyingTicks(int v);
}
