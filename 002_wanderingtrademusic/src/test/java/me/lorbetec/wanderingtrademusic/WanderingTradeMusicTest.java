/*
 * Checks the trade plug-in loaded from target/classes by feeding it console lines. start writes an
 * optional config.yml, loads the plug-in into a new Server printing into the shared buffer, and
 * wraps that server in a Console. run clears the buffer and returns what a batch of lines printed.
 * Tests then read the reply text, the recipes of the trader the console tracks, or the plug-in's
 * command. A later write followed by a reload line is how tests change the config mid-test.
 */
package me.lorbetec.wanderingtrademusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The plug-in as the stand-in server loads it from target/classes, driven through console lines. */
class WanderingTradeMusicTest {
    @TempDir
    Path root;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;
    private JavaPlugin plugin;

    /**
     * Chance 100 and equal min and max make trade counts fixed: config(2, 5, list) asks for
     * exactly two sell and five buy trades. The list text is inserted into a YAML flow list as it
     * stands.
     */
    private static String config(int sell, int buy, String discs) {
        return "special-trader-chance: 100\nmusic-discs:\n  min-trades: " + sell + "\n  max-trades: " + sell
                + "\n  buy-from-player: {min-trades: " + buy + ", max-trades: " + buy + "}\n  available-discs: [" + discs + "]\n";
    }

    private void write(String config) throws Exception {
        Path file = root.resolve("plugins/WanderingTradeMusic/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    /**
     * A null config leaves no file, so the plug-in is expected to write its default one. The
     * server stays local because these tests reach it only through the console and the plug-in.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            write(config);
        }
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        Server server = new Server(root, out);
        plugin = server.load(Path.of("target/classes"));
        console = new Console(server, out);
    }

    /**
     * Clearing first keeps earlier output, such as enable messages, out of the returned text.
     */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            console.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private List<MerchantRecipe> trades() {
        return console.trader().getRecipes();
    }

    @Test
    void enablesWithItsCommandAndWritesTheDefaultConfig() throws Exception {
        start(null);
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Plugin enabled successfully."));
        assertSame(plugin, plugin.getCommand("wanderingtrademusic").getExecutor());
        assertSame(plugin, plugin.getCommand("wanderingtrademusic").getTabCompleter());
        assertTrue(Files.readString(root.resolve("plugins/WanderingTradeMusic/config.yml")).contains("available-discs:"));
    }

    @Test
    void spawnedTraderGetsDiscTradesTwentyTicksLater() throws Exception {
        start(config(1, 0, "MUSIC_DISC_CAT"));
        // Nineteen ticks leave no trades and one more adds them, so the delay is exactly 20 ticks.
        run("spawn-trader", "ticks 19");
        assertTrue(trades().isEmpty());
        run("ticks 1");
        assertEquals(Material.MUSIC_DISC_CAT, trades().get(0).getResult().getType());
    }

    @Test
    void rightClickProcessesTheTraderAtOnceAndOnlyOnce() throws Exception {
        start(config(1, 0, "MUSIC_DISC_CAT"));
        assertTrue(run("spawn-trader", "click-trader").contains(" EMERALD -> 1 MUSIC_DISC_CAT (max uses 2)"));
        run("click-trader", "ticks 20");
        assertEquals(1, trades().size());
    }

    @Test
    void chanceZeroMarksTheTraderAndAddsNothing() throws Exception {
        start("special-trader-chance: 0\nmusic-discs: {available-discs: [MUSIC_DISC_CAT]}\n");
        run("spawn-trader", "click-trader");
        assertTrue(trades().isEmpty());
        // The processed byte is expected even though a chance of 0 added nothing.
        assertTrue(console.trader().getPersistentDataContainer().has(new NamespacedKey(plugin, "processed"), PersistentDataType.BYTE));
    }

    @Test
    void discListRulesAndATraderLeftForALaterTry() throws Exception {
        // Of a blank entry, two spellings of CAT, an unknown name and a non-disc material, only
        // one trade is expected. Unknown names and non-disc materials get distinct messages.
        start(config(5, 0, "' ', music_disc_cat, MUSIC_DISC_CAT, MUSIC_DISC_NOPE, EMERALD"));
        String said = run("spawn-trader", "click-trader");
        assertEquals(1, trades().size());
        assertTrue(said.contains("Unknown material in available-discs: MUSIC_DISC_NOPE"));
        assertTrue(said.contains("Material is not a music disc: EMERALD"));
        // A trader met with an empty list is expected to get its disc on a later click after the
        // list is fixed by reload.
        write(config(1, 0, ""));
        assertTrue(run("wanderingtrademusic reload", "spawn-trader", "click-trader").contains("No valid music discs were found in config.yml."));
        write(config(1, 0, "MUSIC_DISC_FAR"));
        run("wanderingtrademusic reload", "click-trader");
        assertEquals(Material.MUSIC_DISC_FAR, trades().get(0).getResult().getType());
    }

    @Test
    void soldAndBoughtDiscsNeverOverlap() throws Exception {
        // Four discs with two sell and five buy trades yield only four trades. Recipes 0 and 1 are
        // sold discs and 2 and 3 bought ones, so four distinct materials show that no disc appears
        // on both sides.
        start(config(2, 5, "MUSIC_DISC_CAT, MUSIC_DISC_FAR, MUSIC_DISC_MALL, MUSIC_DISC_WARD"));
        run("spawn-trader", "click-trader");
        Set<Material> discs = new HashSet<>();
        for (MerchantRecipe trade : trades().subList(0, 2)) {
            discs.add(trade.getResult().getType());
        }
        for (MerchantRecipe trade : trades().subList(2, 4)) {
            discs.add(trade.getIngredients().get(0).getType());
        }
        assertEquals(4, trades().size());
        assertEquals(4, discs.size());
    }

    @Test
    void reloadIsAnsweredAndTheNextTraderUsesTheNewList() throws Exception {
        start(config(1, 0, "MUSIC_DISC_CAT"));
        write(config(1, 0, "MUSIC_DISC_WARD"));
        // A console line without a slash is answered without op.
        assertTrue(run("wanderingtrademusic reload").contains("[WanderingTradeMusic] Configuration reloaded successfully."));
        run("spawn-trader", "click-trader");
        assertEquals(Material.MUSIC_DISC_WARD, trades().get(0).getResult().getType());
    }

    @Test
    void tabCompletionOffersReloadOnlyWithThePermission() throws Exception {
        start(null);
        assertTrue(run("tab /wanderingtrademusic ").contains("offers: []"));
        // The trailing space gives an empty last argument to complete; reload is offered only
        // after op.
        assertTrue(run("op", "tab /wanderingtrademusic ").contains("offers: [reload]"));
    }

    @Test
    void reloadAnswersPermissionUsageAndInvalidYaml() throws Exception {
        start(null);
        assertTrue(run("/wanderingtrademusic reload").contains("You do not have permission to use this command."));
        // A bare command gets the usage text; the unclosed list next makes the reload fail.
        assertTrue(run("/wanderingtrademusic").contains("Usage: /wanderingtrademusic reload"));
        write("special-trader-chance: [\n");
        String said = run("op", "/wanderingtrademusic reload");
        assertTrue(said.contains("[to Player] [WanderingTradeMusic] Failed to reload configuration. Check the console."));
        assertTrue(said.contains("\n[WanderingTradeMusic] Failed to reload configuration: "));
    }
}
