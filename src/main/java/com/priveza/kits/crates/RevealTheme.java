/*
 * Defines each reveal theme as a fixed bundle of presentation data: an icon, a markup label, trail
 * and burst particle names with counts and tick intervals, and spawn, tick and land sound names.
 * The constructor clamps intervals and counts into usable ranges. Particle and sound names stay
 * strings until an accessor resolves them through EnumParsers on each call. Speeds, volumes and
 * pitches are not stored but chosen per constant by switch expressions with defaults, and the
 * complete members reuse land data. parse turns free text into a constant, and prettyPlain builds
 * display text from the constant name.
 */
package com.priveza.kits.crates;

import com.priveza.kits.util.EnumParsers;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;

/**
 * A color / particle theme for the reveal.
 */
public enum RevealTheme {

    /**
     * Arguments follow the constructor order. DEFAULT trails END_ROD and FIREWORK every 3 ticks
     * with count 1, plays its tick sound every 6 ticks, bursts FIREWORK with count 8 on spawn and
     * TOTEM with count 18 on land.
     */
    DEFAULT("<gray>Default</gray>",
        Material.NETHER_STAR,
        "END_ROD", "FIREWORK", 3, 1,
        "ENTITY_FIREWORK_ROCKET_LAUNCH", "UI_BUTTON_CLICK", 6,
        "ENTITY_PLAYER_LEVELUP", "FIREWORK", 8,
        "TOTEM", 18),

    FIRE("<red>Fire</red>",
        Material.FIRE_CHARGE,
        "FLAME", "SMOKE", 2, 2,
        "ENTITY_FIREWORK_ROCKET_TWINKLE", "UI_TOAST_IN", 6,
        "ENTITY_GENERIC_EXPLODE", "FLAME", 14,
        "FIREWORK", 24),

    ICE("<aqua>Ice</aqua>",
        Material.ICE,
        "CLOUD", "END_ROD", 3, 2,
        "BLOCK_AMETHYST_BLOCK_CHIME", "ENTITY_EXPERIENCE_ORB_PICKUP", 7,
        "ENTITY_PLAYER_LEVELUP", "CLOUD", 18,
        "END_ROD", 26),

    VOID("<dark_purple>Void</dark_purple>",
        Material.OBSIDIAN,
        "PORTAL", "DRAGON_BREATH", 2, 2,
        "ENTITY_ENDERMAN_TELEPORT", "ENTITY_ENDERMAN_TELEPORT", 10,
        "UI_TOAST_CHALLENGE_COMPLETE", "PORTAL", 18,
        "DRAGON_BREATH", 28),

    ELECTRIC("<yellow>Electric</yellow>",
        Material.LIGHTNING_ROD,
        "ELECTRIC_SPARK", "CRIT", 1, 1,
        "ENTITY_LIGHTNING_BOLT_THUNDER", "UI_BUTTON_CLICK", 8,
        "ENTITY_FIREWORK_ROCKET_TWINKLE", "ELECTRIC_SPARK", 22,
        "CRIT", 30),

    HOLY("<gold>Holy</gold>",
        Material.TOTEM_OF_UNDYING,
        "TOTEM", "END_ROD", 2, 1,
        "ITEM_TOTEM_USE", "BLOCK_BEACON_POWER_SELECT", 10,
        "UI_TOAST_CHALLENGE_COMPLETE", "TOTEM", 24,
        "END_ROD", 30),

    NATURE("<green>Nature</green>",
        Material.OAK_LEAVES,
        "VILLAGER_HAPPY", "HEART", 3, 1,
        "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP", 8,
        "ENTITY_PLAYER_LEVELUP", "VILLAGER_HAPPY", 22,
        "HEART", 16),

    AMETHYST("<light_purple>Amethyst</light_purple>",
        Material.AMETHYST_SHARD,
        "ENCHANT", "END_ROD", 2, 1,
        "BLOCK_AMETHYST_BLOCK_CHIME", "BLOCK_ENCHANTMENT_TABLE_USE", 10,
        "BLOCK_AMETHYST_BLOCK_CHIME", "ENCHANT", 24,
        "END_ROD", 26),

