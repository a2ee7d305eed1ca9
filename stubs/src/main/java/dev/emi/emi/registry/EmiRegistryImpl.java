// Stand-in for EMI's EmiRegistryImpl: keeps everything registered during one reload, in order.
package dev.emi.emi.registry;

import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.EmiStackProvider;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.Comparison;
import dev.emi.emi.api.stack.EmiStack;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_437;

public class EmiRegistryImpl implements EmiRegistry {
    private final List<EmiRecipeCategory> categories = new ArrayList<>();
    private final List<EmiRecipe> recipes = new ArrayList<>();
    private final List<EmiStack> stacks = new ArrayList<>();
    private final Map<Object, Comparison> comparisons = new LinkedHashMap<>();
    private final Map<Class<?>, List<EmiStackProvider<?>>> stackProviders = new LinkedHashMap<>();

    @Override
    public void addCategory(EmiRecipeCategory category) {
        categories.add(category);
    }

    @Override
    public void addRecipe(EmiRecipe recipe) {
        recipes.add(recipe);
    }

    @Override
    public void addEmiStack(EmiStack stack) {
        stacks.add(stack);
    }

    @Override
    public void setDefaultComparison(Object key, Comparison comparison) {
        comparisons.put(key, comparison);
    }

    @Override
    public <T extends class_437> void addStackProvider(Class<T> clazz, EmiStackProvider<T> provider) {
        stackProviders.computeIfAbsent(clazz, c -> new ArrayList<>()).add(provider);
    }

    public List<EmiRecipeCategory> getCategories() {
        return categories;
    }

    public List<EmiRecipe> getRecipes() {
        return recipes;
    }

    public List<EmiStack> getEmiStacks() {
        return stacks;
    }

    public Map<Object, Comparison> getDefaultComparisons() {
        return comparisons;
    }

    public Map<Class<?>, List<EmiStackProvider<?>>> getStackProviders() {
        return stackProviders;
    }
}
