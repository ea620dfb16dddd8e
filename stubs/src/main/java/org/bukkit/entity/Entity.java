// Stand-in for the Bukkit API (stubs/): something in the world with an id and a location; World.spawn creates it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uuid;
    private Location location;
    private String customName;
    private boolean dead;

    public Entity() {
        this(UUID.randomUUID());
    }

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void remove() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    // Looks only: nothing in the stand-in depends on these.
    public void setCustomNameVisible(boolean visible) {
    }

    public void setSilent(boolean silent) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setPersistent(boolean persistent) {
    }
}
