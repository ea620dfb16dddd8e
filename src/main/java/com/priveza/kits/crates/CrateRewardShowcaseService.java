/*
 * Plays a timed animation of floating item displays around a player, or around a fixed world
 * location, before handing out crate rewards that were picked elsewhere. Callers pass those
 * rewards to start or startAt. The service keeps at most one ActiveShowcase per player UUID in a
 * concurrent map, and finishes any earlier one before replacing it. Each showcase runs a repeating
 * sync task: it spawns one display per reward (up to six), moves them every tick according to its
 * RevealStyle, and plays RevealTheme particles and sounds. The items then converge, and
 * finishAndGrant removes the displays, cancels the task and passes the rewards to grantNow, which
 * gives items, runs loot actions, sends a summary and runs an optional callback. Quitting,
 * shutdown, grantRewards and a new start end a running reveal through finishAndGrant; when the
 * feature is disabled in config, rewards are granted at once.
 */
package com.priveza.kits.crates;

import com.priveza.kits.actions.ActionExecutor;
import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.EnumParsers;
import com.priveza.kits.util.GiveUtil;
import com.priveza.kits.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Minimal, configurable crate reveal showcase.
 * {@link RevealStyle} controls motion pattern and {@link RevealTheme} controls particles + sounds.
 * Defaults are configurable under {@code crateReveal.*}.
 */
public final class CrateRewardShowcaseService implements Listener {

    /**
     * Supplies the config read on every start and the owner of the scheduled repeating tasks.
     */
    private final Plugin plugin;
    /**
     * May be null; grantNow then skips the reward summary message.
     */
    private final Messages messages;

    /**
     * One running reveal per player UUID. Entries are removed before they are finished by start,
     * grantRewards and onQuit. A reveal that ends on its own ticks stays here, marked finished,
     * until it is replaced, its player quits, or shutdown clears the map. Its later finishAndGrant
     * calls are then no-ops.
     */
    private final Map<UUID, ActiveShowcase> active = new ConcurrentHashMap<>();

    public CrateRewardShowcaseService(Plugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void shutdown() {
        // Ends every running reveal and grants its rewards. A failure on one reveal does not stop
        // the others.
        for (ActiveShowcase s : active.values()) {
            try {
                s.finishAndGrant();
            } catch (Throwable ignored) {
            }
        }
        // finishAndGrant never removes its own map entry, so the map is emptied here after every
        // reveal has been finished.
        active.clear();
    }

    /**
     * Read from the live config on each call, defaulting to true when the key is absent, so a
     * config reload affects the next reveal.
     */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("crateReveal.enabled", true);
    }

    /**
     * Loot actions are executed AFTER rewards are given (when the showcase ends). There is no use-message at start.
     */
    public void start(Player player, String displayId, RevealStyle style, RevealTheme theme,
                      List<CrateRewardPicker.PickedReward> rewards, List<LootAction> globalActions) {
        // No anchor and no callback: the reveal follows the player and nothing extra runs after
        // granting.
        startAt(player, null, displayId, style, theme, rewards, globalActions, null);
    }

    /**
     * Same as {@link #start(Player, String, RevealStyle, RevealTheme, List, List)}, but runs an extra Runnable
     * when the reveal completes/cancels AFTER rewards + follow-up actions have been granted.
     */
    public void start(Player player, String displayId, RevealStyle style, RevealTheme theme,
                      List<CrateRewardPicker.PickedReward> rewards, List<LootAction> globalActions,
                      Runnable onGranted) {
        startAt(player, null, displayId, style, theme, rewards, globalActions, onGranted);
    }

    /**
     * Start a reveal with rewards already chosen.
     * <p>
     * If {@code anchor} is non-null, the reveal is spawned at that location instead of following the player.
     * Rewards are still granted to the player after the reveal completes.
     */
    public void startAt(Player player, Location anchor, String displayId, RevealStyle style, RevealTheme theme,
                        List<CrateRewardPicker.PickedReward> rewards, List<LootAction> globalActions) {
        startAt(player, anchor, displayId, style, theme, rewards, globalActions, null);
    }

    /**
     * Start a reveal with rewards already chosen, optionally spawning at an anchor location.
     * <p>
     * If {@code anchor} is non-null, the reveal is spawned at that location instead of following the player.
     * Rewards are still granted to the player after the reveal completes.
     */
    public void startAt(Player player, Location anchor, String displayId, RevealStyle style, RevealTheme theme,
                        List<CrateRewardPicker.PickedReward> rewards, List<LootAction> globalActions, Runnable onGranted) {
        // With no player there is no one to grant to, so the call does nothing at all.
        if (player == null) return;
        // An empty or null reward list returns before anything runs, so globalActions are not
        // executed here; grantRewards does run actions alone.
        if (rewards == null || rewards.isEmpty()) return;

        // When disabled, rewards are granted at once and the map is not touched, so a reveal
        // already running for this player keeps going.
        if (!enabled()) {
            grantNow(player, displayId, rewards, globalActions, onGranted);
            return;
        }

        // only one showcase per player
        ActiveShowcase existing = active.remove(player.getUniqueId());
        if (existing != null) {
            existing.finishAndGrant();
        }

        // Settings are a snapshot taken per reveal; a config change during a running reveal does
        // not alter its timing or sounds.
        RevealSettings settings = RevealSettings.fromConfig(plugin.getConfig());
        // A null style falls back to crateReveal.defaultStyle, with ORBIT passed to parse as the
        // fallback; a null theme does the same with DEFAULT.
        RevealStyle resolvedStyle = style == null ? RevealStyle.parse(plugin.getConfig().getString("crateReveal.defaultStyle"), RevealStyle.ORBIT) : style;
        RevealTheme resolvedTheme = theme == null ? RevealTheme.parse(plugin.getConfig().getString("crateReveal.defaultTheme"), RevealTheme.DEFAULT) : theme;

        // An anchor whose world is null is dropped, and the reveal follows the player instead. The
        // clone keeps later changes to the caller's Location from moving the reveal.
        Location safeAnchor = null;
        if (anchor != null && anchor.getWorld() != null) {
            safeAnchor = anchor.clone();
        }

        ActiveShowcase showcase = new ActiveShowcase(
                player.getUniqueId(),
                displayId,
                safeAnchor,
                resolvedStyle,
                resolvedTheme,
                rewards,
                globalActions,
                settings,
                onGranted
        );

        // Registered before start(). If start() cannot find the player online, no task is
        // scheduled and this entry stays until it is replaced, the player quits or shutdown runs.
        active.put(player.getUniqueId(), showcase);
        showcase.start();
    }

    /**
     * Theme is left null, so the config default theme is used.
     */
    public void start(Player player, String displayId, RevealStyle style,
                      List<CrateRewardPicker.PickedReward> rewards, List<LootAction> globalActions) {
        start(player, displayId, style, null, rewards, globalActions);
    }

    /**
     * Style and theme both come from config defaults.
     */
    public void start(Player player, String displayId, List<CrateRewardPicker.PickedReward> rewards, List<LootAction> globalActions) {
        start(player, displayId, null, null, rewards, globalActions);
    }

    /**
     * No follow-up actions; only the rewards' own actions run at grant time.
     */
    public void start(Player player, String displayId, List<CrateRewardPicker.PickedReward> rewards) {
        start(player, displayId, null, null, rewards, List.of());
    }

    /**
     * Grants rewards + follow-up actions immediately (no showcase) while cleaning up any existing reveal displays.
     */
    public void grantRewards(Player player, String displayId,
                            List<CrateRewardPicker.PickedReward> rewards,
                            List<LootAction> globalActions) {
        // No callback is run after granting.
        grantRewards(player, displayId, rewards, globalActions, null);
    }

