package dev.bakumon.core.hud;

import dev.bakumon.core.client.BattleView;
import dev.bakumon.core.client.ClientPrefs;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_8646;

/**
 * The client HUD panel on the right edge of the screen:
 * each line is a piece of text in its own color, on the left a glyph from the
 * bakumon:ranks icon font, aligned in one column. When a scoreboard sidebar is
 * shown, the panel sits just above it.
 */
public final class HudRenderer {

	// Icon font with the row glyphs in Private-Use-Area codepoints (E501-...).
	private static final class_2960 ICON_FONT =
			class_2960.method_60655("bakumon", "ranks"); // must be lowercase

	private static final char SERVER = '\ue501';
	private static final char NAME = '\ue503';
	private static final char RANK = '\ue504';
	private static final char TEAM = '\ue505';
	private static final char MONEY = '\ue506';
	private static final char GEMS = '\ue507';
	private static final char NO_ICON = '\0';

	private static final int WHITE = 0xFFFFFF;
	private static final int LAVENDER = 0xD9C2FF; // text color of the player name
	private static final int PURPLE = 0xA56BFF; // the player's rank
	private static final int ORANGE = 0xFF9E57; // the player's team
	private static final int YELLOW = 0xFFD54A; // cobbledollar amount
	private static final int BLUE = 0x5AB4FF; // baku gem amount

	private static final int ICON_GAP = 3;
	private static final int BACKGROUND = 0x90000000;
	private static final int PADDING = 3;
	private static final int LINE_HEIGHT = 9;
	private static final int EDGE = 3;

	/** How far below the screen centre the HUD hangs when there is no sidebar. */
	private static final int CENTRE_OFFSET = 24;

	private HudRenderer() {
	}

	public static void register() {
		HudRenderCallback.EVENT.register((context, tickCounter) -> render(context));
	}

	private static void render(class_332 context) {
		if (ClientPrefs.get().hudHidden) return;
		class_310 client = class_310.method_1551();
		HudPayload data = HudData.get().current();
		// Nothing is drawn until a payload has arrived.
		if (data == null || client.field_1690.field_1842 || client.method_53526().method_53536()) return;
		if (client.field_1755 == null && client.field_1690.field_1907.method_1434()) return; // tab list open
		if (BattleView.showing()) return; // hidden while the battle view is shown

		// Collect the lines: icon glyph (NO_ICON = no glyph) + colored text.
		List<Row> rows = new ArrayList<>();

		// Server name with the shimmer animation.
		long now = System.currentTimeMillis();
		// The icon takes wave index 0 and the text starts at index 1, so the icon runs one step
		// ahead of the first letter in the shimmer.
		rows.add(new Row(SERVER, Shimmer.color(0, now), Shimmer.text(data.serverName(), 1, now)));
		rows.add(new Row(NAME, LAVENDER, value(data.name(), LAVENDER)));
		rows.add(new Row(RANK, PURPLE, value(data.rank(), PURPLE)));
		rows.add(new Row(TEAM, ORANGE, value(data.team(), ORANGE)));

		class_5250 money = value(HudFormat.compact(data.cobbledollars()), YELLOW);
		// Gems are added to the money row only when present and above zero. An empty Optional or 0
		// leaves only the cobbledollar amount.
		data.bakuGems()
				.filter(gems -> gems > 0)
				.ifPresent(gems -> money
						.method_10852(value("  ", WHITE))
						.method_10852(icon(GEMS, BLUE))
						.method_10852(value(" " + HudFormat.compact(gems), BLUE)));
		rows.add(new Row(MONEY, YELLOW, money));

		class_327 font = client.field_1772;

		// Icon column = widest glyph; text right behind it at the same tab stop.
		int iconColumn = 0;
		// Rows with NO_ICON don't widen the column. If no row has an icon, iconColumn stays 0 and
		// text starts ICON_GAP in from the padding.
		for (Row row : rows) {
			if (row.icon() != NO_ICON) {
				iconColumn = Math.max(iconColumn, font.method_27525(icon(row.icon(), WHITE)));
			}
		}
		int textOffset = iconColumn + ICON_GAP;

		int width = 0;
		for (Row row : rows) {
			width = Math.max(width, textOffset + font.method_27525(row.text()));
		}
		int panelWidth = width + PADDING * 2;
		// Example: 5 rows give 5 * 9 + 3 * 2 - 1 = 50 pixels.
		int panelHeight = rows.size() * LINE_HEIGHT + PADDING * 2 - 1;

		int screenWidth = context.method_51421();
		int screenHeight = context.method_51443();
		// The panel is right-aligned, leaving EDGE pixels to the screen border.
		int left = screenWidth - panelWidth - EDGE;
		// Below the screen centre — or just above the scoreboard sidebar if one is shown.
		int top = screenHeight / 2 - panelHeight / 2 + CENTRE_OFFSET;
		int sidebarTop = sidebarTop(client, screenHeight);
		// With a sidebar, the centre position is dropped and the panel sits 2 pixels above the
		// sidebar's top.
		if (sidebarTop >= 0) top = sidebarTop - panelHeight - 2;
		// Keeps at least EDGE pixels to the top and bottom. If the panel is taller than the
		// screen, the outer max wins and top becomes EDGE.
		top = Math.max(EDGE, Math.min(top, screenHeight - panelHeight - EDGE));

		context.method_25294(left, top, left + panelWidth, top + panelHeight, BACKGROUND);

		int x = left + PADDING;
		int y = top + PADDING;
		for (Row row : rows) {
			if (row.icon() != NO_ICON) {
				class_2561 glyph = icon(row.icon(), row.iconColor());
				int glyphWidth = font.method_27525(glyph);
				// Narrower glyphs are centred in the icon column. Integer division drops odd
				// half-pixels.
				context.method_51439(font, glyph, x + (iconColumn - glyphWidth) / 2, y, WHITE, false);
			}
			context.method_51439(font, row.text(), x + textOffset, y, WHITE, false);
			y += LINE_HEIGHT;
		}
	}

