/*
 * Exercises the jukebox and wandering-trader plug-in end to end. Each test calls start once: it
 * writes an optional config.yml into a fresh temporary root, loads the plug-in from target/classes
 * into a new Server and wraps that server in a Console. The test then feeds console lines through
 * run and checks either the printed text or the objects the server exposes (trader recipes,
 * persistent data, the player's hand, dropped items, heard sounds). The server, its world and
 * player, and the console all print into one output buffer, which run empties before each batch of
 * lines. Tests that reload rewrite config.yml with write after start, so the new file matters only
 * from the reload line on.
 */
package me.lorbetec.wanderingtrademusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Console;

/** The plug-in as the stand-in server loads it from target/classes, driven through console lines. */
class WanderingTradeMusicTest {
    /**
     * Two custom discs appended after a config() text, so custom-discs sits at top level beside
     * music-discs. SUNRISE_DISC uses & colour codes and an item model with capitals, which the
     * tests expect to come out as section-sign codes and as wanderingtrademusic:sunrise.
     * PLAIN_DISC names an item model with no namespace, which the tests expect to be reported as
     * invalid and left off the item.
     */
    private static final String CUSTOM = "custom-discs:\n"
            + "  SUNRISE_DISC: {name: '&6Sunrise', description: '&7Morning', item-model: 'WanderingTradeMusic:Sunrise', sound: tune.sunrise, volume: 1.0}\n"
            + "  PLAIN_DISC: {item-model: no-namespace}\n";
    /**
     * Keys spelled out by hand; their namespace is the lower-cased plug-in name
     * WanderingTradeMusic, which is how NamespacedKey(plugin, key) forms it, so these equal any
     * key the plug-in builds with the same key name.
     */
    private static final NamespacedKey DISC_ID = new NamespacedKey("wanderingtrademusic", "custom_disc");
    private static final NamespacedKey JUKEBOX_DISC = new NamespacedKey("wanderingtrademusic", "jukebox_custom_disc");

    /**
     * A fresh folder for each test serves as the server root; config.yml lives under
     * plugins/WanderingTradeMusic in it, the folder Server.load derives from the plug-in name.
     */
    @TempDir
    Path root;
    /**
     * Collects everything printed by the server, its world and player, and the console, since
     * start hands all of them the same PrintStream over this buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Console console;
    private JavaPlugin plugin;

    /**
     * Builds a config with chance 100 and equal min and max counts, so the number of trades is
     * fixed: config(1, 0, "MUSIC_DISC_CAT") asks for one sell trade, zero buy trades and the list
     * [MUSIC_DISC_CAT]. The discs text goes into a YAML flow list as it stands, so callers can
     * quote entries (' ') or pass "" for an empty list.
     */
    private static String config(int sell, int buy, String discs) {
        return "special-trader-chance: 100\nmusic-discs:\n  min-trades: " + sell + "\n  max-trades: " + sell
                + "\n  buy-from-player: {min-trades: " + buy + ", max-trades: " + buy + "}\n  available-discs: [" + discs + "]\n";
    }

    /**
     * Creates the plug-in folder first because it does not exist before the first load; the file
     * is replaced whole, both before start and before a reload line.
     */
    private void write(String config) throws Exception {
        Path file = root.resolve("plugins/WanderingTradeMusic/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    /**
     * A null config leaves no file, so the plug-in is expected to write its default one. Any file
     * must be written before load, because the plug-in is enabled inside load.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            write(config);
        }
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        server = new Server(root, out);
        plugin = server.load(Path.of("target/classes"));
        console = new Console(server, out);
    }

    /**
     * Empties the buffer first, so the returned text holds only what these lines printed; text
     * printed while start enables the plug-in is read straight from output instead, as the first
     * test does.
     */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            console.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Recipes of the trader the console currently tracks, so this is meant to follow a
     * spawn-trader line.
     */
    private List<MerchantRecipe> trades() {
        return console.trader().getRecipes();
    }

    /**
     * The custom disc id stored on the item, or null for an item without meta or without that
     * entry.
     */
    private static String discId(ItemStack item) {
        return item.hasItemMeta() ? item.getItemMeta().getPersistentDataContainer().get(DISC_ID, PersistentDataType.STRING) : null;
    }

    private Player player() {
        return server.getPlayer();
    }

    private ItemStack hand() {
        return player().getInventory().getItemInMainHand();
    }

    /**
     * Reads the custom disc entry of the jukebox the server places at 0, 64, 0; null when that
     * entry is absent.
     */
    private String jukeboxDisc() {
        return ((Jukebox) server.getWorld().getBlockAt(0, 64, 0).getState()).getPersistentDataContainer().get(JUKEBOX_DISC, PersistentDataType.STRING);
    }

