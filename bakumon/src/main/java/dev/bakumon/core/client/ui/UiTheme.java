package dev.bakumon.core.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named color tokens, plus named theme presets.
 *
 * <p>Colors are ARGB with the alpha in the top byte.</p>
 *
 * <p>A screen picks a {@code "theme"} and may override any token; color values
 * may cite a token as {@code "$accent"}.</p>
 */
final class UiTheme
{

	/**
	 * wardrobe and shop share plain's map. Themes never write their token map after construction,
	 * which keeps that sharing sound.
	 */
	private static final Map<String, Map<String, Integer>> BUILT_IN = new HashMap<>();

	static
	{
		// The default preset; every other preset starts from it.
		Map<String, Integer> plain = new HashMap<>();
		plain.put("frame", 0xF0181A1B);
		plain.put("edge", 0xFF060607);
		plain.put("inner", 0xFF2C2C33);
		plain.put("panel", 0xFF28282D);
		plain.put("panelHi", 0xFF34343A);
		plain.put("well", 0xE00C0C0E);
		plain.put("line", 0xFF3A3A40);
		plain.put("accent", 0xFFB29CF2);
		plain.put("accentBg", 0xFF302846);
		plain.put("text", 0xFFECECF0);
		plain.put("dim", 0xFF96969E);
		plain.put("title", 0xFFE1C8FF);
		plain.put("titleGlow", 0xFFB29CF2);
		plain.put("button", 0xFF3A2C5E);
		plain.put("buttonHi", 0xFF4A3878);
		plain.put("buttonEdge", 0xFFB29CF2);
		plain.put("gold", 0xFFFFFFFF);
		plain.put("ok", 0xFF7FD48A);
		plain.put("bad", 0xFFFF5555);
		plain.put("price", 0xFFC9B6FF);
		plain.put("dialogue", 0xF8121018);
		plain.put("dialogueEdge", 0xFFB29CF2);
		BUILT_IN.put("plain", plain);

		// wardrobe: the default colors.
		BUILT_IN.put("wardrobe", plain);

		// cosmetics: gold.
		BUILT_IN.put("cosmetics", with(plain,
				"frame", 0xF0201016, "edge", 0xFFB08A3C, "inner", 0xFF3C2418, "title", 0xFFFFD27A,
				"titleGlow", 0xFFFF9A3C, "accent", 0xFFFFD27A, "accentBg", 0xFF3A2A12,
				"dialogueEdge", 0xFFB08A3C,
				"button", 0xFF6E1A28, "buttonHi", 0xFF7E2032, "buttonEdge", 0xFFDC465A,
				"gold", 0xFFFFD27A, "price", 0xFFFF7882));

		// shop: the default colors.
		BUILT_IN.put("shop", plain);

		// arena: red.
		BUILT_IN.put("arena", with(plain,
				"frame", 0xF01E0A0C, "edge", 0xFFFF6A6A, "inner", 0xFF3C1418, "title", 0xFFFFB0B0,
				"titleGlow", 0xFFFF4A4A, "accent", 0xFFFF6A6A, "accentBg", 0xFF3C1418,
				"button", 0xFF4A1414, "buttonHi", 0xFF5A1A1A, "buttonEdge", 0xFFFF6A6A,
				"dialogueEdge", 0xFFFF6A6A));

		// tcg: slate with a blue accent.
		BUILT_IN.put("tcg", with(plain,
				"frame", 0xF00A1622, "edge", 0xFF7FB0FF, "inner", 0xFF142A3C, "title", 0xFFBCD6FF,
				"titleGlow", 0xFF7FB0FF, "accent", 0xFF7FB0FF, "accentBg", 0xFF1E3A5A,
				"button", 0xFF1E3A5A, "buttonHi", 0xFF284A70,
				"buttonEdge", 0xFF7FB0FF, "dialogueEdge", 0xFF7FB0FF));

		// auction: gold on brown.
		BUILT_IN.put("auction", with(plain,
				"frame", 0xF01A1408, "edge", 0xFFFFD27A, "inner", 0xFF3A2A0E, "title", 0xFFFFD27A,
				"titleGlow", 0xFFFF9A3C, "accent", 0xFFFFD27A, "accentBg", 0xFF4A3410,
				"button", 0xFF4A3410, "buttonHi", 0xFF5A4418, "buttonEdge", 0xFFFFD27A,
				"dialogueEdge", 0xFFFFD27A));

		// battle pass: only the frame colors differ.
		BUILT_IN.put("battlepass", with(plain,
				"frame", 0xF0161222, "edge", 0xFFB29CF2, "inner", 0xFF2A2440));
	}

