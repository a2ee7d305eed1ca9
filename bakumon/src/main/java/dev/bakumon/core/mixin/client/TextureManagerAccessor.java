/*
 * Mixin accessor that reads the texture manager's private textures map, keyed by identifier.
 */
package dev.bakumon.core.mixin.client;

import java.util.Map;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the texture manager's texture map. */
@Mixin(class_1060.class)
public interface TextureManagerAccessor {
    /**
     * The generated getter returns the field's own map reference.
     */
    @Accessor("textures")
    Map<class_2960, class_1044> bakumon$textures();
}
