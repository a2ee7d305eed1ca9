/*
 * Draws a confirm panel over the title art and places two buttons on it, with every size scaled
 * from the unit that TitleScreenBranding.frame returns for the window size. method_25426 measures
 * everything in window pixels and stores it in fields, and method_25420 reads those fields, so
 * layout must run before the first draw. Drawing undoes the GUI scale so the stored pixel values
 * line up with the buttons placed there. Play runs the given callback, and Back or closing the
 * screen reopens the parent.
 */
package dev.bakumon.core.client.branding;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The singleplayer confirm, drawn as a branded panel with a Play Singleplayer
 * and a Back button.
 */
final class SingleplayerConfirmScreen extends class_437 {
    private static final class_2561 QUESTION = class_2561.method_43470("Are you sure you want to play Singleplayer?");
    private static final class_2561 REASON =
            class_2561.method_43470("This pack was meant to be played on the official server!");

    private static final double PANEL_WIDTH = 460.0;
    private static final double PANEL_HEIGHT = 128.0;
    private static final double QUESTION_LABEL = 15.6;
    private static final double REASON_LABEL = 13.0;
    private static final double PANEL_PADDING = 20.0;
    private static final int PANEL_FACE = 0xF0191A1F;
    private static final int PANEL_EDGE = 0xFF34353D;
    private static final int PANEL_SHADOW = 0xD90C0E14;
    private static final int TEXT = 0xFFEFE8DA;
    private static final int MUTED = 0xFFB3AD9F;

    /**
     * The screen that Back or method_25419 returns to.
     */
    private final class_437 parent;
    private final Runnable playSingleplayer;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int border;
    private int shadow;
    private int questionPx;
    private int reasonPx;
    private float questionY;
    private float reasonY;

    SingleplayerConfirmScreen(class_437 parent, Runnable playSingleplayer) {
        super(QUESTION);
        this.parent = parent;
        this.playSingleplayer = playSingleplayer;
    }

    @Override
    protected void method_25426() {
        class_1041 window = field_22787.method_22683();
        double gui = window.method_4495();
        int screenWidth = window.method_4489();
        int screenHeight = window.method_4506();
        double unit = TitleScreenBranding.frame(screenWidth, screenHeight)[0];
        double buttonUnit = unit * TitleScreenBranding.BUTTON_SCALE;

        // Border and shadow use the button unit like the title buttons and never drop below 1
        // pixel, so they stay visible at small sizes.
        border = Math.max(1, (int) Math.round(TitleScreenBranding.BORDER * buttonUnit));
        shadow = Math.max(1, (int) Math.round(TitleScreenBranding.SHADOW * buttonUnit));
        int padding = (int) Math.round(PANEL_PADDING * unit);
        questionPx = (int) Math.round(QUESTION_LABEL * unit);
        reasonPx = (int) Math.round(REASON_LABEL * unit);
        panelW = (int) Math.round(PANEL_WIDTH * unit);
        // Shrinks each label one pixel at a time until it fits inside the panel less padding on
        // both sides, stopping at LABEL_MIN; at unit 1.0 the limit is 460 - 2*20 = 420.
        while (questionPx > Branding.LABEL_MIN && StyledButton.labelWidth(QUESTION, questionPx) > panelW - 2 * padding) {
            questionPx--;
        }
        while (reasonPx > Branding.LABEL_MIN && StyledButton.labelWidth(REASON, reasonPx) > panelW - 2 * padding) {
            reasonPx--;
        }
        panelH = (int) Math.round(PANEL_HEIGHT * unit);
        panelX = (screenWidth - panelW) / 2;
        panelY = (screenHeight - panelH) / 2;
        // At unit 1.0 questionPx rounds to 16 and reasonPx to 13, so questionY is panelY + 28 and
        // reasonY is 28 + 10.4 + 13 = panelY + 51.4.
        questionY = panelY + padding + questionPx * 0.5f;
        reasonY = questionY + questionPx * 0.65f + reasonPx * 1.0f;

        int buttonWidth = (int) Math.round(TitleScreenBranding.BUTTON_WIDTH * buttonUnit);
        int buttonHeight = (int) Math.round(TitleScreenBranding.BUTTON_HEIGHT * buttonUnit);
        int label = (int) Math.round(TitleScreenBranding.LABEL * buttonUnit);
        // The gap is twice the title screen's gap and at least 1 pixel.
        int gap = Math.max(1, (int) Math.round(TitleScreenBranding.GAP * buttonUnit * 2.0));

        StyledButton play = new StyledButton(class_2561.method_43470("Play Singleplayer"),
                StyledButton.Kind.SECONDARY, null, button -> playSingleplayer.run());
        StyledButton back = new StyledButton(class_2561.method_43470("Back"), StyledButton.Kind.PRIMARY,
                null, button -> this.method_25419());
        // Both buttons share one width, widened if needed so the longer "Play Singleplayer" label
        // fits with padding on each side.
        buttonWidth = Math.max(buttonWidth, (int) Math.ceil(
                StyledButton.labelWidth(play.method_25369(), label))
                + 2 * (int) Math.round(TitleScreenBranding.LABEL_PADDING * buttonUnit));
        int rowWidth = 2 * buttonWidth + gap;
        int x = (screenWidth - rowWidth) / 2;
        // The button row sits one padding above the panel's bottom edge and is centred on the
        // window.
        int y = panelY + panelH - padding - buttonHeight;
        play.place(gui, x, y, buttonWidth, buttonHeight, label, border, shadow);
        back.place(gui, x + buttonWidth + gap, y, buttonWidth, buttonHeight, label, border, shadow);
        this.method_37063(play);
        this.method_37063(back);
        this.method_48265(back);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Falls back to the vanilla background when the branded art can't be drawn.
        if (!TitleScreenBranding.drawArt(context, field_22789, field_22790, 1.0f)) {
            super.method_25420(context, mouseX, mouseY, delta);
        }
        context.method_25294(0, 0, field_22789, field_22790, 0x99000000);

        double gui = field_22787.method_22683().method_4495();
        context.method_51448().method_22903();
        // Scaling by 1/gui turns GUI units back into window pixels, the units the layout fields
        // were measured in.
        context.method_51448().method_22905((float) (1 / gui), (float) (1 / gui), 1f);
        // Shadow, edge and face are filled in that order so each covers the one before; the face
        // is inset by border, leaving the edge visible as a frame.
        context.method_25294(panelX + shadow, panelY + shadow,
                panelX + panelW + shadow, panelY + panelH + shadow, PANEL_SHADOW);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_EDGE);
        context.method_25294(panelX + border, panelY + border,
                panelX + panelW - border, panelY + panelH - border, PANEL_FACE);
        // The centre comes from the window's pixel width, not field_22789, because the matrix is
        // now in pixel units.
        float centerX = field_22787.method_22683().method_4489() / 2.0f;
        StyledButton.drawLabel(context, QUESTION, questionPx, centerX, questionY, TEXT);
        StyledButton.drawLabel(context, REASON, reasonPx, centerX, reasonY, MUTED);
        context.method_51448().method_22909();
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }
}
