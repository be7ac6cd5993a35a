// The stand-in server's console: it loads one plug-in jar and lets a person play the host's part,
// typing commands as the online player or the console and acting in the world (trader, ticks, jukebox).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public final class Console {
    private final Server server;
    private final PrintStream out;
    private final Player player;
    private final Block jukeboxBlock;
    private final List<WanderingTrader> traders = new ArrayList<>();

    public Console(Server server, PrintStream out) {
        this.server = server;
        this.out = out;
        this.player = server.getPlayer();
        this.jukeboxBlock = server.getWorld().getBlockAt(0, 64, 0);
    }

    /** Starts the server with the plug-in jar given, then carries out standard input line by line. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs.jar <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(Path.of(""), System.out);
        server.load(Path.of(args[0]));
        Console console = new Console(server, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            // Each line has printed what it did.
        }
        server.stop();
    }

    /** Carries out one line; false for stop. */
    public boolean handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "op" -> {
                    player.setOp(true);
                    out.println("Player is now an operator.");
                }
                case "spawn-trader" -> spawnTrader();
                case "ticks" -> server.getScheduler().tick(Long.parseLong(rest.trim()));
                case "click-trader" -> clickTrader();
                case "take-trade" -> takeTrade(Integer.parseInt(rest.trim()));
                case "click-jukebox" -> clickJukebox();
                case "break-jukebox" -> removeJukebox(new BlockBreakEvent(jukeboxBlock, player));
                case "explode" -> removeJukebox(rest.trim().equals("bed")
                        ? new BlockExplodeEvent(List.of(jukeboxBlock)) : new EntityExplodeEvent(List.of(jukeboxBlock)));
                case "tab" -> out.println("Tab completion offers: " + (rest.startsWith("/")
                        ? server.tabComplete(player, rest.substring(1))
                        : server.tabComplete(server.getConsoleSender(), rest)));
                default -> {
                    if (line.startsWith("/")) {
                        server.dispatchCommand(player, line.substring(1));
                    } else {
                        server.dispatchCommand(server.getConsoleSender(), line);
                    }
                }
            }
        } catch (RuntimeException exception) {
            out.println("Could not carry out '" + line + "': " + exception);
        }
        return true;
    }

    /** The last trader that spawned. */
    public WanderingTrader trader() {
        return traders.get(traders.size() - 1);
    }

    private void spawnTrader() {
        WanderingTrader trader = new WanderingTrader(new Location(server.getWorld(), 5.5D, 64.0D, 0.5D));
        CreatureSpawnEvent event = new CreatureSpawnEvent(trader);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("The trader's spawn was cancelled.");
            return;
        }
        server.getWorld().addEntity(trader);
        traders.add(trader);
        out.println("Wandering trader " + traders.size() + " spawned.");
    }

    /** The player's right-click: the trade screen shows the trades unless a handler cancelled it. */
    private void clickTrader() {
        WanderingTrader trader = trader();
        PlayerInteractAtEntityEvent clickAt = new PlayerInteractAtEntityEvent(player, trader);
        server.getPluginManager().callEvent(clickAt);
        PlayerInteractEntityEvent click = new PlayerInteractEntityEvent(player, trader);
        server.getPluginManager().callEvent(click);
        if (clickAt.isCancelled() || click.isCancelled()) {
            out.println("The trade screen did not open.");
            return;
        }
        List<MerchantRecipe> recipes = trader.getRecipes();
        out.println("Trades of wandering trader " + traders.size() + ":" + (recipes.isEmpty() ? " none" : ""));
        for (int i = 0; i < recipes.size(); i++) {
            out.println("  " + (i + 1) + ". " + recipes.get(i));
        }
    }

    private void takeTrade(int number) {
        // Unlike taking a trade in the game, this puts the result straight into the main hand,
        // using up no ingredients and firing no inventory event. A number outside 1 to the recipe
        // count throws, and handle reports it.
        player.getInventory().setItemInMainHand(trader().getRecipes().get(number - 1).getResult());
        out.println("Hand: " + player.getInventory().getItemInMainHand());
    }

    /** The main-hand right-click; unless cancelled, vanilla ejects a record or takes a held one. */
    private void clickJukebox() {
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand.getType() == Material.AIR ? null : hand;
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, jukeboxBlock, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && jukeboxBlock.getState() instanceof Jukebox jukebox) {
            if (jukebox.getRecord().getType() != Material.AIR) {
                server.getWorld().dropItemNaturally(jukeboxBlock.getLocation(), jukebox.getRecord());
                jukebox.setRecord(null);
            } else if (item != null && item.getType().name().startsWith("MUSIC_DISC_")) {
                ItemStack record = item.clone();
                record.setAmount(1);
                jukebox.setRecord(record);
                item.setAmount(item.getAmount() - 1);
                player.getInventory().setItemInMainHand(item.getAmount() > 0 ? item : null);
            }
            jukebox.update(true);
        }
        printJukebox();
    }

    /** Unless cancelled, the jukebox goes and drops its vanilla record. */
    private void removeJukebox(Event event) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("The removal was cancelled.");
        } else if (jukeboxBlock.getState() instanceof Jukebox jukebox) {
            if (jukebox.getRecord().getType() != Material.AIR) {
                server.getWorld().dropItemNaturally(jukeboxBlock.getLocation(), jukebox.getRecord());
            }
            // Only the record drops here: unlike a survival-mode break in the game, the jukebox
            // block itself leaves no item behind.
            jukeboxBlock.setType(Material.AIR);
        }
        printJukebox();
    }

    private void printJukebox() {
        ItemStack hand = player.getInventory().getItemInMainHand();
        out.println("Hand: " + (hand.getType() == Material.AIR ? "empty" : hand));
        if (jukeboxBlock.getState() instanceof Jukebox jukebox) {
            ItemStack record = jukebox.getRecord();
            out.println("Jukebox: record " + (record.getType() == Material.AIR ? "none" : record)
                    + ", data " + jukebox.getPersistentDataContainer());
        } else {
            out.println("Jukebox: broken");
        }
        out.println("Player hears: " + player.getSounds());
    }
}
