// Stand-in for the Bukkit API: the category a sound plays in.
package org.bukkit;

public enum SoundCategory {
    RECORDS
}
