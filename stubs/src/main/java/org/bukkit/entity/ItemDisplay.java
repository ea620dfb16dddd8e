// Stand-in for the Bukkit API (stubs/): a display entity showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack item;

    public ItemStack getItemStack() {
        return item == null ? null : item.clone();
    }

    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}
