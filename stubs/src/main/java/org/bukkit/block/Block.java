// Stand-in for the Bukkit API: a block of the world; a jukebox keeps its record and its data here.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    ItemStack record;
    PersistentDataContainer data;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(Material.AIR);
    }

    public Material getType() {
        return type;
    }

    /** Replaces the block, and with it whatever the old one held. */
    public void setType(Material type) {
        this.type = type;
        record = new ItemStack(Material.AIR);
        data = new PersistentDataContainer();
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** A snapshot: changes to it reach the block only through update. */
    public BlockState getState() {
        return type == Material.JUKEBOX ? new Jukebox(this) : new BlockState(this);
    }
}
