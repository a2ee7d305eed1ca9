// Stand-in for EMI's EmiInfoRecipe: an info page that shows stacks and lines of text.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public class EmiInfoRecipe implements EmiRecipe {
    private final List<EmiIngredient> stacks;
    private final List<class_2561> text;
    private final class_2960 id;

    public EmiInfoRecipe(List<EmiIngredient> stacks, List<class_2561> text, class_2960 id) {
        this.stacks = stacks;
        this.text = text;
        this.id = id;
    }

    /** EMI's own info category; the stand-in has none, so subclasses name theirs. */
    @Override
    public EmiRecipeCategory getCategory() {
        return null;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return stacks;
    }

    /** The page's lines. */
    public List<class_2561> getText() {
        return text;
    }
}
