package com.priveza.kits.actions;

import com.priveza.kits.util.EnumParsers;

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
        return EnumParsers.parse(LootActionType.class, raw);
    }
}
