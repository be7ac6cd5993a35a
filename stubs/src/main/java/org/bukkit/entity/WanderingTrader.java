// Stand-in for the Bukkit API: a wandering trader and its trades.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.MerchantRecipe;

public class WanderingTrader extends Entity {
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public WanderingTrader(Location location) {
        super(location);
    }

    /**
     * A modifiable copy, unlike Bukkit, whose list is immutable.
     */
    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }
}
