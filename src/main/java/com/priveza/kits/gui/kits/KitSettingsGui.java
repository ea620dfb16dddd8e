/*
 * A 45-slot chest editor for one kit, with a Settings tab and a Display tab. The constructor takes
 * getter and setter callbacks for the cooldown, cooldown overrides, permission and one-time flag,
 * so those edits go back to the caller's state. Display text, icon, receive message and reveal
 * effect go straight to a KitMenuStore, first-join choices go to the plugin config, and the
 * preview flag goes to the crate extras store. Clicks are cancelled and routed by tab and raw
 * slot, and every change ends with redraw(), which rebuilds the whole inventory. Chat edits close
 * the GUI for a prompt, then reopen the top GUI and redraw; sub-editors are pushed on the
 * GuiManager with redraw as their refresh callback.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.crates.CrateExtrasStore;
import com.priveza.kits.crates.RevealEffect;
import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.crates.RevealTheme;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.gui.cooldowns.CooldownRulesGui;
import com.priveza.kits.gui.crates.RevealEffectPickerGui;
import com.priveza.kits.kits.KitMenuStore;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.prompts.PromptSession;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;
import com.priveza.kits.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Single-page kit settings UI (click-only).
 *
 * Tabs:
 * - Settings: cooldown, cooldown overrides, crate reveal, permission, receive message,
 *   one-time, first-join auto, crate preview
 * - Display: kit-menu name + description lore + icon
 */
public final class KitSettingsGui implements ManagedGui {

    /**
     * Five rows of nine. redraw fills slots 0 to 44 with filler first, and BTN_BACK uses the last
     * slot, 44.
     */
    private static final int SIZE = 45;

    /**
     * Selects which tab redraw paints and which click handler onClick calls. It persists across
     * redraws for the life of this instance.
     */
    private enum Mode { SETTINGS, DISPLAY }

    // Tabs
    private static final int TAB_SETTINGS = 0;
    /**
     * Both tab slots sit in the top row and are checked in onClick before the mode dispatch, so
     * they work from either tab.
     */
    private static final int TAB_DISPLAY = 1;

    // Common
    private static final int BTN_BACK = 44;

    // Settings tab buttons
    private static final int BTN_COOLDOWN_RULES = 26;
    /**
     * Slots 20, 22, 24 and 30 to 34 are written as literals in the handlers. Slots 20, 22 and 24
     * mean different things in each tab, so a click is read together with mode.
     */
    private static final int BTN_RECEIVE_MESSAGE = 28;
    private static final int BTN_PREVIEW_OVERRIDE = 34;

    private final Plugin plugin;
    private final Messages messages;
    private final GuiManager guiManager;
    private final ChatPromptService prompts;

    private final String kitId;
    /**
     * Any of these callbacks may be null. drawSettings then shows no cooldown, no permission,
     * one-time off and zero overrides, and the matching edit does nothing.
     */
    private final LongSupplier cooldownSupplier;
    private final LongConsumer cooldownSetter;
    private final Supplier<Map<String, Long>> cooldownOverridesSupplier;
    private final Consumer<Map<String, Long>> cooldownOverridesSetter;
    private final Supplier<String> permSupplier;
    private final Consumer<String> permSetter;
    private final Supplier<Boolean> oneTimeSupplier;
    private final Consumer<Boolean> oneTimeSetter;

    /**
     * Holds the display name, lore, icon, receive-message settings and reveal-effect override for
     * kitId. These writes bypass the callbacks above.
     */
    private final KitMenuStore menuStore;

    private Mode mode = Mode.SETTINGS;

    /**
     * Created once and refilled in place by redraw, so an open view updates without reopening.
     * onClick and onDrag match events against this instance.
     */
    private final Inventory inv;

    public KitSettingsGui(Plugin plugin,
                          Messages messages,
                          GuiManager guiManager,
                          ChatPromptService prompts,
                          String kitId,
                          LongSupplier cooldownSupplier,
                          LongConsumer cooldownSetter,
                          Supplier<Map<String, Long>> cooldownOverridesSupplier,
                          Consumer<Map<String, Long>> cooldownOverridesSetter,
                          Supplier<String> permSupplier,
                          Consumer<String> permSetter,
                          Supplier<Boolean> oneTimeSupplier,
                          Consumer<Boolean> oneTimeSetter) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiManager = guiManager;
        this.prompts = prompts;
        this.kitId = kitId;
        this.cooldownSupplier = cooldownSupplier;
        this.cooldownSetter = cooldownSetter;
        this.cooldownOverridesSupplier = cooldownOverridesSupplier;
        this.cooldownOverridesSetter = cooldownOverridesSetter;
        this.permSupplier = permSupplier;
        this.permSetter = permSetter;
        this.oneTimeSupplier = oneTimeSupplier;
        this.oneTimeSetter = oneTimeSetter;

