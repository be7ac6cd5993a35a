// Stand-in for the Bukkit API: one trade of a merchant, at most two ingredients for one result.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no use count and has no getters for the experience reward or price multiplier, all of
 * which Bukkit's class offers, so neither setter's value can be read back.
 */
public class MerchantRecipe {
    private final ItemStack result;
    private final int maxUses;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private boolean experienceReward = true;
    private float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result.clone();
        this.maxUses = maxUses;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) {
            throw new IllegalArgumentException("A trade takes at most two ingredients");
        }
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() {
        return new ArrayList<>(ingredients);
    }

    public void setExperienceReward(boolean experienceReward) {
        this.experienceReward = experienceReward;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }

    /** The trade as its screen shows it: ingredients, result and max uses. */
    @Override
    public String toString() {
        List<String> paid = new ArrayList<>();
        for (ItemStack ingredient : ingredients) {
            paid.add(ingredient.toString());
        }
        return String.join(" + ", paid) + " -> " + result + " (max uses " + maxUses + ")";
    }
}