	private record Row(char icon, int iconColor, class_2561 text) {
	}

	/** Top y of the sidebar (-1 if none) — the team-color sidebar takes precedence over the global one. */
	private static int sidebarTop(class_310 client, int screenHeight) {
		if (client.field_1687 == null || client.field_1724 == null) return -1;

		class_269 scoreboard = client.field_1687.method_8428();
		class_266 objective = null;

		class_268 team = scoreboard.method_1164(client.field_1724.method_5820());
		// The team's own sidebar slot is looked up only for a non-negative color index. Otherwise,
		// or if that slot is empty, the field_45157 slot is used.
		if (team != null && team.method_1202().method_536() >= 0) {
			class_8646 slot = class_8646.method_52622(team.method_1202());
			if (slot != null) objective = scoreboard.method_1189(slot);
		}
		if (objective == null) {
			objective = scoreboard.method_1189(class_8646.field_45157);
		}
		if (objective == null) return -1;

		// Only visible entries count, at most 15 lines.
		long entries = scoreboard.method_1184(objective).stream()
				.filter(entry -> !entry.method_55385()).count();
		// The visible line count is capped at 15, at 9 pixels each.
		int height = (int) Math.min(15L, entries) * 9;
		int bottom = screenHeight / 2 + height / 3;
		// Example: 6 visible entries on a 240-high screen give height 54, bottom 120 + 18 = 138,
		// and top 138 - 54 - 10 = 74.
		return bottom - height - 10;
	}

	private static class_5250 icon(char glyph, int rgb) {
		return class_2561.method_43470(String.valueOf(glyph)).method_10862(
				color(rgb).method_27704(ICON_FONT));
	}

	private static class_5250 value(String text, int rgb) {
		return class_2561.method_43470(text).method_10862(color(rgb));
	}

	private static class_2583 color(int rgb) {
		return class_2583.field_24360.method_27703(class_5251.method_27717(rgb))
				.method_27704(class_2583.field_24359).method_10982(false);
	}
}
