/*
 * Formats a long as a short string with a thousand-based suffix, truncating instead of rounding.
 */
package dev.bakumon.core.hud;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class HudFormat {

	private static final String[] SUFFIXES = {"", "k", "m", "b", "t", "q"};

	private HudFormat() {
	}

	/** 値をコンパクトに表す: 999、1k、950k、2.4m。2桁の小数で切り捨て（過大表示しない）。 */
	public static String compact(long value) {
		if (value < 0) {
			// Long.MIN_VALUE has no positive counterpart, so it is formatted as MAX_VALUE.
			return "-" + compact(value == Long.MIN_VALUE ? Long.MAX_VALUE : -value);
		}
		if (value < 1_000) {
			return Long.toString(value);
		}
		BigDecimal scaled = BigDecimal.valueOf(value);
		int tier = 0;
		// Stops at the last suffix, so Long.MAX_VALUE gives 9223.37q.
		while (scaled.compareTo(BigDecimal.valueOf(1_000)) >= 0 && tier < SUFFIXES.length - 1) {
			scaled = scaled.divide(BigDecimal.valueOf(1_000));
			tier++;
		}
		// 2,456,789 yields 2.45m; toPlainString makes 10,000 print 10k rather than 1E+1k.
		scaled = scaled.setScale(2, RoundingMode.DOWN).stripTrailingZeros();
		return scaled.toPlainString() + SUFFIXES[tier];
	}
}
