/*
 * Exposes class_3898's entityTrackers field, which maps entity ids to trackers, through a
 * generated accessor method.
 */
package dev.bakumon.core.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3898.class)
public interface ChunkLoadingManagerAccessor {

	/** Entity-id -> tracker map. */
	@Accessor("entityTrackers")
	Int2ObjectMap<?> bakumonCore$entityTrackers();
}
