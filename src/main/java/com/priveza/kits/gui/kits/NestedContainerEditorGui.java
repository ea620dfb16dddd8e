/*
 * Builds a six-row chest inventory for editing the child loot node of a container entry: the top
 * 44 slots show one page of the node's slot array, and the bottom row holds controls for pick
 * mode, pick count, duplicates, adding actions, paging and going back. Clicks arrive through
 * onClick and handleTopClick, which change the node and its entries in place and then redraw, so
 * each change is visible at once. Sub-editors for chance, sounds, particles, action types and
 * deeper containers are pushed through GuiManager with callbacks that write back into the same
 * entry and redraw. Command actions use a chat prompt instead: the GUI closes for the prompt and
 * is reopened afterwards through a scheduled task.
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
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.prompts.PromptSession;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Libraries;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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

/**
 * Editor for a CONTAINER entry's child container.
 *
 * Edits the child's PickMode, PickCount, duplicates, and slots.
 */
public final class NestedContainerEditorGui implements ManagedGui {

    /**
     * Six rows of nine: slots 0 to 43 are the grid, 44 is the page button, and 45 to 53 are the
     * control row.
     */
    private static final int SIZE = 54;
    private static final int PAGE_SIZE = EditableLootNode.PAGE_SIZE; // slots 0..43 are content
    private static final int GRID_END = 43;

    private final Plugin plugin;
    private final GuiManager guiManager;
    private final Messages messages;
    private final ChatPromptService prompts;

    /**
     * The entry whose child node is edited; the constructor creates a child if it has none.
     */
    private final EditableLootEntry containerEntry;
    /**
     * Same object as containerEntry.child, so every edit made here lands directly in the entry the
     * caller holds.
     */
    private final EditableLootNode node;

    /**
     * Index of the visible page; redraw clamps it to 0..maxPage() before drawing.
     */
    private int page = 0;

    private final Inventory inv;
    /**
     * Every control button and action icon is tagged under this key with a byte value of 1; item
     * and container icons are not tagged.
     */
    private final NamespacedKey markerKey;

    public NestedContainerEditorGui(Plugin plugin, GuiManager guiManager, EditableLootEntry containerEntry, Messages messages, ChatPromptService prompts) {
        this.plugin = plugin;
        this.guiManager = guiManager;
        this.messages = messages;
        this.prompts = prompts;
        this.containerEntry = containerEntry;
        // Mutates the caller's entry: a missing child becomes a PICK_N node that picks 1 and
        // disallows duplicates.
        if (containerEntry == null || containerEntry.child == null) containerEntry.child = new EditableLootNode(PickMode.PICK_N, 1, false);
        this.node = containerEntry.child;

        // The key is scoped to the plugin's namespace, so the tag cannot collide with keys from
        // other plugins.
        this.markerKey = new NamespacedKey(plugin, "editor_marker");
        Component title = (messages != null)
            ? messages.formatNoPrefix("gui.nestedContainerEditor.title")
            : Text.mm("<gold><bold>Nested Container</bold></gold>");
        // Created with no holder, so click and drag routing depends on GuiManager calling this
        // object's handlers.
        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        redraw();
    }

    @Override public Inventory inventory() { return inv; }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Only players are handled; other clickers leave the event unchanged.
        if (!(e.getWhoClicked() instanceof Player player)) return;

