package com.priveza.kits.actions;

import java.util.Locale;

/**
 * What a LootAction does. Stored by name().
 */
public enum LootActionType {
    COMMAND_SELF,
    COMMAND_CONSOLE,
    SOUND,
    PARTICLE;

    /**
     * Trimmed, any case. Null, blank or unknown gives null.
     */
    public static LootActionType parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
