/*
 * Lists the reveal motion styles and converts free text into one of them. parse normalises the
 * text, maps short aliases to full constant names and falls back to a caller default when nothing
 * matches. pretty gives a fixed display name for each constant.
 */
package com.priveza.kits.crates;

import java.util.Locale;

/**
 * Motion style used during the reveal.
 */
public enum RevealStyle {

    // Classic "safe" styles
    ORBIT,
    ORBIT_REVERSE,
    DOUBLE_ORBIT,
    HELIX,
    HELIX_REVERSE,
    FIGURE_EIGHT,
    FIGURE_EIGHT_VERTICAL,
    HEART,
    FRONT_LINE,

    // Front / center stage
    FRONT_POP,
    FRONT_FLY_IN,
    FRONT_SHOWCASE,
    POP_UP,

    // Terrain / dig / jump
    GROUND_BREAK,
    GROUND_ERUPT,
    EARTH_SHATTER,
    RAIN_DOWN,
    UPDRAFT,

    // Stacks / columns
    VERTICAL_STACK_DROP,
    STACK_SPIN,
    CROWN_RING,
    HALO,

    // Dramatic motion
    PULSE_RING,
    VORTEX_IN,
    SPIRAL_IN,
    SPIRAL_OUT,
    EXPLOSION_OUT_IN,

    // More flair
    SIDE_SWARM,
    CROSS_LOCK,
    PENDULUM,

    // Classics
    SATELLITES,
    SCALE_PULSE,
    BURST;

    /**
     * Returns def for null or blank input and for any text that names no constant after
     * normalisation and aliasing. Matching ignores case and surrounding spaces and treats '-' and
     * ' ' like '_'.
     */
    public static RevealStyle parse(String raw, RevealStyle def) {
        if (raw == null || raw.isBlank()) return def;
        // Example: " Double-Orbit " becomes DOUBLE_ORBIT. "figure 8" becomes FIGURE_8, which is
        // neither an alias nor a constant, so def is returned.
        String s = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');

        // Aliases for shorter or alternative names
        if (s.equals("SPIRAL")) s = "ORBIT";
        if (s.equals("LINE")) s = "FRONT_LINE";
        if (s.equals("FRONT")) s = "FRONT_LINE";
        if (s.equals("PULSE")) s = "PULSE_RING";
        if (s.equals("POP")) s = "POP_UP";
        if (s.equals("GROUND_POP")) s = "GROUND_BREAK";
        if (s.equals("STACK_DROP")) s = "VERTICAL_STACK_DROP";
        if (s.equals("VORTEX")) s = "VORTEX_IN";
        if (s.equals("EXPLOSION")) s = "EXPLOSION_OUT_IN";
        if (s.equals("EIGHT")) s = "FIGURE_EIGHT";
        if (s.equals("FIGURE8")) s = "FIGURE_EIGHT";

        // valueOf throws IllegalArgumentException for unknown names, and that exception is turned
        // into the default. A null argument cannot reach this call because null input returned
        // earlier.
        try {
            return RevealStyle.valueOf(s);
        } catch (IllegalArgumentException ignored) {
            return def;
        }
    }

    /**
     * Rendered plain text.
     */
    public String pretty() {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // constant without a case here stops compilation.
        return switch (this) {
            case ORBIT -> "Orbit";
            case ORBIT_REVERSE -> "Orbit (Reverse)";
            case DOUBLE_ORBIT -> "Double Orbit";
            case HELIX -> "Helix";
            case HELIX_REVERSE -> "Helix (Reverse)";
            case FIGURE_EIGHT -> "Figure-8";
            case FIGURE_EIGHT_VERTICAL -> "Figure-8 (Vertical)";
            case HEART -> "Heart";
            case FRONT_LINE -> "Front Line";
            case FRONT_POP -> "Front Pop";
            case FRONT_FLY_IN -> "Front Fly-In";
            case FRONT_SHOWCASE -> "Front Showcase";
            case POP_UP -> "Pop Up";
            case GROUND_BREAK -> "Ground Break";
            case GROUND_ERUPT -> "Ground Erupt";
            case EARTH_SHATTER -> "Earth Shatter";
            case RAIN_DOWN -> "Rain Down";
            case UPDRAFT -> "Updraft";
            case VERTICAL_STACK_DROP -> "Vertical Stack Drop";
            case STACK_SPIN -> "Stack Spin";
            case CROWN_RING -> "Crown Ring";
            case HALO -> "Halo";
            case PULSE_RING -> "Pulse Ring";
            case VORTEX_IN -> "Vortex In";
            case SPIRAL_IN -> "Spiral In";
            case SPIRAL_OUT -> "Spiral Out";
            case EXPLOSION_OUT_IN -> "Explosion Out/In";
            case SIDE_SWARM -> "Side Swarm";
            case CROSS_LOCK -> "Cross Lock";
            case PENDULUM -> "Pendulum";
            case SATELLITES -> "Satellites";
            case SCALE_PULSE -> "Scale Pulse";
            case BURST -> "Burst";
        };
    }
}