        // If player shift-clicks in the bottom inventory, add the item directly into the grid.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(inv)) {
            // A shift-click in the player's own inventory copies the clicked item into the first
            // free slot of the node. The event is cancelled, so the original stack stays in the
            // player's inventory and only the clone is stored, at 100% chance.
            if (e.isShiftClick()) {
                e.setCancelled(true);
                ItemStack clicked = e.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) return;
                int empty = firstEmptyModelIndex();
                // -1 means every slot of the node is filled; the click is then silently ignored.
                if (empty == -1) return;
                node.slots[empty] = EditableLootEntry.item(clicked.clone(), 100.0, null);
                // Jumps to the page that holds the new entry, so the player sees where it landed.
                this.page = pageForModelIndex(empty);
                redraw();
                if (messages != null) messages.send(player, "gui.addedItem");
                return;
            }
            // Allow normal behavior for these actions.
            e.setCancelled(false);
            return;
        }

        e.setCancelled(true);
        handleTopClick(player, e);
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // Cancels the whole drag if any of its raw slots lies in the top inventory. Drags that
        // stay in the player's inventory proceed, which keeps items from being dropped into the
        // editor without going through onClick.
        for (int raw : e.getRawSlots()) {
            if (raw >= 0 && raw < inv.getSize()) { e.setCancelled(true); return; }
        }
    }

    @Override public void onClose(Player player, InventoryCloseEvent e) {}
    @Override public void shutdown() {}

    private void handleTopClick(Player player, InventoryClickEvent e) {
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= inv.getSize()) return;

        // Back button; closing the inventory is the only action taken here.
        if (slot == 53) { player.closeInventory(); return; }

        if (slot == 45) {
            // Toggles between ALL and PICK_N only. A null mode counts as not ALL, so the first
            // click turns it into ALL.
            node.pickMode = (node.pickMode == PickMode.ALL) ? PickMode.PICK_N : PickMode.ALL;
            redrawControls();
            if (messages != null) messages.send(player, "gui.changedPickMode", Messages.ph("mode", node.pickMode == null ? "PICK_N" : node.pickMode.name()));
            return;
        }
        if (slot == 46) {
            // Kept within 0..999 by this button and the next one, so the count never goes negative
            // or grows past 999.
            node.pickCount = Math.max(0, node.pickCount - 1);
            redrawControls();
            if (messages != null) messages.send(player, "gui.changedPickCount", Messages.ph("count", node.pickCount));
            return;
        }
        if (slot == 47) {
            node.pickCount = Math.min(999, node.pickCount + 1);
            redrawControls();
            if (messages != null) messages.send(player, "gui.changedPickCount", Messages.ph("count", node.pickCount));
            return;
        }
        if (slot == 48) {
            node.allowDuplicates = !node.allowDuplicates;
            redrawControls();
            if (messages != null) messages.send(player, "gui.changedAllowDuplicates", Messages.ph("value", node.allowDuplicates));
            return;
        }

        if (slot == 49) {
            // Opens the action type menu; choosing a type calls beginAddAction, and the cancel
            // callback does nothing.
            guiManager.push(player, new ActionTypeMenuGui(plugin, messages, type -> beginAddAction(player, type), () -> {}));
            return;
        }

        if (slot == 44) {
            // Left moves forward and right moves back; shift doubles the step. For example,
            // shift-right on page 3 gives 3 - 2 = 1, and any step is clamped to 0..maxPage().
            int delta = e.isRightClick() ? -1 : 1;
            if (e.isShiftClick()) delta *= 2;
            page = Math.max(0, Math.min(maxPage(), page + delta));
            redraw();
            return;
        }

        // Control-row slots without a handler above fall through to here and are ignored.
        if (slot > GRID_END) return;

        // Turns the grid slot into an index into node.slots using the current page; indexes past
        // the end of the array are ignored.
        int idx = modelIndex(slot);
        if (idx < 0 || idx >= node.slots.length) return;

        EditableLootEntry entry = node.slots[idx];

        ItemStack cursor = e.getCursor();
        boolean cursorHasItem = (cursor != null && !cursor.getType().isAir());

        // Drop, left and right clicks are handled; other click types such as middle clicks or
        // number keys do nothing.
        if (isDeleteClick(e) || e.isLeftClick() || e.isRightClick()) {
            // Deletion needs an empty cursor. A drop click while holding an item is neither a left
            // nor a right click, so it falls through to the cursor branch below and replaces the
            // entry.
            if (entry != null && !cursorHasItem && isDeleteClick(e)) {
                node.slots[idx] = null;
                redraw();
                if (messages != null) messages.send(player, "gui.removedEntry");
                return;
            }

            // Shift + left/right click changes chance by 5% (right=+5, left=-5).
            if (entry != null && !cursorHasItem && e.isShiftClick() && (e.isLeftClick() || e.isRightClick())) {
                double delta = e.isRightClick() ? 5.0 : -5.0;
                // Example: a 98% entry shift-right-clicked gives 103, which clampChance cuts to
                // 100.
                entry.chance = clampChance(entry.chance + delta);
                redraw();
                // The chance message is sent only when that key exists in the messages.
                if (messages != null && messages.has("gui.changedChance")) {
                    messages.send(player, "gui.changedChance", Messages.ph("chance", formatChance(entry.chance)));
                }
                return;
            }

            // Checked before the cursor branch, so a plain right-click opens the chance editor
            // even while an item is held. On an empty slot it does nothing.
            if (e.isRightClick() && !e.isShiftClick()) {
                if (entry == null) return;
                guiManager.push(player, new ChanceSettingsGui(plugin, entry.chance, newChance -> {
                    entry.chance = newChance;
                    redraw();
                }));
                return;
            }

            if (cursorHasItem) {
                // An item dropped onto an ACTION entry becomes its display icon and does not
                // replace the entry. An entry without an action gets a default console-command
                // action first.
                if (entry != null && entry.type == LootEntry.Type.ACTION) {
                    // Set the cursor item as the icon for the current action.
                    LootAction base = (entry.action == null)
                            ? LootAction.defaults(LootActionType.COMMAND_CONSOLE)
                            : entry.action;
                    entry.action = base.withIcon(cursor);
                    redraw();
                    return;
                }
                // Replacing an existing entry keeps its chance. For example, dropping an item onto
                // a 35% entry stores the new item at 35%, while an empty slot gets 100%. A
                // replaced container entry loses its child node.
                double chance = (entry == null) ? 100.0 : entry.chance;
                node.slots[idx] = EditableLootEntry.item(cursor.clone(), chance, null);
                redraw();
                return;
            }

            if (entry == null) return;

            // A plain left-click on an action reopens its editor; removeOnCancel is false, so
            // cancelling keeps the existing entry.
            if (entry.type == LootEntry.Type.ACTION) {
                editAction(player, idx, entry, false);
                return;
            }
            if (entry.type == LootEntry.Type.CONTAINER) {
                // Opens a second editor on the nested entry. That editor edits entry.child, so
                // changes show up here through the shared object, and this grid redraws the next
                // time it calls redraw.
                guiManager.push(player, new NestedContainerEditorGui(plugin, guiManager, entry, messages, prompts));
                return;
            }

            // Item entries open the chance editor on a left-click as well, matching the
            // right-click behaviour.
            guiManager.push(player, new ChanceSettingsGui(plugin, entry.chance, newChance -> {
                entry.chance = newChance;
                redraw();
            }));
            return;
        }
    }

    /**
     * Callback from the action type menu. It stores a default action of the chosen type at 100% in
     * the first free slot, then opens that type's editor with removeOnCancel set, so cancelling
     * removes the placeholder entry again.
     */
    private void beginAddAction(Player player, LootActionType type) {
        if (player == null || type == null) return;
        int empty = firstEmptyModelIndex();
        if (empty == -1) {
            if (messages != null) messages.send(player, "gui.noSpace");
            return;
        }
        EditableLootEntry entry = EditableLootEntry.action(LootAction.defaults(type), 100.0);
        node.slots[empty] = entry;
        this.page = pageForModelIndex(empty);
        redraw();
        if (messages != null) messages.send(player, "gui.addedEffect", Messages.ph("type", type.name()));
        editAction(player, empty, entry, true);
    }

    private void editAction(Player player, int idx, EditableLootEntry entry, boolean removeOnCancel) {
        if (player == null || entry == null) return;
        // A missing action or type is edited as a console command.
        LootActionType type = (entry.action == null) ? null : entry.action.type();
        if (type == null) type = LootActionType.COMMAND_CONSOLE;

        // The action icon switch below covers SOUND, PARTICLE, COMMAND_SELF and COMMAND_CONSOLE
        // with no default, so every type reaches one of these three editors.
        switch (type) {
            case SOUND -> openSoundPicker(player, idx, entry, removeOnCancel);
            case PARTICLE -> openParticlePicker(player, idx, entry, removeOnCancel);
            case COMMAND_SELF, COMMAND_CONSOLE -> openCommandPrompt(player, idx, entry, removeOnCancel, type);
        }
    }

    /**
     * Collects a command through chat. removeOnCancel decides whether a cancelled prompt clears
     * node.slots[idx].
     */
    private void openCommandPrompt(Player player, int idx, EditableLootEntry entry, boolean removeOnCancel, LootActionType type) {
        if (prompts == null) {
            if (messages != null) messages.send(player, "gui.promptsUnavailable");
            return;
        }
        final LootActionType finalType = (type == null) ? LootActionType.COMMAND_CONSOLE : type;
        prompts.begin(player, new PromptSession() {
            @Override public void onStart(Player p) {
                // Closes the GUI through the manager before the prompt text is shown, so the
                // player can type in chat.
                guiManager.closeForPrompt(p);
                if (messages == null) return;
                switch (finalType) {
                    case COMMAND_SELF -> messages.send(p, "prompts.selfCommand.start");
                    case COMMAND_CONSOLE -> messages.send(p, "prompts.consoleCommand.start");
                    default -> {}
                }
            }

            @Override public boolean onChat(Player p, String message) {
                // A null message is treated as empty, and normalizeCommand then rejects it as
                // blank.
                String msg = (message == null) ? "" : message.trim();
                switch (finalType) {
                    case COMMAND_SELF -> {
                        String cmd = normalizeCommand(msg);
                        // A blank command sends the invalid message and returns false, leaving the
                        // entry's action unchanged.
                        if (cmd.isBlank()) {
                            if (messages != null) messages.send(p, "prompts.selfCommand.invalid");
                            return false;
                        }
                        // The new command action keeps any custom icon the old action had.
                        ItemStack icon = (entry.action == null) ? null : entry.action.icon();
                        entry.action = LootAction.selfCommand(cmd, icon);
                    }
                    case COMMAND_CONSOLE -> {
                        String cmd = normalizeCommand(msg);
                        if (cmd.isBlank()) {
                            if (messages != null) messages.send(p, "prompts.consoleCommand.invalid");
                            return false;
                        }
                        ItemStack icon = (entry.action == null) ? null : entry.action.icon();
                        entry.action = LootAction.consoleCommand(cmd, icon);
                    }
                    default -> {}
                }
                // Redraws the closed inventory so it is current when reopened.
                redraw();
                if (messages != null) messages.send(p, "prompts.saved");
                // Reopening is scheduled as a task on the Bukkit scheduler instead of happening
                // inside the chat callback.
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
                return true;
            }

            @Override public void onCancel(Player p) {
                // Only a freshly added action is removed on cancel; an existing action that was
                // being edited stays as it was.
                if (removeOnCancel) {
                    node.slots[idx] = null;
                    redraw();
                }
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    private void openSoundPicker(Player player, int idx, EditableLootEntry entry, boolean removeOnCancel) {
        // Without an action the picker starts with no sound, volume 1.0 and pitch 1.0.
        String initSound = (entry.action != null) ? entry.action.sound() : null;
        double initVol = (entry.action != null) ? entry.action.volume() : 1.0;
        double initPitch = (entry.action != null) ? entry.action.pitch() : 1.0;

        guiManager.push(player, new SoundPickerGui(
                plugin,
                messages,
                Libraries.soundLibrary(plugin),
                initSound,
                initVol,
                initPitch,
                selected -> {
                    // The picked action replaces the old one but keeps its custom icon, if it had
                    // one.
                    entry.action = withPreservedIcon(entry.action, selected);
                    redraw();
                    if (messages != null) {
                        messages.send(player, "gui.soundPicker.applied",
                                Messages.ph("sound", selected.sound(), "volume", String.valueOf(selected.volume()), "pitch", String.valueOf(selected.pitch())));
                    }
                },
                () -> {
                    // Cancelling a fresh action from beginAddAction clears its slot; otherwise the
                    // entry stays unchanged.
                    if (removeOnCancel) {
                        node.slots[idx] = null;
                        redraw();
                    }
                }
        ));
    }

    private void openParticlePicker(Player player, int idx, EditableLootEntry entry, boolean removeOnCancel) {
        String initParticle = (entry.action != null) ? entry.action.particle() : null;
        // Without an action the picker starts with no particle, a count of 20 and an extra value
        // of 0.02.
        int initCount = (entry.action != null) ? entry.action.count() : 20;
        double initExtra = (entry.action != null) ? entry.action.extra() : 0.02;

        guiManager.push(player, new ParticlePickerGui(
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
                        messages.send(player, "gui.particlePicker.applied",
                                Messages.ph("particle", selected.particle(), "count", String.valueOf(selected.count())));
                    }
                },
                () -> {
                    if (removeOnCancel) {
                        node.slots[idx] = null;
                        redraw();
                    }
                }
        ));
    }

    /**
     * Linear scan over the whole array, not only the visible page, so the returned slot may lie on
     * another page.
     */
    private int firstEmptyModelIndex() {
        for (int i = 0; i < node.slots.length; i++) if (node.slots[i] == null) return i;
        return -1;
    }

    private void redraw() {
        // The page is clamped first, so a page number left too high after edits is pulled back
        // before drawing.
        this.page = Math.max(0, Math.min(maxPage(), this.page));
        // The inventory is cleared first, so control slots must be drawn again by redrawControls
        // after the grid.
        inv.clear();
        for (int i = 0; i <= GRID_END; i++) redrawGridSlot(i);
        redrawControls();
    }

    private void redrawGridSlot(int slot) {
        int modelIndex = modelIndex(slot);
        // Grid slots that map past the end of node.slots on the last page are drawn empty.
        if (modelIndex < 0 || modelIndex >= node.slots.length) {
            inv.setItem(slot, null);
            return;
        }
        EditableLootEntry entry = node.slots[modelIndex];
        if (entry == null) {
            inv.setItem(slot, null);
            return;
        }

        if (entry.type == LootEntry.Type.ACTION) {
            inv.setItem(slot, actionIcon(entry));
            return;
        }

        if (entry.type == LootEntry.Type.CONTAINER) {
            inv.setItem(slot, containerIcon(entry));
            return;
        }

        inv.setItem(slot, itemIcon(entry));
    }

    /**
     * Uses the action's custom icon, cloned, when one is set and not air; otherwise it uses a
     * material chosen by type. A null action is drawn as a console command.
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

        ItemStack customIcon = (action == null) ? null : action.icon();
        ItemStack it = (customIcon == null || customIcon.getType().isAir()) ? new ItemStack(mat) : customIcon.clone();
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            String baseName = switch (type) {
                case SOUND -> "<light_purple>Sound</light_purple>";
                case PARTICLE -> "<yellow>Particle</yellow>";
                case COMMAND_SELF -> "<aqua>Self Command</aqua>";
                case COMMAND_CONSOLE -> "<gold>Console Command</gold>";
            };
            // The chance is shown in the name, for example "Sound (12.50%)".
            BukkitCompat.setDisplayName(meta, Text.mm(baseName + " <gray>(" + formatChance(entry.chance) + "%)"));
            List<Component> lore = new ArrayList<>();
            lore.add(Text.mm("<gray>Left click: <white>edit"));
            lore.add(Text.mm("<gray>Right click: <white>advanced chance editor"));
            lore.add(Text.mm("<gray>Shift+Left/Right: <white>-/+5% chance"));
            lore.add(Text.mm("<dark_gray>Drop (Q): delete"));
            lore.add(Text.mm("<yellow>Drag and drop an item from your inventory onto this entry"));
            lore.add(Text.mm("<gray>to set the preview/spin icon.</gray>"));
            lore.add(Text.mm(""));
            if (action != null) lore.add(Text.mm("<gray>" + action.summary()));
            BukkitCompat.setLore(meta, lore);
            meta.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * A barrel token whose lore shows the child's mode and pick count, using PICK_N and 0 when the
     * child is missing.
     */
    private ItemStack containerIcon(EditableLootEntry entry) {
        ItemStack token = new ItemStack(Material.BARREL);
        ItemMeta meta = token.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm("<gold>Container</gold> <gray>(" + formatChance(entry.chance) + "%)"));
            EditableLootNode child = entry.child;
            String pm = (child == null || child.pickMode == null) ? "PICK_N" : child.pickMode.name();
            int pc = (child == null) ? 0 : child.pickCount;
            BukkitCompat.setLore(meta, List.of(
                    Text.mm("<gray>Left click: <white>open"),
                    Text.mm("<gray>Right click: <white>advanced chance editor"),
                    Text.mm("<gray>Shift+Left/Right: <white>-/+5% chance"),
                    Text.mm("<dark_gray>Drop (Q): delete"),
                    Text.mm(""),
                    Text.mm("<gray>Mode: <white>" + pm),
                    Text.mm("<gray>PickCount: <white>" + pc)
            ));
            token.setItemMeta(meta);
        }
        return token;
    }

    private ItemStack itemIcon(EditableLootEntry entry) {
        // Draws a clone so that the added lore never reaches the stored item; a null item is shown
        // as a barrier.
        ItemStack item = (entry.item == null) ? new ItemStack(Material.BARRIER) : entry.item.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        List<Component> lore = new ArrayList<>();
        List<Component> existing = BukkitCompat.getLore(meta);
        // Existing lore is kept, and a blank line separates it from the editor hints.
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

    private void redrawControls() {
        inv.setItem(45, marker(Material.COMPARATOR, "<yellow>PickMode: <white>" + (node.pickMode == null ? "PICK_N" : node.pickMode.name())));
        inv.setItem(46, marker(Material.ARROW, "<yellow>PickCount: <white>" + node.pickCount, "<gray>Click to decrease"));
        inv.setItem(47, marker(Material.ARROW, "<yellow>PickCount: <white>" + node.pickCount, "<gray>Click to increase"));
        inv.setItem(48, marker(Material.NAME_TAG, "<yellow>Allow Duplicates: <white>" + node.allowDuplicates));
        inv.setItem(49, marker(Material.FIREWORK_STAR, "<green>Add Effect", "<gray>Commands / Sounds / Particles"));
        inv.setItem(44, marker(Material.PAPER,
            "<yellow>Page: <white>" + (page + 1) + "</white>/<white>" + (maxPage() + 1) + "</white>",
            "<gray>Left: next page",
            "<gray>Right: previous page",
            "<dark_gray>Shift: jump by 2 pages"));
        inv.setItem(53, marker(Material.EMERALD, "<green>Back"));
        // Fills the free slots 50 to 52 with black glass panes; 45 to 49 were set above.
        for (int i = 45; i < 53; i++) {
            if (i == 45 || i == 46 || i == 47 || i == 48 || i == 49 || i == 44) continue;
            if (inv.getItem(i) == null) inv.setItem(i, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
    }

    /**
     * Index of the last page. Example: 100 slots with a page size of 44 gives (100 - 1) / 44 = 2,
     * so pages 0..2; an empty array gives 0.
     */
    private int maxPage() {
        if (node == null || node.slots.length <= 0) return 0;
        return Math.max(0, (node.slots.length - 1) / PAGE_SIZE);
    }

    private int modelIndex(int slot) {
        if (slot < 0 || slot > GRID_END) return -1;
        // Example: slot 3 on page 1 with a page size of 44 maps to 1 * 44 + 3 = 47.
        return page * PAGE_SIZE + slot;
    }

    private int pageForModelIndex(int modelIndex) {
        if (modelIndex <= 0) return 0;
        // Example: index 50 with a page size of 44 gives page 1, clamped to maxPage().
        return Math.max(0, Math.min(maxPage(), modelIndex / PAGE_SIZE));
    }

    /**
     * Builds a named control item with optional lore lines, tagged with markerKey.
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

    private static String normalizeCommand(String msg) {
        if (msg == null) return "";
        String s = msg.trim();
        // Strips one leading slash and the surrounding whitespace. For example, " /say hi "
        // becomes "say hi", and "/" alone becomes blank.
        if (s.startsWith("/")) s = s.substring(1);
        return s.trim();
    }

    /**
     * Returns the updated action, carrying the previous action's icon when that icon is present
     * and not air. A null update keeps the previous action.
     */
    private static LootAction withPreservedIcon(LootAction previous, LootAction updated) {
        if (updated == null) return previous;
        if (previous == null) return updated;
        ItemStack icon = previous.icon();
        if (icon == null || icon.getType().isAir()) return updated;
        return updated.withIcon(icon);
    }

    private static boolean isDeleteClick(InventoryClickEvent e) {
        ClickType click = e.getClick();
        // Both a plain drop (Q) and a control-drop count as delete.
        return click == ClickType.DROP || click == ClickType.CONTROL_DROP;
    }

    private static double clampChance(double chance) {
        if (chance < 0.0) return 0.0;
        if (chance > 100.0) return 100.0;
        return chance;
    }

    /**
     * Whole numbers print without decimals, so 25.0 gives "25". Other values use two decimals, so
     * 12.5 gives "12.50". Locale.US keeps the decimal separator a dot.
     */
    private static String formatChance(double chance) {
        if (Math.floor(chance) == chance) {
            return String.valueOf((int) chance);
        }
        return String.format(Locale.US, "%.2f", chance);
    }
}
