// Stand-in for the Bukkit API (stubs/): an item dragged over several raw slots of an open view.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * This stub holds only the view, player and raw slots; Bukkit's event also carries the new items,
 * old cursor and drag type.
 */
public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Player player;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, Player player, Set<Integer> rawSlots) {
        this.view = view;
        this.player = player;
        this.rawSlots = rawSlots;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public Player getWhoClicked() {
        return player;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