    private List<ItemStack> dropped() {
        return server.getWorld().getDroppedItems();
    }

    /**
     * One sell trade, no buy trades and a single listed disc make the first trade the Sunrise
     * disc; the jukebox tests that follow expect take-trade 1 to leave that disc in the main hand.
     */
    private void holdSunrise() throws Exception {
        start(config(1, 0, "SUNRISE_DISC") + CUSTOM);
        run("spawn-trader", "click-trader", "take-trade 1");
    }

    @Test
    void enablesWithItsCommandAndWritesTheDefaultConfig() throws Exception {
        start(null);
        // Read from output directly, since no run has cleared the enable messages yet.
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Plugin enabled successfully."));
        assertSame(plugin, plugin.getCommand("wanderingtrademusic").getExecutor());
        assertSame(plugin, plugin.getCommand("wanderingtrademusic").getTabCompleter());
        assertTrue(Files.readString(root.resolve("plugins/WanderingTradeMusic/config.yml")).contains("SUNRISE_DISC:"));
    }

    @Test
    void spawnedTraderGetsDiscTradesTwentyTicksLater() throws Exception {
        start(config(1, 0, "MUSIC_DISC_CAT"));
        // Nineteen ticks leave the trader without trades and the twentieth adds them, so the delay
        // is exactly 20 ticks.
        run("spawn-trader", "ticks 19");
        assertTrue(trades().isEmpty());
        run("ticks 1");
        assertEquals(Material.MUSIC_DISC_CAT, trades().get(0).getResult().getType());
    }

    @Test
    void rightClickProcessesTheTraderAtOnceAndOnlyOnce() throws Exception {
        start(config(1, 0, "MUSIC_DISC_CAT"));
        // A click processes the trader at once; the reply shows an emerald price and max uses 2.
        // The second click and the full 20-tick delay must not add a second trade.
        assertTrue(run("spawn-trader", "click-trader").contains(" EMERALD -> 1 MUSIC_DISC_CAT (max uses 2)"));
        run("click-trader", "ticks 20");
        assertEquals(1, trades().size());
    }

    @Test
    void chanceZeroMarksTheTraderAndAddsNothing() throws Exception {
        start("special-trader-chance: 0\nmusic-discs: {available-discs: [MUSIC_DISC_CAT]}\n");
        run("spawn-trader", "click-trader");
        assertTrue(trades().isEmpty());
        // The processed byte is expected even though a chance of 0 added no trade.
        assertTrue(console.trader().getPersistentDataContainer().has(new NamespacedKey(plugin, "processed"), PersistentDataType.BYTE));
    }

    @Test
    void discListRulesAndATraderLeftForALaterTry() throws Exception {
        // Five sell trades are asked for, yet only one is expected: the blank entry is dropped,
        // and music_disc_cat and MUSIC_DISC_CAT count as one disc. EMERALD and NOTHING are
        // reported as unknown entries, while MUSIC_DISC_NOPE is expected to pass without a
        // message.
        start(config(5, 0, "' ', music_disc_cat, MUSIC_DISC_CAT, MUSIC_DISC_NOPE, EMERALD, NOTHING"));
        String said = run("spawn-trader", "click-trader");
        assertEquals(1, trades().size());
        assertTrue(said.contains("Unknown music disc entry in available-discs: EMERALD"));
        assertTrue(said.contains("Unknown music disc entry in available-discs: NOTHING"));
        assertFalse(said.contains("MUSIC_DISC_NOPE"));
        // With an empty list the reload succeeds, but a new trader only gets the warning. Clicking
        // that same trader after a reload with MUSIC_DISC_FAR then gives it FAR, so a trader left
        // without discs is tried again later.
        write(config(1, 0, ""));
        assertTrue(run("wanderingtrademusic reload", "spawn-trader", "click-trader").contains("No valid music discs were found in config.yml."));
        write(config(1, 0, "MUSIC_DISC_FAR"));
        run("wanderingtrademusic reload", "click-trader");
        assertEquals(Material.MUSIC_DISC_FAR, trades().get(0).getResult().getType());
    }

    @Test
    void priceAboveOneStackIsSplitAcrossTwoIngredients() throws Exception {
        // A price of 20 ender pearls exceeds the pearl stack size of 16, so it is expected as two
        // ingredients, 16 + 4.
        start(config(1, 0, "MUSIC_DISC_CAT") + "  price: {item: ender_pearl, min: 20, max: 20}\n");
        run("spawn-trader", "click-trader");
        assertTrue(trades().get(0).toString().startsWith("16 ENDER_PEARL + 4 ENDER_PEARL -> "));
    }

