package com.priveza.kits.crates;

import java.util.Map;

public interface CrateRepository {
    /**
     * Keys are lowercased crate ids.
     */
    Map<String, CrateDefinition> loadAll();
    void save(CrateDefinition crate);
    boolean delete(String crateId);
}
