/*
 * Chest-style editor for one crate definition: a 54-slot inventory whose slots 0–43 show one page
 * of the crate's top-level loot entries, with slots 44–53 holding controls. Edits go to an
 * editable copy of the loot tree and to local fields for tier, reveal style, theme and display
 * name, and each change calls redraw or redrawControls so the inventory mirrors that state. Clicks
 * route through onClick to handleTopClick. There a click changes a setting, pushes a child GUI
 * whose callback writes back into the same entry, or starts a chat prompt that closes the
 * inventory and reopens it afterwards. Nothing is persisted until the save button builds a new
 * CrateDefinition and hands it to CrateManager; any other close only sends a notice.
 */
package com.priveza.kits.gui.crates;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.crates.CrateDefinition;
import com.priveza.kits.crates.CrateManager;
import com.priveza.kits.crates.RevealEffect;
import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.crates.RevealTheme;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.PickMode;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.gui.actions.ActionTypeMenuGui;
import com.priveza.kits.gui.actions.ParticlePickerGui;
import com.priveza.kits.gui.actions.SoundPickerGui;
import com.priveza.kits.gui.kits.ChanceSettingsGui;
import com.priveza.kits.gui.kits.EditableLootEntry;
import com.priveza.kits.gui.kits.EditableLootNode;
import com.priveza.kits.gui.kits.NestedContainerEditorGui;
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
import java.util.Set;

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

public final class CrateEditorGui implements ManagedGui {

    /**
     * Six rows of nine; slots 0–43 form the loot grid and 44–53 the control bar, and raw slots are
     * compared against this size to tell editor slots from player-inventory slots.
     */
    private static final int SIZE = 54;

    // Actual loot grid
    private static final int PAGE_SIZE = EditableLootNode.PAGE_SIZE; // 0..43
    /**
     * Last grid slot: modelIndex returns -1 for any slot past it, and redraw draws slots 0 through
     * this value inclusive.
     */
    private static final int GRID_END = 43;

    /**
     * One button serves settings, renaming and paging; handleTopClick tells them apart by click
     * type.
     */
    private static final int BTN_ACCESS      = 44;   // (Access/Block/Preview/Cooldown)
    private static final int BTN_PICKMODE = 45;
    private static final int BTN_PICKCOUNT = 46;
    private static final int BTN_REVEAL_STYLE = 47;
    private static final int BTN_DUPES    = 48;

    private static final int BTN_ADD_CONTAINER = 49;
    private static final int BTN_TIER = 50;

    private static final int BTN_ADD_EFFECT = 51;
    private static final int BTN_CLOSE = 52;
    private static final int BTN_SAVE = 53;

    private final Plugin plugin;
    private final CrateManager crateManager;
    private final GuiManager guiManager;
    private final Messages messages;
    private final ChatPromptService prompts;
    /**
     * Source definition: its id keys the settings GUI and the lookup at save time, and it is the
     * fallback when the manager returns no stored crate.
     */
    private final CrateDefinition original;
    private final Inventory inv;
    /**
     * Persistent-data key that marker and actionIcon write as byte 1 on control buttons and action
     * icons; item and container icons do not get it.
     */
    private final NamespacedKey markerKey;

    /**
     * Passed as the depth limit both to EditableLootNode.fromLootNode and to toLootNode, matching
     * the "1-level deep" label on the add-container button.
     */
    private final int maxDepth = 1;

    /**
     * Editable copy built from crate.root(). When saving, the stored crate is read again only for
     * its cooldowns.
     */
    private EditableLootNode root;

    /**
     * Pending edits kept outside the loot tree and written into a CrateDefinition only by
     * saveAndClose; tier stays within 1..6 through the constructor clamp and the tier button.
     */
    private int tier;
    private RevealStyle revealStyle;
    private RevealTheme revealTheme;
    private String displayName;

    private int page = 0;
    /**
     * Set right after saveCrate returns, so onClose can tell the close done by saving from a close
     * without saving.
     */
    private boolean saved = false;

