/*
 * Builds and runs a 27-slot admin menu that shows and edits one crate's key, block, hologram,
 * preview, deplete-effect and cooldown settings. onClick cancels each click in the top inventory
 * and maps the raw slot to an action. Most actions read the current value from the crate manager's
 * extras store, with a config fallback, write the new value, send a message when messages are
 * available, and call redraw, which rebuilds every slot from the same store and config reads. The
 * deplete picker and cooldown rules open as child menus through guiManager with callbacks.
 * Hologram text is edited through a chat prompt that closes this menu and later reopens it on the
 * scheduler.
 */
package com.priveza.kits.gui.crates;

import com.priveza.kits.crates.CrateBlockDepleteAnimator;
import com.priveza.kits.crates.CrateDefinition;
import com.priveza.kits.crates.CrateExtrasStore;
import com.priveza.kits.crates.CrateManager;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.gui.cooldowns.CooldownRulesGui;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.prompts.PromptSession;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;
import com.priveza.kits.util.TimeUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Per-crate key/block cosmetics and behavior overrides.
 */
public final class CrateBlockKeySettingsGui implements ManagedGui {

    /**
     * Three rows of nine, so slots run from 0 to 26 and BTN_BACK sits in the last slot.
     */
    private static final int SIZE = 27;

    /**
     * Both previews sit in the top row; redraw fills the slots around them, including slot 5
     * between them, with gray panes.
     */
    private static final int SLOT_KEY_PREVIEW = 4;
    private static final int SLOT_BLOCK_PREVIEW = 6;

    /**
     * Buttons fill slots 10–17 and 18–23; onClick compares these directly with the raw slot, which
     * for the top inventory equals the slot index.
     */
    private static final int BTN_KEY_REQUIRED = 10;
    private static final int BTN_CONSUME_KEY = 11;
    private static final int BTN_SET_KEY_ITEM = 12;
    private static final int BTN_CLEAR_KEY_ITEM = 13;
    private static final int BTN_SET_BLOCK_ITEM = 14;
    private static final int BTN_CLEAR_BLOCK_ITEM = 15;
    private static final int BTN_DEFAULT_USES = 16;
    private static final int BTN_ADMIN_BYPASS_KEYS = 17;
    private static final int BTN_KEY_ANYWHERE = 18;
    private static final int BTN_DEPLETE_EFFECT = 19;
    private static final int BTN_HOLOGRAM_TOGGLE = 20;
    private static final int BTN_HOLOGRAM_TEXT = 21;
    private static final int BTN_PREVIEW_ENABLED = 22;
    private static final int BTN_COOLDOWN_RULES = 23;
    private static final int BTN_BACK = 26;

    private final Plugin plugin;
    private final CrateManager crateManager;
    private final GuiManager guiManager;
    private final Messages messages;
    private final ChatPromptService prompts;
    /**
     * Identifies the crate for every extras-store read and write and for each getCrate lookup in
     * currentCrate.
     */
    private final String crateId;

    private final Inventory inv;
    /**
     * Persistent-data key that marker and decoratePreview set to byte 1 on every item they place,
     * including the preview copies of stored key and block items.
     */
    private final NamespacedKey markerKey;


