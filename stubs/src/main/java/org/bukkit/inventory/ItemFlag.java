// Stand-in for the Bukkit API (stubs/): the item flags the plug-in sets.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES
}
