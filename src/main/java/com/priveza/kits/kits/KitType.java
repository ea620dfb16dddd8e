package com.priveza.kits.kits;

import java.util.Locale;

/**
 * INVENTORY kits give a fixed slot layout; CONTAINER kits roll a loot tree. Stored by name().
 */
public enum KitType {
    INVENTORY,
    CONTAINER;

    /**
     * Trimmed, any case. Null, blank or unknown gives def.
     */
    public static KitType parse(String raw, KitType def) {
        if (raw == null || raw.isBlank()) return def;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }
}