    public CrateEditorGui(Plugin plugin,
                          CrateManager crateManager,
                          GuiManager guiManager,
                          Messages messages,
                          ChatPromptService prompts,
                          CrateDefinition crate) {
        this.plugin = plugin;
        this.crateManager = crateManager;
        this.guiManager = guiManager;
        this.messages = messages;
        this.prompts = prompts;
        this.original = crate;
        this.markerKey = new NamespacedKey(plugin, "editor_marker");

        // Clamp the stored tier into 1..6, e.g. 0 becomes 1 and 9 becomes 6; a missing style or
        // theme falls back to ORBIT or DEFAULT.
        this.tier = Math.min(6, Math.max(1, crate.tier()));
        this.revealStyle = crate.revealStyle() == null ? RevealStyle.ORBIT : crate.revealStyle();
        this.revealTheme = crate.revealTheme() == null ? RevealTheme.DEFAULT : crate.revealTheme();
        this.displayName = crate.displayName();
        // Build the editable tree at depth 0; every grid slot maps into root.slots of this node.
        this.root = EditableLootNode.fromLootNode(crate.root(), 0, maxDepth);

        // Without a Messages instance the title falls back to a fixed MiniMessage string with the
        // crate id.
        Component title = messages != null
                ? messages.formatNoPrefix("gui.crateEditor.title", Messages.ph(
                "id", crate.id(),
                "name", crate.displayNameOrId(),
                "crate_name", crate.displayNameOrId()
        ))
                : Text.mm("<gold><bold>Crate Editor</bold></gold> <gray>" + crate.id());
        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        // Fill the grid and control bar once before the inventory is first shown.
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Only players can edit; other clickers are ignored and the event is left as it is.
        if (!(e.getWhoClicked() instanceof Player player)) return;

        Inventory clicked = e.getClickedInventory();
        // Clicks inside the editor are always cancelled first, so no item is taken out or placed
        // directly; handleTopClick then applies the change to the model and redraws.
        if (clicked != null && clicked.equals(inv)) {
            e.setCancelled(true);
            handleTopClick(player, e);
            return;
        }

        // Bottom/player inventory actions
        if (e.isShiftClick()) {
            // Cancelling keeps the shift-clicked item in the player's inventory; a clone goes into
            // the first free model slot at 100% chance.
            e.setCancelled(true);
            ItemStack clickedItem = e.getCurrentItem();
            if (clickedItem == null || clickedItem.getType().isAir()) return;

            int emptyModel = firstEmptyModelIndex();
            // With every model slot filled the shift-click does nothing.
            if (emptyModel == -1) return;

            root.slots[emptyModel] = EditableLootEntry.item(clickedItem.clone(), 100, null);

            // Jump to the page that holds the new entry so it is visible right away.
            page = pageForModelIndex(emptyModel);
            redraw();

            if (messages != null) {
                messages.send(player, "gui.addedItem");
            }
            return;
        }

        // Regular player-inventory clicks behave like normal inventory actions.
        e.setCancelled(false);
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // A drag touching any raw slot below the editor size is cancelled as a whole; drags
        // confined to the player inventory go ahead.
        for (int raw : e.getRawSlots()) {
            if (raw >= 0 && raw < inv.getSize()) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        // If user closes without save, don't persist anything.
        if (!saved && messages != null) {
            messages.send(player, "crate.editorClosed");
        }
    }

    @Override
    public void shutdown() {
        // no-op
    }

    private void handleTopClick(Player player, InventoryClickEvent e) {
        // Only slots of the editor itself are handled from here on.
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= inv.getSize()) return;

        // Controls
        if (slot == BTN_SAVE) {
            saveAndClose(player);
            return;
        }
        if (slot == BTN_CLOSE) {
            player.closeInventory();
            return;
        }

        if (slot == BTN_PICKMODE) {
            // Toggles between ALL and PICK_N; a null mode is not ALL and so becomes ALL.
            root.pickMode = (root.pickMode == PickMode.ALL) ? PickMode.PICK_N : PickMode.ALL;
            redrawControls();
            if (messages != null) {
                messages.send(player, "gui.changedPickMode", Messages.ph(
                        "mode", root.pickMode == null ? "PICK_N" : root.pickMode.name()
                ));
            }
            return;
        }

        if (slot == BTN_PICKCOUNT) {
            // Right adds and left subtracts, shift multiplies by five, and the result is clamped
            // to 0..999, e.g. 3 with shift+left gives -2, stored as 0.
            int delta = e.isRightClick() ? 1 : -1;
            if (e.isShiftClick()) delta *= 5;
            root.pickCount = Math.max(0, Math.min(999, root.pickCount + delta));
            redrawControls();
            if (messages != null) {
                messages.send(player, "gui.changedPickCount", Messages.ph("count", root.pickCount));
            }
            return;
        }

        if (slot == BTN_DUPES) {
            root.allowDuplicates = !root.allowDuplicates;
            redrawControls();
            if (messages != null) {
                messages.send(player, "gui.changedAllowDuplicates", Messages.ph("value", root.allowDuplicates));
            }
            return;
        }

        if (slot == BTN_ADD_CONTAINER) {
            // A new child node in PICK_N mode is wrapped as a container entry at 100% chance in
            // the first free model slot; with no free slot nothing happens.
            int emptyModel = firstEmptyModelIndex();
            if (emptyModel == -1) return;

            EditableLootNode child = new EditableLootNode(PickMode.PICK_N, 1, false);
            root.slots[emptyModel] = EditableLootEntry.container(100, child);

            page = pageForModelIndex(emptyModel);
            redraw();
            if (messages != null) {
                messages.send(player, "gui.addedContainer");
            }
            return;
        }

        if (slot == BTN_ADD_EFFECT) {
            // Picking a type in the menu runs beginAddAction; the second callback does nothing.
            guiManager.push(player, new ActionTypeMenuGui(
                    plugin,
                    messages,
                    type -> beginAddAction(player, type),
                    () -> {
                    }
            ));
            return;
        }

        if (slot == BTN_REVEAL_STYLE) {
            // The picker starts from the current style and theme; a null result is ignored,
            // otherwise both fields are replaced and only the control bar is redrawn.
            RevealEffect current = new RevealEffect(revealStyle, revealTheme);
            guiManager.push(player, new RevealEffectPickerGui(plugin, messages, current, picked -> {
                if (picked == null) return;
                this.revealStyle = picked.style();
                this.revealTheme = picked.theme();
                redrawControls();
                if (messages != null) {
                    messages.send(player, "gui.changedRevealEffect",
                            Messages.ph("style", revealStyle.pretty(),
                                    "theme", revealTheme.pretty(),
                                    "effect", picked.pretty()));
                }
            }));
            return;
        }

        if (slot == BTN_TIER) {
            // Tier moves by one per click in either direction and stays within 1..6, e.g.
            // right-click at 6 leaves 6.
            int delta = e.isRightClick() ? 1 : -1;
            if (e.isShiftClick()) delta *= 1;
            tier = Math.max(1, Math.min(6, tier + delta));
            redrawControls();
            if (messages != null) {
                messages.send(player, "gui.changedTier", Messages.ph("tier", tier));
            }
            return;
        }
        if (slot == BTN_ACCESS) {
            // Shift+right and shift+left page forward and back within 0..maxPage, a plain
            // right-click starts the rename prompt, and any other click opens the block/key
            // settings for this crate id.
            if (e.isShiftClick() && e.isRightClick()) {
                page = Math.min(maxPage(), page + 1);
                redraw();
                return;
            }
            if (e.isShiftClick() && e.isLeftClick()) {
                page = Math.max(0, page - 1);
                redraw();
                return;
            }
            if (e.isRightClick()) {
                startCrateDisplayNamePrompt(player);
                return;
            }

            guiManager.push(player, new CrateBlockKeySettingsGui(plugin, crateManager, guiManager, messages, prompts, original.id()));
            return;
        }

        // Past this point only grid slots are handled.
        if (slot > GRID_END) return;

        // Grid area
        int modelIndex = modelIndex(slot);
        // On the last page the mapped index can run past root.slots, so such clicks are ignored.
        if (modelIndex < 0 || modelIndex >= root.slots.length) return;

        EditableLootEntry entry = root.slots[modelIndex];
        ItemStack cursor = e.getCursor();
        // An empty cursor means editing the entry under it; an item on the cursor means placing it
        // or assigning it as an icon.
        boolean cursorHasItem = cursor != null && !cursor.getType().isAir();

        // Number-key, middle and other clicks that are neither left, right nor drop are ignored.
        if (!isDeleteClick(e) && !e.isLeftClick() && !e.isRightClick()) return;

        // Pressing Q while hovering over an entry deletes it
        // instantly (Bukkit maps Q to the DROP click type).
        if (entry != null && !cursorHasItem && isDeleteClick(e)) {
            // Deletion needs an existing entry and an empty cursor; Q on an empty slot falls
            // through to the empty-cursor branch and returns.
            root.slots[modelIndex] = null;
            redraw();
            if (messages != null) {
                messages.send(player, "gui.removedEntry");
            }
            return;
        }

        // Quick chance adjustment while staying in the editor.
        if (entry != null && !cursorHasItem && e.isShiftClick() && (e.isLeftClick() || e.isRightClick())) {
            // Shift clicks are checked before the plain right-click branch, so shift+right adds 5
            // instead of opening the chance editor; the sum is clamped, e.g. 97 + 5 gives 100.
            double step = e.isRightClick() ? 5.0D : -5.0D;
            entry.chance = clampChance(entry.chance + step);
            redraw();
            // This message is sent only when Messages has the key.
            if (messages != null && messages.has("gui.changedChance")) {
                messages.send(player, "gui.changedChance", Messages.ph("chance", formatChance(entry.chance)));
            }
            return;
        }

        // Right-click is reserved for the advanced chance editor on ALL entries.
        // Left-click is reserved for editing actions / opening containers.
        if (e.isRightClick() && !e.isShiftClick()) {
            // A plain right-click on an empty slot does nothing; on an entry, the chance editor's
            // callback writes the new chance into that same entry object and redraws.
            if (entry == null) return;
            guiManager.push(player, new ChanceSettingsGui(
                    plugin,
                    entry.chance,
                    newChance -> {
                        entry.chance = newChance;
                        redraw();
                    }
            ));
            return;
        }

        if (!cursorHasItem) {
            if (entry == null) return;
            // Left-click with an empty cursor: an action reopens its type-specific editor and is
            // kept on cancel, a container opens the nested editor on the same entry, and an item
            // gets the chance editor.
            if (entry.type == LootEntry.Type.ACTION) {
                editAction(player, modelIndex, entry, /*removeOnCancel*/ false);
                return;
            }
            if (entry.type == LootEntry.Type.CONTAINER) {
                guiManager.push(player, new NestedContainerEditorGui(plugin, guiManager, entry, messages, prompts));
                return;
            }

            // ITEM entries fall back to the advanced chance editor.
            guiManager.push(player, new ChanceSettingsGui(
                    plugin,
                    entry.chance,
                    newChance -> {
                        entry.chance = newChance;
                        redraw();
                    }
            ));
            return;
        }

        // ACTION icon assignment + normal placement/swapping.
        // Dragging an item from the player's inventory onto an existing custom-effect
        // entry sets the visual preview/spin icon. Dropping it onto any other slot
        // places it as an item entry in the loot table.
        if (entry != null && entry.type == LootEntry.Type.ACTION) {
            // An item dropped onto an action entry becomes its icon instead of replacing the
            // entry; an action without data first gets console-command defaults. The event stays
            // cancelled, so the cursor item stays with the player.
            LootAction base = (entry.action == null)
                    ? LootAction.defaults(LootActionType.COMMAND_CONSOLE)
                    : entry.action;
            entry.action = base.withIcon(cursor);
            redraw();
            return;
        }

        // Any other slot gets an item entry holding a clone of the cursor, with the old entry's
        // chance or 100 for an empty slot; an item or container already there is replaced.
        double chance = (entry == null) ? 100.0D : entry.chance;
        root.slots[modelIndex] = EditableLootEntry.item(cursor.clone(), chance, null);
        redraw();
    }