	private final Map<String, Integer> tokens;

	private UiTheme(Map<String, Integer> tokens)
	{
		this.tokens = tokens;
	}

	/**
	 * Pairs alternate token name and Integer color; a trailing odd element is ignored. Later pairs
	 * win over earlier ones.
	 */
	private static Map<String, Integer> with(Map<String, Integer> base, Object... pairs)
	{
		Map<String, Integer> out = new HashMap<>(base);
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			out.put((String) pairs[i], (Integer) pairs[i + 1]);
		}
		return out;
	}

	/**
	 * Resolve a {@code "theme"} declaration: a name ({@code "shop"}), or an
	 * object naming a base plus literal color overrides
	 * ({@code {"base":"shop", "frame":"#0B0E13"}}).
	 */
	static UiTheme of(JsonElement spec)
	{
		if (spec == null || !spec.isJsonObject())
		{
			// Null, JSON null, arrays and unknown names all fall back to plain.
			String name = spec == null || !spec.isJsonPrimitive() ? "plain" : spec.getAsString();
			return new UiTheme(BUILT_IN.getOrDefault(name, BUILT_IN.get("plain")));
		}

		JsonObject o = spec.getAsJsonObject();
		String base = o.has("base") ? o.get("base").getAsString() : "plain";
		// Copied, so overrides never touch the shared preset.
		Map<String, Integer> tokens = new HashMap<>(BUILT_IN.getOrDefault(base, BUILT_IN.get("plain")));

		// Overrides that don't parse as a color are skipped.
		for (Map.Entry<String, JsonElement> e : o.entrySet())
		{
			// Every other key becomes a token, including names no preset defines.
			if (e.getKey().equals("base"))
			{
				continue;
			}
			Integer c = parseLiteral(e.getValue());
			if (c != null)
			{
				tokens.put(e.getKey(), c);
			}
		}
		return new UiTheme(tokens);
	}

	/** A token's color; an unknown token reads as magenta, so a typo shows up. */
	int get(String token)
	{
		// Looked up in this theme, then plain, then magenta.
		return tokens.getOrDefault(token, BUILT_IN.get("plain").getOrDefault(token, 0xFFFF00FF));
	}

	/**
	 * Resolve a value: {@code "$token"} cites the theme, anything else is a
	 * literal. A missing value or a literal that doesn't parse yields the fallback.
	 */
	int color(JsonElement value, int fallback)
	{
		if (value == null || value.isJsonNull())
		{
			return fallback;
		}
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())
		{
			String s = value.getAsString().trim();
			if (s.startsWith("$"))
			{
				// An unknown token gives magenta, not the fallback.
				return get(s.substring(1));
			}
		}
		Integer c = parseLiteral(value);
		return c == null ? fallback : c;
	}

	int color(JsonObject props, String key, int fallback)
	{
		return color(props.get(key), fallback);
	}

	/** {@code "#RRGGBB"}, {@code "#AARRGGBB"}, or a bare 32-bit integer. */
	private static Integer parseLiteral(JsonElement value)
	{
		try
		{
			if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
			{
				// Keeps the low 32 bits: 4294967295 reads as 0xFFFFFFFF.
				return (int) value.getAsLong();
			}
			// Non-strings and non-hex text throw here and come out as null through the catch.
			String s = value.getAsString().trim().toLowerCase(Locale.ROOT);
			if (s.startsWith("#"))
			{
				s = s.substring(1);
			}
			if (s.length() == 6)
			{
				// Six digits are forced opaque: "#ff0000" becomes 0xFFFF0000.
				return 0xFF000000 | Integer.parseInt(s, 16);
			}
			if (s.length() == 8)
			{
				// Parsed as a long because alphas of 0x80 and up overflow Integer.parseInt:
				// "80ffffff" becomes 0x80FFFFFF.
				return (int) Long.parseLong(s, 16);
			}
			// Any other length, such as three-digit shorthand, is rejected.
			return null;
		}
		catch (RuntimeException ignored)
		{
			return null;
		}
	}
}
