/*
 * Keeps a table of crate definitions loaded from a repository and lets either a crate or a kit be
 * opened, with every lookup trying the crate table first and the kit manager second. Both kinds
 * are turned into a private OpenSpec carrying id, name, tier, permission, cooldown and loot root.
 * Opening runs permission, then per-player cooldown, then a tier check against the root's reward
 * entries, then rolls rewards through the picker and hands them to a spin GUI together with a
 * Runnable that records the cooldown. The class also builds and hands out crate items, key items
 * and placeable block items tagged with persistent-data keys, and serves a throttled preview of a
 * crate's loot.
 */
package com.priveza.kits.crates;

import com.priveza.kits.actions.ActionExecutor;
import com.priveza.kits.actions.LootAction;
import com.priveza.kits.cooldowns.CooldownStore;
import com.priveza.kits.cooldowns.PermissionCooldowns;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.engine.PickMode;
import com.priveza.kits.gui.CrateSpinGui;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.crates.CratePreviewGui;
import com.priveza.kits.kits.ContainerKitDefinition;
import com.priveza.kits.kits.InventoryKitDefinition;
import com.priveza.kits.kits.InventoryLayout;
import com.priveza.kits.kits.KitDefinition;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.kits.KitMenuStore;
import com.priveza.kits.kits.SlotItem;
import com.priveza.kits.kits.SlotItemType;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.GiveUtil;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;
import com.priveza.kits.util.TimeUtil;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Holds crates and handles opening.
 *
 * Kits can be opened as crates as well.
 */
public final class CrateManager {

    private final Plugin plugin;
    private final CrateRepository repository;
    private final GuiManager guiManager;
    private final KitManager kitManager;
    /**
     * Read directly for the cooldown check before an open; writes happen only through the Runnable
     * built in buildCooldownCompletion.
     */
    private final CooldownStore cooldownStore;

    /**
     * Supplied by the caller rather than created here; buildCrateItem stamps the id under it
     * exactly as passed, without lower-casing.
     */
    private final NamespacedKey crateIdKey;
    private final NamespacedKey crateKeyIdKey;
    private final NamespacedKey crateBlockIdKey;
    /**
     * Legacy byte flag written next to the uses key: 1 when uses is negative (unlimited), else 0.
     * It is read only when an item has no uses key.
     */
    private final NamespacedKey crateBlockPersistentKey;
    private final NamespacedKey crateBlockUsesKey; // Int: -1=unlimited, 1=single, N=multi

    private final CrateExtrasStore extrasStore;
    private final CrateBlockStore blockStore;
    private final Messages messages;
    /**
     * Reloaded from disk each time a kit's display name or reveal effect is needed, so edits to
     * the menu file show on the next open or item build without a full reload.
     */
    private final KitMenuStore kitMenuStore;

    /**
     * May be null; the global-actions-only path checks it and runs actions directly when it is
     * absent.
     */
    private final CrateRewardShowcaseService showcaseService;

    /**
     * Built once in the constructor from the engine settings; reload() does not rebuild it, so
     * changed attempt or depth limits need a new manager.
     */
    private final CrateRewardPicker rewardPicker;

    /**
     * Keyed by lower-cased crate id; getCrate lower-cases lookups too, so ids are case-insensitive
     * while each definition keeps its own casing.
     */
    private final Map<String, CrateDefinition> crates = new ConcurrentHashMap<>();

    /**
     * Last accepted preview-open time per player in epoch milliseconds, read and written only by
     * consumePreviewOpenToken.
     */
    private final Map<UUID, Long> previewOpenedAt = new ConcurrentHashMap<>();

    /**
     * Creates the remaining persistent-data keys under the plugin's namespace and loads the extras
     * and block stores at once; the crate table stays empty until reload() is called.
     */
    public CrateManager(Plugin plugin, CrateRepository repository, GuiManager guiManager, KitManager kitManager, CooldownStore cooldownStore, NamespacedKey crateIdKey, Messages messages, CrateRewardShowcaseService showcaseService) {
        this.plugin = plugin;
        this.repository = repository;
        this.guiManager = guiManager;
        this.kitManager = kitManager;
        this.cooldownStore = cooldownStore;
        this.crateIdKey = crateIdKey;
        this.messages = messages;
        this.showcaseService = showcaseService;

        this.crateKeyIdKey = new NamespacedKey(plugin, "crate_key_id");
        this.crateBlockIdKey = new NamespacedKey(plugin, "crate_block_id");
        this.crateBlockPersistentKey = new NamespacedKey(plugin, "crate_block_persistent");
        this.crateBlockUsesKey = new NamespacedKey(plugin, "crate_block_uses");

        this.extrasStore = new CrateExtrasStore(new File(plugin.getDataFolder(), "data/crate-extras.yml"));
        this.extrasStore.reload();
        this.blockStore = new CrateBlockStore(new File(plugin.getDataFolder(), "data/crate-blocks.yml"));
        this.blockStore.reload();

        // Initialize kit menu store for crate opening
        this.kitMenuStore = new KitMenuStore(new File(plugin.getDataFolder(), "data/kit-menu.yml"));

        // maxAttempts has a floor of 10,000, so a configured 500 becomes 10,000 while 20,000 stays
        // 20,000; maxDepth is passed through unclamped.
        int maxAttempts = Math.max(10_000, plugin.getConfig().getInt("engine.maxAttempts", 10_000));
        int maxDepth = plugin.getConfig().getInt("engine.maxDepth", 1);
        this.rewardPicker = new CrateRewardPicker(maxAttempts, maxDepth);
    }

    /**
     * Reads the configured default reveal style with ORBIT passed as the fallback argument;
     * createCrate, previews and both open paths call it.
     */
    private RevealStyle defaultRevealStyle() {
        return RevealStyle.parse(plugin.getConfig().getString("crateReveal.defaultStyle"), RevealStyle.ORBIT);
    }

    private RevealTheme defaultRevealTheme() {
        return RevealTheme.parse(plugin.getConfig().getString("crateReveal.defaultTheme"), RevealTheme.DEFAULT);
    }

    /**
     * Clears the table first so crates deleted from the repository disappear, then refills it and
     * reloads the extras and block stores.
     */
    public void reload() {
        crates.clear();
        crates.putAll(repository.loadAll());
        extrasStore.reload();
        blockStore.reload();
        plugin.getLogger().info("[KitsCratesPlus] Loaded " + crates.size() + " crate(s). ");
    }

    public CrateExtrasStore extrasStore() {
        return extrasStore;
    }

    public CrateBlockStore blockStore() {
        return blockStore;
    }

    /**
     * Crate ids only, as the lower-cased map keys, in a read-only view that follows later changes
     * to the table.
     */
    public Set<String> getCrateIds() {
        return Collections.unmodifiableSet(crates.keySet());
    }

