package com.priveza.kits.kits;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Utility for creating inventory layout snapshots from player inventories.
 */
public final class KitSnapshot {

    private KitSnapshot() {
    }

    /**
     * Create an inventory layout snapshot from a player's current inventory.
     * All items are set to 100% chance by default.
     */
    public static InventoryLayout fromPlayerInventory(Player player) {
        // player must be non-null.
        PlayerInventory inv = player.getInventory();
        Map<Integer, SlotItem> slotMap = new HashMap<>();

        // Copy main inventory slots (0-35)
        for (int slot = 0; slot <= 35; slot++) {
            // Slots 0-35 are the storage and hotbar slots. Armor and offhand come from their own
            // getters below, so nothing is copied twice. Empty slots get no map entry.
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                // Cloned so later changes to the player's inventory do not alter the snapshot.
                slotMap.put(slot, SlotItem.item(item.clone(), 100.0, null));
            }
        }

        // Copy armor
        SlotItem helmet = wrap(inv.getHelmet());
        SlotItem chest = wrap(inv.getChestplate());
        SlotItem legs = wrap(inv.getLeggings());
        SlotItem boots = wrap(inv.getBoots());
        ArmorLayout armor = new ArmorLayout(helmet, chest, legs, boots);

        // Copy offhand
        SlotItem offhand = wrap(inv.getItemInOffHand());

        return new InventoryLayout(slotMap, armor, offhand);
    }

    /**
     * Empty armor or offhand becomes null, the same form the YAML reader gives for a missing slot.
     */
    private static SlotItem wrap(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        return SlotItem.item(item.clone(), 100.0, null);
    }
}
