/*
 * Provides a 54-slot chest editor for an inventory kit's template, where each of player slots 0-35
 * and armor/offhand slots 36-40 may hold either a template item or a container token, each with a
 * roll chance. Editing state lives in four maps keyed by GUI slot (items, chances, amount
 * overrides, containers), and the visible inventory is only a rendering of them, redrawn by
 * refreshEditableSlot and placeArmorPlaceholders. Clicks in the top inventory are always cancelled
 * and turned into map edits. Settings and chance changes are pushed as child GUIs that write back
 * through callbacks. Nothing is persisted until the Save control rebuilds an
 * InventoryKitDefinition from the maps.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.engine.PickMode;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.kits.ArmorLayout;
import com.priveza.kits.kits.InventoryKitDefinition;
import com.priveza.kits.kits.InventoryLayout;
import com.priveza.kits.kits.KitDefinition;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.kits.SlotItem;
import com.priveza.kits.kits.SlotItemType;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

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

public final class KitInventoryEditorGui implements ManagedGui {
    /**
     * Six rows: slots 0-35 mirror the player inventory, 36-40 are armor and offhand, 41-44 are
     * filler, and 45-53 hold the controls.
     */
    private static final int SIZE = 54;
    private static final int HELMET_SLOT = 36;
    private static final int CHEST_SLOT = 37;
    private static final int LEGS_SLOT = 38;
    private static final int BOOTS_SLOT = 39;
    private static final int OFFHAND_SLOT = 40;

    private static final int CLOSE_SLOT = 45;

    private static final int SETTINGS_SLOT = 49;

    private static final int ADD_CONTAINER_SLOT = 52;
    private static final int SAVE_SLOT = 53;

    private final Plugin plugin;
    private final GuiManager guiManager;
    private final KitManager kitManager;
    private final Messages messages;
    private final ChatPromptService prompts;
    /**
     * Kept for its id, which is reused for the title, the settings GUI and the saved definition.
     */
    private final KitDefinition original;

/**
 * Working copies of the kit settings, edited through KitSettingsGui callbacks and written out only
 * by saveAndClose.
 */
