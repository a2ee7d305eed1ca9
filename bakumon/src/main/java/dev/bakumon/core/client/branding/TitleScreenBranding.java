package dev.bakumon.core.client.branding;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1041;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_407;
import net.minecraft.class_412;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_5250;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.class_7077;
import net.minecraft.class_7919;
import net.minecraft.class_8662;

/**
 * Replaces the title screen's buttons with a primary Play button beside a multiplayer globe, and
 * a column below it: Discord, Website, Singleplayer, Settings, Mods and Quit (each vanilla one only
 * when present).
 *
 * <p>The layout is computed in framebuffer pixels from a reference frame of
 * {@value #REF_HEIGHT} px height and mapped back to gui coordinates by the buttons themselves.
 */
public final class TitleScreenBranding {
    /**
     * Event phase for this handler; register() orders it after the default phase.
     */
    private static final class_2960 LATE = class_2960.method_60655("bakumon-core", "branding");

    /** The reference design's width. */
    static final double REF_WIDTH = 960.0;

    /** The reference design's height; the frame's scale follows it. */
    static final double REF_HEIGHT = 540.0;

    /** Below this width the frame scales with the width instead of the height. */
    static final double REF_MIN_WIDTH = 720;

    /**
     * Wordmark top and width in reference px; drawBackground multiplies both by the frame scale.
     */
    static final double WORDMARK_Y = 60;
    static final double WORDMARK_WIDTH = 480;

    /** Top edge of the Play row in the reference design. */
    static final double COLUMN_Y = 228;

    /**
     * Multiplied by BUTTON_SCALE as well as the frame scale, then widened if the label does not
     * fit.
     */
    static final double PLAY_WIDTH = 172;

    static final double PLAY_HEIGHT = 24;
    /**
     * At frame scale 2 this becomes round(14.4 * 2.6) = 37 framebuffer px.
     */
    static final double PLAY_LABEL = 14.4;

    /** Extra scale applied to every button on top of the frame's scale. */
    static final double BUTTON_SCALE = 1.3;

    /**
     * Column button sizes in reference px. When scaled, border, shadow and gap are kept at 1 px or
     * more.
     */
    static final double BUTTON_WIDTH = 150;
    static final double BUTTON_HEIGHT = 20;
    static final double GAP = 4;
    static final double LABEL = 12;
    static final double BORDER = 1;
    static final double SHADOW = 2;

    /** Horizontal label padding on each side of a button, at reference scale. */
    static final double LABEL_PADDING = 12;

    private TitleScreenBranding() {
    }

    static void register() {
        // Runs after the default phase so other mods' title screen widgets are already there.
        ScreenEvents.AFTER_INIT.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
        ScreenEvents.AFTER_INIT.register(LATE, (client, screen, width, height) -> {
            if (!(screen instanceof class_442 titleScreen) || !active()) {
                return;
            }
            // A layout failure is logged, not rethrown; widgets changed before the failure stay
            // changed.
            try {
                arrange(client, titleScreen);
            } catch (RuntimeException e) {
                Branding.warn("title screen layout", e);
            }
        });
    }

    /**
     * Whether the title screen should be branded at all right now.
     */
    public static boolean active() {
        // All three must hold. Without the background texture the branded buttons would have no
        // artwork behind them.
        return Branding.enabled()
                && !class_310.method_1551().method_1530()
                && Branding.texture(Branding.BACKGROUND) != null;
    }

    /** The artwork's destination rect, as {@code {dx, dy, scale}}: scaled to cover the window,
     * centred. */
    static double[] art(int width, int height, int iw, int ih) {
        // Cover fit: the larger ratio fills both axes and crops the other. A 1920x1080 window over
        // a 1000x1000 image gives s = 1.92, dx = 0, dy = -420.
        double s = Math.max(width / (double) iw, height / (double) ih);
        double dx = (width - iw * s) / 2, dy = (height - ih * s) / 2;
        return new double[]{dx, dy, s};
    }

    /** The reference frame in framebuffer px, as {@code {scale, dy}}: scaled by height, or by
     * width below {@value #REF_MIN_WIDTH} reference px, and centred vertically. */
    static double[] frame(int width, int height) {
        // A 1920x1080 window gives s = min(2.0, 2.67) = 2.0 with dy = 0. A 1280x1080 window gives
        // s = 1.78 with dy = (1080 - 960) / 2 = 60.
        double s = Math.min(height / REF_HEIGHT, width / REF_MIN_WIDTH);
        double dy = (height - REF_HEIGHT * s) / 2;
        return new double[]{s, dy};
    }