    /**
     * Union of crate ids and kit ids in a new mutable set; an id used by both appears once, and
     * the open paths resolve such an id to the crate.
     */
    public Set<String> getOpenableIds() {
        Set<String> out = new HashSet<>();
        out.addAll(crates.keySet());
        if (kitManager != null) {
            out.addAll(kitManager.getKitIds());
        }
        return out;
    }

    /**
     * Null-safe; lower-cases with the default locale, the same way createCrate, saveCrate and
     * deleteCrate build keys.
     */
    public CrateDefinition getCrate(String id) {
        return id == null ? null : crates.get(id.toLowerCase());
    }

    /**
     * Refuses null, blank or already-used ids. The tier is clamped into 1..6 (0 becomes 1, 9
     * becomes 6), and the crate starts with a permission derived from its lower-cased id, zero
     * cooldown, no overrides, default animation and an empty PICK_N root that picks one entry.
     */
    public boolean createCrate(String id, int tier) {
        if (id == null || id.isBlank()) return false;
        String key = id.toLowerCase();
        if (crates.containsKey(key)) return false;
        int clampedTier = Math.min(6, Math.max(1, tier));

        CrateDefinition crate = new CrateDefinition(
                id,
                clampedTier,
                "priveza.crates.use." + key,
                0L,
                Map.of(),
                new LootNode(PickMode.PICK_N, 1, false, List.of()),
                AnimationSettings.defaults(),
                defaultRevealStyle(),
                defaultRevealTheme()
        );
        // Saving before inserting means an exception from the repository leaves the in-memory
        // table unchanged.
        repository.save(crate);
        crates.put(key, crate);
        return true;
    }

    /**
     * Writes through to the repository and replaces any cached definition with the same
     * lower-cased id; null is ignored.
     */
    public void saveCrate(CrateDefinition crate) {
        if (crate == null) return;
        repository.save(crate);
        crates.put(crate.id().toLowerCase(), crate);
    }

    /**
     * The cached entry is removed even when the repository reports failure, so the return value
     * reflects only the stored delete.
     */
    public boolean deleteCrate(String id) {
        if (id == null) return false;
        boolean ok = repository.delete(id);
        crates.remove(id.toLowerCase());
        return ok;
    }

    /**
     * Open with no world position; bypass skips both the permission check and the cooldown check
     * and record in openCrateInternal.
     */
    public boolean openCrate(CommandSender opener, Player target, String id, boolean bypass) {
        return openCrateInternal(opener, target, id, bypass, null);
    }

    /**
     * Open a preview-only view of a crate/kit (no rolls, no crate cooldowns).
     */
    public boolean openPreview(Player player, String id) {
        // The throttle token is consumed last, after the global switch, id lookup, root,
        // permission and per-crate switch, so a request refused for any earlier reason does not
        // start the throttle window.
        if (player == null || id == null || id.isBlank()) return false;

        // Off by default; the message is sent only when the messages file defines the key,
        // otherwise the refusal is silent.
        if (!plugin.getConfig().getBoolean("cratePreview.enabled", false)) {
            if (messages != null && messages.has("crate.previewDisabled")) {
                messages.send(player, "crate.previewDisabled");
            }
            return false;
        }

        PreviewSpec spec = resolvePreviewSpec(id);
        if (spec == null) {
            if (messages != null) messages.send(player, "crate.unknown", Messages.ph("id", id));
            return false;
        }
        // A kit that is neither a container kit nor an inventory kit, or an inventory kit without
        // a layout, resolves to a null root and is reported as not configured.
        if (spec.root == null) {
            if (messages != null) messages.send(player, "crate.notConfigured", Messages.ph("id", spec.displayNameOrId()));
            return false;
        }

        // Permission gating (reuse existing permission conventions)
        OpenSpec permSpec = new OpenSpec(spec.id, spec.displayName, 1, spec.permission, 0L, Map.of(), spec.id.toLowerCase(Locale.ROOT), spec.root,
                AnimationSettings.defaults(), defaultRevealStyle(), defaultRevealTheme());
        // hasPermissionToOpen reads only the id and permission of this spec; the tier, cooldown
        // and reveal values built above are not used by it.
        if (!hasPermissionToOpen(player, permSpec)) {
            if (messages != null) messages.send(player, "crate.noPermissionUse", Messages.ph("id", spec.displayNameOrId()));
            return false;
        }

        boolean enabledByDefault = plugin.getConfig().getBoolean("cratePreview.perCrateDefaultEnabled", false);
        // enabledByDefault is handed to the extras store as the default for this crate's preview
        // flag.
        if (!extrasStore.previewEnabled(spec.id(), enabledByDefault)) {
            // Prefers the crate-specific message, falls back to the generic disabled one, and
            // stays silent when neither key exists.
            if (messages != null && messages.has("crate.previewNotEnabledForCrate")) {
                messages.send(player, "crate.previewNotEnabledForCrate", Messages.ph("id", spec.displayNameOrId()));
            } else if (messages != null && messages.has("crate.previewDisabled")) {
                messages.send(player, "crate.previewDisabled");
            }
            return false;
        }

        if (!consumePreviewOpenToken(player)) {
            // Silent while the preview open cooldown is active.
            return false;
        }

        // The GUI gets the loot root itself rather than a roll, with action entries shown unless
        // the config turns them off.
        boolean showActions = plugin.getConfig().getBoolean("cratePreview.showActions", true);
        guiManager.open(player, new CratePreviewGui(plugin, spec.displayNameOrId(), spec.root, showActions));
        return true;
    }

    /**
     * Same as openCrate, plus the world position the crate was opened from, which is cloned and
     * passed to the spin GUI as its anchor.
     */
    public boolean openCrateAtLocation(CommandSender opener, Player target, String id, boolean bypass, Location physicalOrigin) {
        return openCrateInternal(opener, target, id, bypass, physicalOrigin);
    }

