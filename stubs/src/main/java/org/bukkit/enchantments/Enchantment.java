// Stand-in for the Bukkit API (stubs/): the enchantments the plug-in names.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/**
 * Only UNBREAKING exists here, so values() and getByKey know no other enchantment, unlike Bukkit.
 */
public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private static final Enchantment[] ALL = {UNBREAKING};

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = NamespacedKey.minecraft(name);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : ALL) {
            if (e.key.equals(key)) return e;
        }
        return null;
    }

    public static Enchantment[] values() {
        return ALL.clone();
    }
}
