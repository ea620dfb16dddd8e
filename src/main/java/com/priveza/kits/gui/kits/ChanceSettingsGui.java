/*
 * Shows a 27-slot chest menu where a player edits a percentage kept within 0–100, and reports the
 * value through a callback. The constructor clamps the starting value, builds the inventory and
 * draws it. Each click is cancelled. A click inside the menu is mapped by raw slot to a step, an
 * absolute set or closing. The callback then gets the current value and the whole grid is redrawn.
 * The chance field is the only mutable state, and every write to it goes through clamp.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Text;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.DoubleConsumer;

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
 * Minimal GUI to edit a chance percentage (0-100).
 */
public final class ChanceSettingsGui implements ManagedGui {

    private final Plugin plugin;
    private final Inventory inv;

    private final DoubleConsumer onChange;
    private double chance;

    public ChanceSettingsGui(Plugin plugin, double initialChance, DoubleConsumer onChange) {
        this.plugin = plugin;
        this.onChange = onChange;
        // Clamped before the title is built, so a starting value of 150 shows as 100.
        this.chance = clamp(initialChance);

        // The title is built once here; the paper item in slot 13 carries the live value after
        // each click.
        this.inv = BukkitCompat.createInventory(null, 27, "Chance: " + format(this.chance) + "%");
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        // Cancelled before the slot check, so clicks in the player's own inventory are blocked
        // too.
        e.setCancelled(true);

        int slot = e.getRawSlot();
        // Raw slots from the menu size upward belong to the player's inventory; they return
        // without reaching the callback.
        if (slot < 0 || slot >= inv.getSize()) {
            return;
        }

        // Slots match the layout drawn in redraw: steps down at 10–12 and up at 14–16 around the
        // display at 13. Steps are clamped, so 95 plus 10 gives 100.
        switch (slot) {
            case 10 -> adjust(-10.0);
            case 11 -> adjust(-5.0);
            case 12 -> adjust(-1.0);
            case 14 -> adjust(+1.0);
            case 15 -> adjust(+5.0);
            case 16 -> adjust(+10.0);
            case 18 -> setChance(0.0);
            case 8 -> setChance(100.0);
            case 26 -> p.closeInventory();
            default -> {
            }
        }

        // Runs after any click inside the menu, including unmapped slots and Done, and always
        // receives the already clamped value; a null callback is allowed.
        if (onChange != null) {
            onChange.accept(chance);
        }
        redraw();
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
    }

    @Override
    public void shutdown() {
    }

    private void adjust(double delta) {
        setChance(chance + delta);
    }

    private void setChance(double v) {
        this.chance = clamp(v);
    }

    private void redraw() {
        // Clearing first and rebuilding every button keeps the display item in step with the
        // current chance.
        inv.clear();
        inv.setItem(13, label(Material.PAPER, "<gold>Chance: <white>" + format(chance) + "%", "<gray>Controls on the sides"));

        inv.setItem(10, label(Material.RED_WOOL, "<red>-10%"));
        inv.setItem(11, label(Material.RED_WOOL, "<red>-5%"));
        inv.setItem(12, label(Material.RED_WOOL, "<red>-1%"));

        inv.setItem(14, label(Material.LIME_WOOL, "<green>+1%"));
        inv.setItem(15, label(Material.LIME_WOOL, "<green>+5%"));
        inv.setItem(16, label(Material.LIME_WOOL, "<green>+10%"));

        inv.setItem(18, label(Material.BARRIER, "<red>Set 0%"));
        inv.setItem(8, label(Material.EMERALD_BLOCK, "<green>Set 100%"));

        inv.setItem(26, label(Material.EMERALD, "<green>Done"));
    }

    /**
     * Name and lore are passed through Text.mm; if the item has no meta, the plain item is
     * returned without a name.
     */
    private ItemStack label(Material mat, String nameMm, String... loreMm) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm(nameMm));
            if (loreMm != null && loreMm.length > 0) {
                BukkitCompat.setLore(meta, Arrays.stream(loreMm).map(Text::mm).toList());
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    private static double clamp(double v) {
        if (v < 0.0) return 0.0;
        if (v > 100.0) return 100.0;
        return v;
    }

    /**
     * Whole numbers print without decimals, so 25.0 gives "25". Other values get two decimals with
     * a US locale, so 33.333 gives "33.33" with a dot separator.
     */
    private static String format(double v) {
        if (Math.floor(v) == v) {
            return String.valueOf((int) v);
        }
        return String.format(Locale.US, "%.2f", v);
    }
}
