/*
 * Converts item stacks to and from plugin config values. parse accepts a bare material name, a
 * ConfigurationSection or a Map. For a map it first tries to decode the b64 value through
 * ItemCodec; the material, amount, displayName and lore keys then either build a new stack or
 * override fields on the decoded one. serialize writes only the b64 key, and deserialize is just
 * parse, so a round trip goes through ItemCodec. Display text is converted with Text.mm and
 * written through BukkitCompat.
 */
package com.priveza.kits.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemConfig {
    private ItemConfig() {}

    /**
     * Parses an ItemStack from config.
     * Supports:
     * - String material name
     * - ConfigurationSection / Map with keys:
     *   b64 (preferred), or legacy: amount, material, displayName, lore
     */
    public static ItemStack parse(Object raw) {
        if (raw == null) return null;

        if (raw instanceof ConfigurationSection cs) {
            // Only direct keys are taken, so nested sections stay as section objects inside the
            // map.
            raw = cs.getValues(false);
        }

        if (raw instanceof String s) {
            // A bare string gives one unnamed item of that material, or null if the name is not a
            // Material.
            return simpleMaterial(s, 1, null, null);
        }

        if (raw instanceof Map<?, ?> m) {
            Object b64 = m.get("b64");
            ItemStack item = null;
            if (b64 instanceof String str && !str.isBlank()) {
                try {
                    item = ItemCodec.fromBase64(str);
                } catch (Exception e) {
                    item = null;
                }
            }
            if (item == null) {
                String material = asString(m.get("material"));
                int amount = asInt(m.get("amount"), 1);
                String name = asString(m.get("displayName"));
                List<String> lore = asStringList(m.get("lore"));
                item = simpleMaterial(material, amount, name, lore);
            } else {
                // Allow overriding basic fields
                int amount = asInt(m.get("amount"), item.getAmount());
                // Clamped to at least 1, so amount 0 or "-3" becomes 1; an unparseable amount
                // keeps the decoded stack's count.
                item.setAmount(Math.max(1, amount));
                String name = asString(m.get("displayName"));
                List<String> lore = asStringList(m.get("lore"));
                // Meta is only rewritten when an override is present; blank names and empty lore
                // are still skipped inside applyDisplay.
                if (name != null || lore != null) {
                    applyDisplay(item, name, lore);
                }
            }
            return item;
        }

        return null;
    }

    public static Map<String, Object> serialize(ItemStack item) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("b64", ItemCodec.toBase64(item));
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        return parse(map);
    }

    private static ItemStack simpleMaterial(String materialName, int amount, String name, List<String> lore) {
        if (materialName == null) return null;
        Material mat;
        try {
            // Trimming and upper-casing lets " diamond_sword " resolve to DIAMOND_SWORD.
            mat = Material.valueOf(materialName.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // There is a lower bound of 1 but no upper bound on the amount.
        ItemStack item = new ItemStack(mat, Math.max(1, amount));
        applyDisplay(item, name, lore);
        return item;
    }

    private static void applyDisplay(ItemStack item, String name, List<String> lore) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        // When the item has no meta, the name and lore are silently not applied.
        if (meta == null) return;
        if (name != null && !name.isBlank()) {
            BukkitCompat.setDisplayName(meta, Text.mm(name));
        }
        if (lore != null && !lore.isEmpty()) {
            List<Component> comps = new ArrayList<>();
            for (String line : lore) {
                comps.add(Text.mm(line));
            }
            BukkitCompat.setLore(meta, comps);
        }
        // getItemMeta hands back a copy, so the edits only reach the item once it is set back
        // here.
        item.setItemMeta(meta);
    }

    private static String asString(Object o) {
        if (o == null) return null;
        String s = String.valueOf(o);
        // Blank values count as absent, so displayName: " " leaves the name unset.
        return s.isBlank() ? null : s;
    }

    private static int asInt(Object o, int def) {
        // Numbers are truncated by intValue, so 2.9 becomes 2.
        if (o instanceof Number n) return n.intValue();
        if (o instanceof String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    private static List<String> asStringList(Object o) {
        if (o == null) return null;
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            // Each element is stringified, so a null element becomes the text "null"; a single
            // string given instead of a list is ignored.
            for (Object v : list) out.add(String.valueOf(v));
            return out;
        }
        return null;
    }
}