    BLOOD("<dark_red>Blood</dark_red>",
        Material.REDSTONE,
        "CRIT", "SMOKE", 1, 1,
        "ENTITY_GENERIC_EXPLODE", "UI_TOAST_IN", 10,
        "ENTITY_PLAYER_LEVELUP", "CRIT", 18,
        "SMOKE", 24),

    WATER("<blue>Water</blue>",
        Material.WATER_BUCKET,
        "CLOUD", "PORTAL", 3, 1,
        "BLOCK_BEACON_ACTIVATE", "ENTITY_EXPERIENCE_ORB_PICKUP", 10,
        "ENTITY_PLAYER_LEVELUP", "CLOUD", 22,
        "END_ROD", 20),

    TECH("<gray>Tech</gray>",
        Material.COMPARATOR,
        "NOTE", "ELECTRIC_SPARK", 2, 1,
        "UI_BUTTON_CLICK", "UI_BUTTON_CLICK", 4,
        "UI_TOAST_CHALLENGE_COMPLETE", "NOTE", 18,
        "ELECTRIC_SPARK", 26),

    NEON("<aqua>Neon</aqua>",
        Material.GLOW_INK_SAC,
        "ELECTRIC_SPARK", "NOTE", 1, 1,
        "UI_TOAST_IN", "UI_BUTTON_CLICK", 3,
        "UI_TOAST_CHALLENGE_COMPLETE", "ELECTRIC_SPARK", 22,
        "NOTE", 20),
    COSMIC("<dark_aqua>Cosmic</dark_aqua>",
        Material.ECHO_SHARD,
        "PORTAL", "END_ROD", 1, 1,
        "ENTITY_ENDERMAN_TELEPORT", "BLOCK_AMETHYST_BLOCK_CHIME", 5,
        "UI_TOAST_CHALLENGE_COMPLETE", "PORTAL", 26,
        "DRAGON_BREATH", 28),

    TOXIC("<green>Toxic</green>",
        Material.SLIME_BALL,
        "VILLAGER_HAPPY", "SMOKE", 2, 1,
        "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_EXPERIENCE_ORB_PICKUP", 8,
        "BLOCK_BEACON_POWER_SELECT", "VILLAGER_HAPPY", 22,
        "SMOKE", 20),

    SHADOW("<dark_gray>Shadow</dark_gray>",
        Material.ENDER_PEARL,
        "SMOKE", "PORTAL", 1, 1,
        "ENTITY_ENDERMAN_TELEPORT", "BLOCK_ENCHANTMENT_TABLE_USE", 7,
        "ENTITY_ENDERMAN_TELEPORT", "SMOKE", 20,
        "PORTAL", 26),

    GOLD("<gold>Gold</gold>",
        Material.GOLD_INGOT,
        "FIREWORK", "END_ROD", 2, 1,
        "BLOCK_BEACON_ACTIVATE", "ENTITY_EXPERIENCE_ORB_PICKUP", 6,
        "ENTITY_PLAYER_LEVELUP", "FIREWORK", 26,
        "TOTEM", 20);

    /**
     * Holds tagged markup such as <red>Fire</red>. It is returned only by labelMm; pretty and
     * prettyPlain build their text from the constant name instead.
     */
    private final String labelMm;
    private final Material icon;

    /**
     * Both trail particles are kept as names and resolved by trailParticleA and trailParticleB
     * when called.
     */
    private final String trailA;
    private final String trailB;
    private final int trailEveryTicks;
    private final int trailCount;

    private final String spawnSound;
    private final String tickSound;
    private final int tickSoundEveryTicks;

    private final String landSound;

    private final String spawnBurstParticle;
    private final int spawnBurstCount;

    private final String landBurstParticle;
    private final int landBurstCount;

