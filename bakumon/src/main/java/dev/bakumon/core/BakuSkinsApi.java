package dev.bakumon.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class BakuSkinsApi {

    private BakuSkinsApi() {}

    public static boolean active() {
        return SkinService.active();
    }

    /** Mojang username → [value, signature], or null when no skin is found. */
    public static CompletableFuture<String[]> mojang(String name) {
        // Completes with null when SkinService yields no skin.
        return SkinService.mojang(name, true).thenApply(BakuSkinsApi::pair);
    }

    /** Skin URL → [value, signature]; variant defaults to classic. */
    public static CompletableFuture<String[]> url(String urlOrPage, String variant) {
        return SkinService.url(urlOrPage, variant == null ? "classic" : variant, false)
                .thenApply(BakuSkinsApi::pair);
    }

    /**
     * Returns null, not an empty array, when nothing is saved.
     */
    public static String[] saved(UUID uuid) {
        return pair(SkinService.saved(uuid));
    }

    /** Missing signature becomes an empty string. */
    private static String[] pair(SkinService.Skin skin) {
        return skin == null ? null : new String[]{skin.value(),
                skin.signature() == null ? "" : skin.signature()};
    }
}
