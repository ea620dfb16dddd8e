/*
 * Mutable holder for one cell of the loot editor grid. Each factory sets the type, clamps the
 * chance through Chance.clamp and fills only that type's fields, leaving the rest null.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.engine.Chance;
import com.priveza.kits.engine.LootEntry;

import org.bukkit.inventory.ItemStack;

public final class EditableLootEntry {
    public LootEntry.Type type;
    public double chance;

    // ITEM
    public ItemStack item;
    /**
     * Stays null when no override is given; the factory stores it unchanged.
     */
    public Integer amountOverride;

    // CONTAINER
    public EditableLootNode child;

    // ACTION
    public LootAction action;

    /**
     * Private so entries are only made through the typed factories below.
     */
    private EditableLootEntry() {
    }

    public static EditableLootEntry item(ItemStack item, double chance, Integer amountOverride) {
        EditableLootEntry e = new EditableLootEntry();
        e.type = LootEntry.Type.ITEM;
        e.item = item;
        e.chance = Chance.clamp(chance);
        e.amountOverride = amountOverride;
        return e;
    }

    public static EditableLootEntry container(double chance, EditableLootNode child) {
        EditableLootEntry e = new EditableLootEntry();
        e.type = LootEntry.Type.CONTAINER;
        e.chance = Chance.clamp(chance);
        e.child = child;
        return e;
    }

    public static EditableLootEntry action(LootAction action, double chance) {
        EditableLootEntry e = new EditableLootEntry();
        e.type = LootEntry.Type.ACTION;
        e.chance = Chance.clamp(chance);
        e.action = action;
        return e;
    }
}
