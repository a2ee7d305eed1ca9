package dev.bakumon.core.hud;

import java.awt.Color;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Shimmer effect for text: a white breath-wave running across the letters.
 * The phase depends on the character index, not the word length,
 * so every line has its own wave.
 */
public final class Shimmer {

	private static final int DARK = 58;   // the darkest gray level
	private static final double SPEED = 0.004; // rad/ms — one wave ~1.6 s
	private static final double SPREAD = 0.55; // rad per character — wave length

	private Shimmer() {
	}

	/** Every character drawn in bold with its own shimmer color. */
	public static class_5250 text(String text, int offset, long now) {
		class_5250 line = class_2561.method_43473();
		// Iterating code points keeps surrogate pairs together as one character.
		int[] codePoints = text.codePoints().toArray();

		for (int i = 0; i < codePoints.length; ++i) {
			class_2583 style = class_2583.field_24360
					.method_27703(class_5251.method_27717(color(offset + i, now)))
					.method_27704(class_2583.field_24359)
					.method_10982(true);
			line.method_10852(class_2561.method_43470(new String(Character.toChars(codePoints[i]))).method_10862(style));
		}

		return line;
	}

	/**
	 * Rainbow — the hue slides along the letters over time,
	 * with a fixed soft saturation so it stays light.
	 */
	public static class_5250 rainbow(String text, class_2583 base, long now) {
		class_5250 line = class_2561.method_43473();
		int[] codePoints = text.codePoints().toArray();

		for (int i = 0; i < codePoints.length; ++i) {
			// Adding 1.0 and taking % 1 again keeps the hue in [0, 1) even when the first
			// remainder is negative. Example: -0.25 becomes 0.75.
			float hue = (float) (((now / 1600.0 - i * 0.07) % 1.0) + 1.0) % 1.0f;
			// HSBtoRGB sets the alpha byte, and the mask keeps only the RGB bits.
			int rgb = Color.HSBtoRGB(hue, 0.55f, 1f) & 0xFFFFFF;
			line.method_10852(class_2561.method_43470(new String(Character.toChars(codePoints[i])))
					.method_10862(base.method_27703(class_5251.method_27717(rgb))));
		}

		return line;
	}

	public static int color(int index, long now) {
		// wave lies in [0, 1].
		double wave = 0.5 + 0.5 * Math.sin(now * SPEED - index * SPREAD);
		// The level runs from DARK to 255. Example: wave 0 gives 58, 0.5 gives 157 and 1 gives
		// 255.
		int level = (int) Math.round(DARK + wave * (255 - DARK));
		// The same level is used for red, green and blue, so the result is always a gray.
		return (level << 16) | (level << 8) | level;
	}
}
