// Stand-in for the Bukkit API (stubs/): an open view, the top inventory above the player's own; raw slots count the top first.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;

    public InventoryView(Inventory top, PlayerInventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public PlayerInventory getBottomInventory() {
        return bottom;
    }

    public String getTitle() {
        return top.title;
    }

    /** The inventory a raw slot lies in: the top, then the player's 27 storage slots and 9 hotbar slots; null outside. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int r = rawSlot - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }
}
