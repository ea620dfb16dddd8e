/*
 * Runs a slot-machine style crate opening in a chest inventory: one 9-slot row per pre-picked
 * reward, from 1 to 6 rows, each scrolling random display items with delays that grow toward the
 * end, with rows stopping in a cascade and showing their reward in the centre column over a pane
 * coloured by chance. The constructor builds the rows, renders them and starts a 1-tick repeating
 * task. Each tick that task advances the animated title, the particle effects around the crate
 * block and every row still moving. Once all rows have stopped and the post-win delay has passed,
 * it calls complete. complete can also be reached by closing the inventory, by switching to
 * another one, or by shutdown, and it only runs once. It hands the rewards to the showcase service
 * or grants them directly.
 */
package com.priveza.kits.gui;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.crates.AnimationSettings;
import com.priveza.kits.crates.CrateDefinition;
import com.priveza.kits.crates.CrateRewardPicker;
import com.priveza.kits.crates.CrateRewardShowcaseService;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.GiveUtil;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Each instance serves one player and one opening, and owns its inventory, its scheduler task and
 * its row states until complete has run.
 */
public final class CrateSpinGui implements ManagedGui {

    private static final int ROW_WIDTH = 9; // 1x9 strips
    private static final int WIN_COL = 4;   // center

    private final Plugin plugin;
    private final Messages messages;
    private final CrateRewardShowcaseService showcaseService;
    private final Runnable onRewardsGranted;
    private final CrateDefinition crate;
    private final Player player;
    private final Location physicalOrigin;
    /**
     * Config values read once at construction. The tick, land and win volumes and pitches are
     * instead read again on every call.
     */
    private final boolean spinUseRevealThemeSounds;
    private final boolean spinPitchEasingEnabled;
    private final float spinPitchEasingFast;
    private final float spinPitchEasingSlow;
    private final boolean spinFeedbackAtBlockIfPresent;
    private final boolean spinAlsoAtPlayer;

    /**
     * Inventory of tier * 9 slots; row r covers slots r*9 to r*9+8.
     */
    private final Inventory inv;

    /**
     * Holds one entry per row in index order. The last entry has the largest planned stopTick when
     * the cascade delay is not negative.
     */
    private final List<RowState> rows = new ArrayList<>();
    private final List<ItemStack> displayPool;
    private final List<CrateRewardPicker.PickedReward> pickedRewards;
    private final List<LootAction> globalActions;

    /**
     * Counts task runs and is incremented before any per-tick work, so the first run sees tick 1.
     * Row timing, title frames and effect intervals all read it.
     */
    private int tick = 0;
    private boolean running = false;
    /**
     * A value of -1 means no repeating task is scheduled. stop resets it so cancelTask is never
     * called twice for the same id.
     */
    private int taskId = -1;

    // Animated Adventure title
    private final List<Component> titleFrames;
    private final int titleFrameTicks;
    /**
     * The title API is probed only once. If that first probe fails, the action bar fallback is
     * used for the rest of the spin.
     */
    private boolean titleAttempted = false;
    private boolean titleSupported = false;

    private boolean finished = false;
    /**
     * compareAndSet on this flag lets only the first complete call proceed. Closing the inventory
     * inside complete fires onClose again, which then just stops the task.
     */
    private final AtomicBoolean completionTriggered = new AtomicBoolean(false);

    public CrateSpinGui(Plugin plugin,
                        CrateDefinition crate,
                        Player player,
                        List<CrateRewardPicker.PickedReward> rewards,
                        List<LootAction> globalActions,
                        List<ItemStack> displayPool,
                        Messages messages,
                        CrateRewardShowcaseService showcaseService,
                        Location physicalOrigin,
                        Runnable onRewardsGranted) {
        this.plugin = plugin;
        this.crate = crate;
        this.player = player;
        // Cloned so that later changes to the caller's Location cannot move the effects.
        this.physicalOrigin = physicalOrigin == null ? null : physicalOrigin.clone();
        this.spinUseRevealThemeSounds = plugin.getConfig().getBoolean("crateSpin.useRevealThemeSounds", true);
        this.spinPitchEasingEnabled = plugin.getConfig().getBoolean("crateSpin.tickPitchEasing.enabled", true);
        this.spinPitchEasingFast = (float) plugin.getConfig().getDouble("crateSpin.tickPitchEasing.fast", 1.20);
        this.spinPitchEasingSlow = (float) plugin.getConfig().getDouble("crateSpin.tickPitchEasing.slow", 0.65);
        this.spinFeedbackAtBlockIfPresent = plugin.getConfig().getBoolean("crateSpin.playSounds.atBlockIfPresent", true);
        this.spinAlsoAtPlayer = plugin.getConfig().getBoolean("crateSpin.playSounds.alsoAtPlayer", false);
        this.displayPool = displayPool;
        this.pickedRewards = rewards;
        this.globalActions = globalActions == null ? List.of() : globalActions;
        this.messages = messages;
        this.showcaseService = showcaseService;
        this.onRewardsGranted = onRewardsGranted;

        // The tier is clamped to 1..6 to fit a chest inventory. For example, a tier of 8 gives 6
        // rows and 54 slots, and a tier of 0 gives 1 row and 9 slots.
        int tier = Math.min(6, Math.max(1, crate.tier()));
        this.titleFrames = buildTitleFrames(crate, tier);
        // Forced to at least 1 because tickTitle uses it as a modulo and a divisor.
        this.titleFrameTicks = Math.max(1, messages == null ? 4 : messages.rawInt("gui.crate.titleFrameTicks", 4));

        // If no usable frames were built, a fixed title is used, and tickTitle then does nothing.
        Component title = titleFrames.isEmpty() ? Text.mm("<gold><bold>Crate</bold></gold>") : titleFrames.get(0);
        int size = tier * ROW_WIDTH;
        this.inv = BukkitCompat.createInventory(null, size, title);

        // init rows
        initRows(tier);

        // Rows must exist before the first render, and the task is started last so the first tick
        // sees a filled inventory.
        renderAll();
        start();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Fully locked during spin/cinematic.
        e.setCancelled(true);
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        // If they close early, finalize and grant rewards immediately (fail-safe)
        if (!finished) {
            // Showcase is still allowed here, but there is no win sound and no closeInventory
            // call, because the view is already closing.
            complete(true, false, false);
        } else {
            stop();
        }
    }

