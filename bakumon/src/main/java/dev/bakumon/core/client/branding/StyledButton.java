package dev.bakumon.core.client.branding;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * A button drawn with plain rectangles in framebuffer pixels, showing either its label or a
 * tinted icon.
 */
final class StyledButton extends class_4185 {
    /** Edge colour of a focused, not hovered button. */
    private static final int FOCUS = 0xFFA996F0;

    /** Face colour of a disabled button. */
    private static final int DISABLED_FACE = 0xF02B2B32;

    /**
     * Label colour of a disabled button; it also tints a disabled button's icon, since the icon is
     * tinted with the label colour.
     */
    private static final int DISABLED_TEXT = 0xFF8A877F;

    /**
     * Distance in font pixels from the text origin down to the glyph baseline; together with
     * {@link #VISUAL_MIDDLE_EM} (the label's optical middle as a fraction of its pixel size) it
     * places the label vertically in its box.
     */
    private static final float BASELINE = 7f;
    private static final float VISUAL_MIDDLE_EM = 0.305f;

    /**
     * Every colour is ARGB and goes through alpha(), so the widget's own alpha fades all of them
     * together.
     */
    enum Kind {
        PRIMARY(0xFF5B3FC4, 0xFF8F78D9, 0xFF1B1440, 0xFF1B1440, 0xFF1B1440, 0xFFFFFFFF),
        SECONDARY(0xF0191A1F, 0xFF2C2E36, 0xFF34353D, 0xFFEFE8DA, 0xFF0C0E14, 0xFFEFE8DA),
        /** Social buttons wear their network's colour so the eye finds them by hue. */
        DISCORD(0xF0191A1F, 0xFF2C2E36, 0xFF5865F2, 0xFF8891F6, 0xFF0C0E14, 0xFFC8CDFF),
        WEBSITE(0xF0191A1F, 0xFF2C2E36, 0xFFAEF605, 0xFFD4FF6E, 0xFF0C0E14, 0xFFC4FA5A);

        final int face;
        /**
         * Drawn only on enabled buttons, as a strip one border thick along the inside of the top
         * edge.
         */
        final int highlight;
        final int edge;
        /** Hover changes the edge colour; the face stays the same. */
        final int edgeHover;
        /**
         * Drawn offset right and down by the shadow size, at 85% of this colour's alpha.
         */
        final int shadow;
        final int text;

        Kind(int face, int highlight, int edge, int edgeHover, int shadow, int text) {
            this.face = face;
            this.highlight = highlight;
            this.edge = edge;
            this.edgeHover = edgeHover;
            this.shadow = shadow;
            this.text = text;
        }
    }

    private final Kind kind;

    /**
     * When non-null the button draws this icon instead of its label; if the icon's texture is not
     * loaded, the face stays empty.
     */
    private final class_2960 icon;

    /**
     * Kept so that place() always styles from the label as given, whatever size the previous call
     * used.
     */
    private final class_2561 plainLabel;

    /**
     * Rect, label size, border and shadow are in framebuffer px and stay zero until place() runs.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int labelPx;
    private int border;
    private int shadow;

    /** Gui scale given at {@link #place} time; drawing undoes it to work in framebuffer px. */
    private double guiScale = 1;

    /** Labels with characters above U+017F keep the default font, scaled to the label size,
     * instead of the brand font. */
    private final boolean fallbackFont;

    StyledButton(class_2561 label, Kind kind, class_2960 icon, class_4185.class_4241 onPress) {
        // place() replaces this rect before the button is laid out.
        super(0, 0, 10, 10, label, onPress, field_40754);
        this.kind = kind;
        this.icon = icon;
        this.plainLabel = label;
        this.fallbackFont = label.getString().codePoints().anyMatch(c -> c > 383);
    }

    /** How wide {@code label} will draw at that label pixel size. */
    static float labelWidth(class_2561 label, int labelPx) {
        // Same test as the constructor's fallbackFont, so the measured width matches the width
        // drawn.
        if (label.getString().codePoints().anyMatch(c -> c > 383)) {
            // Fallback labels use the same factor the renderer applies: labelPx 14 gives 14 * 0.6
            // / 7 = 1.2 times the default-font width.
            return class_310.method_1551().field_1772.method_27527().method_27488(label)
                    * labelPx * 0.6f / BASELINE;
        }
        return class_310.method_1551().field_1772.method_27527().method_27488(styled(label, labelPx));
    }

    /**
     * Draws a label in the brand font, centred horizontally on {@code centerX} with its optical
     * middle on {@code centerY}.
     */
    static void drawLabel(class_332 context, class_2561 label, int labelPx,
                          float centerX, float centerY, int argb) {
        class_327 font = class_310.method_1551().field_1772;
        class_2561 text = styled(label, labelPx);
        float width = font.method_27527().method_27488(text);
        float textX = centerX - width / 2f;
        // For labelPx 16 this is centerY + 4.88 - 7, so the text origin sits 2.12 px above
        // centerY.
        float textY = centerY + VISUAL_MIDDLE_EM * labelPx - BASELINE;
        context.method_51448().method_22903();
        context.method_51448().method_46416(textX, textY, 0f);
        context.method_51439(font, text, 0, 0, argb, false);
        context.method_51448().method_22909();
    }

    private static class_2561 styled(class_2561 label, int labelPx) {
        return label.method_27661().method_10862(
                net.minecraft.class_2583.field_24360.method_27704(Branding.labelFont(labelPx)));
    }

