// Stand-in for the Bukkit API (stubs/): something that owns an inventory; the code names the type only (createInventory's owner).
package org.bukkit.inventory;

public interface InventoryHolder {
}