    @Override
    public void shutdown() {
        // Safety: keep rewards from being lost.
        if (!finished) {
            // On shutdown the showcase is skipped, so the rewards go through grantRewardsNow
            // instead.
            complete(false, false, false);
        } else {
            stop();
        }
    }

    // ------------------------------------------------------------
    // Core loop
    // ------------------------------------------------------------

    private void start() {
        // Guards against a second scheduled task, which would double the speed of every row.
        if (running) return;
        running = true;

        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            if (!running) return;

            // An offline player only stops the task. finished stays false, so a later onClose or
            // shutdown can still complete and grant the rewards.
            if (!player.isOnline()) {
                stop();
                return;
            }

            // If they switched inventories, finish the spin right away
            if (player.getOpenInventory() == null || !player.getOpenInventory().getTopInventory().equals(inv)) {
                // The top inventory is compared with inv, so opening any other view ends the spin
                // at once, with showcase and without win feedback.
                complete(true, false, false);
                return;
            }

            tick++;

            tickTitle();
            tickBlockFx();

            // allStopped stays true only if every row had already stopped before this tick. A row
            // that stops during this loop is counted on the next tick.
            boolean allStopped = true;
            for (RowState row : rows) {
                if (!row.stopped) {
                    allStopped = false;
                    tickRow(row);
                }
            }

            // If all rows stopped, keep GUI open until the post-win delay has passed, then close.
            if (allStopped && !finished) {
                // The delay is measured from the last row's planned stopTick, not from when it
                // actually stopped. For example, with a stopTick of 80 and a postWinDelay of 20,
                // completion happens on the first tick of 100 or later at which all rows have
                // stopped.
                if (tick >= rows.get(rows.size() - 1).stopTick + crate.animation().postWinDelayTicks()) {
                    complete(true, true, true);
                }
            }
        }, 1L, 1L);
    }

    /**
     * allowShowcase picks the showcase path over a direct grant, playWinFeedback adds the final
     * sound and burst, and closeInventory closes the view if it still shows inv.
     */
    private void complete(boolean allowShowcase, boolean playWinFeedback, boolean closeInventory) {
        if (!completionTriggered.compareAndSet(false, true)) return;
        // Set before stop and the close, so onClose and shutdown take their stop-only branch.
        finished = true;

        if (playWinFeedback) {
            try {
                playWinFeedback();
            } catch (Throwable ignored) {
            }
        }

        // Stopping before the close keeps the repeating task from seeing a different top inventory
        // and calling complete again.
        stop();

        // Close the GUI so the interactive inventory disappears.
        // IMPORTANT: closing happens after we flip completionTriggered to prevent onClose() from double-completing.
        if (closeInventory) {
            try {
                if (player.isOnline()) {
                    var view = player.getOpenInventory();
                    if (view != null && view.getTopInventory().equals(inv)) {
                        player.closeInventory();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // With a physical origin the showcase starts at the block. Otherwise it starts without a
        // location. Both get the same rewards, global actions and callback.
        try {
            if (allowShowcase && showcaseService != null && showcaseService.enabled()) {
                if (physicalOrigin != null) {
                    showcaseService.startAt(
                            player,
                            physicalOrigin,
                            crate.id(),
                            crate.revealStyle(),
                            crate.revealTheme(),
                            pickedRewards,
                            globalActions,
                            onRewardsGranted
                    );
                } else {
                    showcaseService.start(player, crate.id(), crate.revealStyle(), crate.revealTheme(), pickedRewards, globalActions, onRewardsGranted);
                }
            } else {
                grantRewardsNow();
            }
        } catch (Throwable ignored) {
            // ultra fail-safe: if anything throws here, ensure rewards are granted
            try {
                // Any exception from the showcase path falls back to a direct grant, whose own
                // exceptions are then swallowed.
                grantRewardsNow();
            } catch (Throwable ignored2) {
                // last-resort: nothing else
            }
        }
    }

    private void stop() {
        running = false;
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    // ------------------------------------------------------------
    // Row logic
    // ------------------------------------------------------------

    private void initRows(int tier) {
        AnimationSettings anim = crate.animation();

        for (int r = 0; r < tier; r++) {
            // Odd rows are drawn mirrored, so neighbouring rows appear to scroll in opposite
            // directions.
            boolean reversed = (r % 2 == 1);

            // Later rows get later planned stops. For example, with a duration of 60, a cascade of
            // 10 and ticksPerStep of 2, row 0 plans a stop at 60 with max(15, 30) = 30 steps, and
            // row 2 plans a stop at 80 with 40 steps.
            int stopTick = anim.durationTicks() + (anim.cascadeDelayTicks() * r);
            int steps = Math.max(15, stopTick / Math.max(1, anim.ticksPerStep()));

            // pick reward for THIS row (already picked server-side)
            CrateRewardPicker.PickedReward picked = pickedRewards.get(r);
            ItemStack rewardItem = displayItemFor(picked);

            // create per-row scrolling window
            List<ItemStack> track = new ArrayList<>(steps + 12);
            for (int i = 0; i < steps + 12; i++) {
                track.add(randomDisplayItem());
            }

            // initialize window (index 0..8)
            List<ItemStack> window = new ArrayList<>(ROW_WIDTH);
            // Only the first nine track entries seed the visible window. Each later step appends a
            // fresh random item.
            for (int i = 0; i < ROW_WIDTH; i++) window.add(track.get(i));

            int[] stepTimes = buildStepTimes(stopTick, steps, anim.maxTickDelay(), anim.easingPower());

            double leafChance = picked.chance();
            // The pane colour is fixed once per row from the reward's chance and reused as the
            // backdrop when the row stops.
            ItemStack pane = rarityPane(leafChance);

            rows.add(new RowState(
                    r,
                    reversed,
                    r * ROW_WIDTH,
                    stopTick,
                    steps,
                    stepTimes,
                    window,
                    rewardItem,
                    leafChance,
                    pane
            ));
        }
    }

    private void tickRow(RowState row) {
        AnimationSettings anim = crate.animation();

        // scroll step
        if (row.stepIndex < row.steps && tick >= row.nextStepTick) {
            // advance window
            row.window.remove(0);
            // Dropping index 0 and appending at the end shifts every item one position. On a
            // normal row the new item enters at the right edge.
            row.window.add(randomDisplayItem());

            row.stepIndex++;

            // stepTimes has steps + 1 entries and stepIndex here runs from 1 to steps, so the
            // clamp only guards against a shorter array.
            int nextDelay = row.stepTimes[Math.min(row.stepIndex, row.stepTimes.length - 1)];
            row.nextStepTick = tick + Math.max(1, nextDelay);

            renderRow(row);

            // stop-ready quick feedback (subtle)
            maybeTickFeedback(anim, row);
        }

        // time to stop row?
        if (!row.stopped && tick >= row.stopTick && row.stepIndex >= row.steps) {
            stopRow(row);
        }
    }

    private void stopRow(RowState row) {
        row.stopped = true;
        renderRowFinal(row);
        maybeLandFeedback(crate.animation(), row);
    }

    private void renderAll() {
        for (RowState row : rows) {
            renderRow(row);
        }
    }

    private void renderRow(RowState row) {
        int base = row.baseSlot;

        // If reversed, display window right-to-left so it feels like opposite scroll direction.
        if (!row.reversed) {
            for (int c = 0; c < ROW_WIDTH; c++) {
                // Clones are placed so that later changes to the window list's stacks or to the
                // inventory do not affect each other.
                inv.setItem(base + c, safeClone(row.window.get(c)));
            }
        } else {
            for (int c = 0; c < ROW_WIDTH; c++) {
                // Window index 0 is shown in the rightmost slot, so new items enter at the left
                // and the items appear to move right.
                inv.setItem(base + c, safeClone(row.window.get(ROW_WIDTH - 1 - c)));
            }
        }
    }

    private void renderRowFinal(RowState row) {
        int base = row.baseSlot;

        // A missing reward item shows as a barrier. The reward stack itself is cloned before it is
        // tagged.
        ItemStack winnerDisplay = decorateWinner(row.rewardItem == null ? new ItemStack(org.bukkit.Material.BARRIER) : row.rewardItem.clone());

        for (int c = 0; c < ROW_WIDTH; c++) {
            // Only the centre column, WIN_COL, shows the reward. The other eight slots get their
            // own copies of the rarity pane.
            if (c == WIN_COL) {
                inv.setItem(base + c, winnerDisplay);
            } else {
                // Small, readable backdrop that reinforces rarity. This is display-only.
                inv.setItem(base + c, row.rarityPane == null ? null : row.rarityPane.clone());
            }
        }
    }

    private ItemStack decorateWinner(ItemStack it) {
        if (it == null) return null;
        try {
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                // Marks the displayed copy with a byte value of 1 under the plugin's "winner" key.
                // Meta errors are ignored and the item is returned untagged.
                meta.getPersistentDataContainer().set(pluginKey("winner"), PersistentDataType.BYTE, (byte) 1);
                it.setItemMeta(meta);
            }
        } catch (Throwable ignored) {
        }
        return it;
    }

    private NamespacedKey pluginKey(String key) {
        return new NamespacedKey(plugin, key);
    }

    private ItemStack rarityPane(double chance) {
        org.bukkit.Material mat;
        // The chance is read as a percentage. For example, 4.5 gives red, 15 gives orange, 35
        // gives yellow, and 50 or more gives green.
        if (chance < 10.0) mat = org.bukkit.Material.RED_STAINED_GLASS_PANE;
        else if (chance < 20.0) mat = org.bukkit.Material.ORANGE_STAINED_GLASS_PANE;
        else if (chance < 50.0) mat = org.bukkit.Material.YELLOW_STAINED_GLASS_PANE;
        else mat = org.bukkit.Material.GREEN_STAINED_GLASS_PANE;

        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // A single-space name replaces the default pane name in the tooltip.
            BukkitCompat.setDisplayName(meta, Text.mm(" "));
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack randomDisplayItem() {
        // An empty or null pool, or a null entry, yields AIR, so the rows show empty slots rather
        // than failing.
        if (displayPool == null || displayPool.isEmpty()) {
            return new ItemStack(org.bukkit.Material.AIR);
        }
        ItemStack base = displayPool.get(ThreadLocalRandom.current().nextInt(displayPool.size()));
        if (base == null) return new ItemStack(org.bukkit.Material.AIR);
        return base.clone();
    }

    private ItemStack displayItemFor(CrateRewardPicker.PickedReward picked) {
        if (picked == null) return new ItemStack(org.bukkit.Material.BARRIER);
        // A real item reward is shown as itself. Rewards with no item, or with an AIR item, get a
        // generated icon for their actions.
        if (picked.item() != null && picked.item().getType() != org.bukkit.Material.AIR) {
            return picked.item().clone();
        }
        return actionOutcomeIcon(picked.actions(), picked.chance());
    }

    private ItemStack actionOutcomeIcon(List<LootAction> actions, double chance) {
        LootAction primary = null;
        ItemStack customIcon = null;
        if (actions != null) {
            // The first non-null action becomes primary, and the first non-null icon is taken even
            // if it comes from a later action. The loop stops once both are found.
            for (LootAction a : actions) {
                if (a == null) continue;
                if (primary == null) primary = a;
                if (customIcon == null) customIcon = a.icon();
                if (primary != null && customIcon != null) break;
            }
        }

        if (customIcon != null && !customIcon.getType().isAir()) {
            ItemStack icon = customIcon.clone();
            // The custom icon's amount is forced to 1 so the slot shows no stack count.
            icon.setAmount(1);
            return icon;
        }

        LootActionType type = primary == null ? null : primary.type();
        // When there are no actions, the primary type defaults to COMMAND_CONSOLE, so the icon is
        // a command block.
        org.bukkit.Material mat = switch (type == null ? LootActionType.COMMAND_CONSOLE : type) {
            case COMMAND_SELF, COMMAND_CONSOLE -> org.bukkit.Material.COMMAND_BLOCK;
            case SOUND -> org.bukkit.Material.NOTE_BLOCK;
            case PARTICLE -> org.bukkit.Material.FIREWORK_STAR;
        };

        ItemStack icon = new ItemStack(mat);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            String label = primary == null ? "Action" : primary.shortLabel();
            BukkitCompat.setDisplayName(meta, Text.mm("<gold>" + label + " Reward</gold>"));

            List<Component> lore = new ArrayList<>();
            lore.add(Text.mm("<gray>Non-item crate outcome"));
            lore.add(Text.mm("<gray>Chance: <white>" + formatChance(chance) + "%</white>"));
            if (actions != null && !actions.isEmpty()) {
                // A single action shows its summary. Otherwise the list size is shown, which
                // counts null entries too.
                if (actions.size() == 1 && primary != null) {
                    lore.add(Text.mm("<dark_gray>" + primary.summary()));
                } else {
                    lore.add(Text.mm("<dark_gray>Actions: " + actions.size()));
                }
            }
            BukkitCompat.setLore(meta, lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    private static String formatChance(double chance) {
        // The chance is clamped to 0..100. Whole values print without decimals, for example 25.0
        // as "25". Others are rounded to two places with a dot, for example 12.345 as "12.35",
        // whatever the server locale.
        double c = Math.max(0.0, Math.min(100.0, chance));
        if (Math.floor(c) == c) return String.valueOf((int) c);
        return String.format(Locale.US, "%.2f", c);
    }

    private static ItemStack safeClone(ItemStack it) {
        if (it == null) return null;
        return it.clone();
    }

    private static int[] buildStepTimes(int stopTick, int steps, int maxDelay, double power) {
        // push easing: bigger delays near the end
        // dt(i) ranges 1..maxDelay (1 is fastest)
        int[] times = new int[steps + 1];
        // Index 0 is never read, because tickRow looks up stepTimes only after incrementing
        // stepIndex.
        times[0] = 1;

        double p = Math.max(0.01, power);
        // The largest delay is at least 2 ticks, and a power below 0.01 becomes 0.01.
        int max = Math.max(2, maxDelay);

        // times[i] is delay after i-th step is reached.
        for (int i = 1; i < times.length; i++) {
            // The delay rises from 1 tick toward max along t^p. For example, with 15 steps, max 4
            // and p 2, step 1 gives round(1.004) = 1, step 8 gives round(1 + 0.284 * 3) = 2, and
            // step 15 gives 4.
            double t = (double) i / (times.length - 1); // 0..1
            double eased = Math.pow(t, p);
            int delay = (int) Math.round(1.0 + eased * (max - 1));
            times[i] = Math.max(1, delay);
        }

        return times;
    }

    // ------------------------------------------------------------
    // Feedback helpers
    // ------------------------------------------------------------

    private Location spinFxLocation() {
        // Effects sit 1.15 blocks above the crate block when one is known and enabled, otherwise
        // above the player's position.
        if (spinFeedbackAtBlockIfPresent && physicalOrigin != null) {
            return physicalOrigin.clone().add(0.0, 1.15, 0.0);
        }
        return player.getLocation().clone().add(0.0, 1.15, 0.0);
    }

    private void playSpinSound(Sound sound, float volume, float pitch) {
        if (sound == null) return;
        // The pitch is clamped to 0.01..2.0, so eased or cascaded pitches cannot fall outside the
        // range passed to playSound.
        float p = clamp(pitch, 0.01f, 2.0f);
        Location base = spinFxLocation();
        try { player.playSound(base, sound, volume, p); } catch (Throwable ignored) {}
        // The second copy at the player is only added when a block origin exists.
        if (spinAlsoAtPlayer && physicalOrigin != null) {
            try { player.playSound(player.getLocation(), sound, volume, p); } catch (Throwable ignored) {}
        }
    }

    private void spawnSpinParticle(org.bukkit.Particle particle, int count, double ox, double oy, double oz, double speed) {
        if (particle == null) return;
        Location base = spinFxLocation();
        try { base.getWorld().spawnParticle(particle, base, count, ox, oy, oz, speed); } catch (Throwable ignored) {}
        if (spinAlsoAtPlayer && physicalOrigin != null) {
            Location pl = player.getLocation().clone().add(0.0, 1.15, 0.0);
            try { pl.getWorld().spawnParticle(particle, pl, count, ox, oy, oz, speed); } catch (Throwable ignored) {}
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private void maybeTickFeedback(AnimationSettings anim, RowState row) {
        // Keep this subtle to avoid spam. Use theme sounds if configured.
        Sound sound = anim.tickSound();
        float volume = (float) plugin.getConfig().getDouble("crateSpin.sounds.tick.volume", 0.6);
        float basePitch = (float) plugin.getConfig().getDouble("crateSpin.sounds.tick.pitch", 1.4);

        // When enabled and the theme defines a tick sound, the theme's sound, volume and pitch all
        // replace the animation and config values together.
        if (spinUseRevealThemeSounds && crate.revealTheme() != null && crate.revealTheme().tickSound() != null) {
            sound = crate.revealTheme().tickSound();
            volume = crate.revealTheme().tickSoundVolume();
            basePitch = crate.revealTheme().tickSoundPitch();
        }

        if (sound != null) {
            float pitch = basePitch;
            if (spinPitchEasingEnabled) {
                // The pitch moves linearly from the fast to the slow factor as the row progresses.
                // For example, at step 15 of 30 with factors 1.20 and 0.65, the factor is 0.925
                // and a base pitch of 1.4 becomes 1.295.
                float p = row.steps <= 0 ? 0f : (row.stepIndex / (float) row.steps);
                float factor = spinPitchEasingFast + (spinPitchEasingSlow - spinPitchEasingFast) * p;
                pitch = basePitch * factor;
            }
            playSpinSound(sound, volume, pitch);
        }

        // particle (from animation if set, else reveal theme)
        org.bukkit.Particle part = anim.onTickParticle();
        // The animation's particle takes priority over the theme's first trail particle. If both
        // are null, no particle is spawned.
        if (part == null && crate.revealTheme() != null) {
            part = crate.revealTheme().trailParticleA();
        }
        if (part != null) {
            spawnSpinParticle(part, 2, 0.15, 0.12, 0.15, 0.01);
        }
    }

    private void maybeLandFeedback(AnimationSettings anim, RowState row) {
        Sound sound = anim.landSound();
        float volume = (float) plugin.getConfig().getDouble("crateSpin.sounds.land.volume", 0.95);
        float basePitch = (float) plugin.getConfig().getDouble("crateSpin.sounds.land.pitch", 1.0);

        if (spinUseRevealThemeSounds && crate.revealTheme() != null && crate.revealTheme().landSound() != null) {
            sound = crate.revealTheme().landSound();
            volume = crate.revealTheme().landSoundVolume();
            basePitch = crate.revealTheme().landSoundPitch();
        }

        // subtle cascade: each row lands slightly lower pitch
        float pitch = basePitch;
        float rowStep = (float) plugin.getConfig().getDouble("crateSpin.soundEasing.landPitchStepPerRow", 0.06);
        // For example, with a step of 0.06 and a base of 1.0, row 0 lands at 1.0 and row 2 at
        // 0.88. Large row indexes or steps are clamped to 0.01 by playSpinSound.
        pitch = basePitch * (1.0f - (row.index * rowStep));

        playSpinSound(sound, volume, pitch);

        org.bukkit.Particle part = anim.onLandParticle();
        if (part == null && crate.revealTheme() != null) {
            part = crate.revealTheme().landBurstParticle();
        }
        if (part != null) {
            // The land burst count comes from config on every call, with a default of 14.
            int count = plugin.getConfig().getInt("crateSpin.particles.land.count", 14);
            spawnSpinParticle(part, count, 0.35, 0.20, 0.35, 0.05);
        }
    }

    private void playWinFeedback() {
        Sound sound = crate.animation().winSound();
        float volume = (float) plugin.getConfig().getDouble("crateSpin.sounds.win.volume", 1.0);
        float pitch = (float) plugin.getConfig().getDouble("crateSpin.sounds.win.pitch", 1.1);
        // The theme's complete sound replaces the animation's win sound, volume and pitch only
        // when it is not null.
        if (spinUseRevealThemeSounds && crate.revealTheme() != null && crate.revealTheme().completeSound() != null) {
            sound = crate.revealTheme().completeSound();
            volume = crate.revealTheme().completeSoundVolume();
            pitch = crate.revealTheme().completeSoundPitch();
        }
        playSpinSound(sound, volume, pitch);

        org.bukkit.Particle part = crate.animation().onWinParticle();
        if (part == null && crate.revealTheme() != null) {
            part = crate.revealTheme().completeBurstParticle();
        }
        if (part != null) {
            int count = plugin.getConfig().getInt("crateSpin.particles.win.count", 22);
            spawnSpinParticle(part, count, 0.40, 0.28, 0.40, 0.08);
        }
    }

    // ------------------------------------------------------------
    // Internal row state
    // ------------------------------------------------------------

    private static final class RowState {
        final int index;
        final boolean reversed;
        final int baseSlot;
        final int stopTick;
        final int steps;
        final int[] stepTimes;
        final List<ItemStack> window;
        final ItemStack rewardItem;
        final double rewardChance;
        final ItemStack rarityPane;

        /**
         * stepIndex runs from 0 to steps, nextStepTick is the first tick allowed to step, and
         * stopped is set once by stopRow.
         */
        int stepIndex = 0;
        int nextStepTick = 1;
        boolean stopped = false;

        RowState(int index, boolean reversed, int baseSlot, int stopTick, int steps, int[] stepTimes,
                 List<ItemStack> window, ItemStack rewardItem, double rewardChance, ItemStack rarityPane) {
            this.index = index;
            this.reversed = reversed;
            this.baseSlot = baseSlot;
            this.stopTick = stopTick;
            this.steps = steps;
            this.stepTimes = stepTimes;
            this.window = window;
            this.rewardItem = rewardItem;
            this.rewardChance = rewardChance;
            this.rarityPane = rarityPane;
        }
    }

    private void grantRewardsNow() {
        // When the showcase service exists it handles the grant, including the callback, even
        // though its showcase was not used.
        if (showcaseService != null) {
            showcaseService.grantRewards(player, crate.id(), pickedRewards, globalActions, onRewardsGranted);
            return;
        }

        // Without the service, only entries that carry an item are given, as clones, and they are
        // dropped if the inventory is full.
        for (CrateRewardPicker.PickedReward r : pickedRewards) {
            if (r == null || r.item() == null) continue;
            GiveUtil.giveOrDrop(player, r.item().clone());
        }

        if (onRewardsGranted != null) {
            try {
                // The callback runs after the items are given. Its exceptions are swallowed so the
                // spin still ends.
                onRewardsGranted.run();
            } catch (Throwable ignored) {
            }
        }
    }

    private void tickBlockFx() {
        if (physicalOrigin == null) return;
        if (!plugin.getConfig().getBoolean("crateBlocks.openFx.enabled", true)) return;

        // Player must still be online
        if (!player.isOnline()) return;

        int every = Math.max(1, plugin.getConfig().getInt("crateBlocks.openFx.everyTicks", 2));
        // The block effects run only on ticks that are multiples of everyTicks, which is at least
        // 1.
        if ((tick % every) != 0) return;

        Location base = physicalOrigin.clone();
        if (base.getWorld() == null) return;

        double radius = plugin.getConfig().getDouble("crateBlocks.openFx.radius", 0.85);
        double y = plugin.getConfig().getDouble("crateBlocks.openFx.y", 0.90);
        int points = Math.max(1, plugin.getConfig().getInt("crateBlocks.openFx.pointsPerTick", 2));
        int count = Math.max(1, plugin.getConfig().getInt("crateBlocks.openFx.particleCount", 1));
        double speed = plugin.getConfig().getDouble("crateBlocks.openFx.particleSpeed", 0.0);

        // Particle selection: prefer reveal theme if present, fallback to END_ROD.
        org.bukkit.Particle a = null;
        org.bukkit.Particle b = null;
        try {
            boolean useTheme = plugin.getConfig().getBoolean("crateBlocks.openFx.useRevealThemeParticles", true);
            if (useTheme && crate.revealTheme() != null) {
                a = crate.revealTheme().trailParticleA();
                b = crate.revealTheme().trailParticleB();
            }
        } catch (Throwable ignored) {
        }
        // The theme particles are used as given. END_ROD is used only when neither theme particle
        // is set.
        if (a == null && b == null) {
            a = org.bukkit.Particle.END_ROD;
        }

        // Slow circular orbit
        double baseAngle = tick * 0.32;
        for (int i = 0; i < points; i++) {
            double ang = baseAngle + (Math.PI * 2.0) * ((double) i / points);
            double x = Math.cos(ang) * radius;
            double z = Math.sin(ang) * radius;
            double yWave = Math.sin((tick + i * 6) * 0.18) * 0.08;

            Location at = base.clone().add(x, y + yWave, z);
            try {
                if (a != null) at.getWorld().spawnParticle(a, at, count, 0.01, 0.01, 0.01, speed);
            } catch (Throwable ignored) {
            }
            try {
                // The second particle uses half the count, with a minimum of 1.
                if (b != null) at.getWorld().spawnParticle(b, at, Math.max(1, count / 2), 0.01, 0.01, 0.01, speed);
            } catch (Throwable ignored) {
            }
        }

        // Optional: tiny "pop" reward item that travels to the player (purely cosmetic)
        if (plugin.getConfig().getBoolean("crateBlocks.openFx.popItem.enabled", true)) {
            int popEvery = Math.max(5, plugin.getConfig().getInt("crateBlocks.openFx.popItem.everyTicks", 18));
            double popChance = Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("crateBlocks.openFx.popItem.chance", 0.35)));
            // Popping only happens on ticks that also passed the everyTicks check above. For
            // example, with everyTicks 4 and popItem.everyTicks 18, pops can occur only on
            // multiples of 36, each with the configured chance.
            if ((tick % popEvery) == 0 && ThreadLocalRandom.current().nextDouble() < popChance) {
                spawnPopItemDisplay();
            }
        }
    }

    private void spawnPopItemDisplay() {
        if (physicalOrigin == null) return;
        if (!player.isOnline()) return;
        if (physicalOrigin.getWorld() == null) return;

        ItemStack it = randomDisplayItem();
        // AIR returned from an empty pool means no display entity is spawned.
        if (it == null || it.getType() == Material.AIR) return;

        Location start = physicalOrigin.clone().add(0.0, 1.05, 0.0);
        // The target is taken once at spawn time, so the item flies to where the player stood
        // then.
        Location end = player.getLocation().add(0.0, 1.25, 0.0);

        // Display entity spawn
        ItemDisplay d;
        try {
            d = start.getWorld().spawn(start, ItemDisplay.class);
        } catch (Throwable t) {
            return;
        }
        try {
            d.setItemStack(it);
            d.setBillboard(Display.Billboard.CENTER);
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(1);
        } catch (Throwable ignored) {
        }

        int life = Math.max(8, plugin.getConfig().getInt("crateBlocks.openFx.popItem.lifeTicks", 14));
        Vector delta = end.toVector().subtract(start.toVector());

        // Move it via small teleports every tick.
        final int[] popTaskId = new int[]{-1};
        // Single-element arrays let the lambda update its age and cancel its own task id. Each pop
        // runs its own task, separate from the spin task.
        final int[] age = new int[]{0};
        popTaskId[0] = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            try {
                if (d.isDead() || !player.isOnline()) {
                    try { d.remove(); } catch (Throwable ignored) {}
                    Bukkit.getScheduler().cancelTask(popTaskId[0]);
                    return;
                }
                age[0]++;
                // The motion eases out. For example, with a life of 14 at age 7, t is 0.5, so the
                // item has covered 1 - 0.5^2.25 ≈ 0.79 of the path and sits at the arc's peak of
                // 0.45 above it.
                double t1 = Math.min(1.0, age[0] / (double) life);
                // easing
                double e1 = 1.0 - Math.pow(1.0 - t1, 2.25);

                Vector cur = start.toVector().add(delta.clone().multiply(e1));
                // small arc
                double arc = Math.sin(t1 * Math.PI) * 0.45;
                Location loc = new Location(start.getWorld(), cur.getX(), cur.getY() + arc, cur.getZ());
                try { d.teleport(loc); } catch (Throwable ignored) {}

                // Small sparkle trail
                try {
                    org.bukkit.Particle trail = null;
                    if (crate.revealTheme() != null) {
                        trail = crate.revealTheme().trailParticleA();
                        if (trail == null) trail = crate.revealTheme().trailParticleB();
                    }
                    if (trail == null) trail = org.bukkit.Particle.CRIT;
                    loc.getWorld().spawnParticle(trail, loc, 1, 0.02, 0.02, 0.02, 0.0);
                } catch (Throwable ignored) {}

                // The entity is removed and the task cancelled once its life, at least 8 ticks, is
                // used up, or earlier if the entity dies or the player leaves.
                if (age[0] >= life) {
                    try { d.remove(); } catch (Throwable ignored) {}
                    Bukkit.getScheduler().cancelTask(popTaskId[0]);
                }
            } catch (Throwable ignored) {
                try { d.remove(); } catch (Throwable ignored2) {}
                Bukkit.getScheduler().cancelTask(popTaskId[0]);
            }
        }, 1L, 1L);
    }

    private void tickTitle() {
        if (titleFrames == null || titleFrames.isEmpty()) return;
        if ((tick % titleFrameTicks) != 0) return;

        // For example, with titleFrameTicks 4 and 2 frames, tick 4 shows frame 1 and tick 8 shows
        // frame 0.
        int frame = (tick / titleFrameTicks) % titleFrames.size();
        Component title = titleFrames.get(frame);

        // Try once to see whether the open-inventory title API exists.
        if (!titleAttempted) {
            titleAttempted = true;
            // The first attempt both probes support and sets the title. A failed first attempt,
            // such as a different top view, disables title updates for good.
            titleSupported = trySetTitle(title);
        }
        if (titleSupported) {
            trySetTitle(title);
            return;
        }

        // Fallback: show an animated action bar message instead.
        // This keeps the experience "alive" without depending on the missing title API.
        try {
            BukkitCompat.sendActionBar(player, title);
        } catch (Throwable ignored) {
        }
    }

    private boolean trySetTitle(Component title) {
        try {
            InventoryView view = player.getOpenInventory();
            if (view == null) return false;

            // Ensure view top inventory matches
            if (!view.getTopInventory().equals(inv)) return false;

            // setTitle(Component) is looked up by reflection on the view's runtime class, so
            // servers without it fall back to false instead of failing.
            Method m = view.getClass().getMethod("setTitle", Component.class);
            m.invoke(view, title);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private List<Component> buildTitleFrames(CrateDefinition crate, int tier) {
        String id = crate.id();
        String name = crate.displayNameOrId();

        // Placeholders id, tier, name and crate_name are handed to the message list lookup.
        List<String> raw = messages == null
                ? List.of()
                : messages.rawList("gui.crate.titleFrames", Messages.ph(
                "id", id,
                "tier", tier,
                "name", name,
                "crate_name", name
        ));

        if (raw == null || raw.isEmpty()) {
            // Simple MiniMessage animation fallback.
            // We alternate gradient direction to create a "shimmer" effect.
            raw = List.of(
                    "<gradient:#ffcc00:#ffffff><bold>Opening</bold></gradient> <white>%name%</white> <dark_gray>></dark_gray> <gray>Tier %tier%</gray>",
                    "<gradient:#ffffff:#ffcc00><bold>Opening</bold></gradient> <white>%name%</white> <dark_gray>></dark_gray> <gray>Tier %tier%</gray>"
            );
            // The fallback frames fill in the same placeholders with plain string replacement.
            raw = raw.stream().map(s -> s
                    .replace("%id%", id)
                    .replace("%name%", name)
                    .replace("%crate_name%", name)
                    .replace("%tier%", String.valueOf(tier))
            ).toList();
        }

        List<Component> out = new ArrayList<>();
        for (String s : raw) {
            // Null strings are skipped, so a list holding only nulls yields no frames, and the
            // fixed title is used instead.
            if (s == null) continue;
            out.add(Text.mm(s));
        }
        return out;
    }
}
