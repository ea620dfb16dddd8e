/*
 * Shows a 54-slot chest inventory for editing one kit's loot pool. Slots 0 to 43 show one page of
 * the root node's entries, slot 44 pages, and the bottom row holds buttons for pick mode, pick
 * count, duplicates, adding a nested container or effect, kit settings, closing and saving. Edits
 * go into an in-memory EditableLootNode and local copies of the kit's cooldown, overrides,
 * permission and one-time flag. Sub-editors are pushed through the GuiManager and write back
 * through callbacks that then redraw. Nothing is stored until the save button builds a
 * ContainerKitDefinition and passes it to KitManager.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.PickMode;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.gui.actions.ActionTypeMenuGui;
import com.priveza.kits.gui.actions.ParticlePickerGui;
import com.priveza.kits.gui.actions.SoundPickerGui;
import com.priveza.kits.kits.ContainerKitDefinition;
import com.priveza.kits.kits.KitDefinition;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.prompts.PromptSession;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Libraries;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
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
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class KitContainerEditorGui implements ManagedGui {

    private static final int SIZE = 54;
    private static final int PAGE_SIZE = EditableLootNode.PAGE_SIZE;

    /**
     * Last grid slot: slots 0 through 43 give 44 grid positions, and modelIndex offsets them by
     * page * PAGE_SIZE into root.slots.
     */
    private static final int GRID_END = 43;

    /**
     * Slot 44 is directly after the grid, so redrawGrid first fills it with glass and
     * redrawControls then replaces that glass with the page button.
     */
    private static final int BTN_PAGE = 44;
    private static final int BTN_PICKMODE = 45;
    private static final int BTN_PICKCOUNT_MINUS = 46;
    private static final int BTN_PICKCOUNT_PLUS = 47;
    private static final int BTN_DUPES = 48;
    private static final int BTN_ADD_CONTAINER = 49;
    private static final int BTN_ADD_EFFECT = 50;
    private static final int BTN_SETTINGS = 51;
    private static final int BTN_CLOSE = 52;
    private static final int BTN_SAVE = 53;

    private final Plugin plugin;
    private final GuiManager guiManager;
    private final KitManager kitManager;
    private final Messages messages;
    private final ChatPromptService prompts;

    /**
     * Kept only for its id and its starting values; the save builds a new definition instead of
     * changing this one.
     */
    private final KitDefinition original;

    /**
     * Working copies of the kit settings, read and replaced by KitSettingsGui through the getter
     * and setter lambdas in handleTopClick, and written only by saveAndClose.
     */
    private long cooldownSeconds;
    private Map<String, Long> cooldownOverrides;
    private String permission;
    private boolean oneTimeOnly;

    private final Inventory inv;
    private final NamespacedKey markerKey;

    /**
     * Passed to both fromLootNode and toLootNode so loading and saving use the same depth limit;
     * the add-container button label calls it 1-level deep.
     */
    private final int maxDepth = 1;

    private EditableLootNode root;
    private int page = 0;

    /**
     * Set just before the inventory closes on save, so onClose can skip the unsaved-close message.
     */
    private boolean saved = false;
    private boolean dirty = false;

    public KitContainerEditorGui(Plugin plugin,
                                 GuiManager guiManager,
                                 KitManager kitManager,
                                 KitDefinition kit,
                                 Messages messages,
                                 ChatPromptService prompts) {
        this.plugin = plugin;
        this.guiManager = guiManager;
        this.kitManager = kitManager;
        this.messages = messages;
        this.prompts = prompts;
        this.original = kit;

        // Negative stored cooldowns are clamped to 0, and the overrides map is copied so that
        // edits here go into a separate LinkedHashMap that keeps insertion order.
        this.cooldownSeconds = Math.max(0L, kit.cooldownSeconds());
        this.cooldownOverrides = new LinkedHashMap<>(kit.cooldownOverrides());
        this.permission = kit.permission();
        this.oneTimeOnly = kit.oneTimeOnly();

        this.markerKey = new NamespacedKey(plugin, "editor_marker");

        // Messages may be null, so a fixed tag-formatted title with the kit id is used as a
        // fallback.
        Component title = messages != null
                ? messages.formatNoPrefix("gui.kitContainerEditor.title", Messages.ph("id", kit.id()))
                : Text.mm("<gold><bold>Kit Pool</bold></gold> <gray>" + kit.id());

        this.inv = BukkitCompat.createInventory(null, SIZE, title);

        // A kit that is not a container kit opens as an empty pool (PICK_N, count 1, no
        // duplicates); saving it then stores it as a ContainerKitDefinition.
        if (kit instanceof ContainerKitDefinition ck) {
            this.root = EditableLootNode.fromLootNode(ck.root(), 0, maxDepth);
        } else {
            this.root = new EditableLootNode(PickMode.PICK_N, 1, false);
        }

        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    /**
     * Clicks in the editor inventory are always cancelled and routed to handleTopClick. In the
     * player's own inventory, a shift click copies the item into the pool instead of moving it,
     * and any other click goes through normally.
     */
    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (e.getClickedInventory() != null && e.getClickedInventory().equals(inv)) {
            e.setCancelled(true);
            handleTopClick(p, e);
            return;
        }

        if (e.isShiftClick()) {
            e.setCancelled(true);
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;

            // The clone is placed at 100% chance in the first free model slot on any page, and the
            // view jumps to that page; the cancelled event leaves the player's own stack where it
            // was.
            int empty = firstEmptyModelIndex();
            if (empty == -1) return;

            root.slots[empty] = EditableLootEntry.item(clicked.clone(), 100.0, null);
            page = pageForModelIndex(empty);
            redraw();
            if (messages != null) {
                messages.send(p, "gui.addedItem");
            }
            return;
        }

        e.setCancelled(false);
    }

    /**
     * Any drag that touches a raw slot below the top inventory's size is cancelled as a whole, so
     * items cannot be dropped into the grid by dragging; drags only within the player inventory
     * still work.
     */
    @Override
    public void onDrag(InventoryDragEvent e) {
        for (int raw : e.getRawSlots()) {
            if (raw >= 0 && raw < inv.getSize()) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Closing without saving only sends a notice; the in-memory edits are dropped along with this
     * object.
     */
    @Override
    public void onClose(Player p, InventoryCloseEvent e) {
        if (saved) return;

        if (messages != null) {
            messages.send(p, "kit.editorClosed");
        }
    }

    @Override
    public void shutdown() {
    }

    /**
     * Buttons are checked before the grid. A grid click is then read in order: delete, shift ±5%,
     * right-click chance editor, left click with an empty cursor (edit or open), and finally a
     * cursor item dropped onto the slot.
     */
    private void handleTopClick(Player p, InventoryClickEvent e) {
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= inv.getSize()) return;

        if (slot == BTN_SAVE) {
            saveAndClose(p);
            return;
        }

        if (slot == BTN_CLOSE) {
            p.closeInventory();
            return;
        }

        if (slot == BTN_PICKMODE) {
            // Toggles only between ALL and PICK_N, so a null mode becomes ALL on the first click.
            root.pickMode = (root.pickMode == PickMode.ALL) ? PickMode.PICK_N : PickMode.ALL;
            redrawControls();
            if (messages != null) {
                messages.send(p, "gui.changedPickMode", Messages.ph("mode", root.pickMode == null ? "PICK_N" : root.pickMode.name()));
            }
            return;
        }

        if (slot == BTN_PICKCOUNT_MINUS) {
            // Pick count stays in 0..999. For example, at 0 the minus button keeps it at 0, and at
            // 999 the plus button keeps it at 999.
            root.pickCount = Math.max(0, root.pickCount - 1);
            redrawControls();
            if (messages != null) {
                messages.send(p, "gui.changedPickCount", Messages.ph("count", root.pickCount));
            }
            return;
        }

        if (slot == BTN_PICKCOUNT_PLUS) {
            root.pickCount = Math.min(999, root.pickCount + 1);
            redrawControls();
            if (messages != null) {
                messages.send(p, "gui.changedPickCount", Messages.ph("count", root.pickCount));
            }
            return;
        }

        if (slot == BTN_DUPES) {
            root.allowDuplicates = !root.allowDuplicates;
            redrawControls();
            if (messages != null) {
                messages.send(p, "gui.changedAllowDuplicates", Messages.ph("value", root.allowDuplicates));
            }
            return;
        }

        if (slot == BTN_ADD_CONTAINER) {
            int empty = firstEmptyModelIndex();
            if (empty == -1) return;

            EditableLootNode child = new EditableLootNode(PickMode.PICK_N, 1, false);
            root.slots[empty] = EditableLootEntry.container(100.0, child);
            page = pageForModelIndex(empty);
            redraw();
            if (messages != null) {
                messages.send(p, "gui.addedContainer");
            }
            return;
        }

        if (slot == BTN_ADD_EFFECT) {
            // The effect type is chosen in a sub-menu; its callback places and opens the new
            // action, and its empty cancel callback adds nothing.
            guiManager.push(p, new ActionTypeMenuGui(
                    plugin,
                    messages,
                    type -> beginAddAction(p, type),
                    () -> {
                    }
            ));
            return;
        }

        if (slot == BTN_SETTINGS) {
            // Each setter normalizes its value, marks the editor dirty and redraws only the
            // controls, since the grid does not show these settings.
            guiManager.push(p, new KitSettingsGui(
                    plugin,
                    messages,
                    guiManager,
                    prompts,
                    original.id(),
                    () -> cooldownSeconds,
                    v -> {
                        cooldownSeconds = Math.max(0L, v);
                        dirty = true;
                        redrawControls();
                    },
                    () -> cooldownOverrides,
                    v -> {
                        // A null map becomes an empty one, and a non-null map is copied into a new
                        // LinkedHashMap.
                        cooldownOverrides = new LinkedHashMap<>(v == null ? Map.of() : v);
                        dirty = true;
                        redrawControls();
                    },
                    () -> permission,
                    v -> {
                        // Blank or null permission is stored as null; other values are trimmed, so
                        // "  kits.vip " becomes "kits.vip".
                        permission = (v == null || v.isBlank()) ? null : v.trim();
                        dirty = true;
                        redrawControls();
                    },
                    () -> oneTimeOnly,
                    v -> {
                        // A null Boolean counts as false.
                        oneTimeOnly = (v != null) && v;
                        dirty = true;
                        redrawControls();
                    }
            ));
            return;
        }

        // Left moves forward and right moves back, and shift doubles the step. Example: with pages
        // 0..3, shift-left on page 2 gives 4, which is clamped to 3.
        if (slot == BTN_PAGE) {
            int delta = e.isRightClick() ? -1 : 1;
            if (e.isShiftClick()) delta *= 2;

            page = Math.max(0, Math.min(maxPage(), page + delta));
            redraw();
            return;
        }

        if (slot > GRID_END) {
            return;
        }

        // Maps the visible slot to an index in root.slots for the current page; anything outside
        // the array is ignored.
        int idx = modelIndex(slot);
        if (idx < 0 || idx >= root.slots.length) return;

        EditableLootEntry entry = root.slots[idx];
        ItemStack cursor = e.getCursor();

        boolean cursorHasItem = cursor != null && !cursor.getType().isAir();

        // Only drop clicks and left or right clicks get past this point; middle, number-key and
        // similar clicks do nothing.
        if (!isDeleteClick(e) && !(e.isLeftClick() || e.isRightClick())) {
            return;
        }

        // Q or Ctrl+Q on a filled slot with an empty cursor removes the entry; with an item on the
        // cursor the drop check does not apply here.
        if (entry != null && !cursorHasItem && isDeleteClick(e)) {
            root.slots[idx] = null;
            redraw();
            if (messages != null) {
                messages.send(p, "gui.removedEntry");
            }
            return;
        }

        if (entry != null && !cursorHasItem && e.isShiftClick() && (e.isLeftClick() || e.isRightClick())) {
            // Shift+right adds 5 and shift+left subtracts 5, clamped to 0..100; for example 97.5 +
            // 5 gives 102.5, stored as 100.
            double delta = e.isRightClick() ? 5.0 : -5.0;
            entry.chance = clampChance(entry.chance + delta);
            redraw();
            if (messages != null && messages.has("gui.changedChance")) {
                messages.send(p, "gui.changedChance", Messages.ph("chance", formatChance(entry.chance)));
            }
            return;
        }

        if (e.isRightClick() && !e.isShiftClick()) {
            if (entry == null) return;

            // The callback writes into the same entry object it was opened with, so the new chance
            // lands in the model even if the view has changed page meanwhile.
            guiManager.push(p, new ChanceSettingsGui(plugin, entry.chance, newChance -> {
                entry.chance = newChance;
                redraw();
            }));
            return;
        }

        // With an empty cursor, a left click edits an action, opens a nested editor for a
        // container, or opens the chance editor for an item; an empty slot does nothing.
        if (!cursorHasItem) {
            if (entry == null) return;

            if (entry.type == LootEntry.Type.ACTION) {
                editAction(p, idx, entry, false);
                return;
            }

            if (entry.type == LootEntry.Type.CONTAINER) {
                guiManager.push(p, new NestedContainerEditorGui(plugin, guiManager, entry, messages, prompts));
                return;
            }

            guiManager.push(p, new ChanceSettingsGui(plugin, entry.chance, newChance -> {
                entry.chance = newChance;
                redraw();
            }));
            return;
        }

        // Dropping a cursor item onto an action entry sets its display icon
        if (entry != null && entry.type == LootEntry.Type.ACTION) {
            // An action without its own LootAction starts from the console-command defaults before
            // the icon is applied.
            LootAction base = (entry.action == null)
                    ? LootAction.defaults(LootActionType.COMMAND_CONSOLE)
                    : entry.action;
            entry.action = base.withIcon(cursor);
            redraw();
            return;
        }

        // A cursor item replaces an item or container entry, or fills an empty slot; the old
        // chance is kept, or 100 for an empty slot. The cursor item is cloned and stays on the
        // cursor because the click was cancelled.
        double chance = (entry == null) ? 100.0 : entry.chance;
        root.slots[idx] = EditableLootEntry.item(cursor.clone(), chance, null);
        redraw();
    }

    /**
     * The default action is placed and drawn before its editor opens, and removeOnCancel is true
     * so that cancelling the editor clears the slot again.
     */
    private void beginAddAction(Player p, LootActionType type) {
        if (p == null || type == null) return;

        int empty = firstEmptyModelIndex();
        if (empty == -1) {
            if (messages != null) messages.send(p, "gui.noSpace");
            return;
        }

        EditableLootEntry entry = EditableLootEntry.action(LootAction.defaults(type), 100.0);
        root.slots[empty] = entry;
        page = pageForModelIndex(empty);
        redraw();
        if (messages != null) {
            messages.send(p, "gui.addedEffect", Messages.ph("type", type.name()));
        }

        editAction(p, empty, entry, true);
    }

    private void editAction(Player p, int idx, EditableLootEntry entry, boolean removeOnCancel) {
        if (p == null || entry == null) return;

        // A missing action or type falls back to COMMAND_CONSOLE, so every entry opens one of the
        // three editors.
        LootActionType type = (entry.action == null) ? null : entry.action.type();
        if (type == null) type = LootActionType.COMMAND_CONSOLE;

        switch (type) {
            case SOUND -> openSoundPicker(p, idx, entry, removeOnCancel);
            case PARTICLE -> openParticlePicker(p, idx, entry, removeOnCancel);
            case COMMAND_SELF, COMMAND_CONSOLE -> openCommandPrompt(p, idx, entry, removeOnCancel, type);
        }
    }

    /**
     * Closes the GUI while a chat line is read. A valid command replaces the action and keeps its
     * icon; cancelling removes a newly added entry. Either way the top GUI is reopened.
     */
    private void openCommandPrompt(Player p, int idx, EditableLootEntry entry, boolean removeOnCancel, LootActionType type) {
        if (prompts == null) {
            if (messages != null) {
                messages.send(p, "gui.promptsUnavailable");
            }
            return;
        }

        // The switches inside the prompt only handle the two command types, so any other type
        // starts no message and leaves the action as it was when a line arrives.
        final LootActionType finalType = (type == null) ? LootActionType.COMMAND_CONSOLE : type;

        prompts.begin(p, new PromptSession() {
            @Override
            public void onStart(Player player) {
                guiManager.closeForPrompt(player);
                if (messages == null) return;
                switch (finalType) {
                    case COMMAND_SELF -> messages.send(player, "prompts.selfCommand.start");
                    case COMMAND_CONSOLE -> messages.send(player, "prompts.consoleCommand.start");
                    default -> {
                    }
                }
            }

            @Override
            public boolean onChat(Player player, String message) {
                String msg = (message == null) ? "" : message.trim();

                switch (finalType) {
                    case COMMAND_SELF -> {
                        // The leading slash is optional: "/say hi" and "say hi" both store "say
                        // hi". An empty or slash-only line is rejected and returns false without
                        // changing the entry.
                        String cmd = normalizeCommand(msg);
                        if (cmd.isBlank()) {
                            if (messages != null) messages.send(player, "prompts.selfCommand.invalid");
                            return false;
                        }
                        ItemStack icon = (entry.action == null) ? null : entry.action.icon();
                        entry.action = LootAction.selfCommand(cmd, icon);
                    }
                    case COMMAND_CONSOLE -> {
                        String cmd = normalizeCommand(msg);
                        if (cmd.isBlank()) {
                            if (messages != null) messages.send(player, "prompts.consoleCommand.invalid");
                            return false;
                        }
                        ItemStack icon = (entry.action == null) ? null : entry.action.icon();
                        entry.action = LootAction.consoleCommand(cmd, icon);
                    }
                    default -> {
                    }
                }

                redraw();
                if (messages != null) messages.send(player, "prompts.saved");
                // runTask delays the reopen to a later tick on the server's main thread, where
                // Bukkit inventories may be opened.
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(player));
                return true;
            }

            @Override
            public void onCancel(Player player) {
                if (removeOnCancel) {
                    root.slots[idx] = null;
                    redraw();
                }
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(player));
            }
        });
    }

    private void openSoundPicker(Player p, int idx, EditableLootEntry entry, boolean removeOnCancel) {

        // An entry without an action opens the picker with no sound, volume 1.0 and pitch 1.0.
        String initSound = (entry.action != null) ? entry.action.sound() : null;
        double initVol = (entry.action != null) ? entry.action.volume() : 1.0;
        double initPitch = (entry.action != null) ? entry.action.pitch() : 1.0;

        guiManager.push(p, new SoundPickerGui(
                plugin,
                messages,
                Libraries.soundLibrary(plugin),
                initSound,
                initVol,
                initPitch,
                selected -> {
                    // The picker returns a new action; any custom icon from the previous action is
                    // copied onto it.
                    entry.action = withPreservedIcon(entry.action, selected);
                    redraw();
                    if (messages != null) {
                        messages.send(p, "gui.soundPicker.applied",
                                Messages.ph("sound", selected.sound(), "volume", String.valueOf(selected.volume()), "pitch", String.valueOf(selected.pitch())));
                    }
                },
                () -> {
                    // Only for an entry created by beginAddAction; cancelling the editor of an
                    // existing entry leaves it unchanged.
                    if (removeOnCancel) {
                        root.slots[idx] = null;
                        redraw();
                    }
                }
        ));
    }

    private void openParticlePicker(Player p, int idx, EditableLootEntry entry, boolean removeOnCancel) {

        String initParticle = (entry.action != null) ? entry.action.particle() : null;
        // Without an existing action, the picker starts with no particle, count 20 and extra 0.02.
        int initCount = (entry.action != null) ? entry.action.count() : 20;
        double initExtra = (entry.action != null) ? entry.action.extra() : 0.02;

        guiManager.push(p, new ParticlePickerGui(
                plugin,
                messages,
                Libraries.particleLibrary(plugin),
                initParticle,
                initCount,
                initExtra,
                selected -> {
                    entry.action = withPreservedIcon(entry.action, selected);
                    redraw();
                    if (messages != null) {
                        messages.send(p, "gui.particlePicker.applied",
                                Messages.ph("particle", selected.particle(), "count", String.valueOf(selected.count())));
                    }
                },
                () -> {
                    if (removeOnCancel) {
                        root.slots[idx] = null;
                        redraw();
                    }
                }
        ));
    }

    /**
     * Stores the root tree through toLootNode with the same depth limit used when loading. saved
     * is set before closeInventory so the close handler does not also report an unsaved close.
     */
    private void saveAndClose(Player p) {
        ContainerKitDefinition updated = new ContainerKitDefinition(
                original.id(),
                cooldownSeconds,
                cooldownOverrides,
                permission,
                oneTimeOnly,
                root.toLootNode(0, maxDepth)
        );

        kitManager.saveKit(updated);

        this.saved = true;

        if (messages != null) {
            messages.send(p, "kit.editorSaved", Messages.ph("id", original.id()));
        }

        p.closeInventory();
    }

    /**
     * Searches every page of root.slots, not just the visible one; returns -1 when all are filled,
     * and callers then do nothing or send gui.noSpace.
     */
    private int firstEmptyModelIndex() {
        for (int i = 0; i < root.slots.length; i++) {
            if (root.slots[i] == null) return i;
        }
        return -1;
    }

    /**
     * The page is clamped before the grid is drawn, then the inventory is cleared, so stale icons
     * from the previous page do not remain.
     */
    private void redraw() {
        page = Math.max(0, Math.min(maxPage(), page));

        inv.clear();
        redrawGrid();
        redrawControls();
    }

    private void redrawGrid() {

        for (int slot = 0; slot <= GRID_END; slot++) {
            redrawGridSlot(slot);
        }

        for (int slot = GRID_END + 1; slot <= BTN_PAGE; slot++) {
            if (inv.getItem(slot) != null) continue;
            inv.setItem(slot, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
    }

    /**
     * Slots with no model index or with a null entry are cleared; entries that are neither ITEM
     * nor ACTION are drawn as containers.
     */
    private void redrawGridSlot(int slot) {
        int modelIndex = modelIndex(slot);
        if (modelIndex < 0 || modelIndex >= root.slots.length) {
            inv.setItem(slot, null);
            return;
        }

        EditableLootEntry entry = root.slots[modelIndex];
        if (entry == null) {
            inv.setItem(slot, null);
            return;
        }

        if (entry.type == LootEntry.Type.ITEM) {
            inv.setItem(slot, itemIcon(entry));
            return;
        }

        if (entry.type == LootEntry.Type.ACTION) {
            inv.setItem(slot, actionIcon(entry));
            return;
        }

        inv.setItem(slot, containerIcon(entry));
    }

    /**
     * A custom icon set by dropping an item is cloned and used as the base; otherwise the material
     * follows the action type. The name and lore are then overwritten, with the chance shown in
     * the name.
     */
    private ItemStack actionIcon(EditableLootEntry entry) {
        LootAction action = entry.action;
        LootActionType type = (action == null) ? LootActionType.COMMAND_CONSOLE : action.type();

        Material mat = switch (type) {
            case SOUND -> Material.JUKEBOX;
            case PARTICLE -> Material.FIREWORK_STAR;
            case COMMAND_SELF -> Material.PAPER;
            case COMMAND_CONSOLE -> Material.COMMAND_BLOCK;
        };

        ItemStack it;
        ItemStack customIcon = (action == null) ? null : action.icon();
        if (customIcon != null && !customIcon.getType().isAir()) {
            it = customIcon.clone();
        } else {
            it = new ItemStack(mat);
        }
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;

        String baseName = switch (type) {
            case SOUND -> "<light_purple>Sound</light_purple>";
            case PARTICLE -> "<yellow>Particle</yellow>";
            case COMMAND_SELF -> "<aqua>Self Command</aqua>";
            case COMMAND_CONSOLE -> "<gold>Console Command</gold>";
        };

        BukkitCompat.setDisplayName(meta, Text.mm(baseName + " <gray>(" + formatChance(entry.chance) + "%)"));

        List<Component> lore = new ArrayList<>();
        lore.add(Text.mm("<gray>Left click: <white>edit"));
        lore.add(Text.mm("<gray>Right click: <white>advanced chance editor"));
        lore.add(Text.mm("<gray>Shift+Left/Right: <white>-/+5% chance"));
        lore.add(Text.mm("<dark_gray>Drop (Q): delete"));
        lore.add(Text.mm("<yellow>Drag and drop an item from your inventory onto this entry"));
        lore.add(Text.mm("<gray>to set the preview/spin icon.</gray>"));
        lore.add(Text.mm(""));
        if (action != null) {
            lore.add(Text.mm("<gray>" + action.summary()));
        }

        BukkitCompat.setLore(meta, lore);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * The lore shows the child node's mode and pick count; a missing child shows PICK_N and 0.
     */
    private ItemStack containerIcon(EditableLootEntry entry) {
        ItemStack it = new ItemStack(Material.BARREL);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;

        BukkitCompat.setDisplayName(meta, Text.mm("<gold>Container</gold> <gray>(" + formatChance(entry.chance) + "%)"));

        EditableLootNode child = entry.child;
        String pm = (child == null || child.pickMode == null) ? "PICK_N" : child.pickMode.name();
        int pc = (child == null) ? 0 : child.pickCount;

        List<Component> lore = List.of(
                Text.mm("<gray>Left click: <white>open"),
                Text.mm("<gray>Right click: <white>advanced chance editor"),
                Text.mm("<gray>Shift+Left/Right: <white>-/+5% chance"),
                Text.mm("<dark_gray>Drop (Q): delete"),
                Text.mm(""),
                Text.mm("<gray>Mode: <white>" + pm),
                Text.mm("<gray>PickCount: <white>" + pc)
        );

        BukkitCompat.setLore(meta, lore);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Works on a clone so the stored item keeps its own lore. Any existing lore stays above a
     * blank line and the editor hints. A null item is shown as a barrier.
     */
    private ItemStack itemIcon(EditableLootEntry entry) {
        ItemStack base = entry.item;
        ItemStack item = (base == null) ? new ItemStack(Material.BARRIER) : base.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        List<Component> lore = new ArrayList<>();
        List<Component> existing = BukkitCompat.getLore(meta);
        if (existing != null && !existing.isEmpty()) {
            lore.addAll(existing);
            lore.add(Component.empty());
        }

        lore.add(Text.mm("<gray>Chance: <white>" + formatChance(entry.chance) + "%</white>"));
        lore.add(Text.mm("<gray>Left click: <white>advanced chance editor"));
        lore.add(Text.mm("<gray>Right click: <white>advanced chance editor"));
        lore.add(Text.mm("<gray>Shift+Left/Right: <white>-/+5% chance"));
        lore.add(Text.mm("<gray>Drop (Q): <red>delete entry</red>"));

        BukkitCompat.setLore(meta, lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Called alone when only root settings change, since the grid icons do not depend on them. It
     * also refreshes the page label, which depends on maxPage.
     */
    private void redrawControls() {

        inv.setItem(BTN_PICKMODE, marker(
                Material.COMPARATOR,
                "<yellow>PickMode: <white>" + (root.pickMode == null ? "PICK_N" : root.pickMode.name())
        ));

        inv.setItem(BTN_PICKCOUNT_MINUS, marker(
                Material.ARROW,
                "<yellow>PickCount: <white>" + root.pickCount,
                "<gray>Click to decrease"
        ));

        inv.setItem(BTN_PICKCOUNT_PLUS, marker(
                Material.ARROW,
                "<yellow>PickCount: <white>" + root.pickCount,
                "<gray>Click to increase"
        ));

        inv.setItem(BTN_DUPES, marker(
                Material.NAME_TAG,
                "<yellow>Allow Duplicates: <white>" + root.allowDuplicates
        ));

        inv.setItem(BTN_ADD_CONTAINER, marker(
                Material.BARREL,
                "<green>Add Nested Container",
                "<gray>1-level deep"
        ));

        inv.setItem(BTN_ADD_EFFECT, marker(
                Material.FIREWORK_STAR,
                "<green>Add Effect",
                "<gray>Commands / Sounds / Particles"
        ));

        inv.setItem(BTN_SETTINGS, marker(
                Material.KNOWLEDGE_BOOK,
                "<yellow>Kit Settings",
                "<gray>Cooldown / Permission / Display"
        ));

        inv.setItem(BTN_PAGE, marker(
                Material.PAPER,
                "<yellow>Page: <white>" + (page + 1) + "</white>/<white>" + (maxPage() + 1) + "</white>",
                "<gray>Left: next page",
                "<gray>Right: previous page",
                "<dark_gray>Shift: jump by 2 pages"
        ));

        inv.setItem(BTN_CLOSE, marker(Material.BARRIER, "<red>Close", "<gray>No autosave"));
        inv.setItem(BTN_SAVE, marker(Material.EMERALD_BLOCK, "<green>Save Kit"));

        for (int slot = BTN_PICKMODE; slot <= BTN_CLOSE; slot++) {
            if (slot == BTN_PICKMODE || slot == BTN_PICKCOUNT_MINUS || slot == BTN_PICKCOUNT_PLUS
                    || slot == BTN_DUPES || slot == BTN_ADD_CONTAINER || slot == BTN_ADD_EFFECT || slot == BTN_SETTINGS
                    || slot == BTN_CLOSE || slot == BTN_PAGE) continue;

            if (inv.getItem(slot) != null) continue;
            inv.setItem(slot, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
    }

    private int maxPage() {
        // Without slots there is still one page (page 0).
        if (root == null || root.slots.length <= 0) return 0;
        // The last page index is (slots - 1) / 44. The model always has GRID_SIZE (176) slots,
        // filled or not, so this gives page 3.
        return Math.max(0, (root.slots.length - 1) / PAGE_SIZE);
    }

    /**
     * Example: on page 1, slot 0 maps to index PAGE_SIZE; slots above 43 and negatives give -1.
     */
    private int modelIndex(int guiSlot) {
        if (guiSlot < 0 || guiSlot > GRID_END) return -1;
        return page * PAGE_SIZE + guiSlot;
    }

    /**
     * Index 0 or below maps to page 0; otherwise the page is index / PAGE_SIZE, clamped to the
     * last page.
     */
    private int pageForModelIndex(int modelIndex) {
        if (modelIndex <= 0) return 0;
        return Math.max(0, Math.min(maxPage(), modelIndex / PAGE_SIZE));
    }

    /**
     * Each decoration stores a byte 1 under the editor_marker key in the item's persistent data,
     * and every name and lore line goes through Text.mm so tags such as <yellow> are applied.
     */
    private ItemStack marker(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;

        BukkitCompat.setDisplayName(meta, Text.mm(name));
        if (lore != null && lore.length > 0) {
            BukkitCompat.setLore(meta, Arrays.stream(lore).map(Text::mm).toList());
        }

        meta.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    private static String normalizeCommand(String msg) {
        if (msg == null) return "";
        String s = msg.trim();
        if (s.startsWith("/")) s = s.substring(1);
        return s.trim();
    }

    /**
     * Keeps a non-air icon from the previous action on the updated one. A null updated action
     * keeps the previous action, and with no previous action or no icon the updated action is
     * returned unchanged.
     */
    private static LootAction withPreservedIcon(LootAction previous, LootAction updated) {
        if (updated == null) return previous;
        if (previous == null) return updated;

        ItemStack icon = previous.icon();
        if (icon == null || icon.getType().isAir()) return updated;

        return updated.withIcon(icon);
    }

    /**
     * Only Q and Ctrl+Q count as delete clicks; Bukkit reports these as not left or right clicks,
     * so they pass the click filter only through this check.
     */
    private static boolean isDeleteClick(InventoryClickEvent e) {
        ClickType click = e.getClick();
        return click == ClickType.DROP || click == ClickType.CONTROL_DROP;
    }

    private static double clampChance(double chance) {
        if (chance < 0.0) return 0.0;
        if (chance > 100.0) return 100.0;
        return chance;
    }

    /**
     * Whole numbers print without decimals (50.0 gives "50"); other values use two decimals with a
     * dot in every locale (12.5 gives "12.50").
     */
    private static String formatChance(double chance) {
        if (Math.floor(chance) == chance) {
            return String.valueOf((int) chance);
        }
        return String.format(Locale.US, "%.2f", chance);
    }
}