    /**
     * Resolves the id to a crate, else a kit, builds an OpenSpec and then runs its gates in order:
     * permission, cooldown, root present, tier feasibility, roll. Rewards are picked before any
     * GUI opens, so the animation reveals a result already decided. Returns true once a GUI opens
     * or global-only actions are granted, false on any refusal.
     */
    private boolean openCrateInternal(CommandSender opener, Player target, String id, boolean bypassPermission, Location physicalOrigin) {
        if (target == null || id == null || id.isBlank()) return false;

        CrateDefinition crate = getCrate(id);
        // The kit manager is asked only when no crate matches, so a crate hides a kit with the
        // same id.
        KitDefinition kit = (crate == null && kitManager != null) ? kitManager.getKit(id) : null;

        if (crate == null && kit == null) {
            if (opener != null) messages.send(opener, "crate.unknown", Messages.ph("id", id));
            return false;
        }

        RevealStyle defaultStyle = defaultRevealStyle();
        RevealTheme defaultTheme = defaultRevealTheme();

        // Kits get a tier derived from their root, a bare-id cooldown key and default animation;
        // crates keep their stored values, with the config reveal style and theme as fallbacks.
        OpenSpec spec = (crate != null)
                ? OpenSpec.fromCrate(crate, defaultStyle, defaultTheme)
                : OpenSpec.fromKit(kit, plugin.getConfig().getInt("engine.maxDepth", 1), defaultStyle, defaultTheme);

        // Kit menu overrides are keyed by KIT id.
        if (crate == null && kit != null) {
            // Reloads the kit menu file on every kit open; any failure is swallowed and the open
            // goes on with whatever the store holds.
            try { kitMenuStore.reload(); } catch (Exception ignored) {}
            String kitDisplayName = kitMenuStore.getName(kit.id());
            if (kitDisplayName != null && !kitDisplayName.isBlank()) {
                // OpenSpec fields are final, so changing the display name means building a new
                // spec with every other field copied.
                spec = new OpenSpec(spec.displayId, kitDisplayName, spec.tier, spec.permission, spec.cooldownSeconds,
                        spec.cooldownOverrides, spec.cooldownKey, spec.root, spec.animation, spec.revealStyle, spec.revealTheme);
            }

            // A per-kit reveal effect from the menu store replaces style and theme together.
            RevealEffect eff = kitMenuStore.getCrateRevealEffect(kit.id());
            if (eff != null) {
                spec = new OpenSpec(spec.displayId, spec.displayName, spec.tier, spec.permission, spec.cooldownSeconds,
                        spec.cooldownOverrides, spec.cooldownKey, spec.root, spec.animation, eff.style(), eff.theme());
            }
        }

        // Permission check
        if (!bypassPermission && !hasPermissionToOpen(target, spec)) {
            // The refusal goes to the target, not the opener, even when the console or another
            // player started the open.
            messages.send(target, "crate.noPermissionUse", Messages.ph("id", spec.displayNameOrId()));
            return false;
        }

        // Cooldown check (best-effort)
        boolean self = (opener instanceof Player p) && p.getUniqueId().equals(target.getUniqueId());
        // Cooldowns apply only when the target opens for themselves without bypass; opens by the
        // console or for another player neither check nor record one, matching the null returned
        // by buildCooldownCompletion in the same cases.
        if (!bypassPermission && self) {
            // Permission-based overrides can change the base value; an effective cooldown of zero
            // or less skips the check.
            long cooldown = effectiveCooldownSeconds(target, spec.cooldownSeconds, spec.cooldownOverrides);
            if (cooldown > 0) {
                OptionalLong last = cooldownStore.getLastUsedEpochSeconds(target.getUniqueId(), spec.cooldownKey);
                if (last.isPresent()) {
                    // With a 3600-second cooldown and a last use 1000 seconds ago, remaining is
                    // 2600 and the open is refused; a last use 4000 seconds ago gives -400 and the
                    // open goes on.
                    long elapsed = Instant.now().getEpochSecond() - last.getAsLong();
                    long remaining = cooldown - elapsed;
                    if (remaining > 0) {
                        messages.send(target, "crate.cooldown", Messages.ph(
                                "id", spec.displayNameOrId(),
                                "remaining", TimeUtil.formatDuration(remaining)
                        ));
                        return false;
                    }
                }
            }
        }

        // Pick rewards first, then animate
        if (spec.root == null) {
            // Reached for kits whose type gives no loot root and for crates stored without one.
            messages.send(target, "crate.notConfigured", Messages.ph("id", spec.displayNameOrId()));
            return false;
        }

        // A stored crate tier is used as loaded, so it is clamped again here; the tier is also the
        // number of rewards the roll must produce.
        int tier = Math.min(6, Math.max(1, spec.tier));

        int rootRewardCount = countRootRewardEntries(spec.root);
        // Without duplicates the picker cannot return more distinct root entries than exist, so
        // tier 4 against 3 eligible entries is refused up front. A root with zero counted entries
        // skips this check and is left to the picker.
        if (!spec.root.allowDuplicates() && rootRewardCount > 0 && tier > rootRewardCount) {
            messages.send(target, "crate.misconfiguredTier", Messages.ph(
                    "id", spec.displayNameOrId(),
                    "tier", String.valueOf(tier),
                    "max", String.valueOf(rootRewardCount)
            ));
            plugin.getLogger().warning("[KitsCratesPlus] Crate '" + spec.displayId + "' tier=" + tier + " cannot roll because it only has "
                    + rootRewardCount + " unique reward entry/entries (duplicates disabled).");
            return false;
        }
        // Rewards and global actions come back as separate lists; both are copied into new
        // ArrayLists for the GUI and grant paths.
        CrateRewardPicker.PickResult picked = rewardPicker.pickRewards(spec.root, tier);
        List<CrateRewardPicker.PickedReward> rewards = new ArrayList<>(picked.rewards());
        List<LootAction> globalActions = new ArrayList<>(picked.globalActions());

        if (rewards.size() < tier) {
            // Special-case: global-only rolls can validly produce ZERO rewards.
            // Only treat this as a misconfig when we couldn't produce ANY grants/actions.
            if (rewards.isEmpty() && !globalActions.isEmpty()) {
                // Apply actions immediately (global only).
                Runnable markCooldown = buildCooldownCompletion(target, self, bypassPermission, spec);
                // With a showcase service the grant and the cooldown Runnable go through it;
                // without one the actions run directly with crate and id placeholders and the
                // cooldown is recorded right after.
                if (showcaseService != null) {
                    showcaseService.grantRewards(target, spec.displayId, List.of(), globalActions, markCooldown);
                } else {
                    ActionExecutor.executeAll(target, globalActions, Map.of("crate", spec.displayId, "id", spec.displayId));
                    if (markCooldown != null) markCooldown.run();
                }
                return true;
            }

            // A partial roll, such as 2 rewards for tier 3, is refused as a whole: nothing is
            // granted and no cooldown is recorded.
            messages.send(target, "crate.rollFailed", Messages.ph(
                    "id", spec.displayNameOrId(),
                    "tier", tier,
                    "rolled", rewards.size()
            ));
            plugin.getLogger().warning("[KitsCratesPlus] Open '" + spec.displayId + "' failed to roll " + tier + " reward(s). Rolled=" + rewards.size());
            return false;
        }

        // Build display pool: prefer a broad list of possible drops for visual polish.
        List<ItemStack> displayPool = buildDisplayPool(spec.root);
        // Three fallbacks for the spin's icons: every item and action in the root up to the
        // configured depth, then the rolled rewards, then a single command block, so the pool is
        // never empty.
        if (displayPool.isEmpty()) {
            displayPool = fallbackDisplayPool(rewards);
        }
        if (displayPool.isEmpty()) {
            displayPool = List.of(new ItemStack(Material.COMMAND_BLOCK));
        }

            // Built only for the GUI and never saved or cached; it carries the clamped tier, the
            // effective reveal style and theme and the resolved display name, so kits and renamed
            // kits render like crates.
            CrateDefinition viewCrate = new CrateDefinition(
                spec.displayId,
                tier,
                spec.permission,
                spec.cooldownSeconds,
                spec.cooldownOverrides,
                spec.root,
                spec.animation,
                spec.revealStyle,
                spec.revealTheme,
                spec.displayName
            );

        // The anchor stays null for command opens and for locations with no world; the location is
        // cloned so the GUI works on its own copy.
        Location anchor = null;
        if (physicalOrigin != null && physicalOrigin.getWorld() != null) {
            anchor = physicalOrigin.clone();
        }

        // The cooldown Runnable is handed to the GUI instead of being run here, so on this path
        // the method itself records no cooldown.
        CrateSpinGui gui = new CrateSpinGui(
                plugin,
                viewCrate,
                target,
                rewards,
                globalActions,
                displayPool,
                messages,
                showcaseService,
                anchor,
                buildCooldownCompletion(target, self, bypassPermission, spec)
        );
        guiManager.open(target, gui);
        return true;
    }

