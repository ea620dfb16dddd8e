/*
 * Runs a repeating sync task that draws circling particles above each placed crate block. Each run
 * takes up to maxPerRun keys from a cached list of block keys, using a cursor that carries over
 * between runs, so large numbers of crates are covered over several runs. For each block it checks
 * that its chunk is loaded, picks particles from the crate's reveal theme or a fallback, and
 * places points by the configured style. start must be called to schedule the task; shutdown
 * cancels it and clears the cache.
 */
package com.priveza.kits.crates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Shows an ambient particle effect around placed crate blocks.
 *
 * <p>Work per run is limited (max-per-run caps, chunk-loaded checks, cached key list).</p>
 */
public final class CrateBlockAmbientService {

    private final Plugin plugin;
    private final CrateManager crateManager;

    /**
     * -1 marks that no task is scheduled.
     */
    private int taskId = -1;
    /**
     * Counts task runs, not server ticks; it drives both the animation phase and the refresh
     * interval.
     */
    private long tick = 0;

    private List<String> cachedKeys = List.of();
    private int cursor = 0;
    private long lastRefreshTick = 0L;

    public CrateBlockAmbientService(Plugin plugin, CrateManager crateManager) {
        this.plugin = plugin;
        this.crateManager = crateManager;
    }

    public void start() {
        // Cancelling first means a repeated start replaces the task instead of running two at
        // once.
        shutdown();

        if (!plugin.getConfig().getBoolean("crateBlocks.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("crateBlocks.ambient.enabled", true)) return;

        long period = Math.max(1L, plugin.getConfig().getLong("crateBlocks.ambient.everyTicks", 10L));

        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // Any error in a run is dropped silently so the repeating task keeps running.
            try {
                tick++;
                runTick();
            } catch (Throwable ignored) {
                // swallow
            }
        }, period, period);
    }

    public void shutdown() {
        if (taskId != -1) {
            try {
                Bukkit.getScheduler().cancelTask(taskId);
            } catch (Throwable ignored) {
            }
            taskId = -1;
        }
        // An empty cache forces a fresh snapshot on the next run, so tick and lastRefreshTick need
        // no reset.
        cachedKeys = List.of();
        cursor = 0;
    }

