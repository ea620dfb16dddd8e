/*
 * Groups the timing, easing, sound and particle choices for a crate reveal animation into one
 * immutable value.
 */
package com.priveza.kits.crates;

import org.bukkit.Particle;
import org.bukkit.Sound;

public record AnimationSettings(
        int durationTicks,
        int cascadeDelayTicks,
        int postWinDelayTicks,
        int ticksPerStep,
        int maxTickDelay,
        double easingPower,
        Sound tickSound,
        Sound landSound,
        Sound winSound,
        Particle onTickParticle,
        Particle onLandParticle,
        Particle onWinParticle
) {
    /**
     * Fixed fallback values; at the game's 20 ticks per second, 120 ticks is six seconds of
     * animation.
     */
    public static AnimationSettings defaults() {
        return new AnimationSettings(
                120,
                20,
                30,
                4,
                14,
                2.4D,
                Sound.UI_BUTTON_CLICK,
                Sound.BLOCK_AMETHYST_BLOCK_CHIME,
                Sound.ENTITY_PLAYER_LEVELUP,
                Particle.END_ROD,
                Particle.CRIT,
                Particle.FIREWORK
        );
    }
}
