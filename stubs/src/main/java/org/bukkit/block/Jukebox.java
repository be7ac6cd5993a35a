// Stand-in for the Bukkit API: a snapshot of a jukebox, with its record and its persistent data.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public class Jukebox extends BlockState {
    private ItemStack record;
    private final PersistentDataContainer data;

    Jukebox(Block block) {
        super(block);
        record = block.record.clone();
        data = block.data.copy();
    }

    public ItemStack getRecord() {
        return record.clone();
    }

    public void setRecord(ItemStack record) {
        this.record = record == null ? new ItemStack(Material.AIR) : record.clone();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean update(boolean force) {
        if (!super.update(force)) {
            return false;
        }
        block.record = record.clone();
        block.data = data.copy();
        return true;
    }
}
