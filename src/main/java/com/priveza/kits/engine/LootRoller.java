package com.priveza.kits.engine;

import com.priveza.kits.actions.LootAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.inventory.ItemStack;

public final class LootRoller {

    /**
     * Output of rolling.
     */
    public record RollResult(List<ItemStack> items, List<LootAction> actions, boolean hitMaxAttempts) {}

    private final int maxAttempts;
    private final int maxDepth;

    public LootRoller(int maxAttempts, int maxDepth) {
        // At least one attempt and a depth of at least 0 are always allowed.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.maxDepth = Math.max(0, maxDepth);
    }

    public RollResult rollNode(LootNode node) {
        List<ItemStack> outItems = new ArrayList<>();
        List<LootAction> outActions = new ArrayList<>();
        boolean capped = rollNode(node, 0, outItems, outActions);
        // List.copyOf rejects nulls. Items are always clones, and actions are added only when
        // non-null.
        return new RollResult(List.copyOf(outItems), List.copyOf(outActions), capped);
    }

    private boolean rollNode(LootNode node, int depth, List<ItemStack> outItems, List<LootAction> outActions) {
        if (node == null) return false;
        // Together with the depth check in applyEntry, nesting stops at maxDepth. For example,
        // with maxDepth 2 the root is at 0, nested containers run at depths 1 and 2, and a
        // container inside depth 2 is skipped.
        if (depth > maxDepth) return false;

        return switch (node.pickMode()) {
            case ALL -> rollAll(node, depth, outItems, outActions);
            case PICK_N -> rollPickN(node, depth, outItems, outActions);
        };
    }

    /**
     * Every entry rolls independently, so ALL never reports hitting the attempt cap.
     */
    private boolean rollAll(LootNode node, int depth, List<ItemStack> outItems, List<LootAction> outActions) {
        for (LootEntry e : node.entries()) {
            if (e == null) continue;
            if (!Chance.roll(e.chance())) continue;
            applyEntry(e, depth, outItems, outActions);
        }
        return false;
    }

    /**
     * Pick N selects from "non-action" entries (ITEM/CONTAINER). Action entries are rolled independently
     * (they never consume a pick slot).
     */
    private boolean rollPickN(LootNode node, int depth, List<ItemStack> outItems, List<LootAction> outActions) {
        int target = Math.max(0, node.pickCount());
        if (target == 0) {
            // still allow action entries to fire
            for (LootEntry e : node.entries()) {
                if (e == null) continue;
                if (e.type() != LootEntry.Type.ACTION) continue;
                if (!Chance.roll(e.chance())) continue;
                if (e.action() != null) outActions.add(e.action());
            }
            return false;
        }

        // Always roll action entries first (independent chance)
        for (LootEntry e : node.entries()) {
            if (e == null) continue;
            if (e.type() != LootEntry.Type.ACTION) continue;
            if (!Chance.roll(e.chance())) continue;
            if (e.action() != null) outActions.add(e.action());
        }

        // Build index list of non-action entries
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < node.entries().size(); i++) {
            LootEntry e = node.entries().get(i);
            if (e == null) continue;
            if (e.type() == LootEntry.Type.ACTION) continue;
            indices.add(i);
        }

        if (indices.isEmpty()) return false;

        Set<Integer> selected = new HashSet<>();
        int attempts = 0;
        int successes = 0;

        // Failed chance rolls and repeat picks each use up an attempt. Low chances can therefore
        // end with fewer than target picks; for example, 3 wanted with 10 attempts may yield 1.
        while (successes < target && attempts < maxAttempts) {
            attempts++;

            // Without duplicates, stop once every entry of this node has been picked.
            if (!node.allowDuplicates() && selected.size() >= indices.size()) break;

            int idx = indices.get(ThreadLocalRandom.current().nextInt(indices.size()));
            if (!node.allowDuplicates() && selected.contains(idx)) continue;

            LootEntry e = node.entries().get(idx);
            if (e == null) continue;

            if (!Chance.roll(e.chance())) continue;

            // Mark as selected for this node
            selected.add(idx);

            applyEntry(e, depth, outItems, outActions);
            successes++;
        }

        // This is also true when the last allowed attempt completed the target.
        return attempts >= maxAttempts;
    }

    /**
     * Applies one entry.
     *
     * - ACTION entries add their action.
     * - ITEM entries add a copy of the item, with the amount override applied.
     * - CONTAINER entries roll their nested node, unless the maximum depth is reached.
     */
    private void applyEntry(LootEntry e, int depth, List<ItemStack> outItems, List<LootAction> outActions) {
        if (e == null) return;

        if (e.type() == LootEntry.Type.ACTION) {
            if (e.action() != null) outActions.add(e.action());
            return;
        }

        if (e.type() == LootEntry.Type.ITEM) {
            ItemStack it = e.item();
            if (it == null) return;

            // The clone keeps setAmount and callers from changing the stored template item.
            ItemStack stack = it.clone();
            if (e.amountOverride() != null) {
                // An override below 1 becomes 1. For example, 0 gives a stack of 1.
                stack.setAmount(Math.max(1, e.amountOverride()));
            }
            outItems.add(stack);
            return;
        }

        // CONTAINER
        if (depth >= maxDepth) return;
        if (e.container() == null) return;

        // Always roll into the nested node
        rollNode(e.container(), depth + 1, outItems, outActions);
    }
}
