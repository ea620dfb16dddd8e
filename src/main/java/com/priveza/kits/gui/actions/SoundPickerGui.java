/*
 * Shows a 54-slot chest menu that lists sound names in pages of 45 and uses the bottom row for
 * paging, volume and pitch steps, a status item, and done/cancel buttons. Each button stores a
 * string in its item's persistent data, under the "ctl" key for controls or the "sound" key for
 * list entries, and onClick reads that tag to decide what to do. redraw repaints the whole grid
 * and ends by calling redrawControls, which repaints only the bottom row, so value changes leave
 * the list alone. The done button passes a sound LootAction to onSelect and closes the menu.
 * onClose runs onCancel whenever the menu closes without that confirmation.
 */
package com.priveza.kits.gui.actions;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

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
 * Sound picker GUI.
 *
 * Allows choosing a sound from a provided list and configuring volume/pitch, then emits a sound LootAction.
 */
public final class SoundPickerGui implements ManagedGui {

    /**
     * Six rows of nine slots; the first five rows (slots 0–44) hold sound entries and the last row
     * (45–53) holds controls.
     */
    private static final int SIZE = 54;
    private static final int LIST_SLOTS = 45;

    private final Plugin plugin;
    private final Messages messages;
    private final Consumer<LootAction> onSelect;
    private final Runnable onCancel;

    private final Inventory inv;

    /**
     * Both keys are namespaced by the plugin; an item carrying keyCtl is treated as a control, and
     * one carrying keySound is treated as a list entry.
     */
    private final NamespacedKey keySound;
    private final NamespacedKey keyCtl;

    private final List<String> sounds;
    private int page = 0;
    /**
     * Set to true only by the done button; onClose reads it to decide whether the cancel callback
     * runs.
     */
    private boolean done = false;

    /**
     * Null means no sound has been chosen yet, and the done button refuses to finish while it
     * stays null.
     */
    private String selectedSound;
    private double volume;
    private double pitch;

