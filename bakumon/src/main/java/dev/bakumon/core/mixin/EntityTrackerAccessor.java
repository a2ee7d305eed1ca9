package dev.bakumon.core.mixin;

import java.util.Set;

import net.minecraft.class_3222;
import net.minecraft.class_5629;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The EntityTracker internals ({@code updateTrackedStatus}, {@code stopTracking}
 * and the listener set).
 */
@Mixin(targets = "net.minecraft.server.world.ServerChunkLoadingManager$EntityTracker")
public interface EntityTrackerAccessor {

	/** The observers of this entity. */
	@Accessor("listeners")
	Set<class_5629> bakumonCore$listeners();

	/** Stops tracking this entity for the player. */
	@Invoker("stopTracking")
	void bakumonCore$stopTracking(class_3222 player);

	/** Starts or stops tracking this entity for the player depending on whether it should see it. */
	@Invoker("updateTrackedStatus")
	void bakumonCore$updateTrackedStatus(class_3222 player);
}