    RevealTheme(String labelMm,
                Material icon,
                String trailA, String trailB, int trailEveryTicks, int trailCount,
                String spawnSound,
                String tickSound, int tickSoundEveryTicks,
                String landSound,
                String spawnBurstParticle, int spawnBurstCount,
                String landBurstParticle, int landBurstCount) {
        this.labelMm = labelMm;
        this.icon = icon;
        this.trailA = trailA;
        this.trailB = trailB;
        // Intervals and the trail count are raised to at least 1, so a 0 or negative argument
        // becomes 1 and never gives a zero interval.
        this.trailEveryTicks = Math.max(1, trailEveryTicks);
        this.trailCount = Math.max(1, trailCount);

        this.spawnSound = spawnSound;
        this.tickSound = tickSound;
        this.tickSoundEveryTicks = Math.max(1, tickSoundEveryTicks);

        this.landSound = landSound;

        this.spawnBurstParticle = spawnBurstParticle;
        // Burst counts are raised to at least 0, so 0 stays a valid value but a negative count
        // becomes 0.
        this.spawnBurstCount = Math.max(0, spawnBurstCount);

        this.landBurstParticle = landBurstParticle;
        this.landBurstCount = Math.max(0, landBurstCount);
    }

    public String labelMm() { return labelMm; }
    public Material icon() { return icon; }

    /**
     * Each call parses the stored name again; no resolved Particle or Sound is cached in the enum.
     */
    public Particle trailParticleA() { return EnumParsers.parseParticle(trailA); }
    public Particle trailParticleB() { return EnumParsers.parseParticle(trailB); }
    public int trailEveryTicks() { return trailEveryTicks; }
    public int trailCount() { return trailCount; }

    public Sound spawnSound() { return EnumParsers.parseSound(spawnSound); }
    public Sound tickSound() { return EnumParsers.parseSound(tickSound); }
    public int tickSoundEveryTicks() { return tickSoundEveryTicks; }

    public Sound landSound() { return EnumParsers.parseSound(landSound); }

    public Particle spawnBurstParticle() { return EnumParsers.parseParticle(spawnBurstParticle); }
    public int spawnBurstCount() { return spawnBurstCount; }

    public Particle landBurstParticle() { return EnumParsers.parseParticle(landBurstParticle); }
    public int landBurstCount() { return landBurstCount; }

    // Aliases of the land burst accessors
    public Particle completeBurstParticle() { return landBurstParticle(); }
    /**
     * completeBurstCount equals landBurstCount for every theme, so changing a land burst count
     * also changes the completion burst.
     */
    public int completeBurstCount() { return landBurstCount(); }

    /**
     * Constants without a case get 0.02. That includes DEFAULT, NATURE, BLOOD, WATER, TECH and
     * TOXIC. The HOLY, AMETHYST case returns the same value as the default.
     */
    public double trailSpeed() {
        return switch (this) {
            case VOID -> 0.03;
            case FIRE -> 0.02;
            case ICE -> 0.01;
            case ELECTRIC -> 0.06;
            case NEON -> 0.055;
            case COSMIC -> 0.04;
            case SHADOW -> 0.03;
            case GOLD -> 0.03;
            case HOLY, AMETHYST -> 0.02;
            default -> 0.02;
        };
    }

    /**
     * Themes without a case, such as ICE or HOLY, get 0.50.
     */
    public float tickSoundVolume() {
        return switch (this) {
            case FIRE -> 0.60f;
            case VOID -> 0.55f;
            case ELECTRIC -> 0.70f;
            case NEON -> 0.65f;
            case COSMIC -> 0.75f;
            case TOXIC -> 0.70f;
            case SHADOW -> 0.55f;
            case GOLD -> 0.65f;
            default -> 0.50f;
        };
    }

    /**
     * TOXIC is listed with 1.00, the same as the default, so removing that case changes nothing.
     */
    public float tickSoundPitch() {
        return switch (this) {
            case ICE -> 1.25f;
            case VOID -> 0.90f;
            case ELECTRIC -> 1.10f;
            case TECH -> 1.20f;
            case NEON -> 1.25f;
            case COSMIC -> 0.95f;
            case TOXIC -> 1.00f;
            case SHADOW -> 0.85f;
            case GOLD -> 1.05f;
            default -> 1.00f;
        };
    }

