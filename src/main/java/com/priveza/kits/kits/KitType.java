package com.priveza.kits.kits;

import com.priveza.kits.util.EnumParsers;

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
        KitType type = EnumParsers.parse(KitType.class, raw);
        return type == null ? def : type;
    }
}