    private void beginAddAction(Player player, LootActionType type) {
        if (player == null || type == null) return;

        // An action needs a free model slot; without one the player gets gui.noSpace and nothing
        // is created.
        int emptyModel = firstEmptyModelIndex();
        if (emptyModel == -1) {
            if (messages != null) {
                messages.send(player, "gui.noSpace");
            }
            return;
        }

        // The entry is stored and drawn before its editor opens, so the editor callbacks fill it
        // in place.
        EditableLootEntry entry = EditableLootEntry.action(LootAction.defaults(type), 100.0D);
        root.slots[emptyModel] = entry;

        page = pageForModelIndex(emptyModel);
        redraw();

        if (messages != null) {
            messages.send(player, "gui.addedEffect", Messages.ph("type", type.name()));
        }

        // With removeOnCancel set, cancelling this first edit clears the slot again, so an
        // abandoned add leaves no default action behind.
        editAction(player, emptyModel, entry, /*removeOnCancel*/ true);
    }

    private void editAction(Player player, int modelIndex, EditableLootEntry entry, boolean removeOnCancel) {
        if (player == null || entry == null) return;

        // An entry without an action is edited as a console command.
        LootActionType type = (entry.action == null) ? null : entry.action.type();
        if (type == null) type = LootActionType.COMMAND_CONSOLE;

        switch (type) {
            case SOUND -> openSoundPicker(player, modelIndex, entry, removeOnCancel);
            case PARTICLE -> openParticlePicker(player, modelIndex, entry, removeOnCancel);
            case COMMAND_SELF, COMMAND_CONSOLE ->
                    openCommandPrompt(player, modelIndex, entry, removeOnCancel, type);
        }
    }

