package com.priveza.kits.util;

import java.util.Locale;

import org.bukkit.Particle;
import org.bukkit.Sound;

/**
 * Lenient lookups of sound and particle names from config and GUIs.
 */
public final class EnumParsers {
    private EnumParsers() {}

    /**
     * Trimmed, any case. Null, blank or unknown gives null, which callers read as "no sound".
     */
    public static Sound parseSound(String raw) {
        return parse(Sound.class, raw);
    }

    /**
     * Like parseSound, and the names particles had before 1.20.5 resolve to today's constants.
     */
    public static Particle parseParticle(String raw) {
        Particle p = parse(Particle.class, raw);
        if (p != null || raw == null) return p;
        String current = switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "FIREWORKS_SPARK" -> "FIREWORK";
            case "ENCHANTMENT_TABLE" -> "ENCHANT";
            case "VILLAGER_HAPPY" -> "HAPPY_VILLAGER";
            case "TOTEM" -> "TOTEM_OF_UNDYING";
            default -> null;
        };
        return parse(Particle.class, current);
    }

    /**
     * Trimmed, any case. Null, blank or unknown gives null.
     */
    public static <E extends Enum<E>> E parse(Class<E> type, String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
