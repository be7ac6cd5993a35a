// Stand-in for the Bukkit API: the materials the plug-ins and the stand-in world use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0, false), WATER(0, false), JUKEBOX(64, true), EMERALD(64, true), ENDER_PEARL(16, true),
    MUSIC_DISC_13, MUSIC_DISC_CAT, MUSIC_DISC_BLOCKS, MUSIC_DISC_CHIRP, MUSIC_DISC_FAR, MUSIC_DISC_MALL,
    MUSIC_DISC_MELLOHI, MUSIC_DISC_STAL, MUSIC_DISC_STRAD, MUSIC_DISC_WARD, MUSIC_DISC_11, MUSIC_DISC_WAIT,
    MUSIC_DISC_OTHERSIDE, MUSIC_DISC_5, MUSIC_DISC_PIGSTEP, MUSIC_DISC_RELIC, MUSIC_DISC_CREATOR,
    MUSIC_DISC_CREATOR_MUSIC_BOX, MUSIC_DISC_PRECIPICE;

    private final int maxStackSize;
    private final boolean item;

    /** A music disc record: an item that does not stack. */
    Material() {
        this(1, true);
    }

    Material(int maxStackSize, boolean item) {
        this.maxStackSize = maxStackSize;
        this.item = item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isItem() {
        return item;
    }

    /** Finds a material by name, with or without the minecraft: namespace; null when none. */
    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(Locale.ROOT).trim().replaceAll("\\s+", "_");
        if (filtered.startsWith("MINECRAFT:")) {
            filtered = filtered.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(filtered)) {
                return material;
            }
        }
        return null;
    }
}
