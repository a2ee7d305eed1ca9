package dev.bakumon.core.client.branding;

import dev.bakumon.core.BakumonCore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class Branding {
    public static final String MOD_ID = "bakumon-core";

    public static final class_2960 BACKGROUND = class_2960.method_60655(MOD_ID, "textures/gui/title/background.png");
    public static final class_2960 WORDMARK = class_2960.method_60655(MOD_ID, "textures/gui/title/wordmark.png");
    public static final class_2960 LOADING = class_2960.method_60655(MOD_ID, "textures/gui/title/loading.png");

    public static final class_2960 SERVER_ICON =
            class_2960.method_60655(MOD_ID, "textures/gui/title/server_icon_anim.png");
    private static final int ICON_FRAMES = 35;
    private static final int ICON_COLS = 6;
    private static final int ICON_CELL = 128;
    private static final long ICON_FRAME_MS = 100L;
    public static final class_2960 GLOBE = class_2960.method_60655(MOD_ID, "textures/gui/title/globe.png");

    static final int LABEL_MIN = 6;
    static final int LABEL_MAX = 72;

    public static final int SPLASH_BACKGROUND = 0x0B0B0E;
    public static final int SPLASH_BAR = 0xC7B3F0;

    /**
     * Only texture() reads and writes both sets.
     */
    private static final Map<class_2960, BrandTexture> TEXTURES = new HashMap<>();
    /**
     * An id lands here once and stays, so texture() returns null for it without retrying and the
     * warning is logged once per id.
     */
    private static final java.util.Set<class_2960> FAILED = new java.util.HashSet<>();

    private Branding() {
    }

    /** Registers the title-screen hooks and saves the branding prefs. */
    public static void register() {
        TitleScreenBranding.register();
        /* Resolve the branding prefs and save them, so their defaults get written out. */
        dev.bakumon.core.client.ClientPrefs.get().branding();
        dev.bakumon.core.client.ClientPrefs.get().save();
    }

    /** Master switch, read live; counts as on when the prefs can't be read. */
    public static boolean enabled() {
        try {
            return dev.bakumon.core.client.ClientPrefs.get().branding().enabled;
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static dev.bakumon.core.client.ClientPrefs.BrandingPrefs prefs() {
        return dev.bakumon.core.client.ClientPrefs.get().branding();
    }

    public static String windowTitle() {
        String title = prefs().windowTitle;
        return title == null || title.isBlank() ? "Bakumon: Play It Your Way!" : title;
    }

    public static String serverAddress() {
        String address = prefs().serverAddress;
        return address == null || address.isBlank() ? "play.brand-server.example" : address.trim();
    }

    /** The `bakumon-core:title_px<N>` font for a pixel size, clamped to
     *  {@value #LABEL_MIN}..{@value #LABEL_MAX}; odd sizes above 48 round up to even. */
    static class_2960 labelFont(int px) {
        int size = Math.max(LABEL_MIN, Math.min(LABEL_MAX, px));
        // labelFont(3) gives title_px6, 49 gives title_px50, 73 gives title_px72, and 47 stays
        // title_px47.
        if (size > 48 && (size % 2) == 1) {
            size += 1;
        }
        return class_2960.method_60655(MOD_ID, "title_px" + size);
    }

    public static String websiteUrl() {
        String url = prefs().websiteUrl;
        return url == null || url.isBlank() ? "https://brand-server.example" : url.trim();
    }

    public static String discordUrl() {
        String url = prefs().discordUrl;
        return url == null || url.isBlank() ? "https://discord.gg/example" : url.trim();
    }

    /** Cached, size-known load; an id that failed once is not retried. */
    static BrandTexture texture(class_2960 id) {
        BrandTexture texture = TEXTURES.get(id);
        if (texture == null && !FAILED.contains(id)) {
            try {
                // The image is read from the mod's own files through open(), not through the
                // resource manager.
                texture = new BrandTexture("assets/" + id.method_12836() + "/" + id.method_12832());
                class_310.method_1551().method_1531().method_4616(id, texture);
                // A width still at 0 after registration means the image was never read; this
                // counts as a failure, the same as an exception.
                if (texture.width() <= 0) {
                    throw new IllegalStateException("not loaded");
                }
                TEXTURES.put(id, texture);
            } catch (RuntimeException e) {
                FAILED.add(id);
                warn("texture " + id, e);
                return null;
            }
        }
        return texture;
    }

    /**
     * Draw a mod texture centred in the box. {@code cover} scales it to fill the box
     * and clips the overflow; otherwise the image fits inside it, never stretched.
     * Returns {@code false} when the texture is missing.
     */
    public static boolean drawImage(class_332 context, class_2960 id,
            float x, float y, float w, float h, boolean cover, float alpha) {
        BrandTexture texture = texture(id);
        if (texture == null) {
            return false;
        }
        int tw = texture.width();
        int th = texture.height();
        // For a 200x100 box and a 100x100 image, cover gives scale 2 (200x200, with 50 px clipped
        // above and below). Fit gives scale 1, centred with 50 px left and right.
        float scale = cover ? Math.max(w / tw, h / th) : Math.min(w / tw, h / th);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        if (cover) {
            // Cover: clip the overflow to the box.
            dev.bakumon.core.client.TabRenderer.clip(context, x, y, x + w, y + h);
        }
        context.method_51422(1f, 1f, 1f, alpha);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + (w - tw * scale) / 2f, y + (h - th * scale) / 2f, 0f);
        context.method_51448().method_22905(scale, scale, 1f);
        context.method_25290(id, 0, 0, 0f, 0f, tw, th, tw, th);
        context.method_51448().method_22909();
        // Reset to opaque white so later draws are not faded by this alpha.
        context.method_51422(1f, 1f, 1f, 1f);
        if (cover) {
            context.method_44380();
        }
        return true;
    }

    /** Does this address belong to the pack's official server? Port-agnostic. */
    public static boolean isBakumonServer(String address) {
        // With branding off, no address matches, which also stops MOTD cycling.
        if (address == null || !enabled()) {
            return false;
        }
        String host = address.trim().toLowerCase(java.util.Locale.ROOT);
        // "Host.Name:25565" becomes "host.name"; "::1" has several colons and is kept whole.
        int colon = host.lastIndexOf(':');
        // Strip a port only when the host is IPv4/hostname shaped; a bare IPv6
        // addr has several colons and stays whole.
        if (colon > 0 && host.indexOf(':') == colon) {
            host = host.substring(0, colon);
        }
        // Only a trailing numeric port is dropped, so both sides compare as bare lowercase hosts.
        String configured = serverAddress().toLowerCase(java.util.Locale.ROOT).replaceFirst(":\\d+$", "");
        return host.equals(configured)
                || host.equals("brand-server.example")
                || host.endsWith(".brand-server.example")
                || host.equals("192.168.254.144");
    }

    /** Draw the animated server icon from its sprite sheet. Returns true when drawn. */
    public static boolean drawServerIcon(class_332 context, int x, int y, int size) {
        BrandTexture texture = texture(SERVER_ICON);
        if (texture == null) {
            return false;
        }
        // The frame advances every 100 ms and wraps after 35 frames (3.5 s). Frame 13 sits in
        // column 1, row 2, at texture offset (128, 256).
        int frame = (int) ((class_156.method_658() / ICON_FRAME_MS) % ICON_FRAMES);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        context.method_25293(SERVER_ICON, x, y, size, size,
                (frame % ICON_COLS) * ICON_CELL, (frame / ICON_COLS) * ICON_CELL,
                ICON_CELL, ICON_CELL, texture.width(), texture.height());
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        return true;
    }

    static InputStream open(String path) throws IOException {
        java.nio.file.Path file = FabricLoader.getInstance().getModContainer(MOD_ID)
                .flatMap(container -> container.findPath(path))
                .orElseThrow(() -> new IOException("missing " + path + " in Bakumon Core"));
        return java.nio.file.Files.newInputStream(file);
    }

    static void warn(String what, Throwable error) {
        // Only error.toString() is logged, without a stack trace.
        BakumonCore.LOGGER.warn("Branding: {} failed, using vanilla: {}", what, error.toString());
    }
}
