/*
 * Keeps cooldown timestamps and one-time-claim flags in a single YAML file, under
 * "players.<uuid>.<kitId>" and "oneTimeClaims.<uuid>.<kitId>". The file is read once in the
 * constructor, and each setter rewrites the whole file at once, so no separate save call is needed
 * after a change.
 */
package com.priveza.kits.cooldowns;

import java.io.File;
import java.io.IOException;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlCooldownStore implements CooldownStore {
    private final File file;
    private final YamlConfiguration yaml;

    public YamlCooldownStore(File file) {
        this.file = file;
        File parent = file.getParentFile();
        // Parent folders are created first so the later save has a directory to write into.
        if (parent != null && !parent.exists()) parent.mkdirs();
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public OptionalLong getLastUsedEpochSeconds(UUID playerId, String kitId) {
        if (playerId == null || kitId == null) {
            return OptionalLong.empty();
        }
        // Bukkit treats each dot as a path separator, so a kit id containing dots is stored as
        // further nested keys.
        String path = "players." + playerId + "." + kitId;
        // The contains check tells a never-used kit apart from a stored timestamp of 0.
        if (!yaml.contains(path)) return OptionalLong.empty();
        return OptionalLong.of(yaml.getLong(path));
    }

    @Override
    public void setLastUsedEpochSeconds(UUID playerId, String kitId, long epochSeconds) {
        if (playerId == null || kitId == null) {
            return;
        }
        String path = "players." + playerId + "." + kitId;
        yaml.set(path, epochSeconds);
        save();
    }

    @Override
    public boolean hasOneTimeClaim(UUID playerId, String kitId) {
        if (playerId == null || kitId == null) {
            return false;
        }
        String path = "oneTimeClaims." + playerId + "." + kitId;
        return yaml.getBoolean(path, false);
    }

    @Override
    public void setOneTimeClaim(UUID playerId, String kitId, boolean claimed) {
        if (playerId == null || kitId == null) {
            return;
        }
        String path = "oneTimeClaims." + playerId + "." + kitId;
        yaml.set(path, claimed);
        save();
    }

    @Override
    public void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only printed; the new value stays in memory and is written again
            // on the next successful save.
            e.printStackTrace();
        }
    }
}
