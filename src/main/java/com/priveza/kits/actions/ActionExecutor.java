/*
 * Runs a list of configured actions for one player: commands run as that player or as the console,
 * sounds, single particle bursts, and timed particle animations chosen by a "PRESET:" prefix.
 * Command text passes through apply, which fills in built-in player and location values, then the
 * caller's map, then PlaceholderAPI when that class can be found by reflection. Animations are
 * driven by a repeating sync task that calls spawnPresetTick once per tick with a growing frame
 * counter. Two pieces of static state are shared: the plugin handed to init, which schedules those
 * tasks, and the cached reflective PlaceholderAPI method.
 */
package com.priveza.kits.actions;

import com.priveza.kits.util.EnumParsers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class ActionExecutor {

    /**
     * Set by init and read by runPreset to own the repeating animation tasks; while it is unset
     * runPreset falls back to looking up a plugin by a fixed name.
     */
    private static volatile Plugin plugin;

    private ActionExecutor() {
    }

    public static void init(Plugin pl) {
        plugin = pl;
    }

    /**
     * Each action runs in its own try block, so an exception from one action is swallowed and the
     * actions after it still run in list order.
     */
    public static void executeAll(Player player, List<LootAction> actions, Map<String, String> placeholders) {
        if (player == null) {
            return;
        }
        if (actions == null || actions.isEmpty()) {
            return;
        }

        for (LootAction a : actions) {
            try {
                executeOne(player, a, placeholders);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void executeOne(Player player, LootAction action, Map<String, String> placeholders) {
        if (player == null) {
            return;
        }
        if (action == null || action.type() == null) {
            return;
        }

        // A null map becomes an empty immutable map, so apply never has to null-check the caller's
        // placeholders.
        Map<String, String> ph = placeholders == null ? Map.of() : placeholders;

        switch (action.type()) {
            case COMMAND_SELF -> {
                String cmd = apply(action.command(), player, ph);
                if (cmd == null || cmd.isBlank()) {
                    return;
                }
                // Only one leading slash is removed, so "/spawn" and "spawn" both run "spawn",
                // while "//wand" becomes "/wand".
                if (cmd.startsWith("/")) {
                    cmd = cmd.substring(1);
                }
                player.performCommand(cmd);
            }
            case COMMAND_CONSOLE -> {
                String cmd = apply(action.command(), player, ph);
                if (cmd == null || cmd.isBlank()) {
                    return;
                }
                if (cmd.startsWith("/")) {
                    cmd = cmd.substring(1);
                }
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }
            case SOUND -> {
                Sound sound = EnumParsers.parseSound(action.sound());
                if (sound == null) {
                    return;
                }
                // Out-of-range config values are pinned to the range rather than rejected; for
                // example a pitch of 3.5 plays at 2.0 and a negative volume plays at 0.
                float vol = (float) clamp(action.volume(), 0.0, 64.0);
                float pitch = (float) clamp(action.pitch(), 0.0, 2.0);
                player.playSound(player.getLocation(), sound, vol, pitch);
            }
            case PARTICLE -> {
                String raw = action.particle();
                if (raw == null || raw.isBlank()) {
                    return;
                }

                // A preset string such as "preset:spiral" matches case-insensitively; the id after
                // the colon is uppercased later in runPreset. For presets, count is reused as
                // intensity and extra as the duration in ticks, so an extra of 0 gives the 40-tick
                // default.
                if (isPreset(raw)) {
                    String presetId = raw.substring(raw.indexOf(':') + 1).trim();
                    int intensity = Math.max(0, action.count());
                    int dur = (int) Math.round(action.extra());
                    if (dur <= 0) {
                        dur = 40;
                    }
                    runPreset(player, presetId, intensity, dur);
                    return;
                }

                Particle particle = EnumParsers.parseParticle(raw);
                if (particle == null) {
                    return;
                }

                // Negative counts become 0 and offsets are clamped to 0..5, so a negative offset
                // gives no spread on that axis; the burst is centred one block above the player's
                // feet.
                int count = Math.max(0, action.count());
                double ox = clamp(action.offsetX(), 0.0, 5.0);
                double oy = clamp(action.offsetY(), 0.0, 5.0);
                double oz = clamp(action.offsetZ(), 0.0, 5.0);
                double extra = clamp(action.extra(), 0.0, 10.0);
                player.getWorld().spawnParticle(particle, player.getLocation().add(0.0, 1.0, 0.0), count, ox, oy, oz, extra);
            }
            default -> {
            }
        }
    }

    /**
     * Uppercasing with Locale.ROOT keeps the prefix test independent of the server's default
     * locale.
     */
    private static boolean isPreset(String raw) {
        return raw != null && raw.toUpperCase(Locale.ROOT).startsWith("PRESET:");
    }

    /**
     * Clamps the duration to 5..1200 ticks and the intensity to 0..500, then schedules a task that
     * draws one frame per tick; an input of 2000 ticks, for example, runs for 1200.
     */
    private static void runPreset(Player player, String presetIdRaw, int intensity, int durationTicks) {
        if (player == null) {
            return;
        }
        Plugin pl = plugin;
        if (pl == null) {
            pl = Bukkit.getPluginManager().getPlugin("KitsCratesPlus");
        }

        final String preset = presetIdRaw == null ? "" : presetIdRaw.trim().toUpperCase(Locale.ROOT);
        final int ticksMax = Math.max(5, Math.min(1200, durationTicks));
        final int strength = Math.max(0, Math.min(500, intensity));

        // With no plugin to own a task, only frame 0 is drawn once, so motion presets show a
        // single frame and BURST or EXPLOSION show their opening puff.
        if (pl == null) {
            try {
                Location base = player.getLocation().add(0.0, 1.0, 0.0);
                spawnPresetTick(player, preset, strength, 0, ticksMax, base);
            } catch (Throwable ignored) {
            }
            return;
        }

        final Plugin pluginFinal = pl;
        // A one-element array lets the anonymous runnable read the task id that scheduling
        // returns, since that id is only known after the runnable has been created.
        final int[] task = new int[] {-1};
        task[0] = Bukkit.getScheduler().scheduleSyncRepeatingTask(pluginFinal, new Runnable() {
            int t = 0;

            @Override
            public void run() {
                try {
                    // The task cancels itself in three ways: when the player goes offline, after
                    // ticksMax frames, or when any frame throws.
                    if (!player.isOnline()) {
                        Bukkit.getScheduler().cancelTask(task[0]);
                        return;
                    }
                    // The base is re-read every tick, so the animation follows the player as they
                    // move.
                    Location base = player.getLocation().add(0.0, 1.0, 0.0);
                    spawnPresetTick(player, preset, strength, t, ticksMax, base);
                    t++;
                    if (t >= ticksMax) {
                        Bukkit.getScheduler().cancelTask(task[0]);
                    }
                } catch (Throwable ignored) {
                    try {
                        Bukkit.getScheduler().cancelTask(task[0]);
                    } catch (Throwable ignored2) {
                    }
                }
            }
        }, 0L, 1L);
    }

    /**
     * Draws frame t of a preset around base, one block above the feet. points comes from strength:
     * 0 gives 6, 150 gives 10, 10 gives 1 because 10/15 truncates to 0, and 500 is capped at 24.
     * prog runs from 0 toward 1 over the duration; t=20 of 40 gives 0.5.
     */
    private static void spawnPresetTick(Player player, String preset, int strength, int t, int ticksMax, Location base) {
        int points = Math.max(1, Math.min(24, strength <= 0 ? 6 : strength / 15));
        double prog = ticksMax <= 1 ? 1.0 : (double) t / ticksMax;

        switch (preset) {
            case "SPIRAL" -> {
                double a = t * 0.35;
                // The spiral's radius widens from 0.25 to about 1.1 and its height climbs from
                // 0.15 to 1.4 over the run; the second point sits opposite the first at 85% of the
                // height.
                double r = 0.25 + 0.85 * prog;
                double y = 0.15 + 1.25 * prog;

                Location p1 = base.clone().add(Math.cos(a) * r, y, Math.sin(a) * r);
                Location p2 = base.clone().add(Math.cos(a + Math.PI) * r, y * 0.85, Math.sin(a + Math.PI) * r);
                spawn(player, Particle.FIREWORK, p1, points);
                spawn(player, Particle.FIREWORK, p2, Math.max(1, points / 2));
            }

            case "RING" -> {
                double y = 1.2;
                double r = 0.9;
                double rot = t * 0.2;
                for (int i = 0; i < points; i++) {
                    double ang = rot + (Math.PI * 2.0) * ((double) i / points);
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, Particle.END_ROD, p1, 1);
                }
            }

            case "BURST" -> {
                // BURST draws only on frame 0; the remaining frames draw nothing, but the task
                // keeps running until ticksMax.
                if (t == 0) {
                    spawn(player, Particle.FIREWORK, base, Math.max(8, points * 4));
                    spawn(player, Particle.CRIT, base, Math.max(6, points * 2));
                }
            }

            case "EXPLOSION" -> {
                if (t == 0) {
                    spawn(player, Particle.CLOUD, base, Math.max(10, points * 3));
                    spawn(player, Particle.SMOKE, base, Math.max(6, points * 2));
                } else if (t < 8) {
                    spawn(player, Particle.SMOKE, base, Math.max(2, points));
                }
            }

            case "PULSE" -> {
                // The sine factor swings between 0.2 and 0.9, so the ring radius breathes between
                // about 0.17 and 0.77.
                double pulse = 0.55 + 0.35 * Math.sin(t * 0.35);
                double r = 0.85 * pulse;
                double y = 0.9;
                for (int i = 0; i < points; i++) {
                    double ang = (Math.PI * 2.0) * ((double) i / points);
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, Particle.HEART, p1, 1);
                }
            }

            case "ORBIT" -> {
                double a = t * 0.45;
                double r = 1.0;
                Location p1 = base.clone().add(Math.cos(a) * r, 1.0, Math.sin(a) * r);
                spawn(player, Particle.ELECTRIC_SPARK, p1, Math.max(1, points / 3));
            }

            case "PORTAL_WAVE" -> {
                // safeParticle tries names in order and keeps the first constant the running
                // server defines, so presets still draw when a particle is missing.
                Particle portal = safeParticle("PORTAL", "REVERSE_PORTAL");
                double y = 0.25 + prog * 1.4;
                double r = 0.55 + 0.35 * Math.sin(t * 0.25);
                double rot = t * 0.12;
                for (int i = 0; i < points; i++) {
                    double ang = rot + (Math.PI * 2.0) * ((double) i / points);
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, portal, p1, 1);
                }
            }

            case "SOUL_CROWN" -> {
                Particle soul = safeParticle("SOUL_FIRE_FLAME", "SOUL", "FLAME");
                double y = 2.0;
                double r = 0.75;
                double rot = t * 0.15;
                for (int i = 0; i < points; i++) {
                    double ang = rot + (Math.PI * 2.0) * ((double) i / points);
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, soul, p1, 1);
                }
            }

            case "SPARK_RAIN" -> {
                Particle spark = safeParticle("ELECTRIC_SPARK", "FIREWORK", "CRIT");
                double topY = 2.2;
                double r = 0.9;
                double rot = t * 0.2;
                for (int i = 0; i < points; i++) {
                    double ang = rot + (Math.PI * 2.0) * ((double) i / points);
                    // The ring falls from 2.2 to 0.4 above the base as prog goes from 0 to 1.
                    double y = topY - prog * 1.8;
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, spark, p1, 1);
                }
            }

            case "HALO" -> {
                double y = 2.1;
                double r = 0.75;
                double rot = t * 0.12;
                for (int i = 0; i < points; i++) {
                    double ang = rot + (Math.PI * 2.0) * ((double) i / points);
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, Particle.END_ROD, p1, 1);
                }
            }

            case "AURA" -> {
                for (int i = 0; i < points; i++) {
                    double ang = (Math.PI * 2.0) * ((double) i / points);
                    // Adding i to the phase gives each point its own radius wobble, so the ring
                    // ripples instead of pulsing as a whole.
                    double r = 0.55 + 0.15 * Math.sin(t * 0.25 + i);
                    double y = 0.10 + prog * 1.4;
                    Location p1 = base.clone().add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    spawn(player, Particle.ENCHANT, p1, 1);
                }
            }

            case "FIGURE_EIGHT" -> {
                Particle p = safeParticle("ELECTRIC_SPARK", "END_ROD", "FIREWORK");
                double radius = 0.95;
                double a = t * 0.25;
                double x = Math.sin(a) * radius;
                // sin(a)*cos(a)*2r equals r*sin(2a), so z oscillates twice as fast as x and the
                // point traces a figure eight.
                double z = Math.sin(a) * Math.cos(a) * (radius * 2.0);
                spawn(player, p, base.clone().add(x, 0.35, z), 1);
            }

            case "DOUBLE_RING" -> {
                Particle p = safeParticle("END_ROD", "ELECTRIC_SPARK", "FIREWORK");
                double radius = 0.90;
                // At least 12 points per ring are drawn, each on both a lower and an upper ring;
                // strength 0 gives 12 per ring and 24 particles per frame.
                int pts = Math.max(12, points * 2);
                double rot = t * 0.25;
                for (int i = 0; i < pts; i++) {
                    double ang = rot + (Math.PI * 2.0 / pts) * i;
                    double x = Math.cos(ang) * radius;
                    double z = Math.sin(ang) * radius;
                    spawn(player, p, base.clone().add(x, 0.25, z), 1);
                    spawn(player, p, base.clone().add(x, 1.05, z), 1);
                }
            }

            case "HELIX" -> {
                Particle p = safeParticle("ELECTRIC_SPARK", "END_ROD", "FIREWORK");
                double radius = 0.85;
                double rot = t * 0.30;
                // The height repeats every 40 frames; t=20 gives 0.25+0.5*1.35=0.925.
                double y = 0.25 + ((t % 40) / 40.0) * 1.35;

                for (int s = 0; s < 2; s++) {
                    double ang = rot + (s * Math.PI);
                    double x = Math.cos(ang) * radius;
                    double z = Math.sin(ang) * radius;
                    spawn(player, p, base.clone().add(x, y, z), 1);
                }
            }

            case "VORTEX" -> {
                Particle p = safeParticle("PORTAL", "REVERSE_PORTAL", "END_ROD");
                double radius = 0.95;
                double rot = t * 0.35;
                int pts = Math.max(10, points * 2);
                for (int i = 0; i < pts; i++) {
                    double frac = i / (double) pts;
                    // Each successive point rises and tightens, from the full radius at the bottom
                    // to a quarter of it near 1.4 up, forming a funnel.
                    double rr = radius * (1.0 - 0.75 * frac);
                    double ang = rot + (i * 0.9);
                    double x = Math.cos(ang) * rr;
                    double z = Math.sin(ang) * rr;
                    double yy = frac * 1.4;
                    spawn(player, p, base.clone().add(x, yy, z), 1);
                }
            }

            case "SHOCKWAVE" -> {
                Particle p = safeParticle("CLOUD", "SMOKE", "FIREWORK");
                // The ring expands over a 24-frame cycle from a radius of 0.19 to about 1.83, then
                // restarts; y of -0.55 places it about half a block above the feet.
                double frac = (t % 24) / 24.0;
                double radius = 0.95 * (0.2 + 1.8 * frac);
                int pts = 18;
                double rot = t * 0.10;
                for (int i = 0; i < pts; i++) {
                    double ang = rot + (Math.PI * 2.0 / pts) * i;
                    double x = Math.cos(ang) * radius;
                    double z = Math.sin(ang) * radius;
                    spawn(player, p, base.clone().add(x, -0.55, z), 1);
                }
            }

            case "COMET" -> {
                Particle p = safeParticle("FIREWORK", "ELECTRIC_SPARK", "END_ROD");
                Vector dir = player.getLocation().getDirection().clone().normalize();
                // The head advances along the look direction 0.12 per frame and wraps every 30
                // frames, reaching 3.48 blocks before it resets; four tail points trail behind it,
                // 0.14 apart.
                double dist = (t % 30) * 0.12;
                Location head = base.clone().add(dir.clone().multiply(dist)).add(0.0, 0.15 + Math.sin(t * 0.25) * 0.10, 0.0);

                spawnSpread(player, p, head, 2, 0.05, 0.05, 0.05, 0.0);
                for (int i = 1; i <= 4; i++) {
                    Location tail = head.clone().subtract(dir.clone().multiply(i * 0.14));
                    spawn(player, p, tail, 1);
                }
            }

            case "STARBURST" -> {
                Particle p = safeParticle("FIREWORK", "END_ROD", "CRIT");
                // A spread burst fires on every sixth frame (t = 0, 6, 12, ...).
                if (t % 6 == 0) {
                    spawnSpread(player, p, base, Math.max(12, points * 4), 0.55, 0.45, 0.55, 0.06);
                }
            }

            case "WINGS" -> {
                Particle p = safeParticle("END_ROD", "ELECTRIC_SPARK", "FIREWORK");
                Vector forward = player.getLocation().getDirection().clone().normalize();
                // Crossing the look direction with world up gives a horizontal vector to the
                // player's side, along which both wings are laid out.
                Vector right = forward.clone().crossProduct(new Vector(0, 1, 0)).normalize();
                // The flap phase sweeps 0 to π over 24 frames; each of the 7 points sits up to
                // 0.95 out from the centre, and its height follows the sine of the phase plus its
                // position along the wing.
                double a = (t % 24) / 24.0 * Math.PI;
                double radius = 0.95;
                int pts = 7;

                for (int i = 0; i < pts; i++) {
                    double frac = i / (double) (pts - 1);
                    double x = frac * radius;
                    double y = Math.sin(a + frac * 1.2) * 0.55;

                    Vector off = right.clone().multiply(x);
                    // Vector.multiply changes off in place, so the right point must be built before
                    // off is negated for the mirrored left point; swapping these two lines would
                    // put both points on the same side.
                    Location rightPoint = base.clone().add(off).add(0.0, y, 0.0);
                    Location leftPoint = base.clone().add(off.multiply(-1)).add(0.0, y, 0.0);

                    spawn(player, p, rightPoint, 1);
                    spawn(player, p, leftPoint, 1);
                }
            }

            case "DIAMOND_ORBIT" -> {
                Particle p = safeParticle("ELECTRIC_SPARK", "END_ROD", "FIREWORK");
                double r = 0.95;
                // u maps the angle onto 0..4, one unit per edge; corners are (0,r), (r,0), (0,-r)
                // and (-r,0). For t=10, u≈1.146, so q=1, f≈0.146, giving x≈0.811 and z≈-0.139.
                double u = (((t * 0.18) % (Math.PI * 2.0)) / (Math.PI * 2.0)) * 4.0;
                int q = (int) Math.floor(u);
                double f = u - q;
                double x;
                double z;

                switch (q) {
                    case 0 -> {
                        x = r * f;
                        z = r * (1.0 - f);
                    }
                    case 1 -> {
                        x = r * (1.0 - f);
                        z = -r * f;
                    }
                    case 2 -> {
                        x = -r * f;
                        z = -r * (1.0 - f);
                    }
                    default -> {
                        x = -r * (1.0 - f);
                        z = r * f;
                    }
                }

                spawn(player, p, base.clone().add(x, 0.25, z), 1);
            }

            case "TRIANGLE_ORBIT" -> {
                Particle p = safeParticle("ELECTRIC_SPARK", "END_ROD", "FIREWORK");
                double r = 0.95;
                // Three edges run (0,r) to (r,-r), then to (-r,-r), then back to (0,r).
                double u = (((t * 0.18) % (Math.PI * 2.0)) / (Math.PI * 2.0)) * 3.0;
                int q = (int) Math.floor(u);
                double f = u - q;
                double x;
                double z;
                switch (q) {
                    case 0 -> {
                        x = r * f;
                        z = r - (f * r * 2.0);
                    }
                    case 1 -> {
                        x = r - (f * r * 2.0);
                        z = -r;
                    }
                    default -> {
                        x = -r + (f * r);
                        z = -r + (f * r * 2.0);
                    }
                }

                spawn(player, p, base.clone().add(x, 0.35, z), 1);
            }

            case "SQUARE_ORBIT" -> {
                Particle p = safeParticle("ELECTRIC_SPARK", "END_ROD", "FIREWORK");
                double r = 0.95;
                double a = (t * 0.25);
                // Four edges walk the corners (-r,r), (r,r), (r,-r), (-r,-r) and back to the
                // start.
                double u = ((a % (Math.PI * 2.0)) / (Math.PI * 2.0)) * 4.0;
                int q = (int) Math.floor(u);
                double f = u - q;

                double x;
                double z;
                switch (q) {
                    case 0 -> {
                        x = -r + (f * r * 2.0);
                        z = r;
                    }
                    case 1 -> {
                        x = r;
                        z = r - (f * r * 2.0);
                    }
                    case 2 -> {
                        x = r - (f * r * 2.0);
                        z = -r;
                    }
                    default -> {
                        x = -r;
                        z = -r + (f * r * 2.0);
                    }
                }

                spawn(player, p, base.clone().add(x, 0.25, z), 1);
            }

            default -> {
                // An unknown preset id shows one firework puff on frame 0; the task still runs its
                // full duration without drawing anything more.
                if (t == 0) {
                    spawn(player, Particle.FIREWORK, base, Math.max(8, points * 3));
                }
            }
        }
    }

    /**
     * Particle.valueOf throws IllegalArgumentException for a name this server does not know, so
     * that name is skipped; END_ROD is returned when no name matches or none is given.
     */
    private static Particle safeParticle(String... names) {
        if (names == null || names.length == 0) {
            return Particle.END_ROD;
        }
        for (String n : names) {
            if (n == null || n.isBlank()) {
                continue;
            }
            try {
                return Particle.valueOf(n.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Particle.END_ROD;
    }

    /**
     * Zero offsets and zero extra put the particles exactly at loc, which the preset shapes rely
     * on. Exceptions are swallowed here, so one failed spawn does not cancel the animation task.
     */
    private static void spawn(Player player, Particle particle, Location loc, int count) {
        if (player == null || loc == null || particle == null) {
            return;
        }
        try {
            player.getWorld().spawnParticle(particle, loc, Math.max(0, count), 0.0, 0.0, 0.0, 0.0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Like spawn, but with caller-chosen spread and extra, used where a cloud of particles is
     * wanted instead of a single point.
     */
    private static void spawnSpread(Player player, Particle particle, Location loc, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        if (player == null || loc == null || particle == null) {
            return;
        }
        try {
            player.getWorld().spawnParticle(particle, loc, Math.max(0, count), offsetX, offsetY, offsetZ, extra);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replacement order is fixed: built-in tokens first, then the caller's map, then selector
     * case, then PlaceholderAPI. A caller key such as "player" therefore cannot override %player%,
     * since that token is already gone when the map is applied.
     */
    private static String apply(String raw, Player player, Map<String, String> placeholders) {
        if (raw == null) {
            return null;
        }

        String out = raw;
        Location loc = player.getLocation();
        String world = loc == null || loc.getWorld() == null ? "" : loc.getWorld().getName();
        // Block coordinates are floored integers, while the _exact variants keep two decimals; a
        // player at x=12.3 gives %x% of 12 and %x_exact% of 12.30.
        int bx = loc == null ? 0 : loc.getBlockX();
        int by = loc == null ? 0 : loc.getBlockY();
        int bz = loc == null ? 0 : loc.getBlockZ();
        double ex = loc == null ? 0.0 : loc.getX();
        double ey = loc == null ? 0.0 : loc.getY();
        double ez = loc == null ? 0.0 : loc.getZ();

        out = out.replace("%player%", player.getName());
        out = out.replace("%display_name%", player.getDisplayName());
        out = out.replace("%uuid%", player.getUniqueId().toString());
        out = out.replace("%x%", String.valueOf(bx));
        out = out.replace("%y%", String.valueOf(by));
        out = out.replace("%z%", String.valueOf(bz));
        // Locale.US keeps the decimal separator a dot whatever the server locale, so commands get
        // parseable numbers.
        out = out.replace("%x_exact%", String.format(Locale.US, "%.2f", ex));
        out = out.replace("%y_exact%", String.format(Locale.US, "%.2f", ey));
        out = out.replace("%z_exact%", String.format(Locale.US, "%.2f", ez));
        out = out.replace("%world%", world);

        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                // Each map key is wrapped in percent signs, so the key "kit" replaces "%kit%"; a
                // null value is inserted as an empty string and null keys are skipped.
                String key = "%" + e.getKey() + "%";
                out = out.replace(key, e.getValue() == null ? "" : e.getValue());
            }
        }

        // Normalize common shorthand selectors to lowercase.
        out = out.replace("@P", "@p").replace("@A", "@a").replace("@E", "@e").replace("@R", "@r").replace("@S", "@s");

        // PlaceholderAPI support (optional).
        out = applyPlaceholderApi(player, out);
        return out;
    }

    /**
     * Returns min when v is below the range and max when it is above; min must not exceed max for
     * the result to lie in the range.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Filled once by resolvePapiMethod; it stays null when the class or method cannot be found.
     */
    private static volatile Method papiSetPlaceholdersMethod;
    private static volatile boolean papiLookupDone;

    /**
     * The method is static, so it is invoked with a null receiver; a Player is an OfflinePlayer,
     * matching the looked-up signature. Any failure or a null result leaves the text unchanged.
     */
    private static String applyPlaceholderApi(Player player, String input) {
        if (player == null || input == null || input.isBlank()) {
            return input;
        }
        Method m = resolvePapiMethod();
        if (m == null) {
            return input;
        }
        try {
            Object out = m.invoke(null, player, input);
            return out == null ? input : String.valueOf(out);
        } catch (Throwable ignored) {
            return input;
        }
    }

    /**
     * Double-checked lookup: the volatile flag lets later calls skip the lock, and the
     * synchronized block makes sure only one thread performs the reflection.
     */
    private static Method resolvePapiMethod() {
        if (papiLookupDone) {
            return papiSetPlaceholdersMethod;
        }
        synchronized (ActionExecutor.class) {
            if (papiLookupDone) {
                return papiSetPlaceholdersMethod;
            }
            try {
                // Loading the class by name means no compile-time dependency; the lookup fails
                // into the catch when the class is not present at runtime.
                Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                papiSetPlaceholdersMethod = clazz.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            } catch (Throwable ignored) {
                papiSetPlaceholdersMethod = null;
            }
            // The lookup result is cached even when the class is absent, so a failed lookup is not
            // retried on every command. The flag is set only once the method is assigned, so
            // another thread never sees it early.
            papiLookupDone = true;
            return papiSetPlaceholdersMethod;
        }
    }
}
