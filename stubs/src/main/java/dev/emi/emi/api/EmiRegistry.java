// Stand-in for EMI's EmiRegistry: what a plugin can add during a reload.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.Comparison;
import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.class_437;

public interface EmiRegistry {
    void addCategory(EmiRecipeCategory category);

    void addRecipe(EmiRecipe recipe);

    /** Adds a stack to EMI's index. */
    void addEmiStack(EmiStack stack);

    /** How stacks of this key (an item) are told apart by default. */
    void setDefaultComparison(Object key, Comparison comparison);

    <T extends class_437> void addStackProvider(Class<T> clazz, EmiStackProvider<T> provider);
}
