/*
 * Keeps track of placed crate blocks in a YAML file, keyed by world UID and block coordinates,
 * with each block's crate id, use counts, owner and hologram id. Every method works on the
 * in-memory YAML, so reload must run before any of them. Writes go through set and remove; reads
 * go through get and snapshot, and both decode sections through entry.
 */
package com.priveza.kits.crates;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Placed crate blocks under blocks.&lt;worldUUID&gt;:&lt;x&gt;:&lt;y&gt;:&lt;z&gt; (block coordinates). Every change
 * saves the file at once.
 */
public final class CrateBlockStore {

    /**
     * usesTotal -1 is unlimited: such a block is persistent and never counts down.
     */
    public record Entry(String crateId, int usesRemaining, int usesTotal, UUID owner, UUID hologramId) {
        public boolean persistent() {
            // entry reads a missing usesTotal as -1, so a section without it counts as persistent.
            return usesTotal < 0;
        }
    }

    private final File file;
    /**
     * Null until reload() first loads the file.
     */
    private YamlConfiguration yaml;

    public CrateBlockStore(File file) {
        this.file = file;
        File parent = file.getParentFile();
        // Creates the folder so the first save has somewhere to write.
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    public void reload() {
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    private static String key(Location loc) {
        // Block coordinates are floored, so every Location inside one block gives the same key,
        // e.g. x 10.7 and x 10.2 both give 10.
        return loc.getWorld().getUID() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    /**
     * Replaces any entry at this block. A null owner or hologram id is left out.
     */
    public void set(Location loc, String crateId, int usesRemaining, int usesTotal, UUID owner, UUID hologramId) {
        // createSection starts an empty section, so no field from an earlier entry at this block
        // survives.
        ConfigurationSection sec = yaml.createSection("blocks." + key(loc));
        sec.set("crateId", crateId);
        sec.set("usesRemaining", usesRemaining);
        sec.set("usesTotal", usesTotal);
        sec.set("owner", owner == null ? null : owner.toString());
        sec.set("hologramId", hologramId == null ? null : hologramId.toString());
        save();
    }

    public Entry get(Location loc) {
        return entry(yaml.getConfigurationSection("blocks." + key(loc)));
    }

    public void remove(Location loc) {
        yaml.set("blocks." + key(loc), null);
        save();
    }

    /**
     * A copy keyed like the file, so later changes to the store do not show in it.
     */
    public Map<String, Entry> snapshot() {
        Map<String, Entry> out = new LinkedHashMap<>();
        ConfigurationSection blocks = yaml.getConfigurationSection("blocks");
        if (blocks == null) return out;
        for (String key : blocks.getKeys(false)) {
            Entry entry = entry(blocks.getConfigurationSection(key));
            // Keys under blocks whose value is not a section give null and are skipped.
            if (entry != null) out.put(key, entry);
        }
        return out;
    }

    private static Entry entry(ConfigurationSection sec) {
        if (sec == null) return null;
        return new Entry(
                sec.getString("crateId"),
                sec.getInt("usesRemaining", -1),
                sec.getInt("usesTotal", -1),
                uuid(sec.getString("owner")),
                uuid(sec.getString("hologramId"))
        );
    }

    private static UUID uuid(String raw) {
        // A stored value that is not a UUID makes UUID.fromString throw, and that exception
        // reaches get or snapshot.
        return raw == null ? null : UUID.fromString(raw);
    }

    private void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            // The stack trace is only printed; the change stays in memory and is written on the
            // next successful save.
            e.printStackTrace();
        }
    }
}
