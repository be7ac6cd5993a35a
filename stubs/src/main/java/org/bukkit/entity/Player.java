// Stand-in for the Bukkit API: the one online player, who has every permission while an operator.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, SoundCategory> sounds = new LinkedHashMap<>();
    private boolean op;

    public Player(Location location, PrintStream out) {
        super(location);
        this.out = out;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String name) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[to Player] " + ChatColor.stripColor(message));
    }

    /** Starts a sound for this player; the world calls it for each player in range. */
    public void hear(String sound, SoundCategory category) {
        sounds.put(sound, category);
        out.println("Player hears " + sound + " (" + category + ")");
    }

    public void stopSound(String sound, SoundCategory category) {
        if (sounds.remove(sound, category)) {
            out.println("Player no longer hears " + sound);
        }
    }

    /** The sounds this player hears now. */
    public Set<String> getSounds() {
        return sounds.keySet();
    }
}
