/*
 * After a class_3283 is constructed, checks whether any of its providers is a class_1065. If one
 * is, the provider set is replaced by a copy that also holds MemoryPack.PROVIDER.
 */
package dev.bakumon.core.mixin.client;

import dev.bakumon.core.client.cosmetics.MemoryPack;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1065;
import net.minecraft.class_3283;
import net.minecraft.class_3285;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the in-memory cosmetics pack provider to every pack manager whose providers
 * include a class_1065 provider; other pack managers stay untouched.
 */
@Mixin(class_3283.class)
public abstract class ResourcePackManagerMixin {
    @Shadow @Final @Mutable private Set<class_3285> field_14227;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bakumon$addCosmeticsPack(class_3285[] given, CallbackInfo info) {
        if (field_14227.stream().anyMatch(provider -> provider instanceof class_1065)) {
            // The copy keeps the existing providers in order and appends the cosmetics provider.
            // If the provider is already there, the set is unchanged.
            Set<class_3285> all = new LinkedHashSet<>(field_14227);
            all.add(MemoryPack.PROVIDER);
            field_14227 = all;
        }
    }
}
