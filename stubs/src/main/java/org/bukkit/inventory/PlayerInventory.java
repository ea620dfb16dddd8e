// Stand-in for the Bukkit API (stubs/): a player's 41 slots: hotbar 0-8, storage 9-35, boots 36 to helmet 39, off-hand 40.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/**
 * Maps the armour and hand accessors onto fixed slots of the inherited 41-slot array; addItem
 * fills only the first 36, and the main hand follows the held hotbar slot.
 */
public class PlayerInventory extends Inventory {
    private static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private int heldSlot;

    public PlayerInventory() {
        super(41, "Inventory");
    }

    @Override
    protected int addableSlots() {
        return 36;
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** The live held stack, AIR when the hand is empty; the same for the off-hand. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