private long cooldownSeconds;
private java.util.Map<String, Long> cooldownOverrides;
private String permission;
private boolean oneTimeOnly;


    private final Inventory inv;
    private final NamespacedKey markerKey;
    private final NamespacedKey containerTokenKey;

    /**
     * All maps are keyed by GUI slot; a slot counts as an entry when it is in containers or
     * templateItems, and chances defaults to 100 when absent.
     */
    private final java.util.Map<Integer, Double> chances = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> amountOverrides = new java.util.HashMap<>();
    private final java.util.Map<Integer, EditableLootNode> containers = new java.util.HashMap<>(); // stored as EditableLootNode for full PickMode + nesting
    /**
     * Holds the unmodified template stacks; the inventory shows decorated copies, so saving must
     * read from here rather than from inv.
     */
    private final java.util.Map<Integer, ItemStack> templateItems = new java.util.HashMap<>();

    /**
     * -1 means nothing selected; otherwise the slot chosen by the first middle-click, also used by
     * addContainerToken as its target.
     */
    private int selectedSlot = -1; // for swapping (middle click)

    /**
     * Set only by saveAndClose so onClose can skip the "closed without saving" message.
     */
    private boolean saved = false;
    private boolean dirty = false;

    public KitInventoryEditorGui(Plugin plugin,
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
        this.cooldownSeconds = kit.cooldownSeconds();
        // Copied into a LinkedHashMap so edits never touch the original kit's map and the key
        // order stays stable.
        this.cooldownOverrides = new java.util.LinkedHashMap<>(kit.cooldownOverrides());
        this.permission = kit.permission();
        this.oneTimeOnly = kit.oneTimeOnly();

        this.markerKey = new NamespacedKey(plugin, "editor_marker");
        this.containerTokenKey = new NamespacedKey(plugin, "container_token");

        Component title = Text.mm(messages != null ? messages.raw("gui.kit.inventoryEditorTitle", Messages.ph("id", kit.id())) : "Kit Editor: " + kit.id());
        this.inv = BukkitCompat.createInventory(null, SIZE, title);

        // Controls are drawn after loading because loadFromKit clears the whole inventory first.
        loadFromKit(kit);
        drawControls();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof org.bukkit.entity.Player player)) return;

        // Top inventory click: always cancelled and handled by the editor
        if (e.getClickedInventory() != null && e.getClickedInventory().equals(inv)) {
            e.setCancelled(true);
        } else {
            // Clicking in player's own inventory: allow, except shift-click (we will handle)
            if (e.isShiftClick()) {
                // Cancelled so the stack stays in the player's inventory; only a clone is added as
                // a template entry at 100% chance in the first free slot of 0-35.
                e.setCancelled(true);
                ItemStack clicked = e.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) return;

                int dest = findFirstEmptyTemplateSlot();
                if (dest == -1) return;

                setTemplateItem(dest, clicked.clone(), 100.0, null);
                if (messages != null) messages.send(player, "gui.addedItem");
            } else {
                // Ordinary clicks in the player's own inventory go through, letting them pick up
                // items onto the cursor to place into the editor.
                e.setCancelled(false);
            }
            return;
        }

        handleTopClick(player, e);
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // If any slot is in the top inventory, disable the whole drag to avoid dupes/ghost items.
        for (int raw : e.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the editor, so a drag touching
            // any of them is cancelled as a whole.
            if (raw >= 0 && raw < inv.getSize()) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @Override
    public void onClose(org.bukkit.entity.Player player, org.bukkit.event.inventory.InventoryCloseEvent e) {
        // Never autosave. Only the Save button saves.
        // Still clear any selections to avoid stale data.
        selectedSlot = -1;

        if (!saved && messages != null) {
            messages.send(player, "kit.editorClosed");
        }
    }

    @Override
    public void shutdown() {
        // No lifecycle tasks.
    }

    /**
     * Resolves click types in a fixed order: controls, then delete, shift-adjust, middle-click
     * swap, right-click chance, empty-cursor left-click, and finally placing the cursor item.
     * Shift-adjust must come before the right-click branch, which excludes shift clicks, so
     * shift-right never opens the chance editor.
     */
    private void handleTopClick(org.bukkit.entity.Player player, InventoryClickEvent e) {
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= inv.getSize()) return;

        // Controls
                if (slot == SAVE_SLOT) {
            saveAndClose(player);
            return;
        }

        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }

        if (slot == SETTINGS_SLOT) {
            // Each setter normalizes its input (cooldown to at least 0, null overrides to empty,
            // blank permission to null, null flag to false) and marks the editor dirty before
            // redrawing the controls.
            guiManager.push(player, new KitSettingsGui(
                    plugin,
                    messages,
                    guiManager,
                    prompts,
                    original.id(),
                    () -> cooldownSeconds,
                    v -> {
                        cooldownSeconds = Math.max(0L, v);
                        dirty = true;
                        drawControls();
                    },
                    () -> cooldownOverrides,
                    v -> {
                        cooldownOverrides = new java.util.LinkedHashMap<>(v == null ? java.util.Map.of() : v);
                        dirty = true;
                        drawControls();
                    },
                    () -> permission,
                    v -> {
                        permission = (v == null || v.isBlank()) ? null : v.trim();
                        dirty = true;
                        drawControls();
                    },
                    () -> oneTimeOnly,
                    v -> {
                        oneTimeOnly = (v != null && v);
                        dirty = true;
                        drawControls();
                    }
            ));
            return;
        }

        if (slot == ADD_CONTAINER_SLOT) {
            addContainerToken(player);
            return;
        }

        if (!isEditableSlot(slot)) {
            return; // clicking marker slots does nothing
        }

        boolean cursorHasItem = e.getCursor() != null && !e.getCursor().getType().isAir();
        boolean hasEntry = hasEditableEntry(slot);

        // Ignore click types other than drop, middle, left and right
        if (!isDeleteClick(e) && e.getClick() != ClickType.MIDDLE && !e.isLeftClick() && !e.isRightClick()) {
            return;
        }

        // Delete entry
        if (hasEntry && !cursorHasItem && isDeleteClick(e)) {
            clearSlot(slot);
            selectedSlot = -1;
            if (messages != null) messages.send(player, "gui.removedEntry");
            return;
        }

        // Adjust chance quickly: Shift + Left/Right (-/+ 5%)
        if (hasEntry && !cursorHasItem && e.isShiftClick() && (e.isLeftClick() || e.isRightClick())) {
            // Example: an entry at 97.5 with shift-right becomes 102.5, which clampChance brings
            // back to 100; shift-left on 3 gives -2, clamped to 0.
            double delta = e.isRightClick() ? 5.0 : -5.0;
            chances.put(slot, clampChance(chances.getOrDefault(slot, 100.0) + delta));
            refreshEditableSlot(slot);
            if (messages != null && messages.has("gui.changedChance")) {
                messages.send(player, "gui.changedChance", Messages.ph("chance", formatChance(chances.getOrDefault(slot, 100.0))));
            }
            return;
        }

        // Middle click: select for swap, click again to swap
        if (e.getClick() == ClickType.MIDDLE && !cursorHasItem) {
            // Only entries can be selected, so an empty slot never starts a swap; middle-clicking
            // the selected slot again just deselects it.
            if (!hasEntry) return;

            if (selectedSlot == -1) {
                selectedSlot = slot;
                if (messages != null) messages.send(player, "gui.inventoryKit.selectedSlot", Messages.ph("slot", slot));
                else BukkitCompat.sendMessage(player, Text.mm("<gray>Selected slot <white>" + slot + "</white>. Middle-click another slot to swap."));
            } else if (selectedSlot == slot) {
                selectedSlot = -1;
            } else {
                // Swapping into an empty slot is allowed, since swapSlots moves entries and
                // removes stale data on the empty side.
                if (isEditableSlot(selectedSlot)) {
                    swapSlots(selectedSlot, slot);
                }
                selectedSlot = -1;
            }
            return;
        }

        // Right click: chance editor 0-100
        if (e.isRightClick() && !e.isShiftClick()) {
            if (!hasEntry) return;
            double current = chances.getOrDefault(slot, 100.0);
            // The callback stores the chance without clamping, relying on ChanceSettingsGui's
            // range.
            guiManager.push(player, new ChanceSettingsGui(plugin, current, newChance -> {
                chances.put(slot, newChance);
                refreshEditableSlot(slot);
            }));
            return;
        }

        // Left click with empty cursor: open nested container editor if this is a container
        if (!cursorHasItem) {
            if (!hasEntry) return;

            if (containers.containsKey(slot)) {
                EditableLootNode node = containers.get(slot);
                // containers may map a slot to null, so a default PICK_N node with a count of 1 is
                // created and stored before the nested editor opens.
                if (node == null) {
                    node = new EditableLootNode(PickMode.PICK_N, 1, false);
                    containers.put(slot, node);
                }
                // The node is passed by reference, so edits made in the nested editor land in this
                // map without a callback.
                EditableLootEntry wrapper = EditableLootEntry.container(chances.getOrDefault(slot, 100.0), node);
                guiManager.push(player, new NestedContainerEditorGui(plugin, guiManager, wrapper, messages, prompts));
            } else {
                // Left click an item entry: open chance editor
                double current = chances.getOrDefault(slot, 100.0);
                guiManager.push(player, new ChanceSettingsGui(plugin, current, newChance -> {
                    chances.put(slot, newChance);
                    refreshEditableSlot(slot);
                }));
            }
            return;
        }


        // Cursor has an item: place it into the clicked slot
