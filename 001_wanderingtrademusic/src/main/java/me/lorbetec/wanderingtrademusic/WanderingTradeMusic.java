/*
 * Adds music disc trades to some wandering traders and lets jukeboxes play plugin-made custom
 * discs. A trader is checked once, either 20 ticks after it spawns or when a player right-clicks
 * it; a chance roll decides whether disc trades from config.yml are added to its recipes, and a
 * persistent flag stops it from being rolled again. Custom discs are ordinary items tagged with an
 * id in their persistent data. When one is inserted, the jukebox stores that id in its own
 * persistent data and plays the configured sound itself, and ejecting or breaking the jukebox
 * stops the sound and gives back a freshly built disc. A reload command re-reads the config and
 * reports how many discs are valid.
 */
package me.lorbetec.wanderingtrademusic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Jukebox;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class WanderingTradeMusic extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Byte flag on a trader's persistent data; its presence means the trader has already had its
     * chance roll.
     */
    private NamespacedKey processedKey;
    /**
     * String tag on a custom disc's item meta holding the upper-case id of its custom-discs
     * section; getCustomDiscId reads it back.
     */
    private NamespacedKey customDiscKey;
    /**
     * String tag on a jukebox's block state holding the id of the custom disc inside; while it is
     * set, the plugin, not vanilla, owns that jukebox's contents.
     */
    private NamespacedKey jukeboxDiscKey;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only if none exists, so a server's
        // edited settings are kept.
        saveDefaultConfig();

        // The keys must exist before events are registered, because every handler reads or writes
        // persistent data through them.
        processedKey = new NamespacedKey(this, "processed");
        customDiscKey = new NamespacedKey(this, "custom_disc");
        jukeboxDiscKey = new NamespacedKey(this, "jukebox_custom_disc");

        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand command = getCommand("wanderingtrademusic");
        // The command must be declared in plugin.yml for getCommand to find it; without it the
        // plugin disables itself rather than run without reload support.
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
     * MONITOR with ignoreCancelled only sees spawns that actually went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof WanderingTrader)) {
            return;
        }

        final WanderingTrader trader = (WanderingTrader) event.getEntity();

        // Process the trader 20 ticks after it spawns.
        getServer().getScheduler().runTaskLater(this, new Runnable() {
            @Override
            public void run() {
                // The trader may have despawned or died during the delay, and processing an
                // invalid entity would be wasted work.
                if (!trader.isValid() || trader.isDead()) {
                    return;
                }

                processTrader(trader);
            }
        }, 20L);
    }

    /**
     * Right-clicking also triggers processing, so a trader the delayed task never reached still
     * gets its roll; the processed flag keeps this from adding trades twice.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTraderInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof WanderingTrader)) {
            return;
        }

        WanderingTrader trader = (WanderingTrader) event.getRightClicked();
        processTrader(trader);
    }

    /**
     * Handles both ejecting a stored custom disc and inserting one from the main hand; any other
     * click is left to vanilla.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onJukeboxInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // The interact event can fire once per hand, so only the main-hand call is handled, which
        // keeps one click from ejecting and then re-inserting. A null hand is let through.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.JUKEBOX) {
            return;
        }

        // getState returns a snapshot, so changes to its persistent data take effect only after
        // update(true) writes it back to the block.
        BlockState state = block.getState();
        if (!(state instanceof Jukebox)) {
            return;
        }

        Jukebox jukebox = (Jukebox) state;

        String storedDiscId = jukebox.getPersistentDataContainer().get(jukeboxDiscKey, PersistentDataType.STRING);
        if (storedDiscId != null) {
            // Let the plugin own both insert and eject of its custom discs.
            event.setCancelled(true);

            stopCustomDiscSound(block, storedDiscId);

            // The disc is rebuilt from config, not kept from the insert. If the id has since been
            // removed from config, no item is returned, but the jukebox is still cleared.
            ItemStack disc = createCustomDisc(storedDiscId);
            if (disc != null) {
                giveOrDrop(event.getPlayer(), disc, block);
            }

            jukebox.getPersistentDataContainer().remove(jukeboxDiscKey);
            jukebox.update(true);
            return;
        }

        // Keep vanilla jukebox behavior for normal records.
        if (jukebox.getRecord() != null && jukebox.getRecord().getType() != Material.AIR) {
            return;
        }

        // A null or plain item yields a null id below, and the click falls through to vanilla.
        ItemStack handItem = event.getItem();
        String customDiscId = getCustomDiscId(handItem);
        if (customDiscId == null) {
            return;
        }

        ConfigurationSection section = getCustomDiscSection(customDiscId);
        if (section == null) {
            // Refused: vanilla must not take the disc either.
            event.setCancelled(true);
            sendError(event.getPlayer(), "This custom music disc is no longer configured.");
            return;
        }

        // Cancelling stops vanilla from also taking the disc; the jukebox's record slot stays
        // empty and only the stored id marks it as playing.
        event.setCancelled(true);

        // The item leaves the hand before the id is stored, so the disc is never both held and
        // inside the jukebox.
        removeOneItemFromMainHand(event.getPlayer());

        jukebox.getPersistentDataContainer().set(jukeboxDiscKey, PersistentDataType.STRING, customDiscId);
        jukebox.update(true);

        playCustomDiscSound(block, customDiscId);
    }

    /**
     * Runs only for breaks that were not cancelled, so the disc is dropped only when the jukebox
     * is really gone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJukeboxBreak(BlockBreakEvent event) {
        if (event.getBlock().getType() != Material.JUKEBOX) {
            return;
        }

        BlockState state = event.getBlock().getState();
        if (!(state instanceof Jukebox)) {
            return;
        }

        Jukebox jukebox = (Jukebox) state;
        String storedDiscId = jukebox.getPersistentDataContainer().get(jukeboxDiscKey, PersistentDataType.STRING);
        if (storedDiscId == null) {
            return;
        }

        stopCustomDiscSound(event.getBlock(), storedDiscId);

        // Dropping a rebuilt disc makes up for the empty record slot, since vanilla drops only
        // what is in that slot.
        ItemStack disc = createCustomDisc(storedDiscId);
        if (disc != null) {
            event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), disc);
        }
    }

    /** An explosion removes its blocks without a BlockBreakEvent, so each is handled as a break. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJukeboxExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            onJukeboxBreak(new BlockBreakEvent(block, null));
        }
    }

    /**
     * Block-caused explosions, such as beds or respawn anchors, come through this event instead of
     * EntityExplodeEvent and get the same per-block handling.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJukeboxExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) {
            onJukeboxBreak(new BlockBreakEvent(block, null));
        }
    }

    private void processTrader(WanderingTrader trader) {
        PersistentDataContainer data = trader.getPersistentDataContainer();

        // Each trader is processed only once.
        if (data.has(processedKey, PersistentDataType.BYTE)) {
            return;
        }

        // The chance is a percentage, clamped to 0..100. With 30, a roll of 29.9 adds trades and
        // 30.0 does not; 0 never does and 100 always does, because the roll is below 100.
        double chance = getConfig().getDouble("special-trader-chance", 30.0D);
        chance = Math.max(0.0D, Math.min(100.0D, chance));

        double roll = ThreadLocalRandom.current().nextDouble(100.0D);
        if (roll >= chance) {
            // A failed roll still marks the trader, so re-clicking it cannot reroll the chance.
            data.set(processedKey, PersistentDataType.BYTE, (byte) 1);
            return;
        }

        List<DiscEntry> discs = getConfiguredDiscs();
        // With no valid discs the trader is left unmarked, so a later interaction rolls again once
        // the config is fixed.
        if (discs.isEmpty()) {
            sendConsoleError("No valid music discs were found in config.yml.");
            return;
        }

        data.set(processedKey, PersistentDataType.BYTE, (byte) 1);
        addMusicTrades(trader, discs);
    }

    /**
     * Builds two groups of trades: discs the trader sells for a price item, and vanilla discs it
     * buys for a reward item. The two groups share no disc unless the sell side has to fall back
     * to the full list. The discs list is shuffled in place, so it must be mutable; processTrader
     * only passes the new list that getConfiguredDiscs builds.
     */
    private void addMusicTrades(WanderingTrader trader, List<DiscEntry> discs) {
        Collections.shuffle(discs);

        // A copy of the trader's existing recipes, so the disc trades are added after the vanilla
        // ones rather than replacing them.
        List<MerchantRecipe> recipes = new ArrayList<MerchantRecipe>(trader.getRecipes());

        // ---------------------------------------------
        // Part 1: Trader sells music discs to the player
        // ---------------------------------------------
        int sellMin = Math.max(0, getConfig().getInt("music-discs.min-trades", 2));
        // Each maximum is raised to at least its minimum, and max-uses to at least 1, so a bad
        // config gives a fixed count instead of an empty or reversed range.
        int sellMax = Math.max(sellMin, getConfig().getInt("music-discs.max-trades", 5));
        int sellMaxUses = Math.max(1, getConfig().getInt("music-discs.max-uses", 2));

        // ---------------------------------------------
        // Part 2: Player sells discs to the trader
        // and receives a random amount of a reward item
        // ---------------------------------------------
        int buyMin = Math.max(0, getConfig().getInt("music-discs.buy-from-player.min-trades", 1));
        int buyMax = Math.max(buyMin, getConfig().getInt("music-discs.buy-from-player.max-trades", 2));
        int buyMaxUses = Math.max(1, getConfig().getInt("music-discs.buy-from-player.max-uses", 2));

        // Player->trader trades only accept vanilla configured music discs.
        List<DiscEntry> vanillaBuyCandidates = new ArrayList<DiscEntry>();
        for (DiscEntry entry : discs) {
            if (!entry.custom) {
                vanillaBuyCandidates.add(entry);
            }
        }

        Collections.shuffle(vanillaBuyCandidates);

        int requestedBuyCount = randomBetween(buyMin, buyMax);
        // The requested count is capped by the number of vanilla discs, so with one vanilla disc
        // configured at most one buy trade appears.
        int buyCount = Math.min(requestedBuyCount, vanillaBuyCandidates.size());

        List<DiscEntry> buyEntries = new ArrayList<DiscEntry>();
        for (int i = 0; i < buyCount; i++) {
            buyEntries.add(vanillaBuyCandidates.get(i));
        }

        // Avoid showing the same disc as both "buy" and "sell" trade.
        List<DiscEntry> sellCandidates = new ArrayList<DiscEntry>();
        for (DiscEntry entry : discs) {
            if (!containsDiscId(buyEntries, entry.id)) {
                sellCandidates.add(entry);
            }
        }

        Collections.shuffle(sellCandidates);

        int requestedSellCount = randomBetween(sellMin, sellMax);
        int sellCount = Math.min(requestedSellCount, sellCandidates.size());

        // If the config has enough available discs, do not let the buy side shrink
        // the sell list below its minimum; drop the buy trades instead.
        if (sellCount < sellMin && discs.size() >= sellMin) {
            buyEntries.clear();
            buyCount = 0;
            sellCandidates = new ArrayList<DiscEntry>(discs);
            Collections.shuffle(sellCandidates);
            sellCount = Math.min(requestedSellCount, sellCandidates.size());
        }

        Material priceItem = getConfiguredMaterial("music-discs.price.item", Material.EMERALD);
        int priceMin = getConfig().getInt("music-discs.price.min", 12);
        int priceMax = getConfig().getInt("music-discs.price.max", 29);

        for (int i = 0; i < sellCount; i++) {
            DiscEntry entry = sellCandidates.get(i);

            // Each sell trade rolls its own price, so two discs from the same trader can cost
            // different amounts.
            int price = randomTradePrice(priceItem, priceMin, priceMax);
            // The stored ItemStack is a shared template, so each recipe gets a clone.
            MerchantRecipe recipe = createRecipe(entry.item.clone(), sellMaxUses);
            addPriceIngredients(recipe, priceItem, price);

            recipes.add(recipe);
        }

        Material rewardItem = getConfiguredMaterial("music-discs.buy-from-player.reward.item", Material.EMERALD);
        int rewardMin = getConfig().getInt("music-discs.buy-from-player.reward.min", 4);
        int rewardMax = getConfig().getInt("music-discs.buy-from-player.reward.max", 16);

        // Player sells 1 music disc, trader gives 1 reward stack/item.
        for (DiscEntry entry : buyEntries) {
            // Every buy trade takes exactly one disc as its only ingredient and pays a reward
            // limited to a single stack.
            int reward = randomStackAmount(rewardItem, rewardMin, rewardMax);
            MerchantRecipe recipe = createRecipe(new ItemStack(rewardItem, reward), buyMaxUses);
            recipe.addIngredient(entry.item.clone());
            recipes.add(recipe);
        }

        trader.setRecipes(recipes);
    }

    /**
     * Turns off the trade's experience reward, and a zero price multiplier means demand and
     * discount changes scaled by it have no effect on the price.
     */
    private MerchantRecipe createRecipe(ItemStack result, int maxUses) {
        MerchantRecipe recipe = new MerchantRecipe(result, maxUses);
        recipe.setExperienceReward(false);
        recipe.setPriceMultiplier(0.0F);
        return recipe;
    }

    /**
     * Parses available-discs into entries in config order, with upper-case names and duplicates
     * after the first skipped. A vanilla name whose material exists becomes a plain disc. A
     * MUSIC_DISC_ name the server does not know is skipped without a message. Any other name
     * becomes a custom disc if a custom-discs section exists for it, and is reported otherwise.
     */
    private List<DiscEntry> getConfiguredDiscs() {
        final String path = "music-discs.available-discs";
        List<String> configured = getConfig().getStringList(path);

        if (configured.isEmpty()) {
            sendConsoleError("The list '" + path + "' is missing or empty in config.yml.");
            // The empty result is immutable; callers check isEmpty before using it.
            return Collections.emptyList();
        }

        Set<String> addedIds = new LinkedHashSet<String>();
        List<DiscEntry> discs = new ArrayList<DiscEntry>();

        for (String name : configured) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }

            String id = name.trim().toUpperCase(Locale.ROOT);
            if (addedIds.contains(id)) {
                continue;
            }

            // A real material that is not a disc, such as DIAMOND, falls through to the custom
            // lookup and is reported unless a custom-discs section has that name.
            Material material = Material.matchMaterial(id);
            if (material != null && material.name().startsWith("MUSIC_DISC_")) {
                discs.add(new DiscEntry(id, new ItemStack(material, 1), false));
                addedIds.add(id);
                continue;
            }

            // Custom entries are loaded only when they exist in custom-discs.
            if (material == null && id.startsWith("MUSIC_DISC_")) {
                // Unknown vanilla disc names are skipped silently instead of being treated as custom discs.
                continue;
            }

            ConfigurationSection customSection = getCustomDiscSection(id);
            if (customSection != null) {
                ItemStack customDisc = createCustomDisc(id);
                // A section whose item meta cannot be built is skipped without a message, and its
                // id is not marked, so a later duplicate of the same name gets the same check.
                if (customDisc != null) {
                    discs.add(new DiscEntry(id, customDisc, true));
                    addedIds.add(id);
                }
                continue;
            }

            sendConsoleError("Unknown music disc entry in available-discs: " + name);
        }

        if (discs.isEmpty()) {
            sendConsoleError("The available-discs list exists, but none of its entries are valid music discs for this Minecraft version.");
        }

        return discs;
    }

    /**
     * Section names are looked up in upper case, matching the ids stored on items and jukeboxes.
     */
    private ConfigurationSection getCustomDiscSection(String id) {
        if (id == null) {
            return null;
        }

        return getConfig().getConfigurationSection("custom-discs." + id.toUpperCase(Locale.ROOT));
    }

    /**
     * Builds a new one-item disc from its config section each time, returning null when the
     * section is missing or the material gives no item meta. The base material defaults to
     * MUSIC_DISC_13, and name and description use & color codes.
     */
    private ItemStack createCustomDisc(String id) {
        ConfigurationSection section = getCustomDiscSection(id);
        if (section == null) {
            return null;
        }

        Material baseMaterial = getConfiguredMaterial(
                "custom-discs." + id.toUpperCase(Locale.ROOT) + ".material",
                Material.MUSIC_DISC_13
        );

        ItemStack item = new ItemStack(baseMaterial, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String displayName = section.getString("name", "&fCustom Music Disc");
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));

        String description = section.getString("description", "");
        if (description != null && !description.trim().isEmpty()) {
            meta.setLore(Collections.singletonList(
                    ChatColor.translateAlternateColorCodes('&', description)
            ));
        }

        hideVanillaSongTooltip(meta);
        // This tag is what marks the item as custom; getCustomDiscId and the jukebox handler look
        // for it, not for the name or material.
        meta.getPersistentDataContainer().set(
                customDiscKey,
                PersistentDataType.STRING,
                id.toUpperCase(Locale.ROOT)
        );

        String itemModel = section.getString("item-model", "");
        if (itemModel != null && !itemModel.trim().isEmpty()) {
            applyItemModel(meta, itemModel.trim());
        }

        item.setItemMeta(meta);
        return item;
    }

    private void hideVanillaSongTooltip(ItemMeta meta) {
        // Hide the vanilla "Music Disc / song" line as much as the server version supports it.
        String[] flags = new String[]{"HIDE_JUKEBOX_PLAYABLE", "HIDE_ADDITIONAL_TOOLTIP"};

        // Flags are tried in order and the loop stops at the first one this server's ItemFlag enum
        // defines; valueOf throws IllegalArgumentException for names it lacks. If neither exists,
        // the tooltip is left as is.
        for (String flagName : flags) {
            try {
                ItemFlag flag = ItemFlag.valueOf(flagName);
                meta.addItemFlags(flag);
                return;
            } catch (IllegalArgumentException ignored) {
                // Try the next known/internal tooltip flag name.
            }
        }
    }

    private void applyItemModel(ItemMeta meta, String rawKey) {
        NamespacedKey key = parseNamespacedKey(rawKey);
        if (key == null) {
            sendConsoleError("Invalid item-model key: " + rawKey);
            return;
        }

        // Reflection lets the same build load on servers whose ItemMeta has no setItemModel
        // method.
        try {
            Method method = ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
            method.invoke(meta, key);
        } catch (NoSuchMethodException ignored) {
            // The server is old enough that item model components do not exist yet.
        } catch (Exception exception) {
            sendConsoleError("Failed to apply item model '" + rawKey + "': " + exception.getMessage());
        }
    }

    /**
     * Needs a namespace:key pair with a colon that is neither first nor last, and lower-cases both
     * parts. "MyPack:Disc" becomes mypack:disc, while "disc" or "pack:" gives null. Characters the
     * NamespacedKey constructor rejects also give null.
     */
    private NamespacedKey parseNamespacedKey(String raw) {
        if (raw == null) {
            return null;
        }

        String value = raw.trim().toLowerCase(Locale.ROOT);
        int separator = value.indexOf(':');

        if (separator > 0 && separator < value.length() - 1) {
            String namespace = value.substring(0, separator);
            String key = value.substring(separator + 1);
            try {
                return new NamespacedKey(namespace, key);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the custom id, or null for air, items without meta, or items without the tag.
     */
    private String getCustomDiscId(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(customDiscKey, PersistentDataType.STRING);
    }

    /**
     * The sound is played by its string key in the RECORDS category from the block's centre, so
     * players' record volume setting applies. The default volume of 4.0 lets it carry further than
     * a volume of 1.
     */
    private void playCustomDiscSound(Block block, String id) {
        ConfigurationSection section = getCustomDiscSection(id);
        if (section == null) {
            return;
        }

        String sound = section.getString("sound", "");
        if (sound == null || sound.trim().isEmpty()) {
            // The sound is optional.
            return;
        }

        float volume = (float) section.getDouble("volume", 4.0D);
        float pitch = (float) section.getDouble("pitch", 1.0D);

        block.getWorld().playSound(
                block.getLocation().add(0.5D, 0.5D, 0.5D),
                sound.trim(),
                SoundCategory.RECORDS,
                volume,
                pitch
        );
    }

    /**
     * The sound cannot be stopped at one location, so it is stopped for each player within a
     * radius derived from the volume. Volume 4 gives max(16, 64) + 8 = 72 blocks; volume 0.5 gives
     * max(16, 8) + 8 = 24. Squared distances avoid a square root per player.
     */
    private void stopCustomDiscSound(Block block, String id) {
        ConfigurationSection section = getCustomDiscSection(id);
        if (section == null) {
            return;
        }

        String sound = section.getString("sound", "");
        if (sound == null || sound.trim().isEmpty()) {
            return;
        }

        double volume = section.getDouble("volume", 4.0D);
        double radius = Math.max(16.0D, volume * 16.0D) + 8.0D;
        double radiusSquared = radius * radius;

        for (Player player : block.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(block.getLocation()) <= radiusSquared) {
                // Stopping by key in the RECORDS category also ends any other source of the same
                // sound that the player can hear.
                player.stopSound(sound.trim(), SoundCategory.RECORDS);
            }
        }
    }

    private void removeOneItemFromMainHand(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        // A stack of one is replaced with air rather than set to amount 0.
        if (item.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            return;
        }

        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item);
    }

    private void giveOrDrop(Player player, ItemStack item, Block block) {
        // addItem returns whatever did not fit, keyed by argument index; each leftover is dropped
        // at the jukebox so the disc is never lost.
        Map<Integer, ItemStack> remaining = player.getInventory().addItem(item);
        for (ItemStack leftover : remaining.values()) {
            block.getWorld().dropItemNaturally(block.getLocation(), leftover);
        }
    }

    /**
     * Compares case-insensitively, though ids are already upper case when entries are created.
     */
    private boolean containsDiscId(List<DiscEntry> entries, String id) {
        for (DiscEntry entry : entries) {
            if (entry.id.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    private Material getConfiguredMaterial(String path, Material fallback) {
        String name = getConfig().getString(path);
        if (name == null || name.trim().isEmpty()) {
            return fallback;
        }

        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        // Materials that are not items, such as some technical blocks, cannot go in a trade slot,
        // so they fall back with a console message.
        if (material == null || !material.isItem()) {
            sendConsoleError("Invalid item at " + path + ": " + name + ". Using " + fallback.name() + " instead.");
            return fallback;
        }

        return material;
    }

    /**
     * Both bounds are capped at two stacks of the price item and raised to at least 1. With
     * emeralds (stack 64) the cap is 128, so the default 12..29 is unchanged. With a 16-stack item
     * and a max of 40, the range becomes 12..32.
     */
    private int randomTradePrice(Material material, int minimum, int maximum) {
        // Keep the sell trade payment within two stacks of the chosen payment item.
        int stackLimit = Math.max(1, material.getMaxStackSize());
        int maximumTradePrice = stackLimit * 2;
        int min = Math.max(1, Math.min(maximumTradePrice, minimum));
        int max = Math.max(min, Math.min(maximumTradePrice, maximum));
        return randomBetween(min, max);
    }

    /**
     * The price is at most two stacks because of randomTradePrice, so two ingredient slots always
     * hold it. For example, 100 emeralds becomes 64 + 36.
     */
    private void addPriceIngredients(MerchantRecipe recipe, Material material, int totalPrice) {
        // A MerchantRecipe ingredient slot is limited by the selected item's max stack size.
        // Split larger payment totals, e.g. 24 ender pearls becomes 16 + 8.
        int stackLimit = Math.max(1, material.getMaxStackSize());
        int firstAmount = Math.min(totalPrice, stackLimit);
        recipe.addIngredient(new ItemStack(material, firstAmount));

        int remaining = totalPrice - firstAmount;
        if (remaining > 0) {
            recipe.addIngredient(new ItemStack(material, remaining));
        }
    }

    /**
     * Keeps the reward within one stack and at least 1. An unstackable reward is always 1, and a
     * 16-stack item with 4..20 gives 4..16.
     */
    private int randomStackAmount(Material material, int minimum, int maximum) {
        int stackLimit = Math.max(1, material.getMaxStackSize());
        int min = Math.max(1, Math.min(stackLimit, minimum));
        int max = Math.max(min, Math.min(stackLimit, maximum));
        return randomBetween(min, max);
    }

    /**
     * Both bounds are inclusive; nextInt excludes its upper bound, hence the +1. A reversed or
     * equal range returns the minimum.
     */
    private int randomBetween(int minimum, int maximum) {
        if (maximum <= minimum) {
            return minimum;
        }

        return ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("wanderingtrademusic.reload")) {
                sendError(sender, "You do not have permission to use this command.");
                return true;
            }

            try {
                reloadConfig();
                // Parsing the discs right after the reload validates the new config and gives the
                // counts in the reply. Traders that were already processed keep their trades.
                List<DiscEntry> discs = getConfiguredDiscs();

                if (discs.isEmpty()) {
                    sendError(sender, "Configuration reloaded, but no valid music discs were found.");
                } else {
                    int customCount = 0;
                    for (DiscEntry entry : discs) {
                        if (entry.custom) {
                            customCount++;
                        }
                    }

                    sendSuccess(sender, "Configuration reloaded successfully. Loaded " + discs.size() + " music discs (" + customCount + " custom).");
                }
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
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Players without the reload permission get no suggestions at all.
        if (!sender.hasPermission("wanderingtrademusic.reload")) {
            return Collections.emptyList();
        }

        // An empty first argument also matches, since every string starts with "".
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return Collections.singletonList("reload");
        }

        return Collections.emptyList();
    }

    private String prefix() {
        return ChatColor.WHITE + "[" + ChatColor.DARK_BLUE + "WanderingTradeMusic" + ChatColor.WHITE + "] " + ChatColor.RESET;
    }

    private void sendSuccess(CommandSender sender, String message) {
        sender.sendMessage(prefix() + ChatColor.GREEN + message);
    }

    private void sendError(CommandSender sender, String message) {
        sender.sendMessage(prefix() + ChatColor.RED + message);
    }

    private void sendInfo(CommandSender sender, String message) {
        sender.sendMessage(prefix() + ChatColor.YELLOW + message);
    }

    private void sendConsoleSuccess(String message) {
        getServer().getConsoleSender().sendMessage(prefix() + ChatColor.GREEN + message);
    }

    private void sendConsoleError(String message) {
        getServer().getConsoleSender().sendMessage(prefix() + ChatColor.RED + message);
    }

    private void sendConsoleInfo(String message) {
        getServer().getConsoleSender().sendMessage(prefix() + ChatColor.YELLOW + message);
    }

    /**
     * One usable disc: its upper-case id, an item template that callers clone before use, and
     * whether it came from custom-discs. Only non-custom entries are offered in buy trades.
     */
    private static final class DiscEntry {
        private final String id;
        private final ItemStack item;
        private final boolean custom;

        private DiscEntry(String id, ItemStack item, boolean custom) {
            this.id = id;
            this.item = item;
            this.custom = custom;
        }
    }
}
