package dev.bakumon.core.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_7833;

/**
 * The TCG reveal effects: tearing a pack open, and the card flip gallery.
 *
 * <p>Both animate locally from the node's own data; only the finished tear is
 * reported back as an action.</p>
 */
final class UiTcg
{

	/**
	 * Static helpers only; never instantiated.
	 */
	private UiTcg()
	{
	}

	/**
	 * Rainbow cards step through these colors, one every 150 ms.
	 */
	private static final int[] RAINBOW = {0xFFFF6E6E, 0xFFFFC85A, 0xFF82E678, 0xFF64BEFF, 0xFFC882FF};

	private static void texture(class_332 c, String location, float x, float y, float w, float h)
	{
		// A location that doesn't parse gives null and nothing is drawn, so a bad texture string
		// leaves a gap instead of an error.
		class_2960 id = class_2960.method_12829(location == null ? "" : location);
		if (id != null)
		{
			// The whole 64×64 source is stretched into w by h. Coordinates are truncated to whole
			// pixels.
			c.method_25293(id, (int) x, (int) y, (int) w, (int) h, 0f, 0f, 64, 64, 64, 64);
		}
	}

	private static void sound(class_3414 event, float pitch, float volume)
	{
		class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, volume));
	}

	/**
	 * Drag across the wrapper to tear it open. The wrapper is painted as two clipped
	 * copies split at the tear, so revealing what is underneath needs no stencil.
	 */
	static void tear(UiNode n, class_332 c, UiScreen s)
	{
		long now = System.currentTimeMillis();
		String texture = n.str("texture", "");
		// Width over height of the wrapper art.
		float ratio = n.num("ratio", 0.5449591f);
		// Fit the wrapper inside the node. If it is too wide, cap the width and derive the height
		// from the ratio. With n.h 224 the wrapper is 200 tall and 109 wide; if n.w is 120, the
		// width drops to 80 and the height to about 147.
		float ph = n.h - 24;
		float pw = ph * ratio;
		if (pw > n.w - 40)
		{
			pw = n.w - 40;
			ph = pw / ratio;
		}
		float px = n.x + (n.w - pw) / 2f;
		float py = n.y + 6;
		// The tear strip, near the top of the wrapper.
		float stripY = py + ph * 0.070f;
		float stripH = Math.max(8f, ph * 0.075f);
		// drag() only clamps at 0, so progress can run past the wrapper width; clamp it to 0..pw
		// here.
		float cut = Math.max(0, Math.min(pw, n.fxProgress));
		boolean torn = n.fxDone;

		// The glow behind the wrapper.
		for (int k = 6; k >= 1; k--)
		{
			float r = pw * 0.55f * k / 6f + 10f;
			c.method_25294((int) (px + pw / 2 - r), (int) (py + ph / 2 - r * 1.3f),
				   (int) (px + pw / 2 + r), (int) (py + ph / 2 + r * 1.3f),
				   UiFx.alpha(0xFFB29CF2, 30 / k));
		}

		// The wrapper below the tear line, and the part above it not yet torn.
		float line = stripY + stripH / 2f;
		// Below the line the wrapper is always whole. Above it, only the part right of the cut
		// stays in place; left of the cut is either empty or drawn by the peel.
		UiClip.push(c, px, line, px + pw, py + ph);
		texture(c, texture, px, py, pw, ph);
		UiClip.pop(c);
		UiClip.push(c, px + cut, py, px + pw, line);
		texture(c, texture, px, py, pw, ph);
		UiClip.pop(c);

		// The torn part above the line peels up, bending further the further
		// the drag has gone.
		if (cut > 0 && !torn)
		{
			// Pivot on the left end of the tear line. At full width it reaches -10° and lifts 6
			// px. Every push here must meet its pop before the overlays below.
			c.method_51448().method_22903();
			c.method_51448().method_46416(px, line, 0f);
			c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-10 * cut / pw));
			c.method_51448().method_46416(-px, -line - 6 * cut / pw, 0f);
			UiClip.push(c, px, py, px + cut, line);
			texture(c, texture, px, py, pw, ph);
			UiClip.pop(c);
			c.method_51448().method_22909();
			// The bright edge along the tear, and a glow at its tip.
			c.method_25294((int) px, (int) line - 1, (int) (px + cut), (int) line + 1, 0xFFFFFAE0);
			for (int k = 4; k >= 1; k--)
			{
				c.method_25294((int) (px + cut - 3 * k), (int) (line - 3 * k),
					   (int) (px + cut + 3 * k), (int) (line + 3 * k),
					   UiFx.alpha(0xFFFFF0C8, 40 / k));
			}
		}

		// The invitation, over the untouched wrapper only; it leaves at the first drag.
		if (cut <= 0 && !torn)
		{
			// Swings between 0 and 1, one cycle about every 1.6 s.
			float pulse = 0.5f + 0.5f * (float) Math.sin(now / 250.0);
			c.method_25294((int) px - 3, (int) stripY, (int) (px + pw) + 3, (int) (stripY + stripH),
				   UiFx.alpha(0xFFFFFFFF, (int) (30 + 30 * pulse)));
			c.method_49601((int) px - 3, (int) stripY, (int) pw + 6, (int) stripH,
							UiFx.alpha(0xFFFFE68C, (int) (160 + 90 * pulse)));
			// The line your hand is supposed to follow.
			for (float k = 0; k < pw; k += 10)
			{
				// Dashes 6 px long every 10 px; the last one is cut off at the wrapper's right
				// edge.
				c.method_25294((int) (px + k), (int) line, (int) Math.min(px + pw, px + k + 6), (int) line + 1, 0xFFFFE68C);
			}
			UiNode.small(c, s, class_2561.method_43470("\u25B6"), (int) px - 14, (int) (line - 3), 0xFFFFE68C);
		}

		// A white flash that fades after the tear.
		if (torn)
		{
			long since = now - n.fxStart;
			// Starts at 220 and loses 1 every 2 ms, so it is gone 440 ms after the tear.
			int alpha = (int) Math.max(0, 220 - since / 2);
			c.method_25294(n.x, n.y, n.x + n.w, n.y + n.h, UiFx.alpha(0xFFFFFFFF, alpha));
		}

		class_2561 hint = class_2561.method_43470(torn ? ""
				: cut <= 0 ? "Click and drag across the top to tear it open" : "Keep going…");
		// Centred using three quarters of the full-size text width.
		int tw = (int) (s.tr().method_27525(hint) * 0.75f);
		UiNode.small(c, s, hint, n.x + (n.w - tw) / 2, (int) (py + ph + 8), 0xFFFFE68C);

		// The whole node takes the pointer, not only the wrapper.
		s.hitNode(n.x, n.y, n.w, n.h, n);

		// Torn all the way across: finish once and report it.
		if (!torn && cut >= pw - 2)
		{
			n.fxDone = true;
			// Start time of the white flash.
			n.fxStart = now;
			sound(class_3417.field_17481, 0.6f, 1.0f);
			sound(class_3417.field_14709, 1.4f, 0.6f);
			s.act(n.str("action", ""), "torn");
		}
	}

	/** Advance the tear by a horizontal drag, ticking every few pixels. */
	static void drag(UiNode n, double dx, float factor)
	{
		// A finished tear ignores further drags.
		if (n.fxDone)
		{
			return;
		}
		float before = n.fxProgress;
		// The drag is divided by factor. Dragging back rewinds, but never below 0.
		n.fxProgress = Math.max(0, n.fxProgress + (float) (dx / factor));
		// Tick each time progress crosses a 12 px step; crossing several steps in one event still
		// gives one tick. Pitch rises with progress: 1.6 at 0, 1.85 at 100.
		if ((int) (n.fxProgress / 12) != (int) (before / 12))
		{
			sound(class_3417.field_14983, 1.6f + n.fxProgress / 400f, 0.4f);
		}
	}

	static void release(UiNode n)
	{
		// Letting go early resets the tear, so it has to be one continuous drag.
		if (!n.fxDone)
			n.fxProgress = 0;
	}

	record Card(String texture, String label, int color, boolean rainbow, boolean fresh, boolean hero)
	{
	}

	/** The cards, and which of them have been turned over so far. */
	static final class Flips
	{
		final List<Card> cards = new ArrayList<>();
		/** When each card's flip began, ms; 0 while it still shows its back. */
		long[] flipAt;
		/** The card whose hero reveal is open, or -1. */
		int heroOpen = -1;
		/** Each card, once its reveal has fired. */
		boolean[] heroShown;
	}

	/**
	 * Built once per node and kept in fxCache; later changes to "cards" are not read again.
	 */
	private static Flips flips(UiNode n)
	{
		if (n.fxCache instanceof Flips f)
		{
			return f;
		}
		Flips created = new Flips();
		JsonArray array = n.p.has("cards") && n.p.get("cards").isJsonArray()
				? n.p.getAsJsonArray("cards") : new JsonArray();
		for (JsonElement e : array)
		{
			JsonObject o = e.getAsJsonObject();
			created.cards.add(new Card(
					o.has("texture") ? o.get("texture").getAsString() : "",
					o.has("label") ? o.get("label").getAsString() : "",
					UiFx.color(o.has("color") ? o.get("color").getAsString() : null, 0xFFC8C8D2),
					o.has("rainbow") && o.get("rainbow").getAsBoolean(),
					o.has("new") && o.get("new").getAsBoolean(),
					o.has("hero") && o.get("hero").getAsBoolean()));
		}
		created.flipAt = new long[created.cards.size()];
		created.heroShown = new boolean[created.cards.size()];
		// Cache before auto-flipping: flip() calls flips(), and this is what stops it building a
		// second set.
		n.fxCache = created;
		// Turn everything over at once when the node asks for it.
		if (n.bool("autoFlip", false))
		{
			flip(n, -1);
		}
		return created;
	}

	/** Flip one card, or every card that isn't up yet (staggered) when {@code index} is negative. */
	static void flip(UiNode n, int index)
	{
		Flips f = flips(n);
		long now = System.currentTimeMillis();
		if (index < 0)
		{
			// Only cards still face-down are counted, so with cards 0 and 2 down they start at now
			// and now+180.
			int k = 0;
			for (int i = 0; i < f.cards.size(); i++)
			{
				if (f.flipAt[i] == 0)
				{
					f.flipAt[i] = now + 180L * k++;
				}
			}
		}
		else if (index < f.cards.size() && f.flipAt[index] == 0)
		{
			f.flipAt[index] = now;
		}
	}

	private static void back(class_332 c, int x, int y, int w, int h, int edge, boolean hint)
	{
		c.method_25294(x, y, x + w, y + h, 0xFF182C78);
		c.method_25294(x + 3, y + 3, x + w - 3, y + h - 3, 0xFF2446AA);
		for (int k = 1; k <= 4; k++)
		{
			// Four concentric squares, each a tenth of the shorter side bigger than the last.
			int r = Math.min(w, h) / 10 * k;
			c.method_49601(x + w / 2 - r, y + h / 2 - r, r * 2, r * 2, 0x3078AAFF);
		}
		int r = Math.max(4, w / 5);
		int cx = x + w / 2, cy = y + h / 2;
		for (int dy = -r; dy <= r; dy++)
		{
			// Half-width of a disc row of radius r. Three rows around the centre take the dark
			// band, above is red, below is white.
			int half = (int) Math.sqrt(r * r - dy * dy);
			int col = dy < -1 ? 0xFFDC3232 : dy > 1 ? 0xFFF0F0F0 : 0xFF14141A;
			c.method_25294(cx - half, cy + dy, cx + half, cy + dy + 1, col);
		}
		c.method_25294(cx - r / 3, cy - r / 3, cx + r / 3, cy + r / 3, 0xFFF0F0F0);
		c.method_49601(cx - r / 3, cy - r / 3, 2 * (r / 3), 2 * (r / 3), 0xFF14141A);
		// The edge color is only used when hint is true.
		if (hint)
		{
			c.method_49601(x - 1, y - 1, w + 2, h + 2, edge);
			c.method_49601(x - 2, y - 2, w + 4, h + 4, UiFx.alpha(edge, 120));
		}
	}

	/**
	 * The flip gallery: backs first, click to turn each over, and a hero card
	 * opens the full-screen reveal once it lands.
	 */
	static void cards(UiNode n, class_332 c, UiScreen s, double mx, double my)
	{
		Flips f = flips(n);
		long now = System.currentTimeMillis();
		int count = f.cards.size();
		if (count == 0)
		{
			return;
		}

		// Up to five across; more than that wraps onto two rows.
		int perRow = count > 5 ? (count + 1) / 2 : count;
		int rows = (count + perRow - 1) / perRow;
		int gap = 10;
		// As tall as the rows allow, unless the width limits it first.
		int cardH = Math.min((n.h - 14 * rows - gap * (rows - 1)) / rows,
				(int) ((float) (n.w - gap * (perRow - 1)) / perRow * 1.4f));
		int cardW = (int) (cardH / 1.4f);
		int totalW = perRow * cardW + (perRow - 1) * gap;
		int ox = n.x + (n.w - totalW) / 2;
		int oy = n.y + 2;

		for (int i = 0; i < count; i++)
		{
			Card card = f.cards.get(i);
			int r = i / perRow, k = i % perRow;
			int x = ox + k * (cardW + gap);
			int y = oy + r * (cardH + 14 + gap);
			long at = f.flipAt[i];
			// A flip lasts 320 ms. A staggered start still in the future gives a negative t, so
			// that card draws as a back until its time.
			float t = at == 0 ? -1f : Math.min(1f, (now - at) / 320f);
			boolean last = i == count - 1;

			if (t < 0)
			{
				back(c, x, y, cardW, cardH, card.color(), false);
				boolean over = mx >= x && mx < x + cardW && my >= y && my < y + cardH && s.hoverAllowed();
				if (over)
				{
					c.method_49601(x - 1, y - 1, cardW + 2, cardH + 2, 0xFFFFFFFF);
				}
				class_2561 hint = class_2561.method_43470("Click to flip");
				UiNode.small(c, s, hint, x + (cardW - (int) (s.tr().method_27525(hint) * 0.75f)) / 2, y + cardH + 3, 0xFF8A8698);
				// The value is the node id and the card index, split on the last '|' in local().
				s.hit(x, y, cardW, cardH, "local:flip", n.id + "|" + i);
				continue;
			}

			// The flip: the scale narrows to nothing around 90° and opens out again.
			float scaleX = (float) Math.abs(Math.cos(Math.PI * t));
			int sw = Math.max(1, (int) (cardW * scaleX));
			int sx = x + (cardW - sw) / 2;
			if (t < 0.5f)
			{
				back(c, sx, y, sw, cardH, card.color(), false);
				continue;
			}

			// Landing face-up plays a sound once; a hero card opens its reveal.
			if (t >= 1 && f.flipAt[i] > 0 && !f.heroShown[i])
			{
				// heroShown makes the landing run once per card. A later hero landing replaces an
				// open reveal.
				f.heroShown[i] = true;
				flipSound(card);
				if (card.hero())
				{
					f.heroOpen = i;
				}
			}

			int glowCol = card.rainbow() ? RAINBOW[(int) ((now / 150) % RAINBOW.length)] : card.color();
			for (int g = 5; g >= 1; g--)
			{
				c.method_25294(sx - 2 * g, y - 2 * g, sx + sw + 2 * g, y + cardH + 2 * g,
					   UiFx.alpha(glowCol, 22 / g + 4));
			}
			texture(c, card.texture(), sx, y, sw, cardH);

			if (card.rainbow())
			{
				for (int b = 0; b < 2; b++)
				{
					c.method_49601(sx - b, y - b, sw + 2 * b, cardH + 2 * b,
									RAINBOW[(int) (((now / 150) + b) % RAINBOW.length)]);
				}
			}
			else
			{
				c.method_49601(sx, y, sw, cardH, card.color());
				c.method_49601(sx - 1, y - 1, sw + 2, cardH + 2, UiFx.alpha(card.color(), 140));
			}
			if (t >= 1 && !card.label().isEmpty())
			{
				class_2561 label = class_2561.method_43470(card.label());
				UiNode.small(c, s, label, x + (cardW - (int) (s.tr().method_27525(label) * 0.75f)) / 2,
						 y + cardH + 3, card.rainbow() ? 0xFFFFFFFF : card.color());
			}
			if (t >= 1 && card.fresh())
			{
				c.method_25294(x + cardW - 22, y + 3, x + cardW - 3, y + 11, 0xFFFFD35C);
				UiNode.small(c, s, class_2561.method_43470("NEW"), x + cardW - 20, y + 4, 0xFF14101E);
			}
		}

		// Once every card is fully up, the "then" node becomes the finishing button.
		boolean allUp = true;
		for (long at : f.flipAt)
		{
			// Needs every card started and 320 ms past its start; still-scheduled staggered cards
			// hold this back.
			allUp &= at != 0 && now - at >= 320;
		}
		if (allUp && n.has("then"))
		{
			UiNode next = s.byId(n.str("then", ""));
			// The node is left alone once its action already equals thenAction.
			if (next != null && !n.str("thenAction", "").equals(next.str("action", "")))
			{
				next.p.addProperty("label", n.str("thenLabel", "Done"));
				next.p.addProperty("action", n.str("thenAction", "done"));
				next.p.addProperty("style", n.str("thenStyle", "green"));
				next.p.remove("value");
			}
		}

		// Drawn after every card so it sits on top of the gallery.
		if (f.heroOpen >= 0)
		{
			hero(c, s, n, f.cards.get(f.heroOpen), mx, my);
		}
	}

	private static void flipSound(Card card)
	{
		if (card.hero())
		{
			sound(class_3417.field_15195, 1.0f, 1.0f);
		}
		else if (card.label().contains("Double"))
		{
			sound(class_3417.field_14709, 1.2f, 0.7f);
		}
		else
		{
			sound(class_3417.field_17481, 1.2f, 0.8f);
		}
	}

	/** The full-screen reveal for a hero card: rays, sparkles, the card and a ribbon with its name. */
	private static void hero(class_332 c, UiScreen s, UiNode n, Card card, double mx, double my)
	{
		long now = System.currentTimeMillis();
		int x = s.rootX(), y = s.rootY(), w = s.rootW(), h = s.rootH();
		// Above the rest of the GUI.
		c.method_51448().method_22903();
		// Raised by 400 in z; this push is matched by the last pop, after the continue hint.
		c.method_51448().method_46416(0f, 0f, 400f);
		// A backdrop tinted with the card's color.
		int col = card.color();
		c.method_25294(x, y, x + w, y + h, UiFx.mix(0xFF08060E, col, 0.25f));
		UiClip.push(c, x, y, x + w, y + h);

		float cx = x + w / 2f, cy = y + h * 0.42f;

		// The rays.
		int[] cols = card.rainbow() ? RAINBOW : new int[]{col, UiFx.mix(col, 0xFFFFFFFF, 0.5f)};
		int spokes = 28;
		int reach = Math.max(w, h);
		for (int i = 0; i < spokes; i++)
		{
			c.method_51448().method_22903();
			c.method_51448().method_46416(cx, cy, 0f);
			// All spokes turn 1° every 60 ms, a full turn in 21.6 s, spaced 360/28 apart.
			c.method_51448().method_22907(class_7833.field_40718.rotationDegrees((now / 60f % 360f) + i * 360f / spokes));
			c.method_25294(0, -3, reach, 3, UiFx.alpha(cols[i % cols.length], 80));
			c.method_51448().method_22909();
		}

		// Sparkles — a fixed field, drifting.
		for (int i = 0; i < 50; i++)
		{
			// Derived from the index alone, so the field is the same every frame and only drifts.
			long seed = i * 2654435761L + 7;
			int py = y + (int) (Math.abs(seed % 1000) / 1000f * h);
			int len = 30 + (int) Math.abs(seed % 120);
			// Moves 0.25 px per ms and wraps over w plus the streak length, so each streak enters
			// fully from the left edge.
			int px = x + (int) ((Math.abs(seed % 2011) + now * 0.25) % (w + len)) - len;
			c.method_25294(px, py, px + len, py + 1, 0x50FFFFFF);
		}

		// The card, tilted, big enough to read.
		float ch = h * 0.55f, cw = ch / 1.4f;
		c.method_51448().method_22903();
		c.method_51448().method_46416(cx, cy, 10f);
		c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-5f));
		for (int g = 6; g >= 1; g--)
		{
			c.method_25294((int) (-cw / 2f - 3 * g), (int) (-ch / 2f - 3 * g), (int) (cw / 2f + 3 * g),
				   (int) (ch / 2f + 3 * g), UiFx.alpha(col, 18 / g + 4));
		}
		texture(c, card.texture(), -cw / 2f, -ch / 2f, cw, ch);
		c.method_51448().method_22909();

		// The name, under the card.
		float by = y + h * 0.78f;
		c.method_51448().method_22903();
		c.method_51448().method_46416(cx, by, 20f);
		c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-1.6f));
		c.method_25294(-w, -20, w, 20, UiFx.alpha(UiFx.mix(0xFF0A0810, col, 0.55f), 235));
		c.method_25294(-w, -23, w, -20, col);
		c.method_25294(-w, 20, w, 23, col);

		class_2561 title = class_2561.method_43470(card.label().toUpperCase(Locale.ROOT) + "!");
		// Up to 2.2× but shrunk to fit 90% of the width: text 100 px wide on a 400 px root gives
		// 2.2, text 300 px wide gives 1.2. The max avoids a divide by zero.
		float ts = Math.min(2.2f, w * 0.9f / Math.max(1, s.tr().method_27525(title)));
		int tw = (int) (s.tr().method_27525(title) * ts);
		c.method_51448().method_22903();
		c.method_51448().method_46416(-tw / 2f, -14f, 0f);
		c.method_51448().method_22905(ts, ts, 1f);
		// A dark copy one pixel down-right first, as the shadow.
		c.method_51439(s.tr(), title, 1, 1, 0xFF140A1E, false);
		c.method_51439(s.tr(), title, 0, 0, UiFx.mix(col, 0xFFFFFFFF, 0.35f), false);
		c.method_51448().method_22909();

		if (card.fresh())
		{
			class_2561 sub = class_2561.method_43470("new in your collection");
			c.method_51439(s.tr(), sub, -s.tr().method_27525(sub) / 2, 9, 0xFFFFFFFF, true);
		}
		c.method_51448().method_22909();
		UiClip.pop(c);
		class_2561 cont = class_2561.method_43470("Click to continue");
		// 0.375 is half of 0.75, centring the small hint.
		UiNode.small(c, s, cont, (int) cx - (int) (s.tr().method_27525(cont) * 0.375f), y + h - 12, 0xFFFFFFFF);
		c.method_51448().method_22909();

		// The whole overlay takes the click that dismisses it.
		s.hit(x, y, w, h, "local:hero", n.id);
	}

	/** Handle the flip gallery's own actions; true when {@code action} was one. */
	static boolean local(UiScreen s, String action, String value)
	{
		if (action.equals("local:flip"))
		{
			// Split on the last '|', so an id that contains '|' still resolves.
			int bar = value.lastIndexOf('|');
			UiNode node = s.byId(value.substring(0, bar));
			if (node != null)
			{
				flip(node, Integer.parseInt(value.substring(bar + 1)));
			}
			// Counted as handled even when the node is gone.
			return true;
		}
		if (action.equals("local:hero"))
		{
			UiNode node = s.byId(value);
			if (node != null && node.fxCache instanceof Flips f)
			{
				f.heroOpen = -1;
			}
			return true;
		}
		return false;
	}
}