    private void runTick() {
        // The flags are re-read every run, so turning them off in a reloaded config stops the
        // effect without cancelling the task.
        if (!plugin.getConfig().getBoolean("crateBlocks.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("crateBlocks.ambient.enabled", true)) return;

        // The interval is counted in runs, at least 10; with period 10 and the default 100, keys
        // are refreshed every 1000 server ticks. An empty cache also refreshes, so with no crates
        // a snapshot is taken on every run.
        long refreshEvery = Math.max(10L, plugin.getConfig().getLong("crateBlocks.ambient.refreshEveryTicks", 100L));
        if (tick - lastRefreshTick >= refreshEvery || cachedKeys.isEmpty()) {
            Map<String, CrateBlockStore.Entry> snap = crateManager.blockStore().snapshot();
            cachedKeys = new ArrayList<>(snap.keySet());
            cursor = 0;
            lastRefreshTick = tick;
        }

        if (cachedKeys.isEmpty()) return;

        int maxPerRun = Math.max(1, plugin.getConfig().getInt("crateBlocks.ambient.maxPerRun", 50));
        double radius = plugin.getConfig().getDouble("crateBlocks.ambient.radius", 0.65D);
        double y = plugin.getConfig().getDouble("crateBlocks.ambient.y", 0.85D);
        int points = Math.max(1, plugin.getConfig().getInt("crateBlocks.ambient.points", 2));
        int count = Math.max(1, plugin.getConfig().getInt("crateBlocks.ambient.particleCount", 1));
        double speed = plugin.getConfig().getDouble("crateBlocks.ambient.particleSpeed", 0.0D);

        String style = plugin.getConfig().getString("crateBlocks.ambient.style", "SWIRL");
        boolean useTheme = plugin.getConfig().getBoolean("crateBlocks.ambient.useRevealThemeParticles", true);
        Particle fallback = safeParticle(plugin.getConfig().getString("crateBlocks.ambient.fallbackParticle", "END_ROD"), Particle.END_ROD);

        // A fresh snapshot each run lets blocks removed since the last refresh be skipped, because
        // their key no longer maps to an entry.
        Map<String, CrateBlockStore.Entry> snap = crateManager.blockStore().snapshot();

        for (int i = 0; i < maxPerRun; i++) {
            if (cachedKeys.isEmpty()) break;
            // The cursor wraps across runs; with 120 keys and maxPerRun 50, the third run covers
            // keys 100 to 119 and then 0 to 29.
            if (cursor >= cachedKeys.size()) cursor = 0;

            String key = cachedKeys.get(cursor++);
            CrateBlockStore.Entry entry = snap.get(key);
            if (entry == null) continue;

            Location loc = parseKeyToLocation(key);
            if (loc == null || loc.getWorld() == null) continue;

            World w = loc.getWorld();
            // Chunk coordinates are block coordinates divided by 16; unloaded chunks are skipped
            // so the effect never asks for their blocks.
            if (!w.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) continue;

            Particle trailA = null, trailB = null;
            if (useTheme) {
                CrateDefinition def = crateManager.getCrate(entry.crateId());
                RevealTheme theme = (def != null ? def.revealTheme() : null);
                if (theme == null) theme = RevealTheme.DEFAULT;
                trailA = theme.trailParticleA();
                trailB = theme.trailParticleB();
            }

            // The fallback is used only when theme particles are off or the theme gives neither
            // trail.
            if (trailA == null && trailB == null) trailA = fallback;

            // Per-block phase offset so neighbouring crates don't animate in sync
            double baseAngle = (tick * 0.22) + ((key.hashCode() % 314) * 0.01);

            for (int j = 0; j < points; j++) {
                // Points are evenly spaced around the circle; with 2 points they sit half a turn
                // apart.
                double ang = baseAngle + ((Math.PI * 2.0) * (j / (double) points));
                // SWIRL and any unknown style fall through to the default branches: unchanged
                // radius and a bob of up to 0.06 blocks.
                String st = (style == null ? "SWIRL" : style.trim().toUpperCase());

                double rr = radius;
                // PULSE keeps the radius between 0.56 and 1.0 of the configured radius. SPIRAL
                // grows from 0.35 to about 1.0 of it over 80 runs, then snaps back.
                if ("PULSE".equals(st)) {
                    rr = radius * (0.78 + 0.22 * Math.sin(tick * 0.18));
                } else if ("SPIRAL".equals(st)) {
                    double frac = (tick % 80L) / 80.0;
                    rr = radius * (0.35 + 0.65 * frac);
                }

                double x = Math.cos(ang) * rr;
                double z = Math.sin(ang) * rr;

                double yWave;
                // RING stays flat, HELIX bobs up to 0.14 blocks, and SPIRAL stacks points upward
                // from -0.11, so 2 points sit at -0.11 and 0.0.
                if ("RING".equals(st)) yWave = 0.0;
                else if ("HELIX".equals(st)) yWave = Math.sin(ang * 2.0 + tick * 0.18) * 0.14;
                else if ("SPIRAL".equals(st)) yWave = ((j / (double) points) * 0.22) - 0.11;
                else yWave = Math.sin((tick + j * 11) * 0.15) * 0.06;

                // Location.add changes the object in place, so a clone keeps the block centre
                // unchanged for the next point.
                Location at = loc.clone().add(x, y + yWave, z);

                try {
                    if (trailA != null) {
                        w.spawnParticle(trailA, at, count, 0.01, 0.01, 0.01, speed);
                    }
                } catch (Throwable ignored) {
                }

                try {
                    // The second trail appears at roughly 55% of points with half the count, at
                    // least 1, giving a sparser mix.
                    if (trailB != null && ThreadLocalRandom.current().nextDouble() < 0.55) {
                        w.spawnParticle(trailB, at, Math.max(1, count / 2), 0.01, 0.01, 0.01, speed);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Expects "worldUUID:x:y:z" with any extra parts ignored. It centres on the block in x and z
     * but keeps y at the block's base, and returns null for a bad key or an unloaded world.
     */
    private Location parseKeyToLocation(String key) {
        try {
            String[] parts = key.split(":");
            if (parts.length < 4) return null;
            UUID worldId = UUID.fromString(parts[0]);
            World w = Bukkit.getWorld(worldId);
            if (w == null) return null;
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);
            return new Location(w, x + 0.5, y, z + 0.5);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches the enum name regardless of case or surrounding spaces, and returns the fallback for
     * blank or unknown names.
     */
    private static Particle safeParticle(String name, Particle fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            return Particle.valueOf(name.trim().toUpperCase());
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