    /**
     * Draws the artwork and the wordmark and returns whether it did; callers fall back to
     * vanilla's logo/panorama when it did not.
     */
    public static boolean drawBackground(class_332 context, int width, int height, float alpha) {
        if (!drawArt(context, width, height, alpha)) {
            return false;
        }

        // Wordmark centred horizontally, placed in the same frame as the buttons.
        RenderSystem.enableBlend();
        context.method_51422(1f, 1f, 1f, alpha);
        BrandTexture wordmark = Branding.texture(Branding.WORDMARK);
        if (wordmark != null) {
            class_1041 window = class_310.method_1551().method_22683();
            double guiScale = window.method_4495();
            double[] frame = frame(window.method_4489(), window.method_4506());
            double scale = frame[0];
            // The frame is in framebuffer px, but this context draws in gui px, hence the division
            // by the gui scale.
            double wordmarkWidth = WORDMARK_WIDTH * scale / guiScale;
            double wordmarkLeft = width / 2.0 - wordmarkWidth / 2.0;
            double wordmarkTop = (frame[1] + WORDMARK_Y * scale) / guiScale;
            // The scale is derived from the width alone, so the height follows the texture's
            // aspect ratio.
            drawScaled(context, Branding.WORDMARK, wordmarkLeft, wordmarkTop,
                    wordmarkWidth / wordmark.width(), wordmark.width(), wordmark.height());
        }
        context.method_51422(1f, 1f, 1f, 1f);
        return true;
    }

    /**
     * The artwork alone over a black fill, without the wordmark.
     */
    static boolean drawArt(class_332 context, int width, int height, float alpha) {
        BrandTexture background = Branding.texture(Branding.BACKGROUND);
        if (background == null) {
            return false;
        }
        // The artwork covers the whole window, so the black shows only where the art is
        // transparent or faded by alpha.
        context.method_25294(0, 0, width, height, 0xFF000000);
        RenderSystem.enableBlend();
        context.method_51422(1f, 1f, 1f, alpha);
        double[] art = art(width, height, background.width(), background.height());
        drawScaled(context, Branding.BACKGROUND, art[0], art[1], art[2],
                background.width(), background.height());
        context.method_51422(1f, 1f, 1f, 1f);
        return true;
    }

    private static void drawScaled(class_332 context, class_2960 texture, double left, double top,
                                   double scale, int width, int height) {
        context.method_51448().method_22903();
        context.method_51448().method_22904(left, top, 0.0);
        context.method_51448().method_22905((float) scale, (float) scale, 1f);
        context.method_25290(texture, 0, 0, 0f, 0f, width, height, width, height);
        context.method_51448().method_22909();
    }

