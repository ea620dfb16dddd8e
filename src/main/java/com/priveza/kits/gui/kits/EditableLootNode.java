/*
 * Converts a loot tree node to and from a fixed array of editable entries for the menu.
 * fromLootNode copies entries in order into the lowest slots, cloning items and recursing into
 * containers up to maxDepth. toLootNode walks every slot, skips empty or incomplete entries,
 * clamps chances again and rebuilds containers recursively under the same depth limit. Items are
 * cloned in both directions, so the grid and the loot node do not share ItemStack instances.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.engine.Chance;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.engine.PickMode;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Editable node for the loot menu. Fixed-size grid with empty slots.
 */
public final class EditableLootNode {

    public static final int PAGE_SIZE = 44;
    /**
     * 44 times 4 gives 176 slots.
     */
    public static final int GRID_SIZE = PAGE_SIZE * 4; // 4 pages

    public PickMode pickMode;
    public int pickCount;
    public boolean allowDuplicates;

    /**
     * A null element marks an empty slot; the array length never changes.
     */
    public final EditableLootEntry[] slots = new EditableLootEntry[GRID_SIZE];

    public EditableLootNode(PickMode pickMode, int pickCount, boolean allowDuplicates) {
        this.pickMode = pickMode;
        this.pickCount = pickCount;
        this.allowDuplicates = allowDuplicates;
    }

    public static EditableLootNode fromLootNode(LootNode node, int depth, int maxDepth) {
        if (node == null) {
            // A null node becomes an empty PICK_N node that picks 1 without duplicates.
            return new EditableLootNode(PickMode.PICK_N, 1, false);
        }

        EditableLootNode out = new EditableLootNode(node.pickMode(), node.pickCount(), node.allowDuplicates());
        int i = 0;
        for (LootEntry e : node.entries()) {
            if (e == null) {
                continue;
            }
            // Null entries use no slot, so entries pack from index 0; anything past 176 is
            // dropped.
            if (i >= GRID_SIZE) {
                break;
            }

            if (e.type() == LootEntry.Type.ITEM) {
                ItemStack item = e.item() == null ? null : e.item().clone();
                out.slots[i] = EditableLootEntry.item(item, e.chance(), e.amountOverride());
                i++;
                continue;
            }


            if (e.type() == LootEntry.Type.ACTION) {
                out.slots[i] = EditableLootEntry.action(e.action(), e.chance());
                i++;
                continue;
            }

            // container
            if (depth >= maxDepth) {
                // ignore deeper containers
                continue;
            }

            // Containers at depth maxDepth or deeper are skipped without taking a slot; with depth
            // 0 and maxDepth 1, top-level containers are kept but their children lose any nested
            // containers.
            LootNode child = e.container();
            EditableLootNode childEditable = fromLootNode(child, depth + 1, maxDepth);
            out.slots[i] = EditableLootEntry.container(e.chance(), childEditable);
            i++;
        }

        return out;
    }

    public LootNode toLootNode(int depth, int maxDepth) {
        List<LootEntry> entries = new ArrayList<>();
        for (EditableLootEntry e : slots) {
            if (e == null) {
                continue;
            }

            // Clamped again because the public chance field can be set directly, bypassing the
            // factories.
            double chance = Chance.clamp(e.chance);

            if (e.type == LootEntry.Type.ITEM) {
                if (e.item == null) {
                    continue;
                }
                entries.add(new LootEntry(LootEntry.Type.ITEM, chance, e.item.clone(), e.amountOverride, null, null));
                continue;
            }


            if (e.type == LootEntry.Type.ACTION) {
                if (e.action == null) {
                    continue;
                }
                entries.add(new LootEntry(LootEntry.Type.ACTION, chance, null, null, null, e.action));
                continue;
            }

            // container
            if (depth >= maxDepth) {
                // Same depth rule as loading, so containers at maxDepth or deeper are left out of
                // the rebuilt node.
                continue;
            }
            if (e.child == null) {
                continue;
            }
            entries.add(new LootEntry(LootEntry.Type.CONTAINER, chance, null, null, e.child.toLootNode(depth + 1, maxDepth), null));
        }

        // A null pick mode falls back to PICK_N, and a negative pick count is raised to 0.
        return new LootNode(pickMode == null ? PickMode.PICK_N : pickMode, Math.max(0, pickCount), allowDuplicates, entries);
    }
}
