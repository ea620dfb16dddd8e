// Stand-in for the Bukkit API (stubs/): a potion effect to give an entity.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient,
        boolean hasParticles, boolean hasIcon) {
}