    public void grantRewards(Player player, String displayId,
                            List<CrateRewardPicker.PickedReward> rewards,
                            List<LootAction> globalActions,
                            Runnable onGranted) {
        if (player == null) return;
        // Null lists are treated as empty. The call returns only when both are empty, so global
        // actions with no rewards still run.
        List<CrateRewardPicker.PickedReward> safeRewards = rewards == null ? List.of() : rewards;
        List<LootAction> safeGlobalActions = globalActions == null ? List.of() : globalActions;
        if (safeRewards.isEmpty() && safeGlobalActions.isEmpty()) return;

        // The previous reveal is ended and its rewards granted before the immediate grant, so no
        // floating items stay behind and its task stops.
        ActiveShowcase existing = active.remove(player.getUniqueId());
        if (existing != null) {
            try {
                existing.finishAndGrant();
            } catch (Throwable ignored) {
            }
        }

        // Runs after the old reveal's grant, so the old rewards reach the player first.
        grantNow(player, displayId, safeRewards, safeGlobalActions, onGranted);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Removing first means a later shutdown does not finish this reveal a second time.
        ActiveShowcase s = active.remove(p.getUniqueId());
        if (s != null) {
            // Ensure items still get granted so players don't lose rewards
            s.finishAndGrant();
        }
    }

    private void grantNow(Player player, String displayId, List<CrateRewardPicker.PickedReward> rewards,
                          List<LootAction> globalActions, Runnable onGranted) {
        // Give items
        for (CrateRewardPicker.PickedReward r : rewards) {
            if (r == null || r.item() == null) continue;
            // Each item is cloned before it is given, so the reward's stored ItemStack is not
            // handed out or changed.
            GiveUtil.giveOrDrop(player, r.item().clone());
        }

        // Collect actions
        List<LootAction> all = new ArrayList<>();
        if (globalActions != null) all.addAll(globalActions);
        for (CrateRewardPicker.PickedReward r : rewards) {
            if (r != null && r.actions() != null) all.addAll(r.actions());
        }

        if (!all.isEmpty()) {
            // Both placeholder keys carry the same display id, so action text may use either name.
            ActionExecutor.executeAll(player, all, Map.of(
                    "crate", displayId,
                    "id", displayId
            ));
        }

        // Reward summary message.
        int count = rewards.size();
        if (messages != null && count > 0) {
            String rewardWord = count == 1 ? "reward" : "rewards";
            messages.send(player, "crate.receivedRewards", Messages.ph(
                    "id", displayId,
                    "count", count,
                    "amount", count,
                    "rewardWord", rewardWord,
                    "reward_word", rewardWord,
                    "plural", count == 1 ? "" : "s"
            ));
        }

        // The callback runs last, after items, actions and message. A throw from it is swallowed,
        // so the grant still counts as done.
        if (onGranted != null) {
            try {
                onGranted.run();
            } catch (Throwable ignored) {
            }
        }
    }

    // ------------------------------------------------------------
    // Implementation details
    // ------------------------------------------------------------

    private final class ActiveShowcase {
        /**
         * The player is looked up by UUID when the reveal finishes, so granting works on whichever
         * Player object is online at that moment.
         */
        private final UUID playerId;
        private final String displayId;

        // If non-null, the animation origin is fixed in the world (e.g., the broken crate location).
        // Otherwise, the animation follows the player.
        private final Location anchor;

        private final RevealStyle style;
        private final RevealTheme theme;
        /**
         * Held by reference. Only the first six drive the animation, but every entry is granted.
         */
        private final List<CrateRewardPicker.PickedReward> rewards;
        private final List<LootAction> globalActions;
        private final RevealSettings settings;
        private final Runnable onGranted;

        /**
         * Parallel lists filled together in spawnOne, in spawn order, and cleared together in
         * cleanup. A reward with no display item adds nothing to any of them.
         */
        private final List<ItemDisplay> displays = new ArrayList<>();
        private final List<Integer> spawnTicks = new ArrayList<>();
        private final List<Vector3f> initialOffsets = new ArrayList<>();
        private final List<Float> seeds = new ArrayList<>();

        /**
         * -1 means no task is scheduled; cleanup resets it after cancelling so the task is never
         * cancelled twice.
         */
        private int taskId = -1;
        /**
         * Animation clock. It is incremented at the end of each tick, so the first tick sees 0 and
         * spawns the first item.
         */
        private int ticks = 0;
        /**
         * Counts spawn attempts, including rewards that produced no display, so the schedule still
         * advances past them.
         */
        private int spawned = 0;

        // Motion
        private double baseAngleRad = 0;
        /**
         * Set once by finishAndGrant; both tick and finishAndGrant stop early after it is set.
         */
        private boolean finished = false;

        ActiveShowcase(UUID playerId, String displayId, Location anchor, RevealStyle style, RevealTheme theme,
                       List<CrateRewardPicker.PickedReward> rewards,
                       List<LootAction> globalActions,
                       RevealSettings settings,
                       Runnable onGranted) {
            this.playerId = playerId;
            this.displayId = displayId;
            this.anchor = anchor == null ? null : anchor.clone();
            // Null style and theme default again here, so the showcase works even when built
            // without the service's resolution.
            this.style = style == null ? RevealStyle.ORBIT : style;
            this.theme = theme == null ? RevealTheme.DEFAULT : theme;
            this.rewards = rewards;
            this.globalActions = globalActions == null ? List.of() : globalActions;
            this.settings = settings;
            this.onGranted = onGranted;
        }