double chance = chances.getOrDefault(slot, 100.0);
Integer amountOverride = amountOverrides.get(slot);

setTemplateItem(slot, e.getCursor().clone(), chance, amountOverride);
selectedSlot = -1;
    }

    /**
     * Targets the middle-click selected slot if there is one, which replaces its entry, otherwise
     * the first free main slot; armor slots are only reached through a selection.
     */
    private void addContainerToken(org.bukkit.entity.Player player) {
        int dest = (selectedSlot != -1 && isEditableSlot(selectedSlot))
                ? selectedSlot
                : findFirstEmptyTemplateSlot();

        if (dest == -1) {
            if (messages != null) messages.send(player, "gui.noSpace");
            else BukkitCompat.sendMessage(player, Text.mm("<red>No empty template slot available."));
            return;
        }

        // A new container starts as PICK_N with a count of 1 at 100% chance, and any item or
        // amount override in the slot is dropped.
        EditableLootNode node = new EditableLootNode(PickMode.PICK_N, 1, false);
        containers.put(dest, node);
        templateItems.remove(dest);
        chances.put(dest, 100.0);
        amountOverrides.remove(dest);
        refreshEditableSlot(dest);

        selectedSlot = -1;
        if (messages != null) messages.send(player, "gui.inventoryKit.containerPlaced", Messages.ph("slot", dest));
        else BukkitCompat.sendMessage(player, Text.mm("<green>Placed a <gold>Container Token</gold> in slot <white>" + dest + "</white>."));
    }

    /**
     * Moves the entries of all four maps between a and b; when one side is missing, the put/remove
     * pairs delete the other side's stale value instead of leaving a copy behind.
     */
    private void swapSlots(int a, int b) {
        ItemStack ia = templateItems.get(a);
        ItemStack ib = templateItems.get(b);
        if (ia == null) templateItems.remove(b); else templateItems.put(b, ia);
        if (ib == null) templateItems.remove(a); else templateItems.put(a, ib);

        Double ca = chances.get(a);
        Double cb = chances.get(b);
        if (ca == null) chances.remove(b); else chances.put(b, ca);
        if (cb == null) chances.remove(a); else chances.put(a, cb);

        Integer aa = amountOverrides.get(a);
        Integer ab = amountOverrides.get(b);
        if (aa == null) amountOverrides.remove(b); else amountOverrides.put(b, aa);
        if (ab == null) amountOverrides.remove(a); else amountOverrides.put(a, ab);

        EditableLootNode na = containers.get(a);
        EditableLootNode nb = containers.get(b);
        if (na == null) containers.remove(b); else containers.put(b, na);
        if (nb == null) containers.remove(a); else containers.put(a, nb);

        refreshEditableSlot(a);
        refreshEditableSlot(b);

        // If armor/offhand slot moved, refresh placeholders
        if ((a >= HELMET_SLOT && a <= OFFHAND_SLOT) || (b >= HELMET_SLOT && b <= OFFHAND_SLOT)) {
            placeArmorPlaceholders();
        }
    }

    private void clearSlot(int slot) {
        inv.setItem(slot, null);
        templateItems.remove(slot);
        chances.remove(slot);
        amountOverrides.remove(slot);
        containers.remove(slot);

        if (slot >= HELMET_SLOT && slot <= OFFHAND_SLOT) {
            placeArmorPlaceholders();
        }
    }

    /**
     * Air or null clears the slot instead of storing an entry; otherwise an item replaces any
     * container there, and a null amountOverride removes an old one.
     */
    private void setTemplateItem(int slot, ItemStack item, double chance, Integer amountOverride) {
        if (item == null || item.getType().isAir()) {
            clearSlot(slot);
            return;
        }

        // Replace container if present
        containers.remove(slot);
        templateItems.put(slot, item.clone());
        chances.put(slot, clampChance(chance));
        if (amountOverride != null) amountOverrides.put(slot, amountOverride);
        else amountOverrides.remove(slot);

        refreshEditableSlot(slot);
    }

    /**
     * Only main slots 0-35 are searched, so armor and offhand slots are never filled
     * automatically.
     */
    private int findFirstEmptyTemplateSlot() {
        for (int i = 0; i <= 35; i++) {
            if (containers.containsKey(i) || templateItems.containsKey(i)) continue;
            return i;
        }
        return -1;
    }

    private boolean isEditableSlot(int slot) {
        // Main inventory + armor/offhand
        return (slot >= 0 && slot <= 35) || (slot >= HELMET_SLOT && slot <= OFFHAND_SLOT);
    }

    private boolean hasEditableEntry(int slot) {
        return containers.containsKey(slot) || templateItems.containsKey(slot);
    }

    /**
     * saved is set before the inventory is closed so the close handler does not report unsaved
     * changes.
     */
    private void saveAndClose(org.bukkit.entity.Player player) {
        InventoryLayout layout = buildLayoutFromEditor();

        InventoryKitDefinition updated = new InventoryKitDefinition(
                original.id(),
                cooldownSeconds,
                cooldownOverrides,
                permission,
                oneTimeOnly,
                layout
        );

        kitManager.saveKit(updated);
        this.saved = true;

        if (messages != null) {
            messages.send(player, "kit.editorSaved", Messages.ph("id", original.id()));
        }
        player.closeInventory();
    }

    /**
     * Main slots 0-35 go into the slot map and slots 36-40 into the armor and offhand fields; in
     * every slot a container wins over an item, and empty slots are left out or become null.
     */
    private InventoryLayout buildLayoutFromEditor() {
        Map<Integer, SlotItem> slotMap = new HashMap<>();

        for (int i = 0; i <= 35; i++) {
            double chance = chances.getOrDefault(i, 100.0);
            if (containers.containsKey(i)) {
                EditableLootNode node = containers.get(i);
                if (node == null) continue;
                slotMap.put(i, new SlotItem(SlotItemType.CONTAINER, null, chance, null, node.toLootNode(0, 1)));
                continue;
            }

            ItemStack it = templateItems.get(i);
            if (it == null || it.getType().isAir()) continue;

            Integer amountOverride = amountOverrides.get(i);
            slotMap.put(i, new SlotItem(SlotItemType.ITEM, it.clone(), chance, amountOverride, null));
        }

        // Armor + offhand are stored in separate fields, read from the editor maps by GUI slot.
        SlotItem helmet = slotItemFromSlot(HELMET_SLOT);
        SlotItem chest = slotItemFromSlot(CHEST_SLOT);
        SlotItem legs = slotItemFromSlot(LEGS_SLOT);
        SlotItem boots = slotItemFromSlot(BOOTS_SLOT);

        ArmorLayout armor = new ArmorLayout(helmet, chest, legs, boots);
        SlotItem offhand = slotItemFromSlot(OFFHAND_SLOT);

        return new InventoryLayout(slotMap, armor, offhand);
    }

    /**
     * Returns null for an empty slot or a container slot mapped to null, which leaves that armor
     * or offhand position unset in the layout.
     */
    private SlotItem slotItemFromSlot(int guiSlot) {
        double chance = chances.getOrDefault(guiSlot, 100.0);
        if (containers.containsKey(guiSlot)) {
            EditableLootNode node = containers.get(guiSlot);
            if (node == null) return null;
            return new SlotItem(SlotItemType.CONTAINER, null, chance, null, node.toLootNode(0, 1));
        }

        ItemStack it = templateItems.get(guiSlot);
        if (it == null || it.getType().isAir()) return null;
        Integer amountOverride = amountOverrides.get(guiSlot);
        return new SlotItem(SlotItemType.ITEM, it.clone(), chance, amountOverride, null);
    }

    /**
     * Resets all maps and the inventory; only an InventoryKitDefinition brings in entries, so any
     * other kit type opens as an empty template.
     */
    private void loadFromKit(KitDefinition kit) {
        inv.clear();
        templateItems.clear();
        chances.clear();
        amountOverrides.clear();
        containers.clear();

        if (kit instanceof InventoryKitDefinition invKit) {
            InventoryLayout layout = invKit.layout();

            // Main inventory slots
            for (Map.Entry<Integer, SlotItem> e : layout.slotMap().entrySet()) {
                int slot = e.getKey();
                // Layout keys outside 0-35 are skipped, because armor and offhand are read from
                // their own fields below.
                if (slot < 0 || slot > 35) continue;

                SlotItem si = e.getValue();
                if (si == null) continue;

                // The chance is stored before branching because refreshEditableSlot reads it from
                // the map when it draws the container token.
                chances.put(slot, si.chance());

                if (si.type() == SlotItemType.CONTAINER) {
                    if (si.container() == null) continue;
                    containers.put(slot, EditableLootNode.fromLootNode(si.container(), 0, 1));
                    refreshEditableSlot(slot);
                } else {
                    if (si.item() == null) continue;
                    setTemplateItem(slot, si.item().clone(), si.chance(), si.amountOverride());
                }
            }

            // Armor slots
            if (layout.armor() != null) {
                applyArmorSlot(HELMET_SLOT, layout.armor().helmet());
                applyArmorSlot(CHEST_SLOT, layout.armor().chest());
                applyArmorSlot(LEGS_SLOT, layout.armor().legs());
                applyArmorSlot(BOOTS_SLOT, layout.armor().boots());
            }

            // Offhand
            if (layout.offhand() != null) {
                applyArmorSlot(OFFHAND_SLOT, layout.offhand());
            }
        }

        // Runs last so placeholders only fill the armor and offhand slots that loading left empty.
        placeArmorPlaceholders();
    }

    /**
     * Shared by the armor and offhand slots and follows the same container-or-item rules as the
     * main slot loop.
     */
    private void applyArmorSlot(int guiSlot, SlotItem slotItem) {
        if (slotItem == null) return;
        chances.put(guiSlot, slotItem.chance());

        if (slotItem.type() == SlotItemType.CONTAINER) {
            if (slotItem.container() == null) return;
            containers.put(guiSlot, EditableLootNode.fromLootNode(slotItem.container(), 0, 1));
            refreshEditableSlot(guiSlot);
            return;
        }

        if (slotItem.item() == null) return;
        setTemplateItem(guiSlot, slotItem.item().clone(), slotItem.chance(), slotItem.amountOverride());
    }

    private void placeArmorPlaceholders() {
        if (isEmptyOrAir(inv.getItem(HELMET_SLOT)) && !containers.containsKey(HELMET_SLOT)) {
            inv.setItem(HELMET_SLOT, marker(Material.GRAY_STAINED_GLASS_PANE, "<gray>Helmet Slot"));
        }
        if (isEmptyOrAir(inv.getItem(CHEST_SLOT)) && !containers.containsKey(CHEST_SLOT)) {
            inv.setItem(CHEST_SLOT, marker(Material.GRAY_STAINED_GLASS_PANE, "<gray>Chest Slot"));
        }
        if (isEmptyOrAir(inv.getItem(LEGS_SLOT)) && !containers.containsKey(LEGS_SLOT)) {
            inv.setItem(LEGS_SLOT, marker(Material.GRAY_STAINED_GLASS_PANE, "<gray>Legs Slot"));
        }
        if (isEmptyOrAir(inv.getItem(BOOTS_SLOT)) && !containers.containsKey(BOOTS_SLOT)) {
            inv.setItem(BOOTS_SLOT, marker(Material.GRAY_STAINED_GLASS_PANE, "<gray>Boots Slot"));
        }
        if (isEmptyOrAir(inv.getItem(OFFHAND_SLOT)) && !containers.containsKey(OFFHAND_SLOT)) {
            inv.setItem(OFFHAND_SLOT, marker(Material.GRAY_STAINED_GLASS_PANE, "<gray>Offhand Slot"));
        }

        // Fill the rest of the row after the offhand slot for visual separation
        for (int i = 41; i <= 44; i++) {
            if (isEmptyOrAir(inv.getItem(i))) inv.setItem(i, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
    }

    private void drawControls() {
        inv.setItem(CLOSE_SLOT, marker(Material.BARRIER, "<red>Close", "<gray>No autosave"));

        inv.setItem(SETTINGS_SLOT, marker(Material.COMPARATOR, "<yellow>Kit Settings", "<gray>Cooldown, permission, display name/description"));

        inv.setItem(ADD_CONTAINER_SLOT, marker(Material.BARREL, "<gold>Add Container Token", "<gray>Puts a rollable container into a slot"));

        inv.setItem(SAVE_SLOT, marker(Material.EMERALD_BLOCK, "<green>Save Kit", "<gray>Writes changes to disk"));

        // Fill unused control slots visually (does not affect entries)
        for (int i = 45; i < 53; i++) {
            if (i == CLOSE_SLOT || i == ADD_CONTAINER_SLOT) continue;
            if ((i == SETTINGS_SLOT)) continue;
            if (isEmptyOrAir(inv.getItem(i))) inv.setItem(i, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
    }

    /**
     * Builds the visual token from the node's current pick mode, count and chance, so it has to be
     * rebuilt after any of them change.
     */
    private ItemStack containerTokenItem(int slot) {
        EditableLootNode node = containers.get(slot);
        if (node == null) node = new EditableLootNode(PickMode.PICK_N, 1, false);
        double chance = chances.getOrDefault(slot, 100.0);

        ItemStack it = new ItemStack(Material.BARREL);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm("<gold><bold>Container Token</bold> <gray>(Click)"));
            BukkitCompat.setLore(meta, java.util.List.of(
                    Text.mm("<gray>PickMode: <white>" + (node.pickMode == null ? "PICK_N" : node.pickMode.name()) + "</white>"),
                    Text.mm("<gray>PickCount: <white>" + node.pickCount + "</white>"),
                    Text.mm("<gray>Chance: <white>" + formatChance(chance) + "%</white>"),
                    Text.mm("<dark_gray>Left-click: open container"),
                    Text.mm("<dark_gray>Right-click: advanced chance editor"),
                    Text.mm("<dark_gray>Shift+Left/Right: -/+5% chance"),
                    Text.mm("<dark_gray>Drop (Q): delete"),
                    Text.mm("<dark_gray>Middle-click: select swap slot")
            ));
            // Tagged with its own key, separate from the marker tag on the panes and controls.
            meta.getPersistentDataContainer().set(containerTokenKey, PersistentDataType.BYTE, (byte) 1);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Redraws one slot from the maps: a container token, the decorated item, or null when there is
     * no entry. A null here also removes any armor placeholder, so callers that empty slots 36-40
     * call placeArmorPlaceholders afterwards.
     */
    private void refreshEditableSlot(int slot) {
        if (!isEditableSlot(slot)) return;

        if (containers.containsKey(slot)) {
            inv.setItem(slot, containerTokenItem(slot));
            return;
        }

        ItemStack raw = templateItems.get(slot);
        if (raw == null || raw.getType().isAir()) {
            inv.setItem(slot, null);
            return;
        }

        inv.setItem(slot, itemEntryIcon(slot, raw));
    }

    /**
     * Decorates a clone, keeping the item's own lore, then a blank line, then the editor lore, so
     * the stored template never gets the editor text.
     */
    private ItemStack itemEntryIcon(int slot, ItemStack raw) {
        ItemStack out = raw == null ? new ItemStack(Material.BARRIER) : raw.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;

        List<Component> lore = new ArrayList<>();
        List<Component> existing = BukkitCompat.getLore(meta);
        if (existing != null && !existing.isEmpty()) {
            lore.addAll(existing);
            lore.add(Component.empty());
        }

        double chance = chances.getOrDefault(slot, 100.0);
        lore.add(Text.mm("<gray>Chance: <white>" + formatChance(chance) + "%</white>"));
        lore.add(Text.mm("<gray>Left/Right click: <white>advanced chance editor</white>"));
        lore.add(Text.mm("<gray>Shift+Left/Right: <white>-/+5% chance</white>"));
        lore.add(Text.mm("<gray>Drop (Q): <red>delete entry</red>"));
        lore.add(Text.mm("<gray>Middle-click: <white>select swap slot</white>"));
        BukkitCompat.setLore(meta, lore);

        out.setItemMeta(meta);
        return out;
    }

    /**
     * Every control and filler pane gets markerKey set to byte 1 in its persistent data.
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

    private boolean isMarkerItem(ItemStack it) {
        if (it == null) return false;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return false;
        Byte b = meta.getPersistentDataContainer().get(markerKey, PersistentDataType.BYTE);
        return b != null && b == 1;
    }

    private boolean isEmptyOrAir(ItemStack it) {
        return it == null || it.getType().isAir();
    }

    /**
     * Covers Q and Ctrl+Q on the hovered slot.
     */
    private static boolean isDeleteClick(InventoryClickEvent e) {
        ClickType click = e.getClick();
        return click == ClickType.DROP || click == ClickType.CONTROL_DROP;
    }

    private static double clampChance(double c) {
        if (c < 0.0) return 0.0;
        if (c > 100.0) return 100.0;
        return c;
    }

    /**
     * Example: 100.0 prints as "100", while 37.5 prints as "37.50"; Locale.US keeps the decimal
     * point a dot whatever the server locale is.
     */
    private static String formatChance(double c) {
        // Keep it tidy: show integers as `0`-`100`, otherwise 2 decimals.
        if (Math.floor(c) == c) return String.valueOf((int) c);
        return String.format(Locale.US, "%.2f", c);
    }
}