    /** Swaps the vanilla buttons for styled ones and stacks the remaining visible widgets below
     * the column. */
    private static void arrange(class_310 client, class_442 screen) {
        // The wordmark is required here too; without it the buttons stay vanilla even though
        // active() holds.
        if (Branding.texture(Branding.BACKGROUND) == null || Branding.texture(Branding.WORDMARK) == null) {
            return;
        }
        List<class_339> buttons = Screens.getButtons(screen);
        class_339 singleplayer = null;
        class_339 multiplayer = null;
        class_339 options = null;
        class_339 quit = null;
        class_339 mods = null;
        List<class_339> remove = new ArrayList<>();
        List<class_339> extras = new ArrayList<>();
        for (class_339 button : buttons) {
            // Labels that are not translatable give an empty key and fall through to the default
            // case.
            String key = key(button.method_25369());
            if (button instanceof class_7077) {
                // Text-link widgets stay where they are.
                continue;
            }
            if (key.startsWith("fancymenu.widgetified_screens.title_screen.")) {
                // FancyMenu's logo, splash and Realms notification go; its other widgets stay put.
                if (key.endsWith(".logo") || key.endsWith(".splash")
                        || key.endsWith(".realmsnotification")) {
                    remove.add(button);
                }
                continue;
            }
            switch (key) {
                case "menu.singleplayer" -> singleplayer = button;
                case "menu.multiplayer" -> multiplayer = button;
                case "menu.options" -> options = button;
                case "menu.quit" -> quit = button;
                case "modmenu.title" -> mods = button;
                case "menu.online" -> remove.add(button);
                default -> {
                    // Only language and accessibility widgets of this type are removed; others of
                    // the type fall through as extras.
                    if (button instanceof class_8662 && (key.contains("language") || key.contains("accessibility"))) {
                        remove.add(button);
                    } else if (mods == null
                            && button.getClass().getName().startsWith("com.terraformersmc.modmenu")) {
                        mods = button;
                    } else if (button.field_22764) {
                        extras.add(button);
                    }
                }
            }
        }
        // Found vanilla buttons are removed even when they are not pressable, in which case they
        // get no styled replacement.
        for (class_339 superseded : new class_339[]{singleplayer, multiplayer, options, quit, mods}) {
            if (superseded != null) remove.add(superseded);
        }
        // The list from Screens.getButtons is the screen's own, so removing from it removes the
        // widgets from the screen.
        buttons.removeAll(remove);

        String server = Branding.serverAddress();
        // Play and the globe share vanilla's multiplayer state.
        boolean primaryReady = multiplayer == null || multiplayer.field_22763;
        StyledButton hero = new StyledButton(class_2561.method_43470("Play on Bakumon"), StyledButton.Kind.PRIMARY,
                null, b -> join(client, screen, server));
        hero.field_22763 = primaryReady;
        hero.method_47400(primaryReady
                ? tip("Your Pokémon are waiting!", "Joins " + server)
                : tip("Multiplayer is disabled", null));

        // multiplayer is reassigned in the loop, so the lambda needs this effectively final copy.
        class_339 multiplayerButton = multiplayer;
        StyledButton globe = new StyledButton(class_2561.method_43471("menu.multiplayer"),
                StyledButton.Kind.SECONDARY, Branding.GLOBE, b -> {
            // Open the server list through vanilla's button when there is one.
            if (multiplayerButton instanceof class_4264 pressable) {
                pressable.method_25306();
            } else {
                client.method_1507(new class_500(screen));
            }
        });
        globe.field_22763 = primaryReady;
        globe.method_47400(tip("Visiting other servers? We'll keep your spot warm.", null));

        List<StyledButton> column = new ArrayList<>();
        StyledButton discord = new StyledButton(class_2561.method_43470("Discord"),
                StyledButton.Kind.DISCORD, null, b -> class_407.method_49623(screen, Branding.discordUrl()));
        discord.method_47400(tip("Events, trades and new friends.",
                "Opens " + Branding.discordUrl().replaceFirst("^https?://", "")));
        column.add(discord);

        StyledButton website = new StyledButton(class_2561.method_43470("Website"),
                StyledButton.Kind.WEBSITE, null, b -> class_407.method_49623(screen, Branding.websiteUrl()));
        website.method_47400(tip("News, leaderboards and guides.",
                "Opens " + Branding.websiteUrl().replaceFirst("^https?://", "") + " in your browser"));
        column.add(website);

        // Singleplayer asks for confirmation before running vanilla's action.
        if (singleplayer instanceof class_4264 pressable) {
            StyledButton button = new StyledButton(class_2561.method_43471("menu.singleplayer"),
                    StyledButton.Kind.SECONDARY, null,
                    b -> client.method_1507(new SingleplayerConfirmScreen(screen, pressable::method_25306)));
            button.field_22763 = singleplayer.field_22763;
            button.method_47400(tip("A quiet world just for you. The party's on the server, though!", null));
            column.add(button);
        }

        addSecondary(column, options, class_2561.method_43470("Settings"),
                StyledButton.Kind.SECONDARY,
                tip("Graphics, controls and sound.", null));
        addSecondary(column, mods, class_2561.method_43470("Mods"), StyledButton.Kind.SECONDARY,
                tip("Peek at everything that makes Bakumon tick.", null));
        addSecondary(column, quit, class_2561.method_43471("menu.quit"), StyledButton.Kind.SECONDARY,
                tip("Leaving already? Your team will miss you.", null));

        class_1041 window = client.method_22683();
        double guiScale = window.method_4495();
        int screenWidth = window.method_4489();
        int screenHeight = window.method_4506();
        double[] frame = frame(screenWidth, screenHeight);
        double columnDy = frame[1];
        double uiScale = frame[0];
        // The whole button group scales together.
        double buttonScale = uiScale * BUTTON_SCALE;
        // At frame scale 2, buttonScale is 2.6, giving border 3, shadow 5, gap 10 and labelPx 31.
        int border = Math.max(1, (int) Math.round(BORDER * buttonScale));
        int shadow = Math.max(1, (int) Math.round(SHADOW * buttonScale));
        int gap = Math.max(1, (int) Math.round(GAP * buttonScale));
        int labelPx = (int) Math.round(LABEL * buttonScale);
        int heroLabel = (int) Math.round(PLAY_LABEL * buttonScale);
        int labelPadding = (int) Math.round(LABEL_PADDING * buttonScale);
        int heroWidth = (int) Math.round(PLAY_WIDTH * buttonScale);
        int heroHeight = (int) Math.round(PLAY_HEIGHT * buttonScale);
        // Widen buttons whose label would not fit with padding on both sides.
        int heroFloor = (int) Math.ceil(StyledButton.labelWidth(class_2561.method_43470("Play on Bakumon"),
                heroLabel)) + 2 * labelPadding;
        heroWidth = Math.max(heroWidth, heroFloor);
        int buttonWidth = (int) Math.round(BUTTON_WIDTH * buttonScale);
        // The whole column shares one width, set by the widest label plus padding.
        for (StyledButton button : column) {
            int labelWidth = (int) Math.ceil(StyledButton.labelWidth(
                    button.method_25369(), labelPx));
            buttonWidth = Math.max(buttonWidth, labelWidth + 2 * labelPadding);
        }
        int buttonHeight = (int) Math.round(BUTTON_HEIGHT * buttonScale);

        // Play is centred with the globe to its right; the column is centred below.
        int y = (int) Math.round(columnDy + COLUMN_Y * uiScale);
        int heroX = (int) Math.round(screenWidth / 2.0 - heroWidth / 2.0);
        hero.place(guiScale, heroX, y, heroWidth, heroHeight, heroLabel, border, shadow);
        // The globe is square with side heroHeight and sits one gap right of Play. Play alone is
        // centred, so the pair leans right.
        globe.place(guiScale, heroX + heroWidth + gap, y, heroHeight, heroHeight, labelPx, border, shadow);
        buttons.add(hero);
        buttons.add(globe);
        y += heroHeight + gap;
        int x = (int) Math.round(screenWidth / 2.0 - buttonWidth / 2.0);
        for (StyledButton button : column) {
            button.place(guiScale, x, y, buttonWidth, buttonHeight, labelPx, border, shadow);
            buttons.add(button);
            y += buttonHeight + gap;
        }

        // Remaining visible widgets are stacked, centred, under the column in gui px.
        int guiY = (int) Math.ceil(y / guiScale);
        int guiWidth = (int) Math.ceil(screenWidth / guiScale);
        for (class_339 widget : extras) {
            // Integer halving in gui px; extras are spaced 2 gui px apart.
            widget.method_48229(guiWidth / 2 - widget.method_25368() / 2, guiY);
            guiY += widget.method_25364() + 2;
        }
    }

