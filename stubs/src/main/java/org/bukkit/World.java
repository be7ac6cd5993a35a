// Stand-in for the Bukkit API: one world with its entities, its blocks and the items dropped in it.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final PrintStream out;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(PrintStream out) {
        this.out = out;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), position -> new Block(this, x, y, z));
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
        out.println("Dropped at " + location + ": " + item);
    }

    public List<ItemStack> getDroppedItems() {
        return new ArrayList<>(droppedItems);
    }

    /** Each player within volume x 16 blocks hears the sound until it is stopped for them. */
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        // A volume below 1 shrinks the range here, while the vanilla server never lets it fall
        // under 16 blocks.
        double range = volume * 16.0D;
        for (Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= range * range) {
                player.hear(sound, category);
            }
        }
    }
}