    @Test
    void buyTradesTakeOnlyVanillaDiscsThatAreNotSold() throws Exception {
        // Three discs with one sell and two buy trades: the sold trade is expected to be
        // SUNRISE_DISC, and the two bought ingredients to be exactly CAT and FAR.
        start(config(1, 2, "MUSIC_DISC_CAT, MUSIC_DISC_FAR, SUNRISE_DISC") + CUSTOM);
        run("spawn-trader", "click-trader");
        assertEquals("SUNRISE_DISC", discId(trades().get(0).getResult()));
        Set<Material> bought = Set.of(trades().get(1).getIngredients().get(0).getType(), trades().get(2).getIngredients().get(0).getType());
        assertEquals(Set.of(Material.MUSIC_DISC_CAT, Material.MUSIC_DISC_FAR), bought);
    }

    @Test
    void customDiscCarriesItsNameLoreTooltipModelAndId() throws Exception {
        // The lower-case sunrise_disc entry is expected to be accepted. Trade order is not fixed,
        // so the index of the Sunrise trade is found from its disc id.
        start(config(2, 0, "sunrise_disc, PLAIN_DISC") + CUSTOM);
        assertTrue(run("spawn-trader", "click-trader").contains("Invalid item-model key: no-namespace"));
        int sunrise = "SUNRISE_DISC".equals(discId(trades().get(0).getResult())) ? 0 : 1;
        ItemMeta meta = trades().get(sunrise).getResult().getItemMeta();
        assertEquals("SUNRISE_DISC", meta.getPersistentDataContainer().get(DISC_ID, PersistentDataType.STRING));
        // The & codes from CUSTOM are expected as section-sign colour codes. The only item flag is
        // HIDE_ADDITIONAL_TOOLTIP, and the capitalised model key comes out in lower case.
        assertEquals("\u00A76Sunrise", meta.getDisplayName());
        assertEquals(List.of("\u00A77Morning"), meta.getLore());
        assertEquals(Set.of(ItemFlag.HIDE_ADDITIONAL_TOOLTIP), meta.getItemFlags());
        assertEquals("wanderingtrademusic:sunrise", meta.getItemModel().toString());
        // PLAIN_DISC, whose model key had no namespace, is expected to carry no item model.
        assertNull(trades().get(1 - sunrise).getResult().getItemMeta().getItemModel());
    }

    @Test
    void customDiscGoesIntoTheJukeboxAndPlays() throws Exception {
        holdSunrise();
        // Inserting empties the hand, stores the disc id on the jukebox and plays tune.sunrise.
        // The player starts about 3.5 blocks from the jukebox, well inside the 16 blocks a volume
        // of 1.0 reaches in World.playSound.
        run("click-jukebox");
        assertEquals(Material.AIR, hand().getType());
        assertEquals("SUNRISE_DISC", jukeboxDisc());
        assertEquals(Set.of("tune.sunrise"), player().getSounds());
    }

    @Test
    void secondClickEjectsTheDiscIntoTheHandAndStopsTheSound() throws Exception {
        holdSunrise();
        // The second click is expected to return the disc to the hand, clear the jukebox entry and
        // stop the sound.
        run("click-jukebox", "click-jukebox");
        assertEquals("SUNRISE_DISC", discId(hand()));
        assertNull(jukeboxDisc());
        assertTrue(player().getSounds().isEmpty());
    }

    /**
     * Breaking the jukebox, an explosion and an explode bed line must each drop the disc and stop
     * the sound.
     */
    @ParameterizedTest
    @ValueSource(strings = {"break-jukebox", "explode", "explode bed"})
    void removingTheJukeboxDropsTheDiscAndStopsTheSound(String removal) throws Exception {
        holdSunrise();
        run("click-jukebox", removal);
        assertEquals("SUNRISE_DISC", discId(dropped().get(0)));
        assertTrue(player().getSounds().isEmpty());
    }

    @Test
    void ejectedDiscDropsAtTheJukeboxWhenTheInventoryIsFull() throws Exception {
        holdSunrise();
        run("click-jukebox");
        // Music discs do not stack, so 36 of them fill the 36 slots of a player's main inventory.
        // The ejected disc then has nowhere to go and is expected on the ground.
        for (int slot = 0; slot < 36; slot++) {
            player().getInventory().addItem(new ItemStack(Material.MUSIC_DISC_CAT));
        }
        run("click-jukebox");
        assertEquals("SUNRISE_DISC", discId(dropped().get(0)));
    }

