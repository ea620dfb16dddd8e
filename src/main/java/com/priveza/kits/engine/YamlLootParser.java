/*
 * Builds LootNode trees from loaded YAML. The public parseNode turns a section into a map and
 * hands it to the private parseNode, which reads the node keys and sends each entry map to
 * parseEntry. parseEntry works by entry type: items go through ItemConfig, actions through
 * parseAction, and containers recurse into parseNode with depth + 1. Sections and plain maps are
 * treated alike through asMap, and loose values are coerced with defaults through number. The
 * Logger is used only for warnings.
 */
package com.priveza.kits.engine;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.util.ItemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Reads LootNode definitions in the format YamlLootWriter writes. The node itself comes as a
 * section; its entries are plain maps in a list, and so are nested containers, items and actions.
 */
public final class YamlLootParser {

    private YamlLootParser() {}

    /**
     * A null section gives null. Missing node keys default to PICK_N, 1, no duplicates, as
     * EditableLootNode does for a missing node. Containers in a node at maxDepth are skipped, as
     * LootRoller skips them; bad entries are logged and skipped.
     */
    public static LootNode parseNode(ConfigurationSection section, int depth, int maxDepth, Logger log) {
        if (section == null) return null;
        // getValues(false) returns only the top-level keys, and nested sections come back as
        // section objects; asMap unwraps those further down.
        return parseNode(section.getValues(false), depth, maxDepth, log);
    }

    private static LootNode parseNode(Map<?, ?> m, int depth, int maxDepth, Logger log) {
        PickMode mode = PickMode.PICK_N;
        Object rawMode = m.get("pickMode");
        if (rawMode != null) {
            try {
                // The value is trimmed and upper-cased, so " all " reads as ALL. An unknown name
                // is logged and leaves mode at PICK_N instead of throwing.
                mode = PickMode.valueOf(String.valueOf(rawMode).trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                log.warning("[KitsCratesPlus] Unknown pickMode '" + rawMode + "', using PICK_N");
            }
        }
        // The value is cast toward zero, so "2.9" gives 2 and a missing key gives 1. A negative
        // value is kept as it is.
        int pickCount = (int) number(m.get("pickCount"), 1);
        // Only "true" in any case gives true; a missing key becomes the string "null" and so gives
        // false.
        boolean allowDuplicates = Boolean.parseBoolean(String.valueOf(m.get("allowDuplicates")));

        List<LootEntry> entries = new ArrayList<>();
        // A missing or non-list "entries" gives a node with no entries.
        if (m.get("entries") instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                Map<?, ?> em = asMap(list.get(i));
                LootEntry.Type type = em == null ? null : LootEntry.Type.parse(String.valueOf(em.get("type")));
                // Containers at maxDepth are dropped before parsing and without a warning. With
                // maxDepth 2, the root at depth 0 keeps containers parsed at depth 1 and depth 2,
                // and containers inside the depth-2 node are dropped.
                if (type == LootEntry.Type.CONTAINER && depth >= maxDepth) continue;
                LootEntry e = type == null ? null : parseEntry(type, em, depth, maxDepth, log);
                if (e == null) {
                    // The index is 1-based. The type is left out when the list element was not a
                    // map.
                    log.warning("[KitsCratesPlus] Skipping bad loot entry #" + (i + 1) + (em == null ? "" : " of type " + em.get("type")));
                    continue;
                }
                entries.add(e);
            }
        }
        return new LootNode(mode, pickCount, allowDuplicates, entries);
    }

    private static LootEntry parseEntry(LootEntry.Type type, Map<?, ?> em, int depth, int maxDepth, Logger log) {
        // A missing or unparsable chance defaults to 100.0.
        double chance = number(em.get("chance"), 100.0);
        return switch (type) {
            case ITEM -> {
                ItemStack item = ItemConfig.parse(em.get("item"));
                Object amount = em.get("amountOverride");
                // A present override is truncated to an int, and unparsable text gives 1. A
                // missing key stays null, so the entry has no override.
                yield item == null ? null : LootEntry.item(chance, item, amount == null ? null : (int) number(amount, 1));
            }
            case CONTAINER -> {
                Map<?, ?> child = asMap(em.get("container"));
                // parseNode never returns null for a map, so only a missing or non-map container
                // value makes this entry null.
                yield child == null ? null : LootEntry.container(chance, parseNode(child, depth + 1, maxDepth, log));
            }
            case ACTION -> {
                LootAction action = parseAction(asMap(em.get("action")));
                yield action == null ? null : LootEntry.action(chance, action);
            }
        };
    }

    /**
     * Keys the writer leaves out for a type take LootAction.defaults.
     */
    private static LootAction parseAction(Map<?, ?> am) {
        LootActionType type = am == null ? null : LootActionType.parse(String.valueOf(am.get("type")));
        if (type == null) return null;
        // The defaults supply only the numeric fields. The string fields stay null when their keys
        // are missing.
        LootAction d = LootAction.defaults(type);
        return new LootAction(
                type,
                string(am.get("command")),
                string(am.get("sound")),
                number(am.get("volume"), d.volume()),
                number(am.get("pitch"), d.pitch()),
                string(am.get("particle")),
                (int) number(am.get("count"), d.count()),
                number(am.get("offsetX"), d.offsetX()),
                number(am.get("offsetY"), d.offsetY()),
                number(am.get("offsetZ"), d.offsetZ()),
                number(am.get("extra"), d.extra()),
                ItemConfig.parse(am.get("icon"))
        );
    }

    private static Map<?, ?> asMap(Object o) {
        if (o instanceof ConfigurationSection cs) return cs.getValues(false);
        return o instanceof Map<?, ?> m ? m : null;
    }

    private static String string(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static double number(Object o, double def) {
        // Numbers are used directly and text is trimmed before parsing, so " 2.5 " gives 2.5. Text
        // that does not parse, such as "abc" or "true", gives def.
        if (o instanceof Number n) return n.doubleValue();
        if (o == null) return def;
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
