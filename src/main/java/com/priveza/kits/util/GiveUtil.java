/*
 * Gives an item to a player and drops whatever does not fit into the world at the player's
 * location.
 */
package com.priveza.kits.util;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class GiveUtil {
    private GiveUtil() {}

    public static void giveOrDrop(Player player, ItemStack item) {
        if (player == null || item == null) return;
        // addItem returns the stacks it could not place; an empty map means everything fit.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        if (leftovers.isEmpty()) return;
        Location loc = player.getLocation();
        leftovers.values().forEach(i -> player.getWorld().dropItemNaturally(loc, i));
    }
}
