// Stand-in for the Bukkit API (stubs/): an item's name, lore, enchants, flags and data (legacy § strings).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Data data = new Data();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list clears the lore. */
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    /**
     * The third argument is ignored, so any level is stored. In Bukkit, unless it is true, a level
     * outside the enchantment's start-to-max range is not added and false is returned.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(ench, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** The meta as plain maps and lists (enchants and data by key), read back by deserialize. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("displayName", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        Map<String, Object> ench = new LinkedHashMap<>();
        enchants.forEach((e, level) -> ench.put(e.getKey().toString(), level));
        if (!ench.isEmpty()) out.put("enchants", ench);
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        // A value keeps its type as a one-entry map, e.g. {Byte: 1}, since YAML reads numbers back as Integer.
        Map<String, Object> pdc = new LinkedHashMap<>();
        data.values.forEach((k, v) -> pdc.put(k.toString(), Map.of(v.getClass().getSimpleName(), v)));
        if (!pdc.isEmpty()) out.put("data", pdc);
        return out;
    }

    public static ItemMeta deserialize(Map<?, ?> map) {
        ItemMeta meta = new ItemMeta();
        if (map.get("displayName") != null) meta.displayName = String.valueOf(map.get("displayName"));
        if (map.get("lore") instanceof List<?> lines) meta.setLore(lines.stream().map(String::valueOf).toList());
        if (map.get("enchants") instanceof Map<?, ?> ench) {
            ench.forEach((k, level) -> meta.enchants.put(
                    Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k))), ((Number) level).intValue()));
        }
        if (map.get("flags") instanceof List<?> names) names.forEach(n -> meta.flags.add(ItemFlag.valueOf(String.valueOf(n))));
        if (map.get("data") instanceof Map<?, ?> pdc) {
            pdc.forEach((k, typed) -> ((Map<?, ?>) typed).forEach((type, v) -> meta.data.values.put(
                    NamespacedKey.fromString(String.valueOf(k)),
                    switch (String.valueOf(type)) {
                        case "Byte" -> ((Number) v).byteValue();
                        case "Integer" -> ((Number) v).intValue();
                        default -> String.valueOf(v);
                    })));
        }
        return meta;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && data.values.equals(m.data.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, data.values);
    }

    private static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, type.getComplexType().cast(Objects.requireNonNull(value)));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            if (v == null) return null;
            if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
            return type.getComplexType().cast(v);
        }
    }
}
