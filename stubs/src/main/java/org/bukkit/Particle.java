// Stand-in for the Bukkit API (stubs/): the particles the plug-in names, under their 1.20.5+ names.
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, CRIT, DRAGON_BREATH, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION, FALLING_DUST, FIREWORK,
    FLAME, FLASH, HAPPY_VILLAGER, HEART, LAVA, NOTE, PORTAL, REVERSE_PORTAL, SCULK_SOUL, SMOKE, SONIC_BOOM,
    SOUL, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING
}
