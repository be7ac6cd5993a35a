// Stand-in for the Bukkit API: the server, which loads one plug-in jar through its plugin.yml.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Path root;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console;
    private final World world;
    private final Player player;
    private JavaPlugin plugin;

    /** A world with a jukebox at 0, 64, 0 and one player beside it; plug-in data goes under root/plugins. */
    public Server(Path root, PrintStream out) {
        this.root = root;
        console = new ConsoleCommandSender(out);
        world = new World(out);
        world.getBlockAt(0, 64, 0).setType(Material.JUKEBOX);
        player = new Player(new Location(world, 0.5D, 64.0D, 3.5D), out);
        world.addEntity(player);
    }

    /** Creates the main class that the plugin.yml in the jar (or class folder) names, and enables it. */
    public JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException(jar + " holds no plugin.yml");
        }
        Map<?, ?> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<?, ?> commands = description.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, root.resolve("plugins").resolve(name), loader, commands.keySet());
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void stop() {
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
    }

    private PluginCommand findCommand(String label) {
        return plugin == null || !plugin.isEnabled() ? null : plugin.getCommand(label.toLowerCase(Locale.ROOT));
    }

    /** Hands a command line (without its slash) to the executor of the command it names. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        PluginCommand command = findCommand(words[0]);
        // The executor is called directly. Bukkit's PluginCommand first tests the plugin.yml
        // permission, and sends the usage message when the executor returns false; neither happens
        // here.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the command's tab completer offers for the last, partly typed argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        // A missing completer or a null answer gives an empty list here, where Bukkit falls back
        // to online player names matching the last argument.
        if (words.length < 2 || command == null || command.getTabCompleter() == null) {
            return Collections.emptyList();
        }
        List<String> offered = command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return offered == null ? Collections.emptyList() : offered;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld() {
        return world;
    }

    public Player getPlayer() {
        return player;
    }
}
