/*
 * One loot level: its pick mode, pick count, duplicate rule and entries.
 */
package com.priveza.kits.engine;

import java.util.List;

public record LootNode(
    PickMode pickMode,
    int pickCount,
    boolean allowDuplicates,
    List<LootEntry> entries
) {}
