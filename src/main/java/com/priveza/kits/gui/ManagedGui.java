/*
 * Contract that GuiManager drives: inventory() identifies the screen for event routing, onClick
 * and onDrag arrive only while it is on top, onClose runs after it is popped, and shutdown runs
 * when its stack is discarded.
 */
package com.priveza.kits.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public interface ManagedGui {
    Inventory inventory();
    void onClick(InventoryClickEvent e);
    void onDrag(InventoryDragEvent e);
    void onClose(Player p, InventoryCloseEvent e);
    void shutdown();
}