    /**
     * Runs as a self-open, so permission and cooldown both apply, and removes one item from the
     * given stack only after success; the stack is changed in place, so the effect depends on it
     * being the stack the player holds.
     */
    public boolean openCrateFromItem(Player player, String crateId, ItemStack itemInHand) {
        boolean ok = openCrate(player, player, crateId, false);
        if (!ok) return false;

        if (itemInHand != null && itemInHand.getAmount() > 0) {
            itemInHand.setAmount(itemInHand.getAmount() - 1);
        }
        return true;
    }

    /**
     * Checks that the id names a crate or kit, builds one template item and gives clones split by
     * the material's max stack size; amounts below 1 become 1. For example 150 with a max of 64
     * goes out as 64, 64 and 22, each through GiveUtil.giveOrDrop.
     */
    public boolean giveCrateItem(CommandSender sender, Player target, String id, int amount) {
        if (target == null || id == null) return false;

        CrateDefinition crate = getCrate(id);
        KitDefinition kit = (crate == null && kitManager != null) ? kitManager.getKit(id) : null;

        if (crate == null && kit == null) {
            if (sender != null) messages.send(sender, "crate.unknown", Messages.ph("id", id));
            return false;
        }

        ItemStack base = buildCrateItem(id);
        int remaining = Math.max(1, amount);
        while (remaining > 0) {
            ItemStack stack = base.clone();
            int give = Math.min(remaining, stack.getMaxStackSize());
            stack.setAmount(give);
            GiveUtil.giveOrDrop(target, stack);
            remaining -= give;
        }
        return true;
    }

