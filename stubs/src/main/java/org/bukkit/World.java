// Stand-in for the Bukkit API (stubs/): the flat world "world": stone below y 64, air above; sounds, particles and drops are printed.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Derived from the name, so it is the same on every start, as a saved world's is. */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z, y < 64 ? Material.STONE : Material.AIR));
    }

    /** The stand-in keeps every chunk loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /** The entities not yet removed, in spawn order. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        return spawn(at, type, null);
    }

    /** The setup runs before the entity is added to the world, as on a server. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e instanceof InvocationTargetException i ? i.getCause() : e);
        }
        entity.teleport(at);
        if (setup != null) setup.accept(entity);
        entities.add(entity);
        return entity;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        StandInServer.current().print(String.format(Locale.ROOT, "[world] sound %s %.2f %.2f at %s", sound, volume, pitch, StandInServer.format(at)));
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        StandInServer.current().print("[world] particle " + particle + " x" + count + " at " + StandInServer.format(at));
    }

    public void dropItemNaturally(Location at, ItemStack item) {
        StandInServer.current().print("[world] drop " + StandInServer.describe(item) + " at " + StandInServer.format(at));
    }
}
