// Stand-in for the Bukkit API (stubs/): a fixed number of item slots; compared by identity, setItem stores a copy, getItem the live stack.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    /** The live stack in the slot, or null when it is empty (a live stack set to 0 empties it, as in Bukkit). */
    public ItemStack getItem(int slot) {
        if (items[slot] != null && items[slot].getAmount() <= 0) items[slot] = null;
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        for (int s = 0; s < items.length; s++) getItem(s);
        return items.clone();
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /** The slots addItem fills, in order. */
    protected int addableSlots() {
        return items.length;
    }

    /**
     * Tops up similar stacks first, then fills empty slots, each up to the item's max stack size.
     * What did not fit is returned under the index of its argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            if (item == null || item.getType().isAir()) continue;
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < addableSlots() && left > 0; s++) {
                ItemStack there = getItem(s);
                if (there == null || !there.isSimilar(item) || there.getAmount() >= max) continue;
                int move = Math.min(left, max - there.getAmount());
                there.setAmount(there.getAmount() + move);
                left -= move;
            }
            for (int s = 0; s < addableSlots() && left > 0; s++) {
                if (items[s] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(left, max));
                items[s] = put;
                left -= put.getAmount();
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }
}