        // Uses the plugin's shared store when one exists; otherwise a private store over the same
        // data file is built.
        this.menuStore = resolveMenuStore(plugin);

        // Without a Messages instance, the title falls back to an inline MiniMessage string that
        // embeds the kit id.
        Component title = (messages != null)
                ? messages.formatNoPrefix("gui.kitSettings.title", Messages.ph("id", kitId))
                : Text.mm("<gold><bold>Kit Settings: " + kitId + "</bold></gold>");
        this.inv = BukkitCompat.createInventory(null, SIZE, title);

        // Must run last, because redraw reads mode, menuStore and the callbacks assigned above.
        redraw();
    }

    public KitSettingsGui(Plugin plugin,
                          Messages messages,
                          GuiManager guiManager,
                          ChatPromptService prompts,
                          String kitId,
                          LongSupplier cooldownSupplier,
                          LongConsumer cooldownSetter,
                          Supplier<String> permSupplier,
                          Consumer<String> permSetter,
                          Supplier<Boolean> oneTimeSupplier,
                          Consumer<Boolean> oneTimeSetter) {
        // For kits without per-permission cooldowns. Map::of supplies an empty immutable map, so
        // the overrides button shows 0 rules, and the no-op setter drops any changes made in the
        // rules editor.
        this(plugin, messages, guiManager, prompts, kitId, cooldownSupplier, cooldownSetter, Map::of, ignored -> {},
                permSupplier, permSetter, oneTimeSupplier, oneTimeSetter);
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Clicks in the player's own lower inventory return here without being cancelled. This
        // lets the player pick up an item onto the cursor before clicking the icon slot.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(inv)) return;

        // Cancelled before any routing, so neither filler nor buttons can be taken. For the top
        // inventory, the raw slot equals the index 0 to 44 used by redraw.
        e.setCancelled(true);
        int slot = e.getRawSlot();

        // Back
        if (slot == BTN_BACK) {
            // Only closes the view; onClose does nothing, so no state is flushed here.
            player.closeInventory();
            return;
        }

        // Tabs
        if (slot == TAB_SETTINGS) {
            mode = Mode.SETTINGS;
            redraw();
            return;
        }
        if (slot == TAB_DISPLAY) {
            mode = Mode.DISPLAY;
            redraw();
            return;
        }

        // Mode decides which handler reads the slot: a click on slot 20 edits the cooldown in
        // SETTINGS but the display name in DISPLAY.
        if (mode == Mode.SETTINGS) {
            handleSettingsClick(player, e);
        } else if (mode == Mode.DISPLAY) {
            handleDisplayClick(player, e);
        }
    }

    private void handleSettingsClick(Player player, InventoryClickEvent e) {
        int slot = e.getRawSlot();

        // Cooldown: click to edit
        if (slot == 20) {
            startCooldownPrompt(player);
            return;
        }

        // Cooldown rules GUI
        if (slot == BTN_COOLDOWN_RULES) {
            openCooldownRules(player);
            return;
        }

        // Crate reveal: click to pick, shift+right reset
        if (slot == 22) {
            // Only shift plus right click resets to the server default. Any other click opens the
            // picker.
            if (e.isShiftClick() && e.isRightClick()) {
                menuStore.clearCrateRevealEffect(kitId);
                if (messages != null) messages.send(player, "gui.kitSettings.revealCleared", Messages.ph("id", kitId));
                redraw();
                return;
            }
            openRevealEffectPicker(player);
            return;
        }

        // Permission: click to edit
        if (slot == 24) {
            startPermissionPrompt(player);
            return;
        }

        // Kit claim receive message
        if (slot == BTN_RECEIVE_MESSAGE) {
            openReceiveMessageSettings(player);
            return;
        }

        // One-time: toggle
        if (slot == 30) {
            toggleOneTime(player);
            return;
        }

        // First-join: left click sets this kit in plugin config, right click disables
        if (slot == 32) {
            // The flag reduces to isRightClick(): any right click disables first-join, and any
            // other click selects this kit.
            toggleFirstJoin(player, e.isRightClick() || (e.isShiftClick() && e.isRightClick()));
            return;
        }

        if (slot == BTN_PREVIEW_OVERRIDE) {
            togglePreviewOverride(player);
            return;
        }
    }

    private void handleDisplayClick(Player player, InventoryClickEvent e) {
        int slot = e.getRawSlot();

        if (slot == 20) { // Display name
            startDisplayNamePrompt(player);
            return;
        }
        if (slot == 22) { // Description
            startDescriptionPrompt(player);
            return;
        }
        if (slot == 24) { // Icon: must be holding item on cursor
            // The cursor holds whatever the player picked up from their own inventory, which
            // onClick left uncancelled.
            ItemStack cursor = e.getCursor();
            if (cursor == null || cursor.getType() == Material.AIR) {
                messages.send(player, "gui.kitSettings.iconNeedCursorItem");
                return;
            }
            // Stored as a clone with amount 1, so the player's cursor stack is not changed and the
            // stored icon has no stack count. For example, a cursor of 16 diamonds stores a single
            // diamond.
            ItemStack icon = cursor.clone();
            icon.setAmount(1);
            menuStore.setIcon(kitId, icon);
            messages.send(player, "gui.kitSettings.iconSet");
            redraw();
            return;
        }
        if (slot == 31) { // reset display
            // Clears all three display overrides at once; drawDisplay then shows the default-name
            // hint, "(none)" and a chest icon.
            menuStore.clearName(kitId);
            menuStore.clearLore(kitId);
            menuStore.clearIcon(kitId);
            messages.send(player, "gui.kitSettings.displayReset");
            redraw();
            return;
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // Cancels the drag when the event's inventory is this GUI, so items cannot be spread
        // across the button slots.
        if (e.getInventory() != null && e.getInventory().equals(inv)) {
            e.setCancelled(true);
        }
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        // no-op
    }

    @Override
    public void shutdown() {
        // no-op
    }

    private void redraw() {
        // Clears everything first, so items from the other tab do not remain when switching tabs.
        inv.clear();

        // Background
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            BukkitCompat.setDisplayName(fillerMeta, Text.mm(" "));
            filler.setItemMeta(fillerMeta);
        }
        // Every slot gets the blank-named pane; the tab drawers and the back button overwrite only
        // their own slots.
        for (int i = 0; i < SIZE; i++) inv.setItem(i, filler);

        // Tabs
        inv.setItem(TAB_SETTINGS, tabButton(mode == Mode.SETTINGS, Material.COMPARATOR, "<yellow>Settings", "<gray>Cooldown, overrides, permission"));
        inv.setItem(TAB_DISPLAY, tabButton(mode == Mode.DISPLAY, Material.NAME_TAG, "<yellow>Display", "<gray>Name, description, icon"));

        if (mode == Mode.SETTINGS) {
            drawSettings();
        } else if (mode == Mode.DISPLAY) {
            drawDisplay();
        }

        // Drawn after the tab content, so slot 44 is always Back whichever tab is shown.
        inv.setItem(BTN_BACK, button(Material.BARRIER, "<red>Back"));
    }

    private void drawSettings() {
        // Negative values are clamped to 0, and 0 is shown as None. For example, a supplier
        // returning -5 displays "None".
        long cd = (cooldownSupplier == null) ? 0L : Math.max(0L, cooldownSupplier.getAsLong());
        String cdPretty = (cd <= 0L) ? "<green>None</green>" : "<white>" + TimeUtil.formatDuration(cd) + "</white>";

        String perm = (permSupplier == null) ? null : permSupplier.get();
        String permPretty = (perm == null || perm.isBlank()) ? "<green>None</green>" : "<white>" + perm + "</white>";

        // Boolean.TRUE.equals treats a null result as false.
        boolean oneTime = oneTimeSupplier != null && Boolean.TRUE.equals(oneTimeSupplier.get());
        String oneTimePretty = oneTime ? "<red>Enabled</red>" : "<green>Disabled</green>";

        Map<String, Long> cooldownOverrides = (cooldownOverridesSupplier == null) ? Map.of() : cooldownOverridesSupplier.get();
        int cooldownOverrideCount = cooldownOverrides == null ? 0 : cooldownOverrides.size();

        // Both default to true when the store has no entry, so an unconfigured kit shows "Default"
        // with the prefix On.
        boolean receiveMessageEnabled = menuStore.receiveMessageEnabled(kitId, true);
        boolean receiveMessagePrefix = menuStore.receiveMessageUsePrefix(kitId, true);
        String receiveMessage = menuStore.getReceiveMessage(kitId);
        // Three states: Disabled wins over everything; otherwise a blank or missing text means
        // Default and any other text means Custom.
        String receiveMessagePretty = !receiveMessageEnabled
                ? "<red>Disabled</red>"
                : (receiveMessage == null || receiveMessage.isBlank() ? "<green>Default</green>" : "<aqua>Custom</aqua>");
        String receivePrefixPretty = receiveMessagePrefix ? "<green>On</green>" : "<gray>Off</gray>";

        boolean firstJoinEnabled = plugin.getConfig().getBoolean("firstJoinKit.enabled", false);
        String firstJoinId = plugin.getConfig().getString("firstJoinKit.kitId", "");
        // The match ignores case. When first-join is on for another kit, the lore names that kit's
        // id instead.
        boolean thisIsFirstJoinKit = firstJoinEnabled && firstJoinId != null && firstJoinId.equalsIgnoreCase(kitId);

        String firstJoinPretty = thisIsFirstJoinKit
                ? "<green>This kit is selected</green>"
                : (firstJoinEnabled
                ? "<yellow>Selected: <white>" + (firstJoinId == null ? "" : firstJoinId) + "</white>"
                : "<gray>Disabled</gray>");

        boolean previewDefault = plugin.getConfig().getBoolean("cratePreview.perCrateDefaultEnabled", false);
        CrateExtrasStore extras = extrasStore();
        // With no extras store, the config default is shown as is. The same default is passed to
        // the store so the shown value matches what togglePreviewOverride flips.
        boolean previewEnabled = extras == null ? previewDefault : extras.previewEnabled(kitId, previewDefault);
        String previewPretty = previewEnabled ? "<green>Enabled</green>" : "<red>Disabled</red>";

        // Cooldown
        inv.setItem(20, marker(Material.CLOCK, "<yellow>Cooldown", "<gray>Current: " + cdPretty, "<gray>Click to edit in chat", "<dark_gray>Examples: 30m, 2h, 1d, 1w2d3h, 0"));

        // Style and theme come from config, with ORBIT and DEFAULT passed as the parse defaults.
        // openRevealEffectPicker repeats this so the picker starts from the same effect.
        RevealStyle defStyle = RevealStyle.parse(plugin.getConfig().getString("crateReveal.defaultStyle"), RevealStyle.ORBIT);
        RevealTheme defTheme = RevealTheme.parse(plugin.getConfig().getString("crateReveal.defaultTheme"), RevealTheme.DEFAULT);
        RevealEffect defEffect = new RevealEffect(defStyle, defTheme);
        RevealEffect override = menuStore.getCrateRevealEffect(kitId);
        // The icon comes from the theme of whichever effect is in force. The text marks the server
        // default in gray and shows its name in brackets.
        RevealEffect shown = (override != null) ? override : defEffect;
        String effPretty = (override != null) ? ("<white>" + shown.prettyPlain() + "</white>") : ("<gray>Server Default</gray> <dark_gray>(" + shown.prettyPlain() + ")");
        inv.setItem(22, marker(
                shown.theme().icon(),
                "<yellow>Crate Reveal Effect",
                "<gray>Used when this kit is opened as a crate",
                "<gray>Current: " + effPretty,
                "<gray>Click to choose",
                "<dark_gray>Shift+RightClick: reset"
        ));

        // Permission
        inv.setItem(24, marker(Material.PAPER, "<yellow>Permission", "<gray>Current: " + permPretty, "<gray>Click to edit in chat", "<dark_gray>Type 'none' to clear"));

        // Cooldown overrides
        inv.setItem(BTN_COOLDOWN_RULES, marker(
                cooldownOverrideCount > 0 ? Material.ENCHANTED_BOOK : Material.BOOK,
                "<yellow>Cooldown Overrides",
                "<gray>Current rules: <white>" + cooldownOverrideCount + "</white>",
                "<gray>Give specific permission nodes",
                "<gray>their own cooldown durations",
                "<yellow>Click</yellow><gray> to manage"
        ));

        // The icon becomes a barrier when the receive message is disabled; the lore separates
        // default text from custom text.
        inv.setItem(BTN_RECEIVE_MESSAGE, marker(
                receiveMessageEnabled ? Material.WRITABLE_BOOK : Material.BARRIER,
                "<yellow>Receive Message",
                "<gray>Current: " + receiveMessagePretty,
                "<gray>Prefix: " + receivePrefixPretty,
                receiveMessage == null || receiveMessage.isBlank()
                        ? "<dark_gray>Using the default kit.received message"
                        : "<dark_gray>Custom text saved for this kit",
                "<yellow>Click</yellow><gray> to configure"
        ));

        // One-time
        inv.setItem(30, marker(
                oneTime ? Material.REDSTONE_TORCH : Material.TORCH,
                "<yellow>One-Time Claim",
                "<gray>Current: " + oneTimePretty,
                "<gray>If enabled, players can claim this kit once.",
                "<yellow>Click</yellow><gray> to toggle"
        ));

        // First-join auto-grant
        inv.setItem(32, marker(
                thisIsFirstJoinKit ? Material.LIME_DYE : Material.YELLOW_DYE,
                "<yellow>First Join Auto-Grant",
                "<gray>Current: " + firstJoinPretty,
                "<yellow>Left-click</yellow><gray>: set this kit as first-join",
                "<yellow>Right-click</yellow><gray>: disable first-join"
        ));

        // The lime or gray dye shows the effective preview flag, including the config default when
        // no per-kit value exists.
        inv.setItem(BTN_PREVIEW_OVERRIDE, marker(
                previewEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "<yellow>Crate Preview Override",
                "<gray>Current: " + previewPretty,
                "<gray>Used for <white>/crate preview " + kitId + "</white>",
                "<yellow>Click</yellow><gray> to toggle"
        ));

        // Slot 40 is an information item only; no click handler reads it.
        inv.setItem(40, info(Material.BOOK, "<gold>Tip", "<gray>Changes apply immediately in this editor and will be saved when you press <white>Save</white> in the kit creator."));
    }

    private void togglePreviewOverride(Player player) {
        // With no crate manager there is nowhere to write, so the player gets an inline error and
        // nothing is redrawn.
        CrateExtrasStore extras = extrasStore();
        if (extras == null) {
            BukkitCompat.sendMessage(player, Text.mm("<red>Preview settings are unavailable right now."));
            return;
        }
        boolean previewDefault = plugin.getConfig().getBoolean("cratePreview.perCrateDefaultEnabled", false);
        // Flips the effective value computed with the same default as drawSettings, so each click
        // inverts what the button showed. For example, default false with no entry gives true.
        boolean next = !extras.previewEnabled(kitId, previewDefault);
        extras.setPreviewEnabled(kitId, next);
        // Uses the message key when it exists and otherwise an inline MiniMessage line; the other
        // toggles follow the same pattern.
        if (messages != null && messages.has("gui.kitSettings.previewSet")) {
            messages.send(player, "gui.kitSettings.previewSet", Messages.ph("id", kitId, "value", String.valueOf(next)));
        } else {
            BukkitCompat.sendMessage(player, Text.mm("<green>Preview enabled: <white>" + next + "</white> for <white>" + kitId + "</white>."));
        }
        redraw();
    }

    /**
     * Looked up on each call, not cached. Returns null unless the plugin is the concrete plugin
     * class with a crate manager.
     */
    private CrateExtrasStore extrasStore() {
        if (plugin instanceof KitsCratesPlusPlugin kc && kc.crateManager() != null) {
            return kc.crateManager().extrasStore();
        }
        return null;
    }

    private void openReceiveMessageSettings(Player player) {
        if (guiManager == null) {
            return;
        }
        // The sub-editor shares menuStore and receives redraw, so its changes show here when the
        // player comes back.
        guiManager.push(player, new KitReceiveMessageGui(plugin, messages, guiManager, prompts, menuStore, kitId, this::redraw));
    }

    private void openCooldownRules(Player player) {
        if (guiManager == null) {
            return;
        }
        // The kind label "Kit" and kitId identify the owner to the rules editor. Cooldown
        // callbacks are passed through unchanged.
        guiManager.push(player, new CooldownRulesGui(
                plugin,
                messages,
                guiManager,
                prompts,
                "Kit",
                kitId,
                cooldownSupplier,
                cooldownSetter,
                () -> {
                    // Hands the rules editor a fresh mutable LinkedHashMap, so its edits never
                    // touch the caller's map or an immutable Map.of; null suppliers and null
                    // results become an empty map.
                    Map<String, Long> current = cooldownOverridesSupplier == null ? Map.of() : cooldownOverridesSupplier.get();
                    return new LinkedHashMap<>(current == null ? Map.of() : current);
                },
                updated -> {
                    if (cooldownOverridesSetter != null) {
                        // Copied again before the setter so the caller keeps its own instance.
                        // redraw follows even when the setter is null, to refresh the rule count.
                        cooldownOverridesSetter.accept(new LinkedHashMap<>(updated == null ? Map.of() : updated));
                    }
                    redraw();
                },
                this::redraw
        ));
    }

    private void drawDisplay() {
        String name = menuStore.getName(kitId);
        List<String> lore = menuStore.getLore(kitId);
        ItemStack icon = menuStore.getIcon(kitId);

        // A blank or missing name shows a hint, because the kit menu then falls back to the kit
        // id.
        String namePretty = (name == null || name.isBlank()) ? "<gray>(uses default kit id)" : name;

        inv.setItem(20, marker(Material.NAME_TAG, "<yellow>Display Name", "<gray>Current:", "<white>" + namePretty, "<gray>Click to edit in chat", "<dark_gray>MiniMessage and & codes supported"));

        if (lore == null) lore = List.of();
        List<String> lorePreview = new ArrayList<>();
        lorePreview.add("<gray>Current description:");
        if (lore.isEmpty()) {
            lorePreview.add("<gray>(none)");
        } else {
            // At most four lore lines are previewed. For example, six lines show lines one to four
            // and then "...2 more".
            for (int i = 0; i < Math.min(4, lore.size()); i++) {
                lorePreview.add("<white>" + lore.get(i));
            }
            if (lore.size() > 4) lorePreview.add("<dark_gray>..." + (lore.size() - 4) + " more");
        }
        lorePreview.add("<gray>Click to edit in chat");
        lorePreview.add("<dark_gray>Use | for new lines");
        inv.setItem(22, marker(Material.WRITABLE_BOOK, "<yellow>Description", lorePreview.toArray(new String[0])));

        // Falls back to a chest when no icon is stored or the stored item is air.
        Material iconMat = (icon != null && icon.getType() != Material.AIR) ? icon.getType() : Material.CHEST;
        inv.setItem(24, marker(iconMat, "<yellow>Menu Icon", "<gray>Click with an item on your cursor to set", "<dark_gray>Icon is stored in data/kit-menu.yml"));

        // Slot 31 is the reset button handled in handleDisplayClick; slot 33 below is information
        // only.
        inv.setItem(31, marker(Material.LAVA_BUCKET, "<red>Reset Display", "<gray>Clears name, description and icon", "<gray>for this kit only"));

        inv.setItem(33, info(Material.ENDER_CHEST, "<gold>Where this shows", "<gray>Used only for the player-facing kit menu."));
    }

    private void openRevealEffectPicker(Player player) {
        if (guiManager == null) return;

        RevealStyle defStyle = RevealStyle.parse(plugin.getConfig().getString("crateReveal.defaultStyle"), RevealStyle.ORBIT);
        RevealTheme defTheme = RevealTheme.parse(plugin.getConfig().getString("crateReveal.defaultTheme"), RevealTheme.DEFAULT);
        RevealEffect current = menuStore.getCrateRevealEffect(kitId);
        // The picker opens on the kit's override if one exists, otherwise on the server default
        // built from config.
        if (current == null) current = new RevealEffect(defStyle, defTheme);

        guiManager.push(player, new RevealEffectPickerGui(
                plugin,
                messages,
                current,
                picked -> {
                    // Whatever is picked is saved as this kit's override, even if it equals the
                    // server default. Only the shift plus right click in slot 22 clears it.
                    menuStore.setCrateRevealEffect(kitId, picked);
                    if (messages != null) {
                        messages.send(player, "gui.kitSettings.revealSet",
                                Messages.ph("effect", picked.prettyPlain()));
                    }
                    redraw();
                }
        ));
    }

    // ----------------------
    // Prompts & toggles
    // ----------------------

    private void startCooldownPrompt(Player player) {
        // Without a prompt service or GUI manager the click does nothing and the GUI stays open.
        if (prompts == null || guiManager == null) {
            return;
        }
        // The GUI is closed so the player can type in chat. Each exit path below calls reopenTop
        // to bring it back.
        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                messages.send(p, "gui.kitSettings.cooldownPrompt");
            }

            @Override
            public boolean onChat(Player p, String message) {
                // A negative result means the text could not be parsed. Returning false sends an
                // error without saving or reopening the GUI.
                long s = TimeUtil.parseDurationSeconds(message);
                if (s < 0) {
                    messages.send(p, "gui.kitSettings.cooldownBad");
                    return false;
                }
                // Errors thrown by the setter are ignored, so the confirmation and reopen still
                // happen.
                try {
                    if (cooldownSetter != null) cooldownSetter.accept(s);
                } catch (Throwable ignored) {
                }

                // Zero is shown as None. For example, typing "0" parses to 0 seconds and the
                // message reads "None".
                String pretty = (s <= 0) ? "None" : TimeUtil.formatDuration(s);
                messages.send(p, "gui.kitSettings.cooldownSet", Messages.ph("time", pretty));
                // Reopens first, then redraws, so the reopened view shows the new cooldown.
                guiManager.reopenTop(p);
                redraw();
                return true;
            }

            @Override
            public void onCancel(Player p) {
                messages.send(p, "gui.kitSettings.cancelled");
                guiManager.reopenTop(p);
            }
        });
    }

    private void startPermissionPrompt(Player player) {
        if (prompts == null || guiManager == null) {
            return;
        }
        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                messages.send(p, "gui.kitSettings.permissionPrompt");
            }

            @Override
            public boolean onChat(Player p, String message) {
                String raw = (message == null) ? "" : message.trim();
                String val = raw;
                // The text is trimmed and checked without regard to case. For example, " NONE "
                // becomes null, the setter clears the permission, and the message shows "none".
                if (raw.isBlank() || raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("off") || raw.equalsIgnoreCase("null")) {
                    val = null;
                }

                try {
                    if (permSetter != null) permSetter.accept(val);
                } catch (Throwable ignored) {
                }

                messages.send(p, "gui.kitSettings.permissionSet", Messages.ph("perm", (val == null ? "none" : val)));
                guiManager.reopenTop(p);
                redraw();
                return true;
            }

            @Override
            public void onCancel(Player p) {
                messages.send(p, "gui.kitSettings.cancelled");
                guiManager.reopenTop(p);
            }
        });
    }

    private void toggleOneTime(Player player) {
        // With no setter the click does nothing, not even a message.
        if (oneTimeSetter == null) return;
        // A null supplier counts as off, so the first click sends true.
        boolean current = oneTimeSupplier != null && Boolean.TRUE.equals(oneTimeSupplier.get());
        boolean next = !current;
        oneTimeSetter.accept(next);

        if (messages != null && messages.has("gui.kitSettings.oneTimeSet")) {
            messages.send(player, "gui.kitSettings.oneTimeSet", Messages.ph("value", next ? "enabled" : "disabled"));
        } else {
            BukkitCompat.sendMessage(player, Text.mm("<green>One-time claim: <white>" + (next ? "enabled" : "disabled") + "</white>"));
        }

        redraw();
    }

    private void toggleFirstJoin(Player player, boolean disable) {
        // Disabling only turns the flag off and leaves firstJoinKit.kitId in place. The config is
        // written to disk at once by saveConfig.
        if (disable) {
            plugin.getConfig().set("firstJoinKit.enabled", false);
            plugin.saveConfig();
            if (messages != null && messages.has("gui.kitSettings.firstJoinDisabled")) {
                messages.send(player, "gui.kitSettings.firstJoinDisabled");
            } else {
                BukkitCompat.sendMessage(player, Text.mm("<yellow>First-join auto-kit disabled.</yellow>"));
            }
            redraw();
            return;
        }

        // Set first-join kit to this kit
        plugin.getConfig().set("firstJoinKit.enabled", true);
        plugin.getConfig().set("firstJoinKit.kitId", kitId);
        plugin.saveConfig();
        if (messages != null && messages.has("gui.kitSettings.firstJoinSet")) {
            messages.send(player, "gui.kitSettings.firstJoinSet", Messages.ph("id", kitId));
        } else {
            BukkitCompat.sendMessage(player, Text.mm("<green>First-join auto-kit set to <white>" + kitId + "</white>.</green>"));
        }
        redraw();
    }

    private void startDisplayNamePrompt(Player player) {
        if (prompts == null || guiManager == null) return;
        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                messages.send(p, "gui.kitSettings.displayNamePrompt");
            }

            @Override
            public boolean onChat(Player p, String message) {
                String s = (message == null) ? "" : message.trim();
                // The words clear, reset and none, in any case, remove the custom name; any other
                // text, empty text included, is stored trimmed.
                if (s.equalsIgnoreCase("clear") || s.equalsIgnoreCase("reset") || s.equalsIgnoreCase("none")) {
                    menuStore.clearName(kitId);
                    messages.send(p, "gui.kitSettings.displayNameCleared");
                } else {
                    menuStore.setName(kitId, s);
                    messages.send(p, "gui.kitSettings.displayNameSet");
                }
                guiManager.reopenTop(p);
                redraw();
                return true;
            }

            @Override
            public void onCancel(Player p) {
                messages.send(p, "gui.kitSettings.cancelled");
                guiManager.reopenTop(p);
            }
        });
    }

    private void startDescriptionPrompt(Player player) {
        if (prompts == null || guiManager == null) return;
        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                messages.send(p, "gui.kitSettings.descriptionPrompt");
            }

            @Override
            public boolean onChat(Player p, String message) {
                String s = (message == null) ? "" : message.trim();
                // The same three keywords clear the lore; anything else is split on "|" into
                // lines.
                if (s.equalsIgnoreCase("clear") || s.equalsIgnoreCase("reset") || s.equalsIgnoreCase("none")) {
                    menuStore.clearLore(kitId);
                    messages.send(p, "gui.kitSettings.descriptionCleared");
                } else {
                    // The -1 limit keeps trailing empty parts, and blank parts are dropped below.
                    // For example, "A | |B|" becomes ["A", "B"]. Input of only separators gives
                    // an empty list, which setLore stores as cleared.
                    String[] parts = s.split("\\|", -1);
                    List<String> lines = new ArrayList<>();
                    for (String part : parts) {
                        String line = part.trim();
                        if (!line.isBlank()) lines.add(line);
                    }
                    menuStore.setLore(kitId, lines);
                    messages.send(p, "gui.kitSettings.descriptionSet");
                }
                guiManager.reopenTop(p);
                redraw();
                return true;
            }

            @Override
            public void onCancel(Player p) {
                messages.send(p, "gui.kitSettings.cancelled");
                guiManager.reopenTop(p);
            }
        });
    }

    // ----------------------
    // Item helpers
    // ----------------------

    private ItemStack tabButton(boolean selected, Material mat, String name, String... lore) {
        // The selected tab gets a green bold name. Lore is always set, even if empty, unlike
        // marker.
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm((selected ? "<green><bold>" : "") + name + (selected ? "</bold></green>" : "")));
            List<Component> lines = new ArrayList<>();
            for (String s : lore) lines.add(Text.mm(s));
            BukkitCompat.setLore(meta, lines);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Lore is only set when at least one line is given, so an item with no lore keeps its default
     * lore.
     */
    private ItemStack marker(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm(name));
            if (lore != null && lore.length > 0) {
                List<Component> lines = new ArrayList<>();
                for (String s : lore) lines.add(Text.mm(s));
                BukkitCompat.setLore(meta, lines);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * info and button both delegate to marker; the separate names only label what the slot is used
     * for.
     */
    private ItemStack info(Material mat, String name, String... lore) {
        return marker(mat, name, lore);
    }

    private ItemStack button(Material mat, String name, String... lore) {
        return marker(mat, name, lore);
    }

    /**
     * Prefers the plugin's shared store, so edits are seen elsewhere in the plugin. Otherwise a
     * new store is created over data/kit-menu.yml in the data folder, separate from any other
     * instance.
     */
    private static KitMenuStore resolveMenuStore(Plugin plugin) {
        if (plugin instanceof KitsCratesPlusPlugin kc && kc.kitMenuStore() != null) {
            return kc.kitMenuStore();
        }
        return new KitMenuStore(new File(plugin.getDataFolder(), "data/kit-menu.yml"));
    }
}