    private void openCommandPrompt(Player player,
                                   int modelIndex,
                                   EditableLootEntry entry,
                                   boolean removeOnCancel,
                                   LootActionType type) {
        // Without a prompt service only a notice is sent and the entry stays as it is.
        if (prompts == null) {
            if (messages != null) {
                messages.send(player, "gui.promptsUnavailable");
            }
            return;
        }

        // Captured for the anonymous session below; null is treated as a console command.
        final LootActionType finalType = (type == null) ? LootActionType.COMMAND_CONSOLE : type;

        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                // The editor is closed first so the player can type in chat; onChat and onCancel
                // reopen it.
                guiManager.closeForPrompt(p);
                if (messages == null) return;
                switch (finalType) {
                    case COMMAND_SELF -> messages.send(p, "prompts.selfCommand.start");
                    case COMMAND_CONSOLE -> messages.send(p, "prompts.consoleCommand.start");
                    default -> {
                    }
                }
            }

            @Override
            public boolean onChat(Player p, String message) {
                // Input is trimmed, then normalizeCommand strips one leading slash, e.g. " /give
                // @p stone" becomes "give @p stone".
                String msg = (message == null) ? "" : message.trim();
                switch (finalType) {
                    case COMMAND_SELF -> {
                        String cmd = normalizeCommand(msg);
                        if (cmd.isBlank()) {
                            if (messages != null) messages.send(p, "prompts.selfCommand.invalid");
                            // Blank input after normalizing returns false and leaves the entry
                            // unchanged.
                            return false;
                        }

                        // The existing icon is carried into the new command action, so a custom
                        // preview item survives the edit.
                        ItemStack icon = entry.action == null ? null : entry.action.icon();
                        entry.action = LootAction.selfCommand(cmd, icon);
                    }
                    case COMMAND_CONSOLE -> {
                        String cmd = normalizeCommand(msg);
                        if (cmd.isBlank()) {
                            if (messages != null) messages.send(p, "prompts.consoleCommand.invalid");
                            return false;
                        }

                        ItemStack icon = entry.action == null ? null : entry.action.icon();
                        entry.action = LootAction.consoleCommand(cmd, icon);
                    }
                    default -> {
                    }
                }

                redraw();
                if (messages != null) {
                    messages.send(p, "prompts.saved");
                }
                // Reopening is scheduled with runTask, so it runs on the main server thread on a
                // later tick, not inside the chat callback.
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
                return true;
            }