    public SoundPickerGui(Plugin plugin,
                          Messages messages,
                          List<String> sounds,
                          String initialSound,
                          double initialVolume,
                          double initialPitch,
                          Consumer<LootAction> onSelect,
                          Runnable onCancel) {
        this.plugin = plugin;
        this.messages = messages;
        this.onSelect = onSelect;
        this.onCancel = onCancel;

        this.keySound = new NamespacedKey(plugin, "sound");
        this.keyCtl = new NamespacedKey(plugin, "ctl");

        // The list is copied so that later changes by the caller cannot shift page contents; a
        // null list becomes empty, which leaves page 0 as filler plus controls.
        this.sounds = sounds == null ? List.of() : new ArrayList<>(sounds);
        this.selectedSound = (initialSound == null || initialSound.isBlank()) ? null : initialSound;
        // These are the same ranges the step buttons clamp to, so out-of-range starting values are
        // pulled in before they are shown.
        this.volume = clamp(initialVolume, 0.0, 10.0);
        this.pitch = clamp(initialPitch, 0.0, 2.0);

        Component title = messages != null
                ? Text.mm(messages.raw("gui.soundPicker.title"))
                : Text.mm("<gold><bold>Select Sound</bold></gold>");
        this.inv = BukkitCompat.createInventory(null, SIZE, title);

        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // The click is cancelled before any early return, so no item can be taken from or placed
        // into the menu.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player player)) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        // Control tags are checked first, so an item with a ctl tag is never also handled as a
        // sound.
        String ctl = meta.getPersistentDataContainer().get(keyCtl, PersistentDataType.STRING);
        if (ctl != null) {
            switch (ctl) {
                case "prev" -> {
                    page = Math.max(0, page - 1);
                    redraw();
                }
                case "next" -> {
                    // For example, 100 sounds give maxPage 2, so pressing next on page 2 keeps the
                    // page at 2 and only repaints.
                    page = Math.min(maxPage(), page + 1);
                    redraw();
                }
                case "vol-" -> {
                    // Steps of 0.1 are applied in floating point, and fmt shows the result with
                    // two decimals: 1.0 becomes "0.90".
                    volume = clamp(volume - 0.1, 0.0, 10.0);
                    redrawControls();
                    sendQuick(player, "gui.soundPicker.changedVolume", Messages.ph("value", fmt(volume)));
                }
                case "vol+" -> {
                    volume = clamp(volume + 0.1, 0.0, 10.0);
                    redrawControls();
                    sendQuick(player, "gui.soundPicker.changedVolume", Messages.ph("value", fmt(volume)));
                }
                case "pitch-" -> {
                    pitch = clamp(pitch - 0.05, 0.0, 2.0);
                    redrawControls();
                    sendQuick(player, "gui.soundPicker.changedPitch", Messages.ph("value", fmt(pitch)));
                }
                case "pitch+" -> {
                    pitch = clamp(pitch + 0.05, 0.0, 2.0);
                    redrawControls();
                    sendQuick(player, "gui.soundPicker.changedPitch", Messages.ph("value", fmt(pitch)));
                }
                case "done" -> {
                    if (selectedSound == null) {
                        sendQuick(player, "gui.soundPicker.selectFirst");
                        // The menu stays open, and done stays false.
                        return;
                    }
                    done = true;
                    if (onSelect != null) {
                        onSelect.accept(LootAction.sound(selectedSound, volume, pitch));
                    }
                    player.closeInventory();
                }
                case "cancel" -> {
                    // With done false, the resulting close event runs onCancel.
                    done = false;
                    player.closeInventory();
                }
                default -> {
                }
            }
            return;
        }

        String sound = meta.getPersistentDataContainer().get(keySound, PersistentDataType.STRING);
        // Choosing an entry only records the name and refreshes the status item. Because the list
        // itself does not change, repainting the bottom row is enough.
        if (sound != null) {
            selectedSound = sound;
            redrawControls();
            sendQuick(player, "gui.soundPicker.selected", Messages.ph("sound", sound));
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        if (!done && onCancel != null) {
            // Any exception from the callback is swallowed so that close handling always finishes.
            try {
                onCancel.run();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void shutdown() {
        // no-op
    }

    private void redraw() {
        // clear
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            BukkitCompat.setDisplayName(fm, Component.empty());
            filler.setItemMeta(fm);
        }
        // Every slot is overwritten first, so slots from a previous, fuller page do not linger.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // With 100 sounds, page 1 covers indices 45–89 in slots 0–44, and page 2 covers indices
        // 90–99 in slots 0–9, leaving slots 10–44 as filler.
        int start = page * LIST_SLOTS;
        int end = Math.min(sounds.size(), start + LIST_SLOTS);

        int slot = 0;
        for (int i = start; i < end; i++) {
            inv.setItem(slot++, soundButton(sounds.get(i)));
        }

        redrawControls();
    }

    /**
     * Slots 45–53, in order: prev, next, volume down, volume up, pitch down, pitch up, status
     * item, done, cancel.
     */
    private void redrawControls() {
        inv.setItem(45, control(Material.ARROW, "prev", "gui.picker.prev"));
        inv.setItem(46, control(Material.ARROW, "next", "gui.picker.next"));

        inv.setItem(47, control(Material.REDSTONE, "vol-", "gui.soundPicker.volumeMinus"));
        inv.setItem(48, control(Material.GLOWSTONE_DUST, "vol+", "gui.soundPicker.volumePlus"));

        inv.setItem(49, control(Material.CHORUS_FRUIT, "pitch-", "gui.soundPicker.pitchMinus"));
        inv.setItem(50, control(Material.END_CRYSTAL, "pitch+", "gui.soundPicker.pitchPlus"));

        inv.setItem(51, current());
        inv.setItem(52, control(Material.LIME_CONCRETE, "done", "gui.picker.done"));
        inv.setItem(53, control(Material.BARRIER, "cancel", "gui.picker.cancel"));
    }

    private ItemStack current() {
        ItemStack it = new ItemStack(Material.JUKEBOX);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // "(none)" is shown while nothing is selected. The localized text also receives volume
            // and pitch, but the fallback text shows only the sound.
            String sound = selectedSound == null ? "(none)" : selectedSound;
            Component name = messages != null
                    ? Text.mm(messages.raw("gui.soundPicker.current", Messages.ph(
                    "sound", sound,
                    "volume", fmt(volume),
                    "pitch", fmt(pitch)
            )))
                    : Text.mm("<yellow>Current: <white>" + sound + "</white>");
            BukkitCompat.setDisplayName(meta, name);
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack soundButton(String sound) {
        ItemStack it = new ItemStack(Material.NOTE_BLOCK);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm("<yellow>" + sound + "</yellow>"));
            // The full sound name is stored on the item so that onClick can read back exactly what
            // was listed.
            meta.getPersistentDataContainer().set(keySound, PersistentDataType.STRING, sound);
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack control(Material mat, String ctl, String path) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            Component name = messages != null
                    ? Text.mm(messages.raw(path))
                    : Text.mm("<yellow>" + ctl + "</yellow>");
            BukkitCompat.setDisplayName(meta, name);
            // Without a messages source, the raw ctl string, such as "vol+", doubles as the button
            // label.
            meta.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, ctl);
            it.setItemMeta(meta);
        }
        return it;
    }

    private int maxPage() {
        // Integer division of size−1 by 45 gives the last page: 45 sounds give page 0, and 46 give
        // page 1.
        if (sounds.isEmpty()) return 0;
        return Math.max(0, (sounds.size() - 1) / LIST_SLOTS);
    }

    /**
     * When no messages source exists, click feedback is silently skipped rather than falling back
     * to fixed text.
     */
    private void sendQuick(Player player, String path) {
        if (messages != null) {
            messages.send(player, path);
        }
    }

    private void sendQuick(Player player, String path, Map<String, String> ph) {
        if (messages != null) {
            messages.send(player, path, ph);
        }
    }

    private static double clamp(double v, double min, double max) {
        // Values below min return min, values above max return max, and anything else comes back
        // unchanged.
        return Math.max(min, Math.min(max, v));
    }

    private static String fmt(double d) {
        // Whole values print without decimals (2.0 as "2"); values inside the clamped ranges fit
        // an int. Others use a US-locale format with two places, so 0.95 stays "0.95" with a dot
        // in every locale.
        if (Math.floor(d) == d) {
            return String.valueOf((int) d);
        }
        return String.format(Locale.US, "%.2f", d);
    }
}
