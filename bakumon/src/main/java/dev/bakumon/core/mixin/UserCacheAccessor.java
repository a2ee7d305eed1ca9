package dev.bakumon.core.mixin;

import java.util.Map;

import net.minecraft.class_3312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The players known to the server from the usercache. */
@Mixin(class_3312.class)
public interface UserCacheAccessor {

	/** name -> entry, the server's entire known player list. */
	@Accessor("byName")
	Map<String, ?> bakumonCore$byName();
}
