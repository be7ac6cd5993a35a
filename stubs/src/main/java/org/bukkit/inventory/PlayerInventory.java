// Stand-in for the Bukkit API: a player's 36 slots, slot 0 held in the main hand.
// Items go into empty slots; this stand-in does not merge stacks.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack getItemInMainHand() {
        return slots[0] == null ? new ItemStack(Material.AIR) : slots[0];
    }

    public void setItemInMainHand(ItemStack item) {
        slots[0] = item;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null || slots[slot].getType() == Material.AIR) {
                return slot;
            }
        }
        return -1;
    }

    /** Puts each item in an empty slot and gives back, by argument index, those that did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) {
                leftover.put(i, items[i]);
            } else {
                slots[slot] = items[i].clone();
            }
        }
        return leftover;
    }
}