    private static void addSecondary(List<StyledButton> column, class_339 original, class_2561 label,
                                     StyledButton.Kind kind, class_7919 tooltip) {
        if (original instanceof class_4264 pressable) {
            StyledButton button = new StyledButton(label, kind, null, b -> pressable.method_25306());
            button.field_22763 = original.field_22763;
            button.method_47400(tooltip);
            column.add(button);
        }
    }

    private static class_7919 tip(String line, String detail) {
        class_5250 text = class_2561.method_43470(line);
        if (detail != null) {
            text.method_10852(class_2561.method_43470("\n" + detail)
                    .method_27692(class_124.field_1080));
        }
        return class_7919.method_47407(text);
    }

    private static String key(class_2561 text) {
        return text != null && text.method_10851() instanceof class_2588 translation
                ? translation.method_11022() : "";
    }

    /**
     * Connects to {@code address}; an invalid address opens the server list instead.
     */
    static void join(class_310 client, class_437 parent, String address) {
        if (!class_639.method_36224(address)) {
            Branding.warn("Play (invalid address " + address + ")", new IllegalArgumentException(address));
            client.method_1507(new class_500(parent));
            return;
        }
        // Prefer the saved server entry for this address when there is one.
        class_642 server = null;
        try {
            class_641 list = new class_641(client);
            list.method_2981();
            for (int i = 0; i < list.method_2984(); i++) {
                // An entry matches when its stored text, trimmed, equals the address ignoring
                // case; the first match wins.
                if (list.method_2982(i).field_3761.trim().equalsIgnoreCase(address)) {
                    server = list.method_2982(i);
                    break;
                }
            }
        } catch (RuntimeException e) {
            Branding.warn("server list lookup", e);
        }
        if (server == null) {
            String name = Branding.prefs().serverName;
            server = new class_642(name != null && !name.isBlank() ? name : "Bakumon",
                    address, class_642.class_8678.field_45611);
        }
        class_412.method_36877(parent, client, class_639.method_2950(address), server, false, null);
    }

}