    /**
     * Registered at LOWEST priority, which Bukkit calls before higher priorities, it cancels every
     * block break, so later handlers receive a cancelled event.
     */
    public static class BreakCanceller implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onBreak(BlockBreakEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void offHandClicksAndCancelledBreaksAreIgnored() throws Exception {
        holdSunrise();
        Block block = server.getWorld().getBlockAt(0, 64, 0);
        // An off-hand right click is fired straight through the plug-in manager and is expected to
        // be ignored, leaving the jukebox empty.
        server.getPluginManager().callEvent(new PlayerInteractEvent(player(), Action.RIGHT_CLICK_BLOCK, hand(), block, EquipmentSlot.OFF_HAND));
        assertNull(jukeboxDisc());
        run("click-jukebox");
        // Once the disc is in, the canceller turns the break into a cancelled one: nothing may
        // drop and the disc must stay in the jukebox.
        server.getPluginManager().registerEvents(new BreakCanceller(), plugin);
        run("break-jukebox");
        assertTrue(dropped().isEmpty());
        assertEquals("SUNRISE_DISC", jukeboxDisc());
    }

    @Test
    void discNoLongerConfiguredIsRefusedAndStaysInTheHand() throws Exception {
        holdSunrise();
        // After a reload without SUNRISE_DISC, the click is refused with a message to the player
        // and the disc stays in hand. The next click's output shows the jukebox holding no record.
        write(config(1, 0, "MUSIC_DISC_CAT"));
        assertTrue(run("wanderingtrademusic reload", "click-jukebox").contains("[to Player] [WanderingTradeMusic] This custom music disc is no longer configured."));
        assertEquals("SUNRISE_DISC", discId(hand()));
        assertTrue(run("click-jukebox").contains("Jukebox: record none"));
    }

    @Test
    void jukeboxWithAVanillaRecordIsLeftToVanilla() throws Exception {
        holdSunrise();
        ItemStack sunrise = hand();
        player().getInventory().setItemInMainHand(new ItemStack(Material.MUSIC_DISC_CAT));
        run("click-jukebox");
        player().getInventory().setItemInMainHand(sunrise);
        run("click-jukebox");
        assertEquals(Material.MUSIC_DISC_CAT, dropped().get(0).getType());
        assertSame(sunrise, hand());
        assertNull(jukeboxDisc());
    }

    @Test
    void reloadCountsTheDiscsAndTheNextTraderUsesThem() throws Exception {
        start(config(1, 0, "MUSIC_DISC_CAT"));
        write(config(1, 0, "MUSIC_DISC_FAR, SUNRISE_DISC") + CUSTOM);
        // Sent as the player after op; the reply counts both listed entries, one of them custom.
        assertTrue(run("op", "/wanderingtrademusic reload").contains("Configuration reloaded successfully. Loaded 2 music discs (1 custom)."));
        run("spawn-trader", "click-trader");
        // The sold disc is FAR or MUSIC_DISC_13, the item type a SUNRISE_DISC trade is expected to
        // use.
        assertTrue(Set.of(Material.MUSIC_DISC_FAR, Material.MUSIC_DISC_13).contains(trades().get(0).getResult().getType()));
    }

    @Test
    void tabCompletionOffersReloadOnlyWithThePermission() throws Exception {
        start(null);
        // A trailing space makes an empty last argument, since Server.tabComplete splits with
        // limit -1. Without op nothing is offered; with op the upper-case R still matches reload,
        // and x matches nothing.
        assertTrue(run("tab /wanderingtrademusic ").contains("offers: []"));
        assertTrue(run("op", "tab /wanderingtrademusic R").contains("offers: [reload]"));
        assertTrue(run("tab /wanderingtrademusic x").contains("offers: []"));
    }

    @Test
    void reloadAnswersPermissionUsageInvalidYamlAndNoValidDisc() throws Exception {
        start(null);
        // A slash line before op is refused. The next line, sent without a slash as the reload
        // lines in other tests are, gets the usage text for its extra argument instead.
        assertTrue(run("/wanderingtrademusic reload").contains("You do not have permission to use this command."));
        assertTrue(run("wanderingtrademusic reload now").contains("Usage: /wanderingtrademusic reload"));
        // Unclosed YAML: the player gets a short failure message, and the console line carries the
        // detail.
        write("music-discs: [unclosed\n");
        String said = run("op", "/wanderingtrademusic reload");
        assertTrue(said.contains("[to Player] [WanderingTradeMusic] Failed to reload configuration. Check the console."));
        assertTrue(said.contains("\n[WanderingTradeMusic] Failed to reload configuration: "));
        // A list with no valid disc still reloads, but with a warning; op from the earlier line
        // still applies.
        write(config(1, 0, "EMERALD"));
        assertTrue(run("/wanderingtrademusic reload").contains("Configuration reloaded, but no valid music discs were found."));
    }
}