    /** Rect in framebuffer px. */
    void place(double guiScale, int left, int top, int width, int height,
               int labelPx, int border, int shadow) {
        this.guiScale = guiScale;
        this.px = left;
        this.py = top;
        this.pw = width;
        this.ph = height;
        this.labelPx = labelPx;
        this.border = border;
        this.shadow = shadow;
        // Only brand-font labels get the size-specific style. The label is restyled on every call
        // because labelPx can change between layouts.
        method_25355(fallbackFont ? plainLabel : styled(plainLabel, labelPx));

        // The button's hit rect is in gui px, so round the framebuffer rect outward rather than
        // round each coordinate — rounding can shave a pixel off the far edge or flip a 0.5 tie.
        int guiLeft = (int) Math.floor(left / guiScale);
        int guiTop = (int) Math.floor(top / guiScale);
        method_55444((int) Math.ceil((left + width) / guiScale) - guiLeft,
                (int) Math.ceil((top + height) / guiScale) - guiTop, guiLeft, guiTop);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = field_22763 && method_49606();
        // Focus and hover are exclusive, so a hovered button shows its hover edge rather than
        // FOCUS.
        boolean focused = field_22763 && method_25370() && !hovered;

        // Hovering sinks the button by half its shadow.
        int press = hovered ? Math.max(1, shadow / 2) : 0;

        context.method_51448().method_22903();
        // Placed in framebuffer px, so undo the gui scale while drawing.
        context.method_51448().method_22905((float) (1.0 / guiScale), (float) (1.0 / guiScale), 1f);

        int left = px, top = py, width = pw, height = ph, b = border;
        context.method_25294(left + shadow, top + shadow, left + width + shadow, top + height + shadow,
                alpha(kind.shadow, 0.85f));

        // Only the face moves by press while the shadow stays put, so hovering narrows the visible
        // shadow.
        int gx = left + press;
        int gy = top + press;

        int edge = !field_22763 ? kind.edge
                : focused ? FOCUS : hovered ? kind.edgeHover : kind.edge;
        // The four edge strips leave a b-by-b square empty at each corner, which notches the
        // corners. The strips never overlap each other or the face.
        context.method_25294(gx + b, gy, gx + width - b, gy + b, alpha(edge, 1f));
        context.method_25294(gx + b, gy + height - b, gx + width - b, gy + height, alpha(edge, 1f));
        context.method_25294(gx, gy + b, gx + b, gy + height - b, alpha(edge, 1f));
        context.method_25294(gx + width - b, gy + b, gx + width, gy + height - b, alpha(edge, 1f));
        context.method_25294(gx + b, gy + b, gx + width - b, gy + height - b,
                alpha(field_22763 ? kind.face : DISABLED_FACE, 1f));
        if (field_22763) {
            context.method_25294(gx + b, gy + b, gx + width - b, gy + 2 * b,
                    alpha(kind.highlight, 1f));
        }

        int fg = alpha(field_22763 ? kind.text : DISABLED_TEXT, 1f);
        if (icon != null) {
            // The icon is square at 60% of the height: a height of 31 gives round(18.6) = 19.
            int size = Math.round(height * 0.6f);
            if (Branding.texture(icon) != null) {
                // Tint the icon with the label colour, so a disabled button dims it too.
                float r = ((fg >> 16) & 0xFF) / 255f;
                float g = ((fg >> 8) & 0xFF) / 255f;
                float bc = (fg & 0xFF) / 255f;
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                context.method_51422(r, g, bc, field_22765);
                drawIcon(context, gx + (width - size) / 2f, gy + (height - size) / 2f, size);
                // Resets the tint so later draws are not coloured.
                context.method_51422(1f, 1f, 1f, 1f);
            }
        } else {
            class_327 font = class_310.method_1551().field_1772;
            class_2561 text = method_25369();
            // Fallback-font labels are scaled down to the label size and centred on half the
            // glyph row; brand-font labels use the optical middle.
            float textScale = fallbackFont ? labelPx * 0.6f / BASELINE : 1f;
            float e = fallbackFont ? 3.5f : VISUAL_MIDDLE_EM * labelPx;
            float textWidth = font.method_27527().method_27488(text) * textScale;
            float textX = gx + (width - textWidth) / 2f;
            // For a fallback label at labelPx 14 this is the vertical middle plus (3.5 - 7) * 1.2
            // = -4.2 px.
            float textY = gy + height / 2f + (e - BASELINE) * textScale;
            context.method_51448().method_22903();
            context.method_51448().method_46416(textX, textY, 0f);
            context.method_51448().method_22905(textScale, textScale, 1f);
            context.method_51439(font, text, 0, 0, fg, false);
            context.method_51448().method_22909();
        }
        // Matches the call made before the gui-scale undo; each branch above has already closed
        // its own nested state.
        context.method_51448().method_22909();
    }

    private void drawIcon(class_332 context, float x, float y, int size) {
        BrandTexture tex = Branding.texture(icon);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0f);
        // Maps the texture's full size onto size by size, so a non-square texture is stretched to
        // a square.
        context.method_51448().method_22905((float) size / tex.width(), (float) size / tex.height(), 1f);
        context.method_25290(icon, 0, 0, 0f, 0f, tex.width(), tex.height(), tex.width(), tex.height());
        context.method_51448().method_22909();
    }

    private int alpha(int argb, float factor) {
        // Scales the colour's alpha by the factor and by the widget's own alpha.
        int a = Math.round((argb >>> 24) * factor * field_22765);
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