    /**
     * The same for every theme; unlike pitch, spawn volume has no per-theme table.
     */
    public float spawnSoundVolume() {
        return 1.0f;
    }

    /**
     * FIRE, ELECTRIC and others without a case get the default 1.05.
     */
    public float spawnSoundPitch() {
        return switch (this) {
            case ICE -> 1.15f;
            case VOID -> 0.95f;
            case NEON -> 1.20f;
            case COSMIC -> 0.90f;
            case TOXIC -> 1.05f;
            case SHADOW -> 0.85f;
            case GOLD -> 1.10f;
            default -> 1.05f;
        };
    }

    /**
     * Differs from landBurstSpeed for some themes. For example, ELECTRIC spawns at 0.08 but lands
     * at 0.07, and NEON spawns at 0.09 but lands at 0.08.
     */
    public double spawnBurstSpeed() {
        return switch (this) {
            case VOID -> 0.03;
            case FIRE -> 0.04;
            case ELECTRIC -> 0.08;
            case NEON -> 0.09;
            case COSMIC -> 0.06;
            case SHADOW -> 0.03;
            case GOLD -> 0.05;
            default -> 0.02;
        };
    }

    public float landSoundVolume() {
        return 1.0f;
    }

    /**
     * FIRE has its own land pitch of 0.95, while its complete pitch falls to the default 1.05.
     */
    public float landSoundPitch() {
        return switch (this) {
            case FIRE -> 0.95f;
            case ICE -> 1.20f;
            case VOID -> 0.90f;
            case NEON -> 1.15f;
            case COSMIC -> 0.95f;
            case TOXIC -> 1.00f;
            case SHADOW -> 0.90f;
            case GOLD -> 1.15f;
            default -> 1.00f;
        };
    }

    public double landBurstSpeed() {
        return switch (this) {
            case VOID -> 0.03;
            case FIRE -> 0.04;
            case ELECTRIC -> 0.07;
            case NEON -> 0.08;
            case COSMIC -> 0.05;
            case SHADOW -> 0.03;
            case GOLD -> 0.05;
            default -> 0.02;
        };
    }

    // Completion sound (uses the land sound)
    public Sound completeSound() { return landSound(); }
    public float completeSoundVolume() { return 1.0f; }
    /**
     * Plays the same Sound as landSound but uses its own pitch table. FIRE lands at 0.95 yet
     * completes at 1.05, and HOLY lands at 1.00 yet completes at 1.15.
     */
    public float completeSoundPitch() {
        return switch (this) {
            case VOID -> 0.95f;
            case HOLY -> 1.15f;
            case NEON -> 1.15f;
            case COSMIC -> 0.95f;
            case TOXIC -> 1.05f;
            case SHADOW -> 0.90f;
            case GOLD -> 1.15f;
            default -> 1.05f;
        };
    }

    /**
     * Plain text formatting.
     */
    public String pretty() {
        // Returns the same text as prettyPlain; the markup in labelMm plays no part.
        return prettyPlain();
    }

    /**
     * Lowercases the name, splits it at underscores and capitalises each word. For example,
     * DEFAULT becomes "Default" and a name like A_B would become "A B".
     */
    public String prettyPlain() {
        String s = name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = s.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // split can yield empty parts when underscores repeat. Skipping them avoids charAt(0)
            // on an empty string and prevents a double space.
            if (p.isBlank()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    /**
     * Unlike RevealStyle.parse, this has no aliases and also treats '.' like '_'. " gold " returns
     * GOLD, while "fire.x" becomes FIRE_X, which matches nothing, so def is returned.
     */
    public static RevealTheme parse(String raw, RevealTheme def) {
        if (raw == null || raw.isBlank()) return def;
        String s = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_').replace('.', '_');
        try {
            return RevealTheme.valueOf(s);
        } catch (IllegalArgumentException ignored) {
            return def;
        }
    }
}
