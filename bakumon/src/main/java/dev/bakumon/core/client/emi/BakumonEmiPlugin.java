package dev.bakumon.core.client.emi;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.bakumon.core.client.ItemSources;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiInfoRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.Comparison;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Shows the server's shop listings as info pages in EMI's recipe view. Each
 * page lists its plain items and its exact stacks (components included), and
 * is only added when it has both stacks and text.
 */
public final class BakumonEmiPlugin implements EmiPlugin {
	/** Rendered as an info page, not a crafting grid. */
	public static final EmiRecipeCategory SHOP = new EmiRecipeCategory(class_2960.method_60655("bakumon-core", "shop"),
			EmiStack.of(class_1802.field_8687)) {
		@Override
		public class_2561 getName() {
			return class_2561.method_43470("Bakumon Shop");
		}
	};

	/** An info page filed under the shop category. */
	private static final class ShopPage extends EmiInfoRecipe {
		ShopPage(List<EmiIngredient> stacks, List<class_2561> lines, class_2960 id) {
			super(stacks, lines, id);
		}

		@Override
		public EmiRecipeCategory getCategory() {
			return SHOP;
		}
	}

	/** Pages that already put a stack into EMI's index during this registration. */
	private static final Set<String> addedPages = new HashSet<>();

	/** The stack the JSON describes, parsed against the current world's
	 * registries. Null without a world, or when it doesn't parse or is empty. */
	private static class_1799 exact(JsonElement json) {
		var client = class_310.method_1551();
		if (client.field_1687 == null) return null;
		var stack = class_1799.field_24671
				.parse(client.field_1687.method_30349().method_57093(JsonOps.INSTANCE), json)
				.result().orElse(null);
		return stack == null || stack.method_7960() ? null : stack;
	}

	@Override
	public void register(EmiRegistry registry) {
		// register() can run more than once: start from a clean set
		addedPages.clear();
		registry.addCategory(SHOP);
		for (ItemSources.Page page : ItemSources.pages()) {
			List<EmiIngredient> found = new ArrayList<>();
			for (String raw : page.items()) {
				var id = class_2960.method_12829(raw);
				// Ids that don't parse or aren't in the item registry are skipped without a
				// message.
				if (id == null || !class_7923.field_41178.method_10250(id)) continue;
				found.add(EmiStack.of(class_7923.field_41178.method_10223(id)));
			}
			for (var json : page.stacks()) {
				var stack = exact(json);
				if (stack == null) continue;
				// a named/enchanted listing is exactly this stack: compare it
				// whole or EMI folds it into the plain item
				registry.setDefaultComparison(stack.method_7909(), Comparison.compareComponents());
				var emi = EmiStack.of(stack);
				// only the page's first stack goes into EMI's index
				if (addedPages.add(page.id())) registry.addEmiStack(emi);
				found.add(emi);
			}
			// Checked after filtering, so a page whose ids and stacks all failed to resolve is
			// dropped.
			if (found.isEmpty() || page.lines().isEmpty()) continue;
			// E.g. page id "Weapons Shop!" becomes path "/weapons_shop_"; ids differing only in
			// case or in replaced characters share a path.
			String path = "/" + page.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
			registry.addRecipe(new ShopPage(found, page.lines(), class_2960.method_60655("bakumon-core", path)));
		}
	}
}