            @Override
            public void onCancel(Player p) {
                // Only an entry just added by beginAddAction is removed on cancel; an existing one
                // is kept unchanged.
                if (removeOnCancel) {
                    root.slots[modelIndex] = null;
                    redraw();
                }
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    private void openSoundPicker(Player player,
                                 int modelIndex,
                                 EditableLootEntry entry,
                                 boolean removeOnCancel) {
        // Start values come from the current action, or no sound with volume 1.0 and pitch 1.0
        // when there is none yet.
        final String initSound = entry.action != null ? entry.action.sound() : null;
        final double initVol = entry.action != null ? entry.action.volume() : 1.0;
        final double initPitch = entry.action != null ? entry.action.pitch() : 1.0;

        guiManager.push(player, new SoundPickerGui(
                plugin,
                messages,
                Libraries.soundLibrary(plugin),
                initSound,
                initVol,
                initPitch,
                selected -> {
                    // The picked action replaces the old one but keeps its custom icon through
                    // withPreservedIcon.
                    entry.action = withPreservedIcon(entry.action, selected);
                    redraw();
                    if (messages != null) {
                        messages.send(player, "gui.soundPicker.applied", Messages.ph(
                                "sound", selected.sound(),
                                "volume", String.valueOf(selected.volume()),
                                "pitch", String.valueOf(selected.pitch())
                        ));
                    }
                },
                () -> {
                    // Cancel clears the slot only when the entry was just added.
                    if (removeOnCancel) {
                        root.slots[modelIndex] = null;
                        redraw();
                    }
                }
        ));
    }

    private void openParticlePicker(Player player,
                                    int modelIndex,
                                    EditableLootEntry entry,
                                    boolean removeOnCancel) {
        final String initParticle = entry.action != null ? entry.action.particle() : null;
        // With no action yet the picker starts at 20 particles and extra 0.02.
        final int initCount = entry.action != null ? entry.action.count() : 20;
        final double initExtra = entry.action != null ? entry.action.extra() : 0.02;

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
                        messages.send(player, "gui.particlePicker.applied", Messages.ph(
                                "particle", selected.particle(),
                                "count", String.valueOf(selected.count())
                        ));
                    }
                },
                () -> {
                    if (removeOnCancel) {
                        root.slots[modelIndex] = null;
                        redraw();
                    }
                }
        ));
    }

    /**
     * Builds the new definition from the edited state. Id, permission and animation are copied
     * unchanged from the original; the cooldowns from the crate as stored now, since the access
     * settings save them while this editor is open.
     */
    private void saveAndClose(Player player) {
        // Falls back to the original definition when the manager returns null for the id.
        CrateDefinition stored = java.util.Objects.requireNonNullElse(crateManager.getCrate(original.id()), original);
        // The loot tree is converted back from the editable copy with the same depth limit used
        // when loading it.
        CrateDefinition updated = new CrateDefinition(
                original.id(),
                tier,
                original.permission(),
                stored.cooldownSeconds(),
                stored.cooldownOverrides(),
                root.toLootNode(0, maxDepth),
                original.animation(),
                revealStyle,
                revealTheme,
                displayName
        );

        crateManager.saveCrate(updated);
        // Set before closing, so the onClose call that follows this close skips the unsaved
        // notice.
        this.saved = true;
        if (messages != null) {
            messages.send(player, "crate.saved", Messages.ph("id", original.id()));
        }
        player.closeInventory();
    }

    /**
     * Linear scan over all pages that returns the lowest null index, or -1 when every slot is
     * filled, which callers treat as no room.
     */
    private int firstEmptyModelIndex() {
        for (int i = 0; i < root.slots.length; i++) {
            if (root.slots[i] == null) return i;
        }
        return -1;
    }

    private void redraw() {
        // Clamp the page into 0..maxPage before drawing; clear also wipes the controls, so they
        // are redrawn after the grid.
        page = Math.max(0, Math.min(maxPage(), page));
        inv.clear();
        // Draw the visible page.
        for (int i = 0; i <= GRID_END; i++) {
            redrawGridSlot(i);
        }

        // Drawn only here, not in redrawControls, so paging and renaming both use the full redraw
        // to refresh its page number and name.
        inv.setItem(BTN_ACCESS, marker(Material.ENDER_CHEST,
                "<aqua><bold>Crate Settings</bold></aqua>",
                "<gray>Name: <white>" + ((displayName == null || displayName.isBlank()) ? "(default id)" : displayName) + "</white>",
                "<gray>Page: <white>" + (page + 1) + "</white>/<white>" + (maxPage() + 1) + "</white>",
                "<yellow>Left-click</yellow><gray>: block/key/preview/cooldown settings",
                "<yellow>Right-click</yellow><gray>: edit crate name",
                "<yellow>Shift+Left/Right</yellow><gray>: prev/next page"
        ));
        redrawControls();
    }

    private void redrawGridSlot(int slot) {
        int modelIndex = modelIndex(slot);
        // Slots that map past the end of root.slots on the last page are shown empty.
        if (modelIndex < 0 || modelIndex >= root.slots.length) {
            inv.setItem(slot, null);
            return;
        }

        EditableLootEntry entry = root.slots[modelIndex];
        if (entry == null) {
            inv.setItem(slot, null);
            return;
        }

        // Any type other than ITEM or ACTION is drawn as a container.
        if (entry.type == LootEntry.Type.ITEM) {
            inv.setItem(slot, itemIcon(entry));
        } else if (entry.type == LootEntry.Type.ACTION) {
            inv.setItem(slot, actionIcon(entry));
        } else {
            inv.setItem(slot, containerIcon(entry));
        }
    }

    private ItemStack actionIcon(EditableLootEntry entry) {
        LootAction action = entry.action;
        // A missing action is shown as a console command, as in editAction.
        LootActionType type = action == null ? LootActionType.COMMAND_CONSOLE : action.type();

        Material mat = switch (type) {
            case SOUND -> Material.JUKEBOX;
            case PARTICLE -> Material.FIREWORK_STAR;
            case COMMAND_SELF -> Material.PAPER;
            case COMMAND_CONSOLE -> Material.COMMAND_BLOCK;
        };

        ItemStack customIcon = action == null ? null : action.icon();
        // A custom icon that is set and not air is cloned, so the lore and marker below stay off
        // the stored icon; otherwise the type's default material is used.
        ItemStack it = (customIcon != null && !customIcon.getType().isAir())
                ? customIcon.clone()
                : new ItemStack(mat);

        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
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

            // Action icons carry the marker key, unlike item and container icons.
            meta.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack containerIcon(EditableLootEntry entry) {
        ItemStack token = new ItemStack(Material.BARREL);
        ItemMeta meta = token.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm("<gold>Container</gold> <gray>(" + formatChance(entry.chance) + "%)"));
            EditableLootNode child = entry.child;
            // A missing child reads as PICK_N with count 0 in the lore.
            String pm = child == null || child.pickMode == null ? "PICK_N" : child.pickMode.name();
            int pc = child == null ? 0 : child.pickCount;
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
        // The stored item is cloned, so the appended editor lore stays off the saved item; a null
        // item shows as a barrier.
        ItemStack item = entry.item == null ? new ItemStack(Material.BARRIER) : entry.item.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        List<Component> lore = new ArrayList<>();
        List<Component> existing = BukkitCompat.getLore(meta);
        // Existing lore is kept, followed by an empty line that separates it from the editor
        // hints.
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
        // Redraws only the control bar; it is called alone when a setting changes without touching
        // the grid, and from redraw after the grid.
        inv.setItem(BTN_PICKMODE, marker(Material.COMPARATOR,
                "<yellow>PickMode: <white>" + (root.pickMode == null ? "PICK_N" : root.pickMode.name())));
        inv.setItem(BTN_PICKCOUNT, marker(Material.ARROW,
                "<yellow>PickCount: <white>" + root.pickCount,
                "<gray>Left: -1  <white>|</white>  Right: +1",
                "<dark_gray>Shift: +/-5"));
        // Same fallbacks as the constructor, so the lore never dereferences null.
        RevealStyle rs = (revealStyle == null) ? RevealStyle.ORBIT : revealStyle;
        RevealTheme rt = (revealTheme == null) ? RevealTheme.DEFAULT : revealTheme;
        inv.setItem(BTN_REVEAL_STYLE, marker(Material.ENDER_EYE,
                "<yellow>Reveal Effect",
                "<gray>Motion: <white>" + rs.pretty(),
                "<gray>Theme: <white>" + rt.prettyPlain(),
                "<gray>Click to choose"));
        inv.setItem(BTN_DUPES, marker(Material.NAME_TAG,
                "<yellow>Allow Duplicates: <white>" + root.allowDuplicates));

        inv.setItem(BTN_ADD_CONTAINER, marker(Material.BARREL,
                "<green>Add Nested Container",
                "<gray>1-level deep"));
        inv.setItem(BTN_TIER, marker(Material.NETHER_STAR,
                "<yellow>Tier: <white>" + tier,
                "<gray>Left: -1  <white>|</white>  Right: +1"));
        inv.setItem(BTN_ADD_EFFECT, marker(Material.FIREWORK_STAR,
                "<green>Add Effect",
                "<gray>Commands / Sounds / Particles"));
        inv.setItem(BTN_CLOSE, marker(Material.BARRIER, "<red>Close", "<gray>No autosave"));
        inv.setItem(BTN_SAVE, marker(Material.EMERALD_BLOCK, "<green>Save Crate"));

        // Filler for empty control-bar slots that have no button.
        for (int i = 45; i < 53; i++) {
            // Slots holding a button are skipped; only slots that are still empty get a filler
            // pane.
            if (i == BTN_PICKMODE || i == BTN_PICKCOUNT || i == BTN_REVEAL_STYLE || i == BTN_DUPES
                    || i == BTN_ADD_CONTAINER || i == BTN_TIER || i == BTN_ADD_EFFECT
                    || i == BTN_CLOSE) continue;
            if (inv.getItem(i) == null) {
                inv.setItem(i, marker(Material.BLACK_STAINED_GLASS_PANE, " "));
            }
        }
    }

    private int maxPage() {
        // Last page index from the slot count, e.g. 88 slots with a page size of 44 give (88 - 1)
        // / 44 = 1, so pages 0 and 1.
        if (root == null || root.slots.length <= 0) return 0;
        return Math.max(0, (root.slots.length - 1) / PAGE_SIZE);
    }

    private int modelIndex(int slot) {
        if (slot < 0 || slot > GRID_END) return -1;
        // Maps a grid slot on the current page to a model index, e.g. slot 5 on page 1 with a page
        // size of 44 gives 49.
        return (page * PAGE_SIZE) + slot;
    }

    private int pageForModelIndex(int modelIndex) {
        // Index 0 and below map to page 0; others divide by the page size and clamp, e.g. 50 with
        // a page size of 44 lands on page 1.
        if (modelIndex <= 0) return 0;
        return Math.max(0, Math.min(maxPage(), modelIndex / PAGE_SIZE));
    }

    private void startCrateDisplayNamePrompt(Player player) {
        // Without a prompt service or GUI manager, right-clicking the settings button does
        // nothing.
        if (prompts == null || guiManager == null) return;

        // Unlike the command prompt, the inventory is closed here before the session begins, not
        // inside onStart.
        guiManager.closeForPrompt(player);

        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                // Falls back to a fixed hint when Messages is absent or lacks the key.
                if (messages != null && messages.has("gui.crateEditor.displayNamePrompt")) {
                    messages.send(p, "gui.crateEditor.displayNamePrompt");
                } else {
                    BukkitCompat.sendMessage(p, Text.mm(
                            "<gray>Type a crate display name, or <white>none</white> to clear. Type <white>cancel</white> to abort."
                    ));
                }
            }

            @Override
            public boolean onChat(Player p, String message) {
                String raw = message == null ? "" : message.trim();
                // none, clear or reset, in any letter case, removes the name so the crate id
                // shows; any other text, even blank, is stored after trimming, and redraw shows a
                // blank name as the default id.
                if (raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("clear") || raw.equalsIgnoreCase("reset")) {
                    displayName = null;
                    if (messages != null && messages.has("gui.crateEditor.displayNameCleared")) {
                        messages.send(p, "gui.crateEditor.displayNameCleared");
                    }
                } else {
                    displayName = raw;
                    if (messages != null && messages.has("gui.crateEditor.displayNameSet")) {
                        messages.send(p, "gui.crateEditor.displayNameSet");
                    }
                }
                redraw();
                // Reopened directly inside onChat, without the scheduler used by the command
                // prompt.
                guiManager.reopenTop(p);
                return true;
            }

            @Override
            public void onCancel(Player p) {
                guiManager.reopenTop(p);
            }
        });
    }

    /**
     * Builds a button item from a MiniMessage name and optional MiniMessage lore lines, and tags
     * it with the marker key.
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
     * Steps through RevealStyle values with wraparound, e.g. forward from the last value returns
     * the first; a null or unmatched current counts as index 0.
     */
    private static RevealStyle cycleStyle(RevealStyle current, boolean forward) {
        RevealStyle[] vals = RevealStyle.values();
        if (vals.length == 0) return RevealStyle.ORBIT;
        int cur = 0;
        if (current != null) {
            for (int i = 0; i < vals.length; i++) {
                if (vals[i] == current) {
                    cur = i;
                    break;
                }
            }
        }
        int next = forward ? cur + 1 : cur - 1;
        if (next < 0) next = vals.length - 1;
        if (next >= vals.length) next = 0;
        return vals[next];
    }

    /**
     * Trims, drops one leading slash and trims again, e.g. "/ say hi" becomes "say hi"; a lone
     * slash becomes empty and is rejected as blank.
     */
    private static String normalizeCommand(String msg) {
        if (msg == null) return "";
        String s = msg.trim();
        if (s.startsWith("/")) s = s.substring(1);
        return s.trim();
    }

    /**
     * Keeps a non-air icon from the previous action on the newly picked one; with no new action
     * the previous one is returned unchanged.
     */
    private static LootAction withPreservedIcon(LootAction previous, LootAction updated) {
        if (updated == null) return previous;
        if (previous == null) return updated;

        ItemStack icon = previous.icon();
        if (icon == null || icon.getType().isAir()) {
            return updated;
        }
        return updated.withIcon(icon);
    }

    /**
     * Q and Ctrl+Q report DROP and CONTROL_DROP, and both count as delete.
     */
    private static boolean isDeleteClick(InventoryClickEvent event) {
        ClickType click = event.getClick();
        return click == ClickType.DROP || click == ClickType.CONTROL_DROP;
    }

    /**
     * Bounds chance to 0..100 for the shift-click steps.
     */
    private static double clampChance(double chance) {
        if (chance < 0.0D) return 0.0D;
        if (chance > 100.0D) return 100.0D;
        return chance;
    }

    /**
     * Whole numbers print without decimals, e.g. 50.0 as "50"; others get two decimals in the US
     * locale, so the separator is a dot, e.g. 12.5 as "12.50".
     */
    private static String formatChance(double chance) {
        if (Math.floor(chance) == chance) {
            return String.valueOf((int) chance);
        }
        return String.format(Locale.US, "%.2f", chance);
    }
}
