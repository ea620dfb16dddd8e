/*
 * Builds the sound and particle name lists the plugin offers. Each list comes from a config string
 * list, or from built-in defaults when that list yields no usable entries. Every entry goes
 * through EnumParsers; entries it cannot resolve are dropped, and the rest are stored as their
 * enum constant names. A LinkedHashSet removes duplicates while keeping first-seen order, and the
 * result is an unmodifiable copy.
 */
package com.priveza.kits.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Built-in sound/particle libraries.
 *
 * Lists are read from the plugin config (falling back to built-in defaults when empty)
 * and validated against the current server version.
 * Invalid entries (unknown on this server) are silently ignored.
 */
public final class Libraries {
    private Libraries() {}

    /**
     * Returns valid sound enum names.
     */
    public static List<String> soundLibrary(Plugin plugin) {
        List<String> configured = getList(plugin, "libraries.sounds");
        // The defaults apply only when the config gives no entries; if it gives entries and none
        // of them parse, the result is empty instead.
        List<String> base = configured.isEmpty() ? defaultSounds() : configured;
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : base) {
            Sound s = EnumParsers.parseSound(raw);
            // Storing name() rather than the raw text means different spellings that EnumParsers
            // maps to the same constant collapse into one entry.
            if (s != null) out.add(s.name());
        }
        // List.copyOf returns an unmodifiable list, so callers cannot alter the library.
        return List.copyOf(out);
    }

    /**
     * Returns valid particle enum names.
     */
    public static List<String> particleLibrary(Plugin plugin) {
        // Same flow as soundLibrary, with EnumParsers.parseParticle as the filter.
        List<String> configured = getList(plugin, "libraries.particles");
        List<String> base = configured.isEmpty() ? defaultParticles() : configured;
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : base) {
            Particle p = EnumParsers.parseParticle(raw);
            if (p != null) out.add(p.name());
        }
        return List.copyOf(out);
    }

    private static List<String> getList(Plugin plugin, String path) {
        // A null plugin or config, a missing path, or any Throwable all produce an empty list,
        // which makes the caller use the defaults.
        if (plugin == null) return List.of();
        try {
            FileConfiguration cfg = plugin.getConfig();
            if (cfg == null) return List.of();
            List<String> list = cfg.getStringList(path);
            if (list == null) return List.of();
            // For example, ["  FLAME ", "", null] becomes ["FLAME"].
            return list.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Names the running server does not know are removed later by the parse step in soundLibrary,
     * so this list can name constants from any server version.
     */
    private static List<String> defaultSounds() {
        return List.of(
                "BLOCK_AMETHYST_BLOCK_CHIME",
                "BLOCK_AMETHYST_CLUSTER_BREAK",
                "ENTITY_PLAYER_LEVELUP",
                "ENTITY_EXPERIENCE_ORB_PICKUP",
                "ENTITY_ENDERMAN_TELEPORT",
                "UI_BUTTON_CLICK",
                "UI_TOAST_IN",
                "UI_TOAST_CHALLENGE_COMPLETE",
                "BLOCK_BEACON_POWER_SELECT",
                "BLOCK_BEACON_ACTIVATE",
                "ENTITY_FIREWORK_ROCKET_LAUNCH",
                "ENTITY_FIREWORK_ROCKET_TWINKLE",
                "ENTITY_GENERIC_EXPLODE",
                "ENTITY_WITHER_SPAWN",
                "ENTITY_DRAGON_FIREBALL_EXPLODE",
                "ENTITY_EVOKER_PREPARE_SUMMON",
                "ENTITY_ILLUSIONER_PREPARE_BLINDNESS",
                "ENTITY_WARDEN_SONIC_BOOM",
                "ENTITY_WARDEN_ROAR",
                "BLOCK_END_PORTAL_SPAWN",
                "ITEM_TOTEM_USE",
                "BLOCK_RESPAWN_ANCHOR_CHARGE",
                "BLOCK_ENCHANTMENT_TABLE_USE",
                "ENTITY_LIGHTNING_BOLT_THUNDER",
                "ENTITY_LIGHTNING_BOLT_IMPACT"
        );
    }

    /**
     * Filtered the same way by particleLibrary, so entries unknown on this server simply do not
     * appear.
     */
    private static List<String> defaultParticles() {
        return List.of(
                "FIREWORKS_SPARK",
                "END_ROD",
                "CRIT",
                "FLAME",
                "CLOUD",
                "SMOKE",
                "SOUL_FIRE_FLAME",
                "DRAGON_BREATH",
                "PORTAL",
                "ENCHANTMENT_TABLE",
                "NOTE",
                "HEART",
                "VILLAGER_HAPPY",
                "TOTEM",
                "ELECTRIC_SPARK",
                "SCULK_SOUL",
                "SONIC_BOOM"
        );
    }
}
