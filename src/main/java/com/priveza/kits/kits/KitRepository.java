package com.priveza.kits.kits;

import java.util.Map;

/**
 * Persistence for kits.
 */
public interface KitRepository {
    /**
     * The map is keyed by kit id; YamlKitRepository lowercases the keys.
     */
    Map<String, KitDefinition> loadAll();
    void save(KitDefinition kit);
    /** Remove a kit definition from disk. */
    boolean delete(String kitId);
}
