// Stand-in for the Bukkit API (stubs/): the potion effect types the plug-in names.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Any case; null when unknown. */
    public static PotionEffectType getByName(String name) {
        return DARKNESS.name.equalsIgnoreCase(name) ? DARKNESS : null;
    }
}
