// Stand-in for the Bukkit API: something that lives in a world and keeps persistent data.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(Location location) {
        this.location = location.clone();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Whether the entity is in its world: one whose spawn was cancelled never is. */
    public boolean isValid() {
        return getWorld().getEntities().contains(this);
    }

    public boolean isDead() {
        return !isValid();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