        void start() {
            // If the player is offline at start, the method returns without a task and nothing is
            // shown or granted until another path calls finishAndGrant.
            Player p = Bukkit.getPlayer(playerId);
            if (p == null) return;

            // Delay and period are both one tick, so the first spawn happens one tick after start.
            // Any exception in a tick ends the reveal and grants the rewards rather than leaving
            // displays floating.
            taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
                try {
                    tick(p);
                } catch (Throwable t) {
                    t.printStackTrace();
                    finishAndGrant();
                }
            }, 1L, 1L);
        }

        private void tick(Player p) {
            // Guards the tick that is still running when finishAndGrant cancels the task.
            if (finished) return;
            if (p == null || !p.isOnline()) {
                finishAndGrant();
                return;
            }

            // At most six items animate. For example, nine rewards give tier 6, and all nine are
            // still granted at the end.
            int tier = Math.min(6, rewards.size());
            if (tier <= 0) {
                finishAndGrant();
                return;
            }

            // Spawn schedule
            int orbitTicks = settings.orbitTicksBase() + Math.max(0, (tier - 1) * settings.orbitTicksPerTier());
            int spawnPhaseTicks = Math.max(0, (tier - 1) * settings.spawnIntervalTicks());
            int convergeTicks = settings.convergeTicks();

            int orbitStartTick = spawnPhaseTicks;
            int convergeStartTick = orbitStartTick + orbitTicks;
            int endTick = convergeStartTick + convergeTicks;

            // Spawn items one by one
            if (spawned < tier) {
                // With interval 10, items spawn at ticks 0, 10, 20 and so on. This matches the
                // spawnPhaseTicks above, so the last item appears exactly when the orbit starts.
                int interval = Math.max(1, settings.spawnIntervalTicks());
                if (ticks == spawned * interval) {
                    spawnOne(p, spawned, tier);
                    spawned++;
                }
            }

            // Rotate base angle
            baseAngleRad += Math.toRadians(settings.angularVelocityDegPerTick());

            double radius = settings.radius();
            double convergeScale = 1.0;
            double tConverge = 0.0;
            // During converge the radius shrinks linearly to zero. With radius 2.0 and 20 converge
            // ticks, 10 ticks in gives tConverge 0.5, radius 1.0 and convergeScale 0.5. The 1e-6
            // floor keeps a zero configured radius from dividing by zero.
            if (ticks >= convergeStartTick) {
                double t = (double) (ticks - convergeStartTick) / Math.max(1, convergeTicks);
                tConverge = clamp01(t);
                radius = settings.radius() * (1.0 - tConverge);
                convergeScale = radius / Math.max(1e-6, settings.radius());
            }

            // Bobbing offset (Y)
            double bob = 0.0;
            // A sine bob over bobPeriodTicks; with defaults the center moves ±0.15 blocks once
            // every 20 ticks.
            if (settings.bobAmplitude() > 0.0 && settings.bobPeriodTicks() > 0) {
                double w = (Math.PI * 2.0) / Math.max(1, settings.bobPeriodTicks());
                bob = Math.sin(ticks * w) * settings.bobAmplitude();
            }

            // Recomputed each tick, so an unanchored reveal follows the player as they move.
            Location playerCenter = p.getLocation().add(0, settings.height() + bob, 0);
            Location baseCenter = (anchor != null && anchor.getWorld() != null)
                    ? anchor.clone().add(0, settings.height() + bob, 0)
                    : playerCenter.clone();

            Location center = baseCenter;
            // Anchored reveals slide their center from the anchor to the player as converge
            // progresses, so items end at the player rather than at the crate.
            if (anchor != null && tConverge > 0.0) {
                // Blend final converge motion to the player.
                center = lerpLocation(baseCenter, playerCenter, tConverge);
            }

            // Apply transforms
            for (int i = 0; i < displays.size(); i++) {
                ItemDisplay d = displays.get(i);
                if (d == null || d.isDead()) continue;

                // Spacing uses tier, not the number of live displays, so a reward without a
                // display leaves a gap in the ring.
                double angle = baseAngleRad + (Math.PI * 2.0) * ((double) i / Math.max(1, tier));
                Vector off = offsetFor(p, i, tier, angle, radius, convergeScale);
                Location loc = center.clone().add(off);

                // Orbit-like patterns take their yaw from the orbit angle; others follow the player's yaw.
                if (usesAngleYaw()) {
                    // Turns the orbit angle into a facing: angle 0 gives yaw 90, and yaw falls as
                    // the angle grows.
                    loc.setYaw((float) Math.toDegrees(-angle) + 90f);
                } else {
                    loc.setYaw(p.getLocation().getYaw());
                }
                loc.setPitch(0f);
                d.teleport(loc);

                // Item spin + style-specific tilt
                int age = i < spawnTicks.size() ? (ticks - spawnTicks.get(i)) : ticks;
                if (age < 0) age = 0;

                float spinYaw = spinYaw(i, tier, angle, age);
                float localScale = scaleFor(i, tier, age, convergeScale);

                float pitch = 0f;
                float roll = 0f;

                // The tilt amplitude is multiplied by convergeScale, so the wobble flattens to
                // zero as the items converge.
                if (style == RevealStyle.VERTICAL_STACK_DROP || style == RevealStyle.STACK_SPIN) {
                    pitch = (float) (Math.sin((ticks + i * 5) * 0.18) * 0.35 * convergeScale);
                }
                if (style == RevealStyle.PENDULUM) {
                    roll = (float) (Math.sin((ticks + i * 7) * 0.22) * 0.55 * convergeScale);
                }

                try {
                    d.setTransformation(buildTransform(localScale, spinYaw, pitch, roll));
                } catch (Throwable ignored) {
                }
            }

            // Theme tick FX (particles/sound)
            tickTheme(p);

            // Converge event sound
            if (ticks == convergeStartTick) {
                if (settings.convergeSound() != null) {
                    p.playSound(p.getLocation(), settings.convergeSound(), 1.0f, 1.0f);
                }
                onConvergeStart(p);
            }

            // Final
            if (ticks >= endTick) {
                finishAndGrant();
            }

            ticks++;
        }

        /**
         * Returns the item's offset from the reveal center for the current tick. It is also called
         * by initialOffsetFor before the item's start offset has been recorded.
         */
        private Vector offsetFor(Player p, int idx, int tier, double angle, double radius, double convergeScale) {
            int orbitTicks = settings.orbitTicksBase() + Math.max(0, (tier - 1) * settings.orbitTicksPerTier());
            int spawnPhaseTicks = Math.max(0, (tier - 1) * settings.spawnIntervalTicks());
            int orbitStartTick = spawnPhaseTicks;

            double tOrbit = 0.0;
            if (orbitTicks > 0) {
                // Orbit progress runs from 0 at the orbit start to 1 when converge begins. With
                // tier 3 and defaults, tick 50 gives (50 − 20) / 60 = 0.5; ticks before the orbit
                // clamp to 0.
                tOrbit = clamp01((double) (ticks - orbitStartTick) / orbitTicks);
            }

            // Ease-in helper for "arriving" styles (per item)
            int age = idx < spawnTicks.size() ? (ticks - spawnTicks.get(idx)) : ticks;
            if (age < 0) age = 0;
            // Arrival easing finishes 14 ticks after the item spawns; for example, age 7 gives tIn
            // 0.5.
            double tIn = clamp01(age / 14.0);

            final double pi2 = Math.PI * 2.0;

            // Horizontal view direction. Looking straight up or down leaves almost nothing after Y
            // is removed, so +Z is used instead.
            Vector forward = p.getLocation().getDirection();
            forward.setY(0);
            if (forward.lengthSquared() < 0.0001) forward = new Vector(0, 0, 1);
            forward.normalize();

            // Up crossed with forward gives the player's horizontal side axis; forward (0,0,1)
            // yields (1,0,0).
            Vector right = new Vector(0, 1, 0).crossProduct(forward);
            if (right.lengthSquared() < 0.0001) right = new Vector(1, 0, 0);
            right.normalize();

            // Places items symmetrically around the player's view line. With tier 3 and radius 2,
            // spread is 0.75, so items sit at −0.75, 0 and +0.75.
            double centerIdx = (tier - 1) / 2.0;
            double spread = Math.min(0.75, settings.radius() * 0.45);
            double lateral = (idx - centerIdx) * spread;

            Vector ring = new Vector(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);

            // Per-item start position (used by some "arrival" styles)
            Vector start = null;
            if (idx < initialOffsets.size()) {
                Vector3f io = initialOffsets.get(idx);
                start = new Vector(io.x, io.y, io.z);
            }

            return switch (style) {
                case ORBIT -> {
                    Vector target = ring;
                    yield start != null ? lerp(start, target, tIn) : target;
                }

                case ORBIT_REVERSE -> {
                    Vector target = new Vector(Math.cos(angle) * radius, 0.0, -Math.sin(angle) * radius);
                    yield start != null ? lerp(start, target, tIn) : target;
                }

                case DOUBLE_ORBIT -> {
                    // Alternate rings as they converge
                    double a = (idx % 2 == 0) ? angle : -angle;
                    double r = (idx % 2 == 0) ? radius : radius * 0.65;
                    Vector target = new Vector(Math.cos(a) * r, 0.0, Math.sin(a) * r);
                    yield start != null ? lerp(start, target, tIn) : target;
                }

                case HELIX -> {
                    // A vertical wave that travels around the ring over time. Its height of 0.65
                    // shrinks with convergeScale.
                    double y = Math.sin(angle + (ticks * 0.35)) * (0.65 * convergeScale);
                    yield new Vector(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                }

                case HELIX_REVERSE -> {
                    double y = Math.sin(-angle + (ticks * 0.35)) * (0.65 * convergeScale);
                    yield new Vector(Math.cos(-angle) * radius, y, Math.sin(-angle) * radius);
                }

                case FIGURE_EIGHT -> {
                    // z uses double the angle, so across one turn the path crosses itself once in
                    // the middle.
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(2.0 * angle) * (radius * 0.60);
                    yield new Vector(x, 0.0, z);
                }

                case FIGURE_EIGHT_VERTICAL -> {
                    // The doubled angle is on Y here, so the figure eight stands upright and stays
                    // shallow in depth.
                    double x = Math.cos(angle) * (radius * 0.85);
                    double y = Math.sin(2.0 * angle) * (0.85 * convergeScale);
                    double z = Math.sin(angle) * (radius * 0.35);
                    yield new Vector(x, y, z);
                }

                case HEART -> {
                    double t = angle;
                    double x = 16.0 * Math.pow(Math.sin(t), 3);
                    double z = 13.0 * Math.cos(t) - 5.0 * Math.cos(2.0 * t) - 2.0 * Math.cos(3.0 * t) - Math.cos(4.0 * t);
                    // The curve spans x from -16 to 16 and z from -17 to about 12. Dividing by 18
                    // keeps every point inside the radius.
                    double norm = 18.0;
                    yield new Vector((x / norm) * radius, 0.0, (z / norm) * radius);
                }

                case FRONT_LINE -> {
                    // Items stand in a row in front of the player at the ring radius, spread
                    // sideways by lateral, with a small bob.
                    double y = Math.sin((ticks + idx * 4) * 0.25) * (0.15 * convergeScale);
                    Vector v = forward.clone().multiply(radius).add(right.clone().multiply(lateral));
                    v.setY(y);
                    yield v;
                }

                case FRONT_POP, FRONT_SHOWCASE -> {
                    double dist = radius * 0.90;
                    double y = Math.sin((ticks + idx * 4) * 0.22) * (0.12 * convergeScale);
                    // FRONT_SHOWCASE puts every item at one point straight ahead; FRONT_POP
                    // spreads them sideways.
                    double lat = (style == RevealStyle.FRONT_SHOWCASE) ? 0.0 : lateral;
                    Vector v = forward.clone().multiply(dist).add(right.clone().multiply(lat));
                    v.setY(y + (0.05 * convergeScale));
                    yield v;
                }

                case FRONT_FLY_IN -> {
                    Vector target = forward.clone().multiply(radius * 0.95).add(right.clone().multiply(lateral * 0.85));
                    target.setY(Math.sin((ticks + idx * 3) * 0.23) * (0.10 * convergeScale));
                    yield (start != null ? lerp(start, target, tIn) : target);
                }

                case POP_UP -> {
                    // A small ring, at most 35% of the configured radius, with items hopping up
                    // and down through the absolute sine.
                    double r = Math.min(radius, settings.radius() * 0.35);
                    double pop = Math.abs(Math.sin((ticks * 0.35) + idx * 0.7)) * (0.90 * convergeScale);
                    yield new Vector(Math.cos(angle) * r, pop, Math.sin(angle) * r);
                }

                case GROUND_BREAK, GROUND_ERUPT, EARTH_SHATTER -> {
                    Vector target = ring.clone();
                    target.setY(Math.sin((ticks + idx * 6) * 0.22) * (0.10 * convergeScale));
                    if (start != null) {
                        // Ground items reach their ring slightly faster than tIn. The upward kick
                        // fades over their first 10 ticks: at age 5 it adds 0.275 blocks at full
                        // convergeScale.
                        Vector v = lerp(start, target, Math.min(1.0, tIn * 1.15));
                        double kick = (1.0 - Math.min(1.0, age / 10.0)) * (0.55 * convergeScale);
                        v.setY(v.getY() + kick);
                        yield v;
                    }
                    yield target;
                }

                case RAIN_DOWN, UPDRAFT -> {
                    Vector target = ring.clone();
                    target.setY(Math.sin((ticks + idx * 2) * 0.20) * (0.10 * convergeScale));
                    yield start != null ? lerp(start, target, tIn) : target;
                }

                case VERTICAL_STACK_DROP -> {
                    double stackSpacing = 0.35;
                    // The stack starts 2.6 blocks up and sinks to 0.5 as the orbit completes.
                    // Items are stacked 0.35 apart and slowly circle a tight radius.
                    double baseDrop = 2.6 - (2.1 * tOrbit);
                    double y = (baseDrop + idx * stackSpacing) * convergeScale;
                    double r = radius * 0.25;
                    double a = (baseAngleRad * 0.35) + (idx * 0.9);
                    yield new Vector(Math.cos(a) * r, y, Math.sin(a) * r);
                }

                case STACK_SPIN -> {
                    double stackSpacing = 0.28;
                    // The stack is centered on the middle index, so a tier 3 column runs from
                    // −0.28 to +0.28 before the 0.65 lift.
                    double y = (idx - centerIdx) * stackSpacing * convergeScale;
                    double r = radius * 0.65;
                    double a = (baseAngleRad * 1.15) + (pi2 * ((double) idx / Math.max(1, tier)));
                    yield new Vector(Math.cos(a) * r, y + (0.65 * convergeScale), Math.sin(a) * r);
                }

                case CROWN_RING -> {
                    double r = radius * 0.85;
                    // Items are spread evenly and ignore the per-item angle, turning only at 15%
                    // of the base rotation speed.
                    double a = (pi2 * ((double) idx / Math.max(1, tier))) + baseAngleRad * 0.15;
                    yield new Vector(Math.cos(a) * r, 0.85 * convergeScale, Math.sin(a) * r);
                }

                case HALO -> {
                    double r = radius * 1.05;
                    double a = (pi2 * ((double) idx / Math.max(1, tier))) - baseAngleRad * 0.10;
                    double y = 1.20 * convergeScale + Math.sin((ticks + idx * 5) * 0.20) * (0.06 * convergeScale);
                    yield new Vector(Math.cos(a) * r, y, Math.sin(a) * r);
                }

                case PULSE_RING -> {
                    // The ring breathes between 30% and 100% of the current radius.
                    double pulse = 0.65 + 0.35 * Math.sin(ticks * 0.35);
                    double r = radius * pulse;
                    yield new Vector(Math.cos(angle) * r, 0.0, Math.sin(angle) * r);
                }

                case VORTEX_IN, SPIRAL_IN -> {
                    // tOrbit used as progress toward converge
                    double factor = (style == RevealStyle.VORTEX_IN) ? (1.35 - 0.85 * tOrbit) : (1.90 - 1.40 * tOrbit);
                    double r = radius * Math.max(0.15, factor);
                    double y = Math.sin(ticks * 0.18 + idx * 0.7) * (0.25 * convergeScale);
                    yield new Vector(Math.cos(angle) * r, y, Math.sin(angle) * r);
                }

                case SPIRAL_OUT -> {
                    // Grows from 0.25 to 1.15 of the radius over the orbit; its start offset at
                    // 15% makes the items begin near the center.
                    double r = radius * (0.25 + 0.90 * tOrbit);
                    double y = Math.sin(ticks * 0.18 + idx * 0.4) * (0.20 * convergeScale);
                    yield new Vector(Math.cos(angle) * r, y, Math.sin(angle) * r);
                }

                case EXPLOSION_OUT_IN -> {
                    // Out briefly then back in
                    double burstFactor;
                    // The burst factor rises linearly to 1 over the first quarter of the orbit,
                    // then falls back to 0 by converge. At its peak the radius is 2.30 times the
                    // configured radius.
                    if (tOrbit < 0.25) {
                        burstFactor = tOrbit / 0.25;
                    } else {
                        burstFactor = 1.0 - ((tOrbit - 0.25) / 0.75);
                    }
                    burstFactor = clamp01(burstFactor);
                    double r = settings.radius() * (0.25 + 2.05 * burstFactor) * convergeScale;
                    double y = Math.sin((ticks + idx * 8) * 0.20) * (0.12 * convergeScale);
                    yield new Vector(Math.cos(angle) * r, y, Math.sin(angle) * r);
                }

                case SIDE_SWARM -> {
                    Vector target = ring.clone();
                    target.setY(Math.sin((ticks + idx * 5) * 0.18) * (0.12 * convergeScale));
                    if (start != null) {
                        // Squaring tIn starts the swarm slowly and speeds it up as it arrives.
                        yield lerp(start, target, tIn * tIn);
                    }
                    yield target;
                }

                case CROSS_LOCK -> {
                    // Items take fixed compass and diagonal directions instead of orbiting. Since
                    // tier is at most six, at most six of the eight directions are used.
                    Vector dir = crossDir(idx);
                    double r = radius * 1.05;
                    Vector v = dir.multiply(r);
                    v.setY(Math.sin((ticks + idx * 4) * 0.22) * (0.08 * convergeScale));
                    yield v;
                }

                case PENDULUM -> {
                    // Items sit in front of the player and swing sideways up to 0.45 of the
                    // radius, hopping slightly.
                    double swing = Math.sin((ticks * 0.22) + idx * 0.6) * radius;
                    double forwardDist = radius * 0.65;
                    Vector v = forward.clone().multiply(forwardDist).add(right.clone().multiply(swing * 0.45));
                    v.setY(Math.abs(Math.sin((ticks + idx * 6) * 0.18)) * (0.35 * convergeScale));
                    yield v;
                }

                case SATELLITES -> {
                    // Odd indexes form a faster inner ring, turning at 1.6 times the angle, 0.25
                    // blocks higher.
                    boolean inner = (idx % 2 != 0);
                    double r = inner ? radius * 0.55 : radius;
                    double a = inner ? angle * 1.6 : angle;
                    double y = inner ? 0.25 * convergeScale : 0.0;
                    yield new Vector(Math.cos(a) * r, y, Math.sin(a) * r);
                }

                case SCALE_PULSE -> {
                    // keep compact; scale handled in scaleFor
                    yield ring;
                }

                case BURST -> {
                    // Each item keeps its random burst position and is pulled straight in as
                    // convergeScale falls.
                    yield (start != null) ? start.clone().multiply(convergeScale) : ring;
                }
            };
        }

        private void spawnOne(Player p, int index, int tier) {
            // The index is the spawn count, so each reward is shown in list order.
            CrateRewardPicker.PickedReward pr = rewards.get(index);
            ItemStack item = displayItemForReveal(pr);
            // Nothing is recorded for a reward without any display item, so the parallel lists
            // skip it.
            if (item == null) return;

            // Spawn position near player (or at an anchored location like the broken crate)
            double angle = baseAngleRad + (Math.PI * 2.0) * ((double) index / Math.max(1, tier));
            // Ground styles search for ground from the origin's own height, not from the raised
            // center.
            Location origin = (anchor != null && anchor.getWorld() != null) ? anchor.clone() : p.getLocation();
            Location center = origin.clone().add(0, settings.height(), 0);
            Vector offset = initialOffsetFor(p, index, tier, angle);
            Location loc = center.clone().add(offset);

            Location groundTop = null;
            if (isGroundStyle()) {
                // Snap to real ground so ground-based styles don't clip into hills.
                groundTop = findGroundTop(origin.clone().add(offset.getX(), 0, offset.getZ()), 8);
                if (groundTop != null) {
                    // Lift slightly so the item doesn't intersect blocks.
                    loc.setX(groundTop.getX());
                    loc.setY(groundTop.getY() + 0.15);
                    loc.setZ(groundTop.getZ());
                    // Keep the offset consistent with the adjusted spawn point.
                    offset = loc.clone().subtract(center).toVector();
                }
            }
            if (usesAngleYaw()) {
                loc.setYaw((float) Math.toDegrees(-angle) + 90f);
            } else {
                loc.setYaw(p.getLocation().getYaw());
            }

            float initialScale = settings.itemScale();
            // Pop styles start at a quarter of their size and grow in scaleFor.
            if (isPopStyle()) initialScale *= 0.25f;

            final float initialScaleFinal = initialScale;
            final float angleFinal = (float) angle;
            final ItemStack itemFinal = item.clone();

            // The consumer sets up the display before it enters the world, so it never appears
            // even for one tick with the wrong item or scale.
            ItemDisplay display = p.getWorld().spawn(loc, ItemDisplay.class, d -> {
                d.setItemStack(itemFinal);
                try {
                    // Billboard CENTER turns the item toward the viewer.
                    d.setBillboard(Display.Billboard.CENTER);
                } catch (Throwable ignored) {
                }
                try {
                    d.setInterpolationDelay(0);
                    // Transform changes blend over one tick, which smooths the per-tick updates
                    // made by tick().
                    d.setInterpolationDuration(1);
                } catch (Throwable ignored) {
                }
                try {
                    d.setTransformation(buildTransform(initialScaleFinal, angleFinal, 0f, 0f));
                } catch (Throwable ignored) {
                }
                try {
                    // Non-persistent, so the display is not saved with the chunk if the reveal
                    // never cleans it up.
                    d.setPersistent(false);
                } catch (Throwable ignored) {
                }
            });

            // All four lists are appended together to keep their indexes aligned.
            displays.add(display);
            spawnTicks.add(ticks);
            initialOffsets.add(new Vector3f((float) offset.getX(), (float) offset.getY(), (float) offset.getZ()));
            // A random phase from 0 to 10; only SCALE_PULSE reads it, so items do not pulse in
            // step.
            seeds.add(ThreadLocalRandom.current().nextFloat() * 10f);

            if (settings.spawnSound() != null) {
                p.playSound(p.getLocation(), settings.spawnSound(), 1.0f, 1.2f);
            }

            if (settings.onSpawnParticle() != null) {
                try {
                    p.getWorld().spawnParticle(settings.onSpawnParticle(), p.getLocation().add(0, 1.2, 0), 18, 0.35, 0.35, 0.35, 0.02);
                } catch (Throwable ignored) {
                }
            }

            // Theme spawn FX
            onSpawnTheme(p, loc);

            if (groundTop != null) {
                playGroundBurst(p, groundTop, style);
            }

            // Played once, on the first item only.
            if (style == RevealStyle.EXPLOSION_OUT_IN && index == 0) {
                playExplosionBurst(p);
            }

            // Optional flash potion effect
            FlashEffect flash = settings.flash();
            // Applied on each item's spawn, so the effect is reapplied for every item in the
            // reveal.
            if (flash != null && flash.enabled() && flash.type() != null) {
                try {
                    PotionEffectType type = flash.type();
                    if (type != null) {
                        p.addPotionEffect(new PotionEffect(type, Math.max(1, flash.durationTicks()), flash.amplifier(), false, flash.showParticles(), flash.showIcon()));
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        private ItemStack displayItemForReveal(CrateRewardPicker.PickedReward reward) {
            // Returns a one-count copy of the reward item. Without an item it uses the first
            // action with an icon, and without any icon a material chosen by the first action's
            // type. It returns null only when the reward has no usable item and no actions.
            if (reward == null) return null;

            ItemStack item = reward.item();
            if (item != null && !item.getType().isAir()) {
                ItemStack out = item.clone();
                out.setAmount(1);
                return out;
            }

            List<LootAction> actions = reward.actions();
            if (actions == null || actions.isEmpty()) return null;

            for (LootAction action : actions) {
                if (action == null) continue;
                ItemStack icon = action.icon();
                if (icon != null && !icon.getType().isAir()) {
                    ItemStack out = icon.clone();
                    out.setAmount(1);
                    return out;
                }
            }

            // Here no action has an icon. A missing or null first type is shown as a command
            // block, like a console command.
            LootAction primary = actions.getFirst();
            LootActionType type = primary == null || primary.type() == null ? LootActionType.COMMAND_CONSOLE : primary.type();

            return new ItemStack(switch (type) {
                case COMMAND_CONSOLE -> Material.COMMAND_BLOCK;
                case COMMAND_SELF -> Material.PAPER;
                case PARTICLE -> Material.FIREWORK_STAR;
                case SOUND -> Material.NOTE_BLOCK;
            });
        }

        /**
         * Chooses where an item first appears, relative to the reveal center. Anchored reveals of
         * some styles start close by; the other styles use fixed patterns or the style's own first
         * target.
         */
        private Vector initialOffsetFor(Player p, int index, int tier, double angle) {
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            final double pi2 = Math.PI * 2.0;

            // If this reveal is anchored to a world location (e.g., broken crate), interpret initial offsets as
            // offsets relative to the anchor rather than relative to the player.
            // We keep them small so the opening animation pops out near the crate, then converges to the player.
            Vector forward = p.getLocation().getDirection();
            forward.setY(0);
            if (forward.lengthSquared() < 0.0001) forward = new Vector(0, 0, 1);
            forward.normalize();

            Vector right = new Vector(0, 1, 0).crossProduct(forward);
            if (right.lengthSquared() < 0.0001) right = new Vector(1, 0, 0);
            right.normalize();

            double centerIdx = (tier - 1) / 2.0;
            double spread = Math.min(0.75, settings.radius() * 0.45);
            double lateral = (index - centerIdx) * spread;

            boolean anchored = (anchor != null && anchor.getWorld() != null);
            // With radius 2, r0 is min(0.25, 0.4) = 0.25, so each item pops out within a quarter
            // block of the anchor, 0.05 to 0.30 blocks up. Styles not listed fall through to the
            // rules below.
            if (anchored) {
                // For anchored (crate-break) reveals, we want each reward to "pop" out of the broken block
                // and then travel in a predictable arc toward the player as it converges.
                // Keep the starting offset small and let offsetFor() handle the per-style movement.
                switch (style) {
                    case ORBIT, ORBIT_REVERSE, DOUBLE_ORBIT -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    case FRONT_LINE, FRONT_POP, FRONT_SHOWCASE -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    case CROWN_RING, HALO, PULSE_RING -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    case CROSS_LOCK -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    case PENDULUM -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    case SATELLITES -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    case SCALE_PULSE -> {
                        double r0 = Math.min(0.25, settings.radius() * 0.20);
                        double y0 = 0.05 + rnd.nextDouble() * 0.25;
                        return new Vector(Math.cos(angle) * r0, y0, Math.sin(angle) * r0);
                    }
                    default -> {
                    }
                }
            }

            if (style == RevealStyle.BURST) {
                // Picks a random direction on the upper half of a sphere, with elevation from 0.15
                // to π/2 radians, at 35–100% of the radius; the height is squashed to 55%.
                double theta = rnd.nextDouble(0, pi2);
                double phi = rnd.nextDouble(0.15, Math.PI / 2.0);
                double mag = settings.radius() * (0.35 + rnd.nextDouble() * 0.65);
                float x = (float) (Math.cos(theta) * Math.cos(phi) * mag);
                float z = (float) (Math.sin(theta) * Math.cos(phi) * mag);
                float y = (float) (Math.sin(phi) * mag * 0.55);
                return new Vector(x, y, z);
            }

            if (style == RevealStyle.SIDE_SWARM) {
                double a = rnd.nextDouble(0, pi2);
                // Items start far out, at 3.2 times the radius in a random direction, and sweep
                // in.
                double mag = settings.radius() * 3.2;
                double y = rnd.nextDouble(0.05, 0.85);
                return new Vector(Math.cos(a) * mag, y, Math.sin(a) * mag);
            }

            if (style == RevealStyle.FRONT_FLY_IN) {
                // Starts three times the radius ahead of the player, in the item's own lateral
                // lane.
                double dist = settings.radius() * 3.0;
                Vector v = forward.clone().multiply(dist).add(right.clone().multiply(lateral * 0.85));
                v.setY(rnd.nextDouble(-0.15, 0.35));
                return v;
            }

            if (style == RevealStyle.RAIN_DOWN) {
                Vector ring = new Vector(Math.cos(angle) * settings.radius(), 0.0, Math.sin(angle) * settings.radius());
                // Starts 2.8 to 3.4 blocks above its ring slot and falls into place.
                ring.setY(2.8 + rnd.nextDouble() * 0.6);
                return ring;
            }

            if (style == RevealStyle.UPDRAFT) {
                Vector ring = new Vector(Math.cos(angle) * settings.radius(), 0.0, Math.sin(angle) * settings.radius());
                // The mirror of RAIN_DOWN: it starts 2.4 to 3.0 blocks below its slot and rises.
                ring.setY(-2.4 - rnd.nextDouble() * 0.6);
                return ring;
            }

            if (isGroundStyle()) {
                double r = settings.radius() * (0.75 + rnd.nextDouble() * 0.50);
                double a = rnd.nextDouble(0, pi2);
                double x = Math.cos(a) * r;
                double z = Math.sin(a) * r;
                // Cancelling the height puts the item near origin level at 75–125% of the radius;
                // spawnOne may then snap it to real ground.
                double y = (-settings.height()) + 0.10;
                return new Vector(x, y, z);
            }

            if (style == RevealStyle.EXPLOSION_OUT_IN) {
                // Every item starts at the center and is pushed out by the burst factor.
                return new Vector(0, 0, 0);
            }

            if (style == RevealStyle.SPIRAL_OUT) {
                return new Vector(Math.cos(angle) * (settings.radius() * 0.15), 0.0, Math.sin(angle) * (settings.radius() * 0.15));
            }

            // Any other style starts exactly where its motion begins, at full radius and
            // convergeScale 1, so the first tick has no jump.
            return offsetFor(p, index, tier, angle, settings.radius(), 1.0);
        }

        /**
         * Sets finished before doing anything else, so this runs at most once per reveal. It can
         * be reached from the last tick, a failing tick, player quit, a replacing start or grant,
         * shutdown, or an offline player. Order matters: effects play, then displays are removed
         * and the task is cancelled, and only then are rewards granted. Granting happens only if
         * the player is online at this moment.
         */
        private void finishAndGrant() {
            if (finished) return;
            finished = true;

            Player p = Bukkit.getPlayer(playerId);

            boolean online = (p != null && p.isOnline());

            // Theme FX (sound/particles) while it ends
            if (online) {
                onCompleteTheme(p);
                if (settings.completeSound() != null) {
                    try {
                        p.playSound(p.getLocation(), settings.completeSound(), 1.0f, 1.0f);
                    } catch (Throwable ignored) {
                    }
                }
                if (settings.onCompleteParticle() != null) {
                    try {
                        p.getWorld().spawnParticle(settings.onCompleteParticle(), p.getLocation().add(0, 1.2, 0), 35, 0.45, 0.45, 0.45, 0.02);
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Cleanup visuals first
            cleanup(true);

            // When the player is offline, neither rewards nor actions are given and onGranted is
            // not run.
            if (online) {
                grantNow(p, displayId, rewards, globalActions, onGranted);
            }
        }

        /**
         * Removes all displays and empties the parallel lists. With cancelTask true it also stops
         * the repeating task and resets taskId.
         */
        void cleanup(boolean cancelTask) {
            if (cancelTask && taskId != -1) {
                Bukkit.getScheduler().cancelTask(taskId);
                taskId = -1;
            }

            for (ItemDisplay d : displays) {
                try {
                    if (d != null && !d.isDead()) d.remove();
                } catch (Throwable ignored) {
                }
            }
            displays.clear();
            spawnTicks.clear();
            initialOffsets.clear();
            seeds.clear();
        }

        // ------------------------------------------------------------
        // Theme FX (particles + sounds)
        // ------------------------------------------------------------

        private void tickTheme(Player p) {
            if (p == null || !p.isOnline()) return;

            // Trails run every N ticks, with N at least 1. Particle B uses half of trailCount, at
            // least 1: a count of 5 gives 5 of A and 2 of B above each display.
            int every = Math.max(1, theme.trailEveryTicks());
            if (every > 0 && ticks % every == 0) {
                Particle a = theme.trailParticleA();
                Particle b = theme.trailParticleB();
                if (a != null || b != null) {
                    for (ItemDisplay d : displays) {
                        if (d == null || d.isDead()) continue;
                        Location loc = d.getLocation().add(0, 0.25, 0);
                        if (a != null) {
                            try {
                                p.getWorld().spawnParticle(a, loc, theme.trailCount(), 0.06, 0.06, 0.06, theme.trailSpeed());
                            } catch (Throwable ignored) {
                            }
                        }
                        if (b != null) {
                            try {
                                p.getWorld().spawnParticle(b, loc, Math.max(1, theme.trailCount() / 2), 0.06, 0.06, 0.06, theme.trailSpeed());
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }

            // Zero or a negative interval turns off the tick sound.
            int soundEvery = theme.tickSoundEveryTicks();
            if (soundEvery > 0 && ticks % soundEvery == 0) {
                Sound s = theme.tickSound();
                if (s != null) {
                    try {
                        p.playSound(p.getLocation(), s, theme.tickSoundVolume(), theme.tickSoundPitch());
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        /**
         * Plays the theme's spawn sound and burst at the new item's position rather than at the
         * player.
         */
        private void onSpawnTheme(Player p, Location at) {
            if (p == null || !p.isOnline() || at == null) return;
            Sound s = theme.spawnSound();
            if (s != null) {
                try {
                    p.playSound(at, s, theme.spawnSoundVolume(), theme.spawnSoundPitch());
                } catch (Throwable ignored) {
                }
            }
            Particle burst = theme.spawnBurstParticle();
            if (burst != null) {
                try {
                    p.getWorld().spawnParticle(burst, at.clone().add(0, 0.25, 0), theme.spawnBurstCount(), 0.18, 0.18, 0.18, theme.spawnBurstSpeed());
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * A landing burst at every live display when converge begins, plus one land sound at the
         * player.
         */
        private void onConvergeStart(Player p) {
            if (p == null || !p.isOnline()) return;
            Sound s = theme.landSound();
            if (s != null) {
                try {
                    p.playSound(p.getLocation(), s, theme.landSoundVolume(), theme.landSoundPitch());
                } catch (Throwable ignored) {
                }
            }

            Particle burst = theme.landBurstParticle();
            if (burst != null) {
                for (ItemDisplay d : displays) {
                    if (d == null || d.isDead()) continue;
                    try {
                        Location loc = d.getLocation().add(0, 0.25, 0);
                        p.getWorld().spawnParticle(burst, loc, theme.landBurstCount(), 0.15, 0.15, 0.15, theme.landBurstSpeed());
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        private void onCompleteTheme(Player p) {
            if (p == null || !p.isOnline()) return;
            Sound s = theme.completeSound();
            if (s != null) {
                try {
                    p.playSound(p.getLocation(), s, theme.completeSoundVolume(), theme.completeSoundPitch());
                } catch (Throwable ignored) {
                }
            }

            // Reuses the landing particle with at least twice its count and never fewer than 12: a
            // land count of 4 gives 12, and 10 gives 20.
            Particle burst = theme.landBurstParticle();
            if (burst != null) {
                try {
                    Location center = p.getLocation().add(0, 1.1, 0);
                    p.getWorld().spawnParticle(burst, center, Math.max(12, theme.landBurstCount() * 2), 0.45, 0.35, 0.45, theme.landBurstSpeed());
                } catch (Throwable ignored) {
                }
            }
        }

        private boolean usesAngleYaw() {
            // Listed styles face along the orbit angle. Any other style returns false and faces
            // the player's yaw.
            return switch (style) {
                case ORBIT, ORBIT_REVERSE, DOUBLE_ORBIT,
                     HELIX, HELIX_REVERSE,
                     FIGURE_EIGHT, FIGURE_EIGHT_VERTICAL,
                     HEART,
                     POP_UP, GROUND_BREAK, GROUND_ERUPT, EARTH_SHATTER,
                     RAIN_DOWN, UPDRAFT,
                     VERTICAL_STACK_DROP, STACK_SPIN,
                     CROWN_RING, HALO, PULSE_RING,
                     VORTEX_IN, SPIRAL_IN, SPIRAL_OUT,
                     EXPLOSION_OUT_IN,
                     SIDE_SWARM,
                     SATELLITES,
                     SCALE_PULSE,
                     BURST -> true;
                default -> false;
            };
        }

        private boolean isGroundStyle() {
            // Ground styles share the random ring start, snapping to real ground, the ground
            // burst, and the kick in offsetFor.
            return style == RevealStyle.GROUND_BREAK
                    || style == RevealStyle.GROUND_ERUPT
                    || style == RevealStyle.EARTH_SHATTER;
        }

        private boolean isPopStyle() {
            // Pop styles start at a quarter scale in spawnOne, and scaleFor grows them back.
            return style == RevealStyle.FRONT_POP
                    || style == RevealStyle.FRONT_FLY_IN
                    || style == RevealStyle.FRONT_SHOWCASE
                    || style == RevealStyle.POP_UP
                    || isGroundStyle()
                    || style == RevealStyle.RAIN_DOWN
                    || style == RevealStyle.UPDRAFT
                    || style == RevealStyle.EXPLOSION_OUT_IN;
        }

        private float spinYaw(int idx, int tier, double angle, int age) {
            // Spin is in radians. Listed styles spin with time, FRONT styles at 0.38 rad per tick,
            // and others face their orbit angle.
            return switch (style) {
                case FRONT_POP, FRONT_SHOWCASE, FRONT_FLY_IN -> (float) ((ticks * 0.38) + (idx * 0.55));
                case VERTICAL_STACK_DROP, STACK_SPIN -> (float) ((ticks * 0.24) + (idx * 0.45));
                case EXPLOSION_OUT_IN -> (float) ((ticks * 0.60) + (idx * 0.70));
                case SCALE_PULSE -> (float) ((ticks * 0.45) + (idx * 0.40));
                default -> (float) angle;
            };
        }

        private float scaleFor(int idx, int tier, int age, double convergeScale) {
            // For pop styles the growth eases out over 8 ticks: age 4 gives t 0.5, which becomes
            // 0.75, and a factor of 0.8125. The converge factor then shrinks items to 80% at the
            // end, and the result never falls below 0.05.
            float s = settings.itemScale();
            if (isPopStyle()) {
                float t = Math.min(1f, age / 8.0f);
                t = 1f - (1f - t) * (1f - t);
                s *= (0.25f + 0.75f * t);
            }
            if (style == RevealStyle.SCALE_PULSE) {
                float seed = idx < seeds.size() ? seeds.get(idx) : 0f;
                float pulse = (float) (0.80 + 0.28 * Math.sin((ticks * 0.35) + seed));
                s *= pulse;
            }
            if (style == RevealStyle.PULSE_RING) {
                float pulse = (float) (0.92 + 0.08 * Math.sin(ticks * 0.35));
                s *= pulse;
            }
            s *= (float) (0.80 + 0.20 * convergeScale);
            return Math.max(0.05f, s);
        }

        private static Vector crossDir(int idx) {
            // Four axis directions followed by four normalized diagonals, picked by index modulo
            // eight.
            Vector[] dirs = new Vector[]{
                    new Vector(1, 0, 0),
                    new Vector(-1, 0, 0),
                    new Vector(0, 0, 1),
                    new Vector(0, 0, -1),
                    new Vector(1, 0, 1).normalize(),
                    new Vector(-1, 0, 1).normalize(),
                    new Vector(1, 0, -1).normalize(),
                    new Vector(-1, 0, -1).normalize()
            };
            return dirs[idx % dirs.length].clone();
        }

        private static double clamp01(double v) {
            if (v < 0) return 0;
            if (v > 1) return 1;
            return v;
        }

        /**
         * Clones both inputs, so callers' start and target vectors stay unchanged across ticks.
         */
        private static Vector lerp(Vector a, Vector b, double t) {
            t = clamp01(t);
            return a.clone().multiply(1.0 - t).add(b.clone().multiply(t));
        }

        /**
         * Only x, y and z are blended; world, yaw and pitch come from the first location.
         */
        private static Location lerpLocation(Location a, Location b, double t) {
            if (a == null) return b == null ? null : b.clone();
            if (b == null) return a.clone();
            t = clamp01(t);
            Location out = a.clone();
            out.setX(a.getX() + (b.getX() - a.getX()) * t);
            out.setY(a.getY() + (b.getY() - a.getY()) * t);
            out.setZ(a.getZ() + (b.getZ() - a.getZ()) * t);
            return out;
        }

        private Location findGroundTop(Location around, int maxDown) {
            if (around == null || around.getWorld() == null) return null;
            Location l = around.clone();
            l.setY(around.getY());
            // Steps down one block at a time, checking at most maxDown blocks. For a start at y
            // 64.3 above solid ground at block 62, it checks 64, 63, then 62 and returns the top
            // center (x + 0.5, 63, z + 0.5). It returns null if no solid block is found.
            for (int i = 0; i < maxDown; i++) {
                if (l.getBlock() != null && l.getBlock().getType() != null && l.getBlock().getType().isSolid()) {
                    // For ground styles, use the top of the block we landed on.
                    return BukkitCompat.toBlockLocation(l).add(0.5, 1.0, 0.5);
                }
                l.subtract(0, 1, 0);
            }
            return null;
        }

        private void playGroundBurst(Player p, Location groundTop, RevealStyle style) {
            if (p == null || groundTop == null) return;

            // Block/dust particles (only if we can resolve a sensible BlockData)
            Particle crack = safeParticle("BLOCK");
            Particle dust = safeParticle("BLOCK_DUST");

            // The block just below the ground top supplies the BlockData, so the crack particles
            // take on its texture.
            Location at = groundTop.clone().subtract(0, 1, 0);
            try {
                Block block = at.getBlock();
                if (block != null && block.getType() != null && block.getType().isSolid()) {
                    BlockData data = block.getBlockData();
                    if (crack != null) {
                        p.getWorld().spawnParticle(crack, groundTop, 18, 0.35, 0.20, 0.35, 0.05, data);
                    } else if (dust != null) {
                        p.getWorld().spawnParticle(dust, groundTop, 18, 0.35, 0.20, 0.35, 0.05, data);
                    }
                }
            } catch (Throwable ignored) {
            }

            if (style == RevealStyle.GROUND_ERUPT) {
                Particle flame = safeParticle("FLAME");
                Particle smoke = safeParticle("SMOKE");
                Particle lava = safeParticle("LAVA");
                if (flame != null) {
                    try {
                        p.getWorld().spawnParticle(flame, groundTop, 18, 0.25, 0.15, 0.25, 0.02);
                    } catch (Throwable ignored) {
                    }
                }
                if (smoke != null) {
                    try {
                        p.getWorld().spawnParticle(smoke, groundTop, 12, 0.20, 0.10, 0.20, 0.01);
                    } catch (Throwable ignored) {
                    }
                }
                if (lava != null) {
                    try {
                        p.getWorld().spawnParticle(lava, groundTop, 4, 0.20, 0.10, 0.20, 0.01);
                    } catch (Throwable ignored) {
                    }
                }
            }

            if (style == RevealStyle.EARTH_SHATTER) {
                // Slight secondary crack burst around the item
                for (int i = 0; i < 2; i++) {
                    double a = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2.0);
                    double r = 0.9 + ThreadLocalRandom.current().nextDouble() * 0.8;
                    Location extra = groundTop.clone().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                    try {
                        Block block = extra.clone().subtract(0, 1, 0).getBlock();
                        if (block != null && block.getType() != null && block.getType().isSolid()) {
                            BlockData data = block.getBlockData();
                            if (crack != null) {
                                p.getWorld().spawnParticle(crack, extra, 16, 0.30, 0.20, 0.30, 0.05, data);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            Sound breakSound = EnumParsers.parseSound("BLOCK_STONE_BREAK");
            Sound eruptSound = EnumParsers.parseSound("BLOCK_LAVA_POP");
            // These play through the world at the ground spot, so nearby players hear them; the
            // other sounds in this class go to the player alone.
            if (style == RevealStyle.GROUND_ERUPT && eruptSound != null) {
                try {
                    p.getWorld().playSound(groundTop, eruptSound, 0.9f, 1.25f);
                } catch (Throwable ignored) {
                }
            } else if (breakSound != null) {
                try {
                    p.getWorld().playSound(groundTop, breakSound, 0.8f, 1.1f);
                } catch (Throwable ignored) {
                }
            }
        }

        private void playExplosionBurst(Player p) {
            if (p == null) return;
            // Both names are looked up on each call; a missing constant silently drops that part.
            Particle explode = safeParticle("EXPLOSION");
            Particle flash = safeParticle("FLASH");

            Sound s = EnumParsers.parseSound("ENTITY_GENERIC_EXPLODE");
            if (s != null) {
                try {
                    p.playSound(p.getLocation(), s, 0.9f, 1.0f);
                } catch (Throwable ignored) {
                }
            }

            if (explode != null) {
                try {
                    p.getWorld().spawnParticle(explode, p.getLocation().add(0, 1.0, 0), 1, 0.0, 0.0, 0.0, 0.0);
                } catch (Throwable ignored) {
                }
            }
            if (flash != null) {
                try {
                    p.getWorld().spawnParticle(flash, p.getLocation().add(0, 1.0, 0), 1, 0.0, 0.0, 0.0, 0.0);
                } catch (Throwable ignored) {
                }
            }
        }

        private static Particle safeParticle(String name) {
            // Trims and uppercases the name; an unknown or blank name gives null instead of an
            // exception.
            if (name == null || name.isBlank()) return null;
            try {
                return Particle.valueOf(name.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    // ------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------

    private record RevealSettings(
            double radius,
            double height,
            int spawnIntervalTicks,
            int orbitTicksBase,
            int orbitTicksPerTier,
            int convergeTicks,
            double angularVelocityDegPerTick,
            double bobAmplitude,
            int bobPeriodTicks,
            float itemScale,
            Sound spawnSound,
            Sound convergeSound,
            Sound completeSound,
            Particle onSpawnParticle,
            Particle onCompleteParticle,
            FlashEffect flash
    ) {
        /**
         * Missing keys take their defaults. Timing values are floored: spawn interval and converge
         * at 1, orbit values at 0. Radius, height, angular speed and bob amplitude are used as
         * given.
         */
        static RevealSettings fromConfig(FileConfiguration cfg) {
            ConfigurationSection sec = cfg.getConfigurationSection("crateReveal");
            // Without a crateReveal section, an empty one is created in the loaded config, and
            // every value falls back to its default.
            if (sec == null) sec = cfg.createSection("crateReveal");

            double radius = sec.getDouble("radius", 2.0);
            double height = sec.getDouble("height", 1.8);

            int spawnInterval = Math.max(1, sec.getInt("spawnIntervalTicks", 10));
            int orbitBase = Math.max(0, sec.getInt("orbitTicksBase", 40));
            int orbitPerTier = Math.max(0, sec.getInt("orbitTicksPerTier", 10));
            int converge = Math.max(1, sec.getInt("convergeTicks", 20));

            double angDeg = sec.getDouble("angularVelocityDegPerTick", 12.0);

            double bobAmp = sec.getDouble("bobAmplitude", 0.15);
            int bobPeriod = Math.max(1, sec.getInt("bobPeriodTicks", 20));

            // Item scale is held between 0.05 and 4.0; a configured 0 becomes 0.05.
            float scale = (float) sec.getDouble("itemScale", 0.9);
            if (scale <= 0.05f) scale = 0.05f;
            if (scale > 4.0f) scale = 4.0f;

            // Sounds (optional)
            Sound spawnSound = null;
            Sound convergeSound = null;
            Sound completeSound = null;

            // Particles (optional)
            Particle onSpawn = null;
            Particle onComplete = null;

            // Each sound and particle stays null when its section or key is missing, and the
            // reveal then skips that effect.
            ConfigurationSection sounds = sec.getConfigurationSection("sounds");
            if (sounds != null) {
                spawnSound = EnumParsers.parseSound(sounds.getString("spawn"));
                convergeSound = EnumParsers.parseSound(sounds.getString("converge"));
                completeSound = EnumParsers.parseSound(sounds.getString("complete"));
            }

            ConfigurationSection particles = sec.getConfigurationSection("particles");
            if (particles != null) {
                onSpawn = EnumParsers.parseParticle(particles.getString("onSpawn"));
                onComplete = EnumParsers.parseParticle(particles.getString("onComplete"));
            }

            // A missing flashEffect section yields a disabled flash.
            FlashEffect flash = FlashEffect.from(sec.getConfigurationSection("flashEffect"));

            return new RevealSettings(radius, height, spawnInterval, orbitBase, orbitPerTier, converge,
                    angDeg, bobAmp, bobPeriod, scale, spawnSound, convergeSound, completeSound, onSpawn, onComplete, flash);
        }
    }

    private record FlashEffect(
            boolean enabled,
            PotionEffectType type,
            int durationTicks,
            int amplifier,
            boolean showParticles,
            boolean showIcon
    ) {
        static FlashEffect from(ConfigurationSection sec) {
            // Without a section the flash is disabled, with no type.
            if (sec == null) return new FlashEffect(false, null, 0, 0, false, false);
            boolean enabled = sec.getBoolean("enabled", false);
            // The type defaults to the name darkness when the key is missing; parsePotion turns an
            // unknown name into null, which disables the flash at spawn time.
            String typeName = sec.getString("type", "darkness");
            PotionEffectType type = parsePotion(typeName);
            // Duration is at least 1 tick and amplifier at least 0, whatever the config says.
            int dur = Math.max(1, sec.getInt("durationTicks", 10));
            int amp = Math.max(0, sec.getInt("amplifier", 0));
            boolean showParticles = sec.getBoolean("showParticles", false);
            boolean showIcon = sec.getBoolean("showIcon", false);
            return new FlashEffect(enabled, type, dur, amp, showParticles, showIcon);
        }
    }

    private static PotionEffectType parsePotion(String raw) {
        // Blank or null names give null. The name is trimmed and uppercased before lookup, and any
        // error during the lookup is caught.
        if (raw == null || raw.isBlank()) return null;
        String key = raw.trim().toUpperCase();
        try {
            return PotionEffectType.getByName(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ------------------------------------------------------------
    // Transform helpers
    // ------------------------------------------------------------

    private static Transformation buildTransform(float scale, float yawRad, float pitchRad, float rollRad) {
        // Rotates around Y first, then X, then Z, so the pitch and roll tilts are applied after
        // the item's spin.
        Quaternionf rot = new Quaternionf()
                .rotateY(yawRad)
                .rotateX(pitchRad)
                .rotateZ(rollRad);

        // No translation, so the item stays centered on the entity position; scale is uniform on
        // all three axes, and the second rotation is identity.
        return new Transformation(
                new Vector3f(0f, 0f, 0f),
                rot,
                new Vector3f(scale, scale, scale),
                new Quaternionf()
        );
    }

    private static Transformation buildTransform(float scale, float yawRad) {
        // Spin only; pitch and roll are zero.
        return buildTransform(scale, yawRad, 0f, 0f);
    }
}
