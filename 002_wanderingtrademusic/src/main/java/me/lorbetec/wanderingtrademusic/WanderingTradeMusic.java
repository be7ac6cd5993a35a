/*
 * Adds a chance-based set of music disc trades to wandering traders, driven by config.yml. A
 * trader is handled one second after it spawns or when a player right-clicks it. processTrader
 * marks it with a persistent byte flag so it rolls only once, as long as a valid disc list exists.
 * On a successful roll, addMusicTrades appends sell trades and buy-from-player trades drawn from
 * one shuffled disc list, and no disc is used twice. The reload command and its tab completion
 * share one permission, and every message goes through a common colored prefix.
 */
package me.lorbetec.wanderingtrademusic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class WanderingTradeMusic extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Marker key stored in each trader's persistent data; it is set in onEnable and read by every
     * processTrader call.
     */
    private NamespacedKey processedKey;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Created before the listener is registered, because the event handlers reach
        // processTrader, which needs the key.
        processedKey = new NamespacedKey(this, "processed");

        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand command = getCommand("wanderingtrademusic");
        // Bukkit returns null here when the command is not declared in plugin.yml, so the plugin
        // shuts itself down instead of running without its command.
        if (command == null) {
            sendConsoleError("Failed to register /wanderingtrademusic command.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        command.setExecutor(this);
        command.setTabCompleter(this);
        sendConsoleSuccess("Plugin enabled successfully.");
    }

    @Override
    public void onDisable() {
        sendConsoleInfo("Plugin disabled.");
    }

    /**
     * MONITOR with ignoreCancelled means only spawns that actually went through are seen, and the
     * handler never alters the event itself.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (event.getEntity() instanceof WanderingTrader trader) {
            // Let vanilla finish spawning, then roll the special trade chance.
            getServer().getScheduler().runTaskLater(this, () -> {
                // Within the 20-tick delay the trader may have despawned or been removed, so it is
                // checked again before touching it.
                if (trader.isValid() && !trader.isDead()) {
                    processTrader(trader);
                }
            }, 20L);
        }
    }

    /**
     * Handling on interaction covers traders whose delayed spawn task never processed them, such
     * as ones that spawned while the plugin was not enabled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTraderInteract(PlayerInteractAtEntityEvent event) {
        if (event.getRightClicked() instanceof WanderingTrader trader) {
            processTrader(trader);
        }
    }

    private void processTrader(@NotNull WanderingTrader trader) {
        PersistentDataContainer data = trader.getPersistentDataContainer();
        // The flag makes repeat clicks and the delayed spawn task no-ops once a trader has been
        // handled.
        if (data.has(processedKey, PersistentDataType.BYTE)) {
            return;
        }

        List<Material> discs = getConfiguredDiscs();
        if (discs.isEmpty()) {
            // The flag is not set on this path, so the trader is tried again after the config is
            // fixed.
            sendConsoleError("No valid music discs were found in config.yml.");
            return;
        }

        double chance = getConfig().getDouble("special-trader-chance", 30.0);
        // The chance is clamped to a percentage, so 150 becomes 100 (always special) and -5
        // becomes 0 (never).
        chance = Math.max(0.0, Math.min(100.0, chance));

        // The flag is set before the roll, so a failed roll is final and later clicks give no
        // second chance.
        data.set(processedKey, PersistentDataType.BYTE, (byte) 1);

        // nextDouble(100.0) lies in [0, 100), so with chance 30 only draws below 30 continue,
        // roughly 30% of traders.
        if (ThreadLocalRandom.current().nextDouble(100.0) >= chance) {
            return;
        }

        addMusicTrades(trader, discs);
    }

    private void addMusicTrades(@NotNull WanderingTrader trader, @NotNull List<Material> discs) {
        // The shuffle works in place on the fresh list from getConfiguredDiscs. Sells take the
        // first entries and buys the next ones through a shared index, so no disc is both sold and
        // bought.
        Collections.shuffle(discs);

        // Existing trades are copied so the new ones are appended after them and written back in
        // one setRecipes call.
        List<MerchantRecipe> recipes = new ArrayList<>(trader.getRecipes());
        int sellMin = Math.max(0, getConfig().getInt("music-discs.min-trades", 2));
        // A max below the min is raised to it, so min 3 and max 1 give exactly 3.
        int sellMax = Math.max(sellMin, getConfig().getInt("music-discs.max-trades", 5));
        int sellMaxUses = Math.max(1, getConfig().getInt("music-discs.max-uses", 2));
        Material priceItem = getConfiguredMaterial("music-discs.price.item", Material.EMERALD);
        int priceMin = getConfig().getInt("music-discs.price.min", 12);
        int priceMax = getConfig().getInt("music-discs.price.max", 29);

        // The count is capped by the disc count. With 4 discs and a roll of 5, four sell trades
        // are made and no discs are left for buys.
        int sellCount = Math.min(randomBetween(sellMin, sellMax), discs.size());
        int index = 0;
        for (int i = 0; i < sellCount; i++) {
            Material disc = discs.get(index++);
            // Each trade rolls its own price, so prices differ between discs.
            int price = randomStackAmount(priceItem, priceMin, priceMax);

            MerchantRecipe recipe = createRecipe(new ItemStack(disc, 1), sellMaxUses);
            recipe.addIngredient(new ItemStack(priceItem, price));
            recipes.add(recipe);
        }

        int buyMin = Math.max(0, getConfig().getInt("music-discs.buy-from-player.min-trades", 1));
        int buyMax = Math.max(buyMin, getConfig().getInt("music-discs.buy-from-player.max-trades", 2));
        int buyMaxUses = Math.max(1, getConfig().getInt("music-discs.buy-from-player.max-uses", 2));
        Material rewardItem = getConfiguredMaterial("music-discs.buy-from-player.reward.item", Material.EMERALD);
        int rewardMin = getConfig().getInt("music-discs.buy-from-player.reward.min", 4);
        int rewardMax = getConfig().getInt("music-discs.buy-from-player.reward.max", 16);

        // For example, 6 discs with 4 sold leave 2, so at most 2 buy trades are made whatever the
        // config says.
        int remainingDiscs = discs.size() - index;
        int buyCount = Math.min(randomBetween(buyMin, buyMax), remainingDiscs);

        for (int i = 0; i < buyCount; i++) {
            Material disc = discs.get(index++);
            int reward = randomStackAmount(rewardItem, rewardMin, rewardMax);

            // This is the reverse of a sell trade: the player gives the disc as the ingredient and
            // receives the reward item.
            MerchantRecipe recipe = createRecipe(new ItemStack(rewardItem, reward), buyMaxUses);
            recipe.addIngredient(new ItemStack(disc, 1));
            recipes.add(recipe);
        }

        trader.setRecipes(recipes);
    }

    @NotNull
    private MerchantRecipe createRecipe(@NotNull ItemStack result, int maxUses) {
        MerchantRecipe recipe = new MerchantRecipe(result, maxUses);
        recipe.setExperienceReward(false);
        // A price multiplier of zero keeps the listed cost from being scaled by demand.
        recipe.setPriceMultiplier(0);
        return recipe;
    }

    @NotNull
    private List<Material> getConfiguredDiscs() {
        String path = "music-discs.available-discs";
        List<String> configured = getConfig().getStringList(path);

        if (configured.isEmpty()) {
            sendConsoleError("The list '" + path + "' is missing or empty in config.yml.");
            return Collections.emptyList();
        }

        // LinkedHashSet drops duplicate entries while keeping config order, although that order is
        // shuffled later.
        Set<Material> discs = new LinkedHashSet<>();
        for (String name : configured) {
            if (name == null || name.isBlank()) {
                continue;
            }

            String materialName = name.trim().toUpperCase(Locale.ROOT);
            Material material = Material.matchMaterial(materialName);

            if (material == null) {
                sendConsoleError("Unknown material in available-discs: " + name);
                continue;
            }

            // A disc is recognised only by its enum name prefix.
            if (!material.name().startsWith("MUSIC_DISC_")) {
                sendConsoleError("Material is not a music disc: " + name);
                continue;
            }

            discs.add(material);
        }

        // The empty list is still returned, and processTrader then logs its own error as well.
        if (discs.isEmpty()) {
            sendConsoleError("The available-discs list exists, but none of its entries are valid music discs.");
        }

        return new ArrayList<>(discs);
    }

    @NotNull
    private Material getConfiguredMaterial(@NotNull String path, @NotNull Material fallback) {
        String name = getConfig().getString(path);
        if (name == null || name.isBlank()) {
            return fallback;
        }

        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        // isItem rejects materials that have no item form, which could not be put in a trade.
        if (material == null || !material.isItem()) {
            sendConsoleError("Invalid item at " + path + ": " + name + ". Using " + fallback.name() + " instead.");
            return fallback;
        }

        return material;
    }

    /**
     * The amount is clamped to between 1 and the stack size. For emeralds (64), min 12 and max 29
     * give 12 to 29, min 80 and max 100 both clamp to 64, and min 0 becomes 1.
     */
    private int randomStackAmount(@NotNull Material material, int minimum, int maximum) {
        int stackLimit = Math.max(1, material.getMaxStackSize());
        int min = Math.max(1, Math.min(stackLimit, minimum));
        int max = Math.max(min, Math.min(stackLimit, maximum));
        return randomBetween(min, max);
    }

    private int randomBetween(int minimum, int maximum) {
        // Equal or inverted bounds return the minimum. Otherwise the upper bound is passed as
        // maximum + 1 because nextInt excludes it.
        if (maximum <= minimum) {
            return minimum;
        }
        return ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Any input other than a single "reload" prints the usage line. Returning true stops
        // Bukkit from also showing its own usage text.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("wanderingtrademusic.reload")) {
                sendError(sender, "You do not have permission to use this command.");
                return true;
            }

            try {
                // The reloaded values apply only to traders processed from now on, because flagged
                // traders are skipped.
                reloadConfig();
                sendSuccess(sender, "Configuration reloaded successfully.");
            } catch (Exception exception) {
                sendError(sender, "Failed to reload configuration. Check the console.");
                sendConsoleError("Failed to reload configuration: " + exception.getMessage());
            }
            return true;
        }

        sendInfo(sender, "Usage: /wanderingtrademusic reload");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Players without the permission get no suggestions.
        if (!sender.hasPermission("wanderingtrademusic.reload")) {
            return Collections.emptyList();
        }

        // An empty argument matches as a prefix, so "reload" is offered before anything is typed.
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("reload");
        }

        return Collections.emptyList();
    }

    @NotNull
    private String prefix() {
        // The prefix ends with RESET so each message's own color starts fresh after the brackets.
        return ChatColor.WHITE + "[" + ChatColor.DARK_BLUE + "WanderingTradeMusic" + ChatColor.WHITE + "] " + ChatColor.RESET;
    }

    private void sendSuccess(@NotNull CommandSender sender, @NotNull String message) {
        sender.sendMessage(prefix() + ChatColor.GREEN + message);
    }

    private void sendError(@NotNull CommandSender sender, @NotNull String message) {
        sender.sendMessage(prefix() + ChatColor.RED + message);
    }

    private void sendInfo(@NotNull CommandSender sender, @NotNull String message) {
        sender.sendMessage(prefix() + ChatColor.YELLOW + message);
    }

    private void sendConsoleSuccess(@NotNull String message) {
        getServer().getConsoleSender().sendMessage(prefix() + ChatColor.GREEN + message);
    }

    private void sendConsoleError(@NotNull String message) {
        getServer().getConsoleSender().sendMessage(prefix() + ChatColor.RED + message);
    }

    private void sendConsoleInfo(@NotNull String message) {
        getServer().getConsoleSender().sendMessage(prefix() + ChatColor.YELLOW + message);
    }
}