    /**
     * Builds the crate item from config: material with CHEST as fallback, name and optional lore
     * with %id%, %crate_name% and %name% substituted and parsed by Text.mm, and the id tagged
     * under crateIdKey.
     */
    public ItemStack buildCrateItem(String id) {
        String crateName = resolveCrateName(id);

        String matName = plugin.getConfig().getString("crateItem.material", "CHEST");
        Material mat;
        try {
            // Material names are matched case-insensitively after trimming, so " chest " resolves
            // to CHEST; unknown names fall back to CHEST.
            mat = Material.valueOf(matName.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            mat = Material.CHEST;
        }

        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String display = plugin.getConfig().getString("crateItem.displayName", "<gold><bold>Crate</bold></gold> <dark_gray>»</dark_gray> <white>%id%</white>")
                    .replace("%id%", id)
                    .replace("%crate_name%", crateName)
                    .replace("%name%", crateName);
            BukkitCompat.setDisplayName(meta, Text.mm(display));

            // Best-effort set lore
            List<String> loreRaw = plugin.getConfig().getStringList("crateItem.lore");
            if (loreRaw != null && !loreRaw.isEmpty()) {
                // Null lore lines become empty strings before parsing, so they are kept as blank
                // lines.
                BukkitCompat.setLore(meta, loreRaw.stream()
                        .map(s -> s == null ? "" : s
                                .replace("%id%", id)
                                .replace("%crate_name%", crateName)
                                .replace("%name%", crateName))
                        .map(Text::mm)
                        .toList());
            }

            // The id is stored under the caller-supplied crateIdKey; getCrateKeyId and
            // getCrateBlockId read other keys and do not see this tag.
            meta.getPersistentDataContainer().set(crateIdKey, PersistentDataType.STRING, id);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Give a physical key item that can open a specific crate id.
     * The item stores the crate id in its key-id tag.
     */
    public boolean giveCrateKey(CommandSender sender, Player target, String id, int amount) {
        // Same lookup and stack splitting as giveCrateItem, with the template built by
        // buildCrateKeyItem.
        if (target == null || id == null) return false;

        CrateDefinition crate = getCrate(id);
        KitDefinition kit = (crate == null && kitManager != null) ? kitManager.getKit(id) : null;
        if (crate == null && kit == null) {
            if (sender != null && messages != null) messages.send(sender, "crate.unknown", Messages.ph("id", id));
            return false;
        }

        ItemStack base = buildCrateKeyItem(id);
        int remaining = Math.max(1, amount);
        while (remaining > 0) {
            ItemStack stack = base.clone();
            int give = Math.min(remaining, stack.getMaxStackSize());
            stack.setAmount(give);
            GiveUtil.giveOrDrop(target, stack);
            remaining -= give;
        }
        return true;
    }

    /**
     * A per-crate key item is cloned so the stored template is left unchanged; otherwise one is
     * built from config. Either way the lower-cased id is tagged, so a key made for "Vote" reads
     * back as "vote".
     */
    public ItemStack buildCrateKeyItem(String id) {
        // Per-crate override stored in crate-extras.yml.
        ItemStack override = extrasStore.keyItem(id);
        ItemStack item = (override != null) ? override.clone() : buildKeyFromConfig(id);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(crateKeyIdKey, PersistentDataType.STRING, id.toLowerCase());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Returns null for a null stack, an item without meta, or an item without the key tag.
     */
    public String getCrateKeyId(ItemStack stack) {
        if (stack == null) return null;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(crateKeyIdKey, PersistentDataType.STRING);
    }

    /**
     * Give a placeable crate-block item (PDC-stamped).
     *
     * @param id Crate/kit ID
     * @param amount Number of blocks to give
     * @param usesRemaining Number of uses: -1 = unlimited, 1 = single-use (remove after open), N = N uses
     */
    public boolean giveCrateBlockItem(CommandSender sender, Player target, String id, int amount, int usesRemaining) {
        // usesRemaining is normalised later by buildCrateBlockItem, so 0 or values below -1 still
        // produce unlimited blocks.
        if (target == null || id == null) return false;

        CrateDefinition crate = getCrate(id);
        KitDefinition kit = (crate == null && kitManager != null) ? kitManager.getKit(id) : null;
        if (crate == null && kit == null) {
            if (sender != null && messages != null) messages.send(sender, "crate.unknown", Messages.ph("id", id));
            return false;
        }

        ItemStack base = buildCrateBlockItem(id, usesRemaining);
        int remaining = Math.max(1, amount);
        while (remaining > 0) {
            ItemStack stack = base.clone();
            int give = Math.min(remaining, stack.getMaxStackSize());
            stack.setAmount(give);
            GiveUtil.giveOrDrop(target, stack);
            remaining -= give;
        }
        return true;
    }

    /**
     * Backward-compatible method: give crate block with 1 use (single-use) or unlimited (-1).
     * Automatically converts to new number format internally.
     */
    public boolean giveCrateBlockItem(CommandSender sender, Player target, String id, int amount, boolean persistent) {
        int uses = persistent ? -1 : 1; // true → unlimited (-1), false → single-use (1)
        return giveCrateBlockItem(sender, target, id, amount, uses);
    }

    /**
     * Starts from a cloned per-crate override or the config template, forces a placeable material,
     * tags the lower-cased id, the uses count and the legacy flag, then rebuilds the lore as base
     * lore plus a generated info section.
     */
    public ItemStack buildCrateBlockItem(String id, int usesRemaining) {
        String crateName = resolveCrateName(id);

        ItemStack override = extrasStore.blockItem(id);
        ItemStack item = (override != null) ? override.clone() : buildBlockFromConfig(id);
        // Items whose material is not a block are switched to ENDER_CHEST so the result can always
        // be placed.
        if (!item.getType().isBlock()) {
            item.setType(Material.ENDER_CHEST);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Stamp PDC
            meta.getPersistentDataContainer().set(crateBlockIdKey, PersistentDataType.STRING, id.toLowerCase());

            // Store uses as integer: -1 = unlimited, 1 = single-use, N = N uses
            int uses = usesRemaining;
            if (uses == 0) uses = -1; // 0 = invalid, convert to unlimited
            if (uses < -1) uses = -1; // negative beyond -1 = unlimited
            meta.getPersistentDataContainer().set(crateBlockUsesKey, PersistentDataType.INTEGER, uses);
            // Keep old boolean key for backward compatibility/lookups
            meta.getPersistentDataContainer().set(crateBlockPersistentKey, PersistentDataType.BYTE, (byte) (uses < 0 ? 1 : 0));

            // Only apply config lore/name if override is not present OR overrides are disabled.
            boolean useOverrideName = plugin.getConfig().getBoolean("crateBlocks.blockItem.useOverrideName", false);
            boolean useOverrideLore = plugin.getConfig().getBoolean("crateBlocks.blockItem.useOverrideLore", false);

            // Apply base name+lore only if override isn't providing it (or overrides disabled).
            if (override == null || !useOverrideName || BukkitCompat.getDisplayName(meta) == null) {
                // The config name is applied unless an override exists, override names are enabled
                // and the override already has a name; only when all three hold is the override's
                // name kept.
                String display = plugin.getConfig().getString("crateBlocks.blockItem.displayName",
                                "<gradient:#ff00ff:#00ffff><bold>Crate Block</bold></gradient> <gray>(%id%)</gray>")
                        .replace("%id%", id)
                        .replace("%crate_name%", crateName)
                        .replace("%name%", crateName);
                BukkitCompat.setDisplayName(meta, Text.mm(display));
            }

            // baseLore stays null only when an override with override lore enabled already has
            // non-empty lore, which the next step then copies.
            List<Component> baseLore = null;
            if (override == null || !useOverrideLore || BukkitCompat.getLore(meta) == null || BukkitCompat.getLore(meta).isEmpty()) {
                List<String> loreRaw = plugin.getConfig().getStringList("crateBlocks.blockItem.lore");
                if (loreRaw != null && !loreRaw.isEmpty()) {
                    baseLore = loreRaw.stream()
                            .map(s -> Text.mm(s
                                    .replace("%id%", id)
                                    .replace("%crate_name%", crateName)
                                    .replace("%name%", crateName)))
                            .toList();
                } else {
                    // An empty list rather than null, so an override's lore is not reused when the
                    // config has no lore.
                    baseLore = new ArrayList<>();
                }
            }

            List<Component> lore = new ArrayList<>();

            // Start from the base lore, or from the item's own lore when the override provides it.
            if (baseLore != null) {
                lore.addAll(baseLore);
            } else if (BukkitCompat.getLore(meta) != null) {
                lore.addAll(BukkitCompat.getLore(meta));
            }

            // Strip any previously-injected info lines on this same item instance.
            // This prevents duplicate sections like "Uses/Key/right-click" from building up.
            lore.removeIf(c -> {
                try {
                    String plain = PlainTextComponentSerializer.plainText().serialize(c);
                    plain = (plain == null) ? "" : plain.toLowerCase(Locale.ROOT);
                    // Matching uses lower-cased plain text, so any lore line containing one of
                    // these words is dropped, including base lore lines that happen to contain
                    // them; a line that fails to serialise is kept.
                    return plain.contains("crate:")
                            || plain.contains("uses:")
                            || plain.contains("right-click")
                            || plain.contains("key:");
                } catch (Throwable ignored) {
                    return false;
                }
            });

            // Add format info as last part of lore for visibility
            String unlimitedText = plugin.getConfig().getString("crateBlocks.blockItem.unlimitedText", "Unlimited");
            // Negative uses show the configured unlimited text; otherwise the count, such as "3".
            // %uses% and %uses_total% both receive this same value.
            String usesText = (uses < 0) ? unlimitedText : String.valueOf(uses);
            boolean keyReq = extrasStore.keyRequired(id);

            // A blank separator line is added only when there is earlier lore to separate from.
            if (!lore.isEmpty()) {
                lore.add(Component.empty());
            }

            List<String> infoRaw = plugin.getConfig().getStringList("crateBlocks.blockItem.infoLore");
            // With infoLore configured, each line gets its placeholders replaced and
            // %key_required% swapped for the key line or removed, so a line holding only that
            // placeholder vanishes for crates without a key requirement. Without infoLore, fixed
            // crate, uses, optional key and right-click lines are used.
            if (infoRaw != null && !infoRaw.isEmpty()) {
                String keyLine = plugin.getConfig().getString("crateBlocks.blockItem.keyRequiredLine", "<gray>Key: <red>Required</red>");
                for (String raw : infoRaw) {
                    if (raw == null) continue;
                    String line = raw
                            .replace("%id%", id)
                            .replace("%crate_name%", crateName)
                            .replace("%name%", crateName)
                            .replace("%uses%", usesText)
                            .replace("%uses_total%", usesText);

                    if (line.contains("%key_required%")) {
                        if (keyReq) {
                            line = line.replace("%key_required%", keyLine);
                        } else {
                            line = line.replace("%key_required%", "");
                        }
                    }

                    // Skip lines left empty after substitution.
                    if (line.trim().isEmpty()) continue;
                    lore.add(Text.mm(line));
                }
            } else {
                lore.add(Text.mm("<gray>Crate: <white>" + id + "</white>"));
                lore.add(Text.mm("<gray>Uses: <white>" + usesText + "</white>"));
                if (keyReq) {
                    lore.add(Text.mm("<gray>Key: <red>Required</red>"));
                }
                lore.add(Text.mm("<dark_gray>Right-click to open</dark_gray>"));
            }

            BukkitCompat.setLore(meta, lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Backward-compatible: convert boolean to uses number.
     * true → -1 (unlimited), false → 1 (single-use)
     */
    public ItemStack buildCrateBlockItem(String id, boolean persistent) {
        return buildCrateBlockItem(id, persistent ? -1 : 1);
    }

    /**
     * Returns the crate id tagged on block items, lower-cased when written by buildCrateBlockItem,
     * or null when the tag is absent.
     */
    public String getCrateBlockId(ItemStack stack) {
        if (stack == null) return null;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(crateBlockIdKey, PersistentDataType.STRING);
    }

    /**
     * Null stacks, items without meta and items with neither tag count as persistent. The integer
     * uses key wins when present, so 3 gives false and -1 gives true; only items with just the
     * byte flag fall back to it, where any non-zero byte means persistent.
     */
    public boolean getCrateBlockPersistent(ItemStack stack) {
        if (stack == null) return true;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return true;
        // Try new uses key first
        Integer uses = meta.getPersistentDataContainer().get(crateBlockUsesKey, PersistentDataType.INTEGER);
        if (uses != null) {
            return uses < 0; // negative = unlimited
        }
        // Fall back to old boolean key
        Byte b = meta.getPersistentDataContainer().get(crateBlockPersistentKey, PersistentDataType.BYTE);
        return b == null || b != 0;
    }

    /**
     * Get the number of uses remaining from a crate block item.
     * @return -1 = unlimited, 1 = single-use, N = N uses remaining
     */
    public int getCrateBlockUses(ItemStack stack) {
        // Null stacks and items without meta read as unlimited. A stored 0 or anything below -1 is
        // reported as -1, positive counts come back as stored (5 stays 5), and items without the
        // integer key map the legacy flag to -1 or 1.
        if (stack == null) return -1;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return -1;
        Integer uses = meta.getPersistentDataContainer().get(crateBlockUsesKey, PersistentDataType.INTEGER);
        if (uses != null) {
            if (uses == 0) return -1; // 0 is invalid, treat as unlimited
            return Math.max(-1, uses); // -1 = unlimited, negative = unlimited
        }
        // Fall back to old boolean
        return getCrateBlockPersistent(stack) ? -1 : 1;
    }

    /**
     * Key item from the crateBlocks.keyItem config section with TRIPWIRE_HOOK as the material
     * fallback; it carries no tag until buildCrateKeyItem adds one.
     */
    private ItemStack buildKeyFromConfig(String id) {
        String crateName = resolveCrateName(id);
        String path = "crateBlocks.keyItem";
        String matName = plugin.getConfig().getString(path + ".material", "TRIPWIRE_HOOK");
        Material mat;
        try {
            mat = Material.valueOf(matName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            mat = Material.TRIPWIRE_HOOK;
        }

        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String display = plugin.getConfig().getString(path + ".displayName", "<gold><bold>Crate Key</bold></gold> <gray>%id%</gray>")
                    .replace("%id%", id)
                    .replace("%crate_name%", crateName)
                    .replace("%name%", crateName);
            BukkitCompat.setDisplayName(meta, Text.mm(display));

            List<String> loreRaw = plugin.getConfig().getStringList(path + ".lore");
            if (loreRaw != null && !loreRaw.isEmpty()) {
                BukkitCompat.setLore(meta, loreRaw.stream()
                        .map(s -> Text.mm(s
                                .replace("%id%", id)
                                .replace("%crate_name%", crateName)
                                .replace("%name%", crateName)))
                        .toList());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Same shape as buildKeyFromConfig for the crateBlocks.blockItem section with ENDER_CHEST as
     * fallback; buildCrateBlockItem then applies name and lore again from the same config keys,
     * with a different default name.
     */
    private ItemStack buildBlockFromConfig(String id) {
        String crateName = resolveCrateName(id);
        String path = "crateBlocks.blockItem";
        String matName = plugin.getConfig().getString(path + ".material", "ENDER_CHEST");
        Material mat;
        try {
            mat = Material.valueOf(matName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            mat = Material.ENDER_CHEST;
        }

        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String display = plugin.getConfig().getString(path + ".displayName", "<gradient:#f39c12:#f1c40f><bold>Crate Block</bold></gradient> <gray>%id%</gray>")
                    .replace("%id%", id)
                    .replace("%crate_name%", crateName)
                    .replace("%name%", crateName);
            BukkitCompat.setDisplayName(meta, Text.mm(display));

            List<String> loreRaw = plugin.getConfig().getStringList(path + ".lore");
            if (loreRaw != null && !loreRaw.isEmpty()) {
                BukkitCompat.setLore(meta, loreRaw.stream()
                        .map(s -> Text.mm(s
                                .replace("%id%", id)
                                .replace("%crate_name%", crateName)
                                .replace("%name%", crateName)))
                        .toList());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Value for the %crate_name% and %name% placeholders: a crate's display name or id, else a
     * kit's menu name or kit id, else the id as passed. The kit branch reloads the menu file on
     * each call and swallows any error.
     */
    private String resolveCrateName(String id) {
        CrateDefinition def = getCrate(id);
        if (def != null) return def.displayNameOrId();
        
        // Try to get kit name from kit manager / kit menu.
        if (kitManager != null) {
            KitDefinition kit = kitManager.getKit(id);
            if (kit != null) {
                try { kitMenuStore.reload(); } catch (Throwable ignored) {}
                String name = kitMenuStore.getName(kit.id());
                if (name != null && !name.isBlank()) return name;
                return kit.id();
            }
        }
        
        return id;
    }

    /**
     * Passes on the spec's permission (or the per-id default when it is blank), the crate
     * wildcard, the kit-use node for the same lower-cased id, or the kit wildcard. A kit
     * permission therefore also opens a crate that has the same id.
     */
    private boolean hasPermissionToOpen(Player player, OpenSpec spec) {
        String id = spec.displayId.toLowerCase();
        String perm = spec.permission;
        if (perm == null || perm.isBlank()) {
            perm = "priveza.crates.use." + id;
        }

        boolean cratePerm = player.hasPermission(perm) || player.hasPermission("priveza.crates.use.*");
        // Allow kits to be opened as crates if the player has the matching kit perm.
        boolean kitPerm = player.hasPermission("priveza.kits.use." + id) || player.hasPermission("priveza.kits.use.*");
        return cratePerm || kitPerm;
    }

    /**
     * Resolves like the open path, crate first and then kit, but collects only the id, name,
     * permission and root a preview needs.
     */
    private PreviewSpec resolvePreviewSpec(String id) {
        CrateDefinition crate = getCrate(id);
        if (crate != null) {
            return new PreviewSpec(crate.id(), crate.displayName(), crate.permission(), crate.root());
        }

        if (kitManager == null) return null;
        KitDefinition kit = kitManager.getKit(id);
        if (kit == null) return null;

        LootNode root = null;
        if (kit instanceof ContainerKitDefinition ck) {
            root = ck.root();
        } else if (kit instanceof InventoryKitDefinition ik) {
            root = buildLootNodeFromInventoryKit(ik);
        }

        // Reload and name lookup are guarded separately, so a failed reload still lets the name be
        // read; if both fail, displayName stays null and the id is shown.
        String displayName = null;
        try {
            kitMenuStore.reload();
        } catch (Throwable ignored) {
        }
        try {
            displayName = kitMenuStore.getName(kit.id());
        } catch (Throwable ignored) {
        }

        // Kits always get a derived crate-use permission here; hasPermissionToOpen still accepts
        // the matching kit-use permissions.
        String perm = "priveza.crates.use." + kit.id().toLowerCase();
        return new PreviewSpec(kit.id(), displayName, perm, root);
    }

    /**
     * A negative configured depth counts as 0, which lists only the root's own entries; a depth of
     * 1 also lists the entries of containers directly under the root.
     */
    private List<ItemStack> buildDisplayPool(LootNode root) {
        List<ItemStack> out = new ArrayList<>();
        int maxDepth = Math.max(0, plugin.getConfig().getInt("engine.maxDepth", 1));
        flattenNode(root, 0, maxDepth, out);

        return out;
    }

    /**
     * Used only when the root gives no display items. Each reward adds its item as a single-count
     * clone, or else the icon of its first action; rewards with neither add nothing.
     */
    private static List<ItemStack> fallbackDisplayPool(List<CrateRewardPicker.PickedReward> rewards) {
        if (rewards == null || rewards.isEmpty()) return List.of();

        List<ItemStack> out = new ArrayList<>();
        for (CrateRewardPicker.PickedReward reward : rewards) {
            if (reward == null) continue;

            ItemStack item = reward.item();
            if (item != null && !item.getType().isAir()) {
                ItemStack clone = item.clone();
                clone.setAmount(1);
                out.add(clone);
                continue;
            }

            List<LootAction> actions = reward.actions();
            if (actions == null || actions.isEmpty()) continue;

            for (LootAction action : actions) {
                ItemStack actionIcon = actionDisplayItem(action);
                if (actionIcon != null && !actionIcon.getType().isAir()) {
                    out.add(actionIcon);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Depth-first walk that appends icons in entry order: actions become their icons, items are
     * cloned with their configured amount, and CONTAINER entries are entered only while depth is
     * below maxDepth. Chance is ignored, so entries with chance 0 still appear in the spin.
     */
    private void flattenNode(LootNode node, int depth, int maxDepth, List<ItemStack> out) {
        if (node == null) return;

        for (LootEntry e : node.entries()) {
            if (e == null) continue;

            if (e.type() == LootEntry.Type.ACTION) {
                ItemStack actionIcon = actionDisplayItem(e.action());
                if (actionIcon != null && !actionIcon.getType().isAir()) {
                    out.add(actionIcon);
                }
                continue;
            }

            if (e.type() == LootEntry.Type.ITEM && e.item() != null) {
                out.add(e.item().clone());
                continue;
            }

            if (e.type() == LootEntry.Type.CONTAINER && depth < maxDepth && e.container() != null) {
                flattenNode(e.container(), depth + 1, maxDepth, out);
            }
        }
    }

    /**
     * Custom icons are cloned at amount 1; otherwise the material follows the action type, with
     * COMMAND_BLOCK for a null action or type. The switch has no default, so a new action type
     * must be added here before the class compiles.
     */
    private static ItemStack actionDisplayItem(LootAction action) {
        if (action != null) {
            ItemStack custom = action.icon();
            if (custom != null && !custom.getType().isAir()) {
                ItemStack out = custom.clone();
                out.setAmount(1);
                return out;
            }
        }

        Material mat;
        if (action == null || action.type() == null) {
            mat = Material.COMMAND_BLOCK;
        } else {
            mat = switch (action.type()) {
                case COMMAND_SELF, COMMAND_CONSOLE -> Material.COMMAND_BLOCK;
                case SOUND -> Material.NOTE_BLOCK;
                case PARTICLE -> Material.FIREWORK_STAR;
            };
        }
        return new ItemStack(mat);
    }

    /**
     * Per-player throttle: a zero or negative setting turns it off, and a refused call does not
     * refresh the stored time. With 700 ms, clicks at 0, 500 and 800 ms accept the first and
     * third.
     */
    private boolean consumePreviewOpenToken(Player player) {
        if (player == null) return false;

        long cooldownMs = Math.max(0L, plugin.getConfig().getLong("cratePreview.openCooldownMs", 700L));
        if (cooldownMs <= 0) return true;

        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long prev = previewOpenedAt.get(id);
        if (prev != null && (now - prev) < cooldownMs) {
            return false;
        }

        previewOpenedAt.put(id, now);
        return true;
    }

    /**
     * Counts root entries that can be picked as distinct rewards, skipping nulls, ACTION entries
     * and chances of 0 or less. A container counts as one entry whatever it holds; nested nodes
     * are not visited.
     */
    private static int countRootRewardEntries(LootNode root) {
        if (root == null) return 0;

        int count = 0;
        for (LootEntry e : root.entries()) {
            if (e == null) continue;
            if (e.type() == LootEntry.Type.ACTION) continue;
            if (e.chance() <= 0.0) continue;
            count++;
        }
        return count;
    }

    /**
     * Turns an inventory kit layout into a PICK_N root without duplicates that picks every entry
     * it collects: slot entries in the slot map's iteration order, then helmet, chest, legs, boots
     * and offhand. Container slots keep their node and chance; item slots get a cloned stack and
     * their amount override.
     */
    private static LootNode buildLootNodeFromInventoryKit(InventoryKitDefinition invKit) {
        InventoryLayout layout = invKit.layout();
        if (layout == null) return null;

        List<LootEntry> entries = new ArrayList<>();

        for (SlotItem si : layout.slotMap().values()) {
            if (si == null) continue;
            if (si.type() == SlotItemType.CONTAINER) {
                if (si.container() == null) continue;
                entries.add(new LootEntry(LootEntry.Type.CONTAINER, si.chance(), null, null, si.container(), null));
            } else {
                if (si.item() == null) continue;
                entries.add(new LootEntry(LootEntry.Type.ITEM, si.chance(), si.item().clone(), si.amountOverride(), null, null));
            }
        }

        if (layout.armor() != null) {
            addArmorEntry(entries, layout.armor().helmet());
            addArmorEntry(entries, layout.armor().chest());
            addArmorEntry(entries, layout.armor().legs());
            addArmorEntry(entries, layout.armor().boots());
        }

        if (layout.offhand() != null) {
            SlotItem si = layout.offhand();
            if (si.type() == SlotItemType.CONTAINER) {
                if (si.container() != null) {
                    entries.add(new LootEntry(LootEntry.Type.CONTAINER, si.chance(), null, null, si.container(), null));
                }
            } else if (si.item() != null) {
                entries.add(new LootEntry(LootEntry.Type.ITEM, si.chance(), si.item().clone(), si.amountOverride(), null, null));
            }
        }

        // The pick count is clamped to 1..999, so an empty layout still asks for one pick; 12
        // collected entries give PICK_N 12, which deriveTierFromRoot then caps at tier 6.
        return new LootNode(PickMode.PICK_N, Math.max(1, Math.min(999, entries.size())), false, entries);
    }

    /**
     * Skips null slots and slots with no container or item, so empty armour pieces add nothing.
     */
    private static void addArmorEntry(List<LootEntry> entries, SlotItem si) {
        if (si == null) return;
        if (si.type() == SlotItemType.CONTAINER) {
            if (si.container() != null) {
                entries.add(new LootEntry(LootEntry.Type.CONTAINER, si.chance(), null, null, si.container(), null));
            }
        } else if (si.item() != null) {
            entries.add(new LootEntry(LootEntry.Type.ITEM, si.chance(), si.item().clone(), si.amountOverride(), null, null));
        }
    }

    /**
     * A PICK_N root with a positive count sets the tier, so PICK_N 3 gives 3 and PICK_N 10 gives
     * 6. Otherwise the tier is the number of non-null, non-action entries clamped to 1..6, so a
     * null or empty root gives 1.
     */
    private static int deriveTierFromRoot(LootNode root) {
        if (root == null) return 1;
        if (root.pickMode() == PickMode.PICK_N && root.pickCount() > 0) {
            return Math.min(6, Math.max(1, root.pickCount()));
        }
        int size = 0;
        if (root.entries() != null) {
            for (LootEntry e : root.entries()) {
                if (e == null) continue;
                if (e.type() == LootEntry.Type.ACTION) continue;
                size++;
            }
        }
        return Math.min(6, Math.max(1, size));
    }

    private long effectiveCooldownSeconds(Player player, long baseSeconds, Map<String, Long> overrides) {
        return PermissionCooldowns.resolveEffectiveSeconds(player, baseSeconds, overrides);
    }

    /**
     * Returns null, meaning nothing to record, for bypassed opens, opens for another player,
     * non-positive effective cooldowns or a missing store. The timestamp is taken when the
     * Runnable runs, not when it is built.
     */
    private Runnable buildCooldownCompletion(Player target, boolean self, boolean bypassPermission, OpenSpec spec) {
        if (target == null || spec == null) return null;
        if (bypassPermission || !self) return null;

        long cooldown = effectiveCooldownSeconds(target, spec.cooldownSeconds, spec.cooldownOverrides);
        if (cooldown <= 0 || cooldownStore == null) return null;

        return () -> cooldownStore.setLastUsedEpochSeconds(target.getUniqueId(), spec.cooldownKey, Instant.now().getEpochSecond());
    }

    /**
     * Per-open view of a crate or kit. The constructor fills in null or blank values (zero floor
     * for cooldown, empty overrides, default animation, ORBIT and DEFAULT reveal, lower-cased id
     * as cooldown key) and copies the override map, so later changes to the source map do not
     * reach the spec.
     */
    private static final class OpenSpec {

        final String displayId;
        final String displayName;
        final int tier;
        final String permission;
        final long cooldownSeconds;
        final Map<String, Long> cooldownOverrides;
        final String cooldownKey;
        final LootNode root;
        final AnimationSettings animation;
        final RevealStyle revealStyle;
        final RevealTheme revealTheme;

        private OpenSpec(
                String displayId,
                String displayName,
                int tier,
                String permission,
                long cooldownSeconds,
                Map<String, Long> cooldownOverrides,
                String cooldownKey,
                LootNode root,
                AnimationSettings animation,
                RevealStyle revealStyle,
                RevealTheme revealTheme
        ) {
            this.displayId = displayId;
            this.displayName = displayName;
            this.tier = tier;
            this.permission = permission;
            this.cooldownSeconds = Math.max(0, cooldownSeconds);
            this.cooldownOverrides = cooldownOverrides == null ? Map.of() : new LinkedHashMap<>(cooldownOverrides);
            // Crates pass a "crate:"-prefixed key while kits pass the bare id, so a crate and a
            // kit with the same id keep separate cooldowns.
            this.cooldownKey = (cooldownKey == null || cooldownKey.isBlank()) ? displayId.toLowerCase(Locale.ROOT) : cooldownKey;
            this.root = root;
            this.animation = animation == null ? AnimationSettings.defaults() : animation;
            this.revealStyle = revealStyle == null ? RevealStyle.ORBIT : revealStyle;
            this.revealTheme = revealTheme == null ? RevealTheme.DEFAULT : revealTheme;
        }

        /**
         * The crate's own reveal settings win over the config defaults; the other fields come
         * straight from the definition.
         */
        static OpenSpec fromCrate(CrateDefinition crate, RevealStyle defaultStyle, RevealTheme defaultTheme) {
            RevealStyle style = crate.revealStyle() != null ? crate.revealStyle() : defaultStyle;
            RevealTheme theme = crate.revealTheme() != null ? crate.revealTheme() : defaultTheme;
            return new OpenSpec(
                    crate.id(),
                    crate.displayName(),
                    crate.tier(),
                    crate.permission(),
                    crate.cooldownSeconds(),
                    crate.cooldownOverrides(),
                    "crate:" + crate.id().toLowerCase(Locale.ROOT),
                    crate.root(),
                    crate.animation(),
                    style,
                    theme
            );
        }

        /**
         * The display name is left null here; openCrateInternal fills it from the menu store when
         * the kit has one.
         */
        static OpenSpec fromKit(KitDefinition kit, int maxDepth, RevealStyle defaultStyle, RevealTheme defaultTheme) {
            LootNode root = null;
            if (kit instanceof ContainerKitDefinition ck) {
                root = ck.root();
            } else if (kit instanceof InventoryKitDefinition ik) {
                root = CrateManager.buildLootNodeFromInventoryKit(ik);
            }
            int tier = CrateManager.deriveTierFromRoot(root);
            String perm = "priveza.crates.use." + kit.id().toLowerCase();
            return new OpenSpec(
                    kit.id(),
                    null,
                    tier,
                    perm,
                    kit.cooldownSeconds(),
                    kit.cooldownOverrides(),
                    kit.id().toLowerCase(Locale.ROOT),
                    root,
                    AnimationSettings.defaults(),
                    defaultStyle,
                    defaultTheme
            );
        }

        String displayId() {
            return displayId;
        }

        /**
         * Used in every player message, so a blank or missing name falls back to the id.
         */
        String displayNameOrId() {
            return (displayName == null || displayName.isBlank()) ? displayId : displayName;
        }
    }

    /**
     * Minimal crate-or-kit data for previews: no tier, cooldown or animation, since a preview
     * never rolls.
     */
    private record PreviewSpec(String id, String displayName, String permission, LootNode root) {

        String displayNameOrId() {
            return (displayName == null || displayName.isBlank()) ? id : displayName;
        }
    }
}
