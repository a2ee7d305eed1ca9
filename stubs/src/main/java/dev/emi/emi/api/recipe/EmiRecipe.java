// Stand-in for EMI's EmiRecipe: a page of EMI's recipe view.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.List;
import net.minecraft.class_2960;

public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    class_2960 getId();

    List<EmiIngredient> getInputs();
}