    /**
     * Takes the title from the gui.crateAccess.title message with the crate id as placeholder, or
     * falls back to a fixed MiniMessage title when messages are missing or lack that key. The
     * inventory has a null holder and is filled by redraw before the constructor returns.
     */
    public CrateBlockKeySettingsGui(Plugin plugin, CrateManager crateManager, GuiManager guiManager, Messages messages, ChatPromptService prompts, String crateId) {
        this.plugin = plugin;
        this.crateManager = crateManager;
        this.guiManager = guiManager;
        this.messages = messages;
        this.prompts = prompts;
        this.crateId = crateId;
        this.markerKey = new NamespacedKey(plugin, "crate_access_marker");

        Component title = messages != null && messages.has("gui.crateAccess.title")
                ? messages.formatNoPrefix("gui.crateAccess.title", Messages.ph("id", crateId))
                : Text.mm("<aqua><bold>Crate Access</bold></aqua> <gray>" + crateId);
        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Only clicks in the top inventory are handled; a click in the player's own inventory
        // returns before the cancel and is left alone.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(inv)) return;

        // Cancelling before any slot check means no item can be taken out of any slot, filler
        // panes included, even when the slot maps to no action.
        e.setCancelled(true);
        int slot = e.getRawSlot();

        // Back is checked before the crateManager null check, so it closes the menu even when no
        // manager is present.
        if (slot == BTN_BACK) {
            player.closeInventory();
            return;
        }
        if (crateManager == null) return;

        CrateExtrasStore extras = crateManager.extrasStore();

        // Each boolean toggle follows the same steps: read the current value, invert it, store it,
        // report it and redraw so the button's dye and text match the store.
        if (slot == BTN_KEY_REQUIRED) {
            boolean current = extras.keyRequired(crateId);
            boolean next = !current;
            extras.setKeyRequired(crateId, next);
            if (messages != null) {
                // Falls back to the alternate key spelling when the first message key is not
                // defined.
                String key = messages.has("crate.keyRequiredSet") ? "crate.keyRequiredSet" : "crate.keyRequireSet";
                // The same new value is passed under two placeholder names, so a message template
                // may use either name.
                messages.send(player, key, Messages.ph("id", crateId, "value", String.valueOf(next), "required", String.valueOf(next)));
            }
            redraw();
            return;
        }

        if (slot == BTN_CONSUME_KEY) {
            boolean current = extras.consumeKey(crateId);
            boolean next = !current;
            extras.setConsumeKey(crateId, next);
            if (messages != null) {
                messages.send(player, "crate.keyConsumeSet", Messages.ph("id", crateId, "value", String.valueOf(next), "consume", String.valueOf(next)));
            }
            redraw();
            return;
        }

        if (slot == BTN_SET_KEY_ITEM) {
            ItemStack inHand = player.getInventory().getItemInMainHand();
            if (inHand == null || inHand.getType().isAir()) {
                if (messages != null) {
                    messages.send(player, "crate.keyMustHoldItem", Messages.ph("id", crateId));
                }
                return;
            }
            // The clone with amount 1 stores a single-item template and leaves the stack in the
            // player's hand untouched.
            ItemStack one = inHand.clone();
            one.setAmount(1);
            extras.setKeyItem(crateId, one);
            if (messages != null) {
                messages.send(player, "crate.keyItemSet", Messages.ph("id", crateId));
            }
            redraw();
            return;
        }

        if (slot == BTN_CLEAR_KEY_ITEM) {
            extras.clearKeyItem(crateId);
            if (messages != null) {
                messages.send(player, "crate.keyItemCleared", Messages.ph("id", crateId));
            }
            redraw();
            return;
        }

        if (slot == BTN_SET_BLOCK_ITEM) {
            ItemStack inHand = player.getInventory().getItemInMainHand();
            if (inHand == null || inHand.getType().isAir()) {
                if (messages != null) {
                    messages.send(player, "crate.blockItemMustHold", Messages.ph("id", crateId));
                }
                return;
            }
            // Rejects held items whose material cannot be placed as a block, since this item
            // becomes the crate block.
            if (!inHand.getType().isBlock()) {
                if (messages != null) {
                    messages.send(player, "crate.blockItemMustBeBlock", Messages.ph("id", crateId));
                }
                return;
            }
            ItemStack one = inHand.clone();
            one.setAmount(1);
            extras.setBlockItem(crateId, one);
            if (messages != null) {
                messages.send(player, "crate.blockItemSet", Messages.ph("id", crateId));
            }
            redraw();
            return;
        }

        if (slot == BTN_CLEAR_BLOCK_ITEM) {
            extras.clearBlockItem(crateId);
            if (messages != null) {
                messages.send(player, "crate.blockItemCleared", Messages.ph("id", crateId));
            }
            redraw();
            return;
        }

        if (slot == BTN_DEFAULT_USES) {
            // Config default true (or absent) gives -1, shown as unlimited, and false gives 1;
            // redraw uses the same formula, so the button shows the value this branch starts from.
            int defUses = plugin.getConfig().getBoolean("crateBlocks.defaultPersistent", true) ? -1 : 1;
            int current = extras.defaultBlockUses(crateId, defUses);
            int[] presets = new int[] { -1, 1, 5, 10, 25 };

            // If the current value is not a preset, for example 3, idx stays 0, so a click moves
            // to 1 and a shift-click wraps to 25.
            int idx = 0;
            for (int i = 0; i < presets.length; i++) {
                if (presets[i] == current) {
                    idx = i;
                    break;
                }
            }
            // Example: current 10 is index 3; a click gives index 4 (25), the next click gives 5,
            // which wraps to 0 (-1); a shift-click from -1 gives -1, which wraps to index 4 (25).
            int nextIdx = e.isShiftClick() ? (idx - 1) : (idx + 1);
            if (nextIdx < 0) nextIdx = presets.length - 1;
            if (nextIdx >= presets.length) nextIdx = 0;
            int next = presets[nextIdx];
            extras.setDefaultBlockUses(crateId, next);

            if (messages != null) {
                String pretty = next < 0 ? "unlimited" : String.valueOf(next);
                messages.send(player, "gui.crateAccess.defaultUsesSet", Messages.ph("id", crateId, "uses", pretty));
            }

            redraw();
            return;
        }

        if (slot == BTN_ADMIN_BYPASS_KEYS) {
            // The config defaults passed here must match the ones in redraw, or the button would
            // show a different starting value from the one this toggle inverts.
            boolean def = plugin.getConfig().getBoolean("crateBlocks.key.adminBypass", false);
            boolean current = extras.adminBypassKeys(crateId, def);
            boolean next = !current;
            extras.setAdminBypassKeys(crateId, next);
            if (messages != null) {
                messages.send(player, "gui.crateAccess.adminBypassKeysSet", Messages.ph("id", crateId, "value", String.valueOf(next), "state", String.valueOf(next)));
            }
            redraw();
            return;
        }

        if (slot == BTN_KEY_ANYWHERE) {
            boolean def = plugin.getConfig().getBoolean("crateBlocks.key.anywhere", true);
            boolean current = extras.keyAnywhere(crateId, def);
            boolean next = !current;
            extras.setKeyAnywhere(crateId, next);
            if (messages != null) {
                messages.send(player, "gui.crateAccess.keyAnywhereSet", Messages.ph("id", crateId, "value", String.valueOf(next), "state", String.valueOf(next)));
            }
            redraw();
            return;
        }

        if (slot == BTN_DEPLETE_EFFECT) {
            String def = plugin.getConfig().getString("crateBlocks.depleteEffect", "SHATTER");
            String curRaw = extras.depleteEffect(crateId, def);
            // Resolves the stored id to a Style. If it is unknown, it tries the config default,
            // and if that also fails it uses SHATTER, so the picker always gets a style.
            CrateBlockDepleteAnimator.Style cur = CrateBlockDepleteAnimator.Style.fromId(curRaw)
                    .orElse(CrateBlockDepleteAnimator.Style.fromId(def).orElse(CrateBlockDepleteAnimator.Style.SHATTER));

            // The picker callback stores the chosen style's id, reports it in lower case and
            // schedules redraw for the next server tick rather than running it inside the picker's
            // own handling.
            guiManager.push(player, new DepleteStylePickerGui(plugin, messages, cur, picked -> {
                extras.setDepleteEffect(crateId, picked.id());
                if (messages != null) {
                    messages.send(player, "gui.crateAccess.depleteEffectSet", Messages.ph("id", crateId, "effect", picked.id().toLowerCase(Locale.ROOT)));
                }
                Bukkit.getScheduler().runTask(plugin, this::redraw);
            }));
            return;
        }

        if (slot == BTN_HOLOGRAM_TOGGLE) {
            // Default comes from crateBlocks.hologram.enabled, then
            // crateBlocks.usesDisplay.enabled, then true; redraw repeats this chain.
            boolean defEnabled = plugin.getConfig().getBoolean("crateBlocks.hologram.enabled",
                    plugin.getConfig().getBoolean("crateBlocks.usesDisplay.enabled", true));
            boolean current = extras.blockHologramEnabled(crateId, defEnabled);
            boolean next = !current;
            extras.setBlockHologramEnabled(crateId, next);
            // Unlike the key toggles, this confirmation is sent only when the message key exists.
            if (messages != null && messages.has("gui.crateAccess.hologramEnabledSet")) {
                messages.send(player, "gui.crateAccess.hologramEnabledSet", Messages.ph("id", crateId, "value", String.valueOf(next)));
            }
            redraw();
            return;
        }

        if (slot == BTN_HOLOGRAM_TEXT) {
            promptHologramText(player, extras);
            return;
        }

        if (slot == BTN_PREVIEW_ENABLED) {
            // Per-crate preview defaults to off unless cratePreview.perCrateDefaultEnabled is set.
            boolean def = plugin.getConfig().getBoolean("cratePreview.perCrateDefaultEnabled", false);
            boolean current = extras.previewEnabled(crateId, def);
            boolean next = !current;
            extras.setPreviewEnabled(crateId, next);
            if (messages != null && messages.has("gui.crateAccess.previewEnabledSet")) {
                messages.send(player, "gui.crateAccess.previewEnabledSet", Messages.ph("id", crateId, "value", String.valueOf(next), "state", String.valueOf(next)));
            }
            redraw();
            return;
        }

        if (slot == BTN_COOLDOWN_RULES) {
            openCooldownRules(player);
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // The event's inventory is the view's top inventory, so any drag made while this menu is
        // open is cancelled, even one that only touches the player's own slots.
        if (e.getInventory() == null || !e.getInventory().equals(inv)) return;
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        // no-op
    }

    @Override
    public void shutdown() {
        // no-op
    }

    /**
     * Rebuilds the whole menu from stored state. It first fills every slot with a black pane, then
     * places the previews and buttons, and finally lays gray panes over the listed decorative
     * slots. With this layout every slot ends up set again by a later step.
     */
    private void redraw() {
        inv.clear();

        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
        }

        CrateExtrasStore extras = crateManager.extrasStore();

        boolean keyRequired = extras.keyRequired(crateId);
        boolean consumeKey = extras.consumeKey(crateId);
        boolean adminBypassKeys = extras.adminBypassKeys(crateId, plugin.getConfig().getBoolean("crateBlocks.key.adminBypass", false));
        boolean keyAnywhere = extras.keyAnywhere(crateId, plugin.getConfig().getBoolean("crateBlocks.key.anywhere", true));
        // Same default-uses formula as the cycling branch in onClick.
        int defUses = plugin.getConfig().getBoolean("crateBlocks.defaultPersistent", true) ? -1 : 1;
        int defaultUses = extras.defaultBlockUses(crateId, defUses);
        String defEffect = plugin.getConfig().getString("crateBlocks.depleteEffect", "SHATTER");
        String depleteEffect = extras.depleteEffect(crateId, defEffect);
        boolean hologramEnabled = extras.blockHologramEnabled(crateId, plugin.getConfig().getBoolean("crateBlocks.hologram.enabled",
                plugin.getConfig().getBoolean("crateBlocks.usesDisplay.enabled", true)));
        boolean previewEnabled = extras.previewEnabled(crateId, plugin.getConfig().getBoolean("cratePreview.perCrateDefaultEnabled", false));
        // Default text comes from crateBlocks.hologram.format, then
        // crateBlocks.usesDisplay.format, then the built-in format.
        String defaultHologramText = plugin.getConfig().getString("crateBlocks.hologram.format",
                plugin.getConfig().getString("crateBlocks.usesDisplay.format", "%color%<bold>%uses%</bold>"));
        String hologramText = extras.blockHologramText(crateId, defaultHologramText);

        CrateDefinition crate = currentCrate();
        // A missing crate shows no cooldown and no overrides; a negative base is clamped to 0 for
        // display.
        long cooldown = crate == null ? 0L : Math.max(0L, crate.cooldownSeconds());
        Map<String, Long> cooldownOverrides = crate == null ? Map.of() : crate.cooldownOverrides();

        // A null key item means no override, so a generic tripwire-hook marker is shown instead of
        // the item.
        ItemStack keyPreview = extras.keyItem(crateId);
        if (keyPreview == null) {
            inv.setItem(SLOT_KEY_PREVIEW, marker(Material.TRIPWIRE_HOOK,
                    "<gold><bold>Key Item</bold></gold>",
                    "<gray>Status: <white>Default</white>",
                    "<gray>Use <yellow>Set Key Item</yellow> to override"));
        } else {
            // Decorating a single-item clone keeps the stored template's name, lore and amount
            // unchanged while the preview shows the override title.
            ItemStack show = keyPreview.clone();
            show.setAmount(1);
            decoratePreview(show, "<gold><bold>Key Item Override</bold></gold>", List.of(
                    "<gray>Status: <white>Overridden</white>",
                    "<gray>Used for crate: <white>" + crateId + "</white>"
            ));
            inv.setItem(SLOT_KEY_PREVIEW, show);
        }

        ItemStack blockPreview = extras.blockItem(crateId);
        if (blockPreview == null) {
            inv.setItem(SLOT_BLOCK_PREVIEW, marker(Material.ENDER_CHEST,
                    "<aqua><bold>Crate Block Item</bold></aqua>",
                    "<gray>Status: <white>Default</white>",
                    "<gray>Use <yellow>Set Block Item</yellow> to override"));
        } else {
            ItemStack show = blockPreview.clone();
            show.setAmount(1);
            decoratePreview(show, "<aqua><bold>Crate Block Item Override</bold></aqua>", List.of(
                    "<gray>Status: <white>Overridden</white>",
                    "<gray>Used for crate: <white>" + crateId + "</white>"
            ));
            inv.setItem(SLOT_BLOCK_PREVIEW, show);
        }

        inv.setItem(BTN_KEY_REQUIRED, marker(keyRequired ? Material.LIME_DYE : Material.RED_DYE,
                "<yellow><bold>Key Required</bold></yellow>",
                "<gray>Current: <white>" + (keyRequired ? "Enabled" : "Disabled") + "</white>",
                "<yellow>Click</yellow><gray> to toggle"));

        inv.setItem(BTN_CONSUME_KEY, marker(consumeKey ? Material.HOPPER : Material.CHEST,
                "<yellow><bold>Consume Key</bold></yellow>",
                "<gray>Current: <white>" + (consumeKey ? "Enabled" : "Disabled") + "</white>",
                "<yellow>Click</yellow><gray> to toggle"));

        inv.setItem(BTN_SET_KEY_ITEM, marker(Material.ANVIL,
                "<green><bold>Set Key Item</bold></green>",
                "<gray>Hold an item in your main hand",
                "<gray>and click to save as the key."));

        inv.setItem(BTN_CLEAR_KEY_ITEM, marker(Material.BARRIER,
                "<red><bold>Clear Key Item Override</bold></red>",
                "<gray>Resets to config default"));

        inv.setItem(BTN_SET_BLOCK_ITEM, marker(Material.BARREL,
                "<green><bold>Set Block Item</bold></green>",
                "<gray>Hold a <white>block item</white> in main hand",
                "<gray>and click to save as the crate block item."));

        inv.setItem(BTN_CLEAR_BLOCK_ITEM, marker(Material.BARRIER,
                "<red><bold>Clear Block Item Override</bold></red>",
                "<gray>Resets to config default"));

        // Emerald block marks unlimited uses (negative value), redstone block marks a fixed count.
        inv.setItem(BTN_DEFAULT_USES, marker(defaultUses < 0 ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                "<yellow><bold>Default Uses</bold></yellow>",
                "<gray>Current: <white>" + (defaultUses < 0 ? "Unlimited" : defaultUses) + "</white>",
                "<gray>Used by <white>/crate giveblock</white>",
                "<yellow>Click</yellow><gray> to cycle (shift-click backwards)"));

        inv.setItem(BTN_ADMIN_BYPASS_KEYS, marker(adminBypassKeys ? Material.LIME_DYE : Material.GRAY_DYE,
                "<yellow><bold>Admin Bypass Keys</bold></yellow>",
                "<gray>Current: <white>" + (adminBypassKeys ? "Enabled" : "Disabled") + "</white>",
                "<gray>If disabled, even admins need keys.",
                "<yellow>Click</yellow><gray> to toggle"));

        // The lore labels true as Inventory and false as In-hand.
        inv.setItem(BTN_KEY_ANYWHERE, marker(keyAnywhere ? Material.CHEST : Material.IRON_DOOR,
                "<yellow><bold>Key Anywhere</bold></yellow>",
                "<gray>Current: <white>" + (keyAnywhere ? "Inventory" : "In-hand") + "</white>",
                "<yellow>Click</yellow><gray> to toggle"));

        // Shows the raw stored string in upper case, not the resolved Style that onClick passes to
        // the picker.
        inv.setItem(BTN_DEPLETE_EFFECT, marker(Material.FIRE_CHARGE,
                "<yellow><bold>Deplete Effect</bold></yellow>",
                "<gray>Current: <white>" + depleteEffect.toUpperCase(Locale.ROOT) + "</white>",
                "<yellow>Click</yellow><gray> to cycle"));

        inv.setItem(BTN_HOLOGRAM_TOGGLE, marker(hologramEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "<yellow><bold>Hologram Enabled</bold></yellow>",
                "<gray>Current: <white>" + (hologramEnabled ? "Enabled" : "Disabled") + "</white>",
                "<yellow>Click</yellow><gray> to toggle"));

        inv.setItem(BTN_HOLOGRAM_TEXT, marker(Material.NAME_TAG,
                "<yellow><bold>Hologram Text</bold></yellow>",
                "<gray>Current: <white>" + compactPreview(hologramText) + "</white>",
                "<yellow>Click</yellow><gray> to edit in chat",
                "<dark_gray>Use placeholders like %id%, %crate_name%, %uses%"));

        inv.setItem(BTN_PREVIEW_ENABLED, marker(previewEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "<yellow><bold>Preview Enabled</bold></yellow>",
                "<gray>Current: <white>" + (previewEnabled ? "Enabled" : "Disabled") + "</white>",
                "<gray>Controls /crate preview and left-click preview.",
                "<yellow>Click</yellow><gray> to toggle"));

        // Shows a book when there is no base cooldown and no overrides, and a clock otherwise.
        inv.setItem(BTN_COOLDOWN_RULES, marker(cooldown <= 0L && cooldownOverrides.isEmpty() ? Material.BOOK : Material.CLOCK,
                "<yellow><bold>Cooldown Rules</bold></yellow>",
                "<gray>Base: <white>" + prettyCooldown(cooldown) + "</white>",
                "<gray>Overrides: <white>" + cooldownOverrides.size() + "</white>",
                "<gray>Self-open cooldowns for this crate",
                "<yellow>Click</yellow><gray> to edit"));

        inv.setItem(BTN_BACK, marker(Material.ARROW, "<gray><bold>Back</bold></gray>", "<gray>Return to editor"));

        // None of these slots is a button or preview, so gray panes can safely overwrite them
        // last.
        for (int s : new int[]{0, 1, 2, 3, 5, 7, 8, 9, 24, 25}) {
            inv.setItem(s, marker(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
    }

    /**
     * Passes the cooldown editor live accessors instead of fixed values. Each supplier calls
     * currentCrate again when used, so it sees the latest saved definition. Each saver calls
     * saveCooldowns with only its own half set. The redraw callback lets the child refresh this
     * menu.
     */
    private void openCooldownRules(Player player) {
        if (guiManager == null || crateManager == null) return;
        guiManager.push(player, new CooldownRulesGui(
                plugin,
                messages,
                guiManager,
                prompts,
                "Crate",
                crateId,
                () -> {
                    CrateDefinition crate = currentCrate();
                    return crate == null ? 0L : Math.max(0L, crate.cooldownSeconds());
                },
                seconds -> saveCooldowns(seconds, null),
                () -> {
                    CrateDefinition crate = currentCrate();
                    Map<String, Long> current = crate == null ? Map.of() : crate.cooldownOverrides();
                    // Returns a fresh mutable LinkedHashMap so the editor can change it without
                    // touching the crate's own map; a null map becomes empty.
                    return new LinkedHashMap<>(current == null ? Map.of() : current);
                },
                overrides -> saveCooldowns(null, overrides),
                this::redraw
        ));
    }

    /**
     * A null argument keeps the crate's current value for that half, so base and overrides can be
     * saved separately. Example: saveCooldowns(-5L, null) stores base 0 with the overrides
     * unchanged. Every other field is copied into a new definition and saved.
     */
    private void saveCooldowns(Long baseSeconds, Map<String, Long> overrides) {
        CrateDefinition crate = currentCrate();
        if (crate == null || crateManager == null) return;
        long nextBase = baseSeconds == null ? crate.cooldownSeconds() : Math.max(0L, baseSeconds);
        // Copying into a LinkedHashMap keeps the editor's insertion order for the saved overrides.
        Map<String, Long> nextOverrides = overrides == null ? crate.cooldownOverrides() : new LinkedHashMap<>(overrides == null ? Map.of() : overrides);
        crateManager.saveCrate(new CrateDefinition(
                crate.id(),
                crate.tier(),
                crate.permission(),
                nextBase,
                nextOverrides,
                crate.root(),
                crate.animation(),
                crate.revealStyle(),
                crate.revealTheme(),
                crate.displayName()
        ));
        redraw();
    }

    /**
     * Looks the crate up again on each call so callers never keep a stale definition; returns null
     * when there is no manager or no crate with this id.
     */
    private CrateDefinition currentCrate() {
        return crateManager == null ? null : crateManager.getCrate(crateId);
    }

    /**
     * Zero or a negative number of seconds is shown as None instead of being formatted.
     */
    private static String prettyCooldown(long seconds) {
        return seconds <= 0L ? "None" : TimeUtil.formatDuration(seconds);
    }

    /**
     * Does nothing when no prompt service exists. Otherwise it closes the menu for the prompt and
     * begins a session whose chat or cancel callbacks reopen the top menu on the next tick.
     */
    private void promptHologramText(Player player, CrateExtrasStore extras) {
        if (prompts == null) return;
        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                if (messages != null && messages.has("gui.crateAccess.hologramTextPrompt")) {
                    messages.send(p, "gui.crateAccess.hologramTextPrompt", Messages.ph("id", crateId));
                } else {
                    BukkitCompat.sendMessage(p, Text.mm("<gray>Type crate hologram text. Use <white>none</white> to reset to default. Type <white>cancel</white> to abort."));
                }
            }

            @Override
            public boolean onChat(Player p, String message) {
                // A null message becomes an empty string, and surrounding whitespace is removed
                // before matching.
                String raw = message == null ? "" : message.trim();
                // Any of the four reset words, in any case, passes null as the text, which the
                // fallback prompt describes as resetting to default.
                if (raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("clear") || raw.equalsIgnoreCase("reset")) {
                    extras.setBlockHologramText(crateId, null);
                    if (messages != null && messages.has("gui.crateAccess.hologramTextCleared")) {
                        messages.send(p, "gui.crateAccess.hologramTextCleared", Messages.ph("id", crateId));
                    }
                } else {
                    // Any other input, including an empty string, is stored as typed after
                    // trimming; compactPreview shows an empty value as (default).
                    extras.setBlockHologramText(crateId, raw);
                    if (messages != null && messages.has("gui.crateAccess.hologramTextSet")) {
                        messages.send(p, "gui.crateAccess.hologramTextSet", Messages.ph("id", crateId));
                    }
                }
                // The redraw and reopen run as a scheduler task on the next tick, after the store
                // has been updated.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    redraw();
                    guiManager.reopenTop(p);
                });
                return true;
            }

            @Override
            public void onCancel(Player p) {
                // Cancelling changes nothing and only reopens the menu on the next tick.
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    /**
     * Flattens newlines to spaces and cuts long text for lore. Example: a 40-character text
     * becomes its first 28 characters plus "...", 31 characters in all. Null or blank text shows
     * (default).
     */
    private static String compactPreview(String text) {
        if (text == null) return "(default)";
        String singleLine = text.replace('\n', ' ').trim();
        if (singleLine.isEmpty()) return "(default)";
        if (singleLine.length() <= 28) return singleLine;
        return singleLine.substring(0, 28) + "...";
    }

    /**
     * Creates a fresh item of the material, with the name and each lore line passed through
     * Text.mm, and sets the marker byte. Lore is set only when at least one line is given. If the
     * item has no meta, the bare item is returned.
     */
    private ItemStack marker(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm(name));
            if (lore != null && lore.length > 0) {
                BukkitCompat.setLore(meta, Arrays.stream(lore).map(Text::mm).toList());
            }
            meta.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Changes the given item in place, setting name, lore and marker byte, so callers pass a clone
     * rather than the stored template. It returns early when the item or its meta is null.
     */
    private void decoratePreview(ItemStack item, String name, List<String> lore) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        BukkitCompat.setDisplayName(meta, Text.mm(name));
        if (lore != null && !lore.isEmpty()) {
            BukkitCompat.setLore(meta, lore.stream().map(Text::mm).toList());
        }
        meta.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
    }
}
