// Stand-in for Minecraft's DrawContext (class_332): draws nothing, but records each text, rectangle,
// texture and item it is asked to draw, at its place on the screen after the pose transform, so that
// the client start can print what a screen or the HUD shows.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

public class class_332 {
    /** One recorded draw call; text is empty for shapes. */
    public record Drawn(String kind, int x, int y, int w, int h, int color, String text) {
    }

    private final class_310 client;
    private final class_4597.class_4598 vertexConsumers;
    private final class_4587 matrices = new class_4587();
    public final List<Drawn> drawn = new ArrayList<>();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    private void record(String kind, float x1, float y1, float x2, float y2, int color, String text) {
        Vector3f a = matrices.method_23760().method_23761().transformPosition(x1, y1, 0, new Vector3f());
        Vector3f b = matrices.method_23760().method_23761().transformPosition(x2, y2, 0, new Vector3f());
        drawn.add(new Drawn(kind, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.abs(b.x - a.x)), Math.round(Math.abs(b.y - a.y)), color, text));
    }

    /** getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }

    /** getVertexConsumers */
    public class_4597.class_4598 method_51450() {
        return vertexConsumers;
    }

    /** getScaledWindowWidth */
    public int method_51421() {
        return client.method_22683().method_4486();
    }

    /** getScaledWindowHeight */
    public int method_51443() {
        return client.method_22683().method_4502();
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record("fill", x1, y1, x2, y2, color, "");
    }

    /** fillGradient */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        // Only the start colour is recorded, as a plain fill, while the game draws a vertical
        // gradient from the start colour to the end colour.
        record("fill", x1, y1, x2, y2, colorStart, "");
    }

    /** drawBorder */
    public void method_49601(int x, int y, int width, int height, int color) {
        // Records one border entry, while the game draws the outline as four thin fills.
        record("border", x, y, x + width, y + height, color, "");
    }

    /** drawText(String) */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int width = font.method_1727(text);
        record("text", x, y, x + width, y + font.field_2000, color, text);
        return x + width + (shadow ? 1 : 0);
    }

    /** drawText(Text) */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    /** drawText(OrderedText) */
    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return method_51433(font, out.toString(), x, y, color, shadow);
    }

    /** drawTextWithShadow(Text) */
    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return method_51439(font, text, x, y, color, true);
    }

    /** drawTextWithShadow(String) */
    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return method_51433(font, text, x, y, color, true);
    }

    /** drawCenteredTextWithShadow(Text) */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    /** drawTexture(id, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // Only the screen box and the texture id are kept; the UV region and the texture size are
        // ignored.
        record("texture", x, y, x + width, y + height, -1, texture.toString());
    }

    /** drawTexture(id, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        record("texture", x, y, x + width, y + height, -1, texture.toString());
    }

    /** drawItem */
    public void method_51427(class_1799 stack, int x, int y) {
        record("item", x, y, x + 16, y + 16, -1, stack.toString());
    }

    /** drawItemInSlot: the count override, or the count when it isn't 1 */
    public void method_51432(class_327 font, class_1799 stack, int x, int y, String countOverride) {
        String count = countOverride != null ? countOverride
                : stack.method_7960() || stack.method_7947() == 1 ? null : String.valueOf(stack.method_7947());
        // Only the count text is drawn, while the game's version also draws the durability bar and
        // the cooldown overlay.
        if (count != null) method_51433(font, count, x + 17 - font.method_1727(count), y + 9, 0xFFFFFF, true);
    }

    /** drawTooltip */
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        // Only the lines are drawn, with no tooltip background and no shift to keep the tooltip
        // inside the screen as the game does.
        for (int i = 0; i < lines.size(); i++) method_51439(font, lines.get(i), x + 12, y - 12 + i * 10, 0xFFFFFF, true);
    }

    /** drawItemTooltip */
    public void method_51446(class_327 font, class_1799 stack, int x, int y) {
        // Draws the stack's toString as one line instead of the item's tooltip lines.
        method_51433(font, stack.toString(), x + 12, y - 12, 0xFFFFFF, true);
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor */
    public void method_44380() {
    }

    /** setShaderColor */
    public void method_51422(float red, float green, float blue, float alpha) {
    }

    /** draw: flushes buffered drawing */
    public void method_51452() {
    }
}
