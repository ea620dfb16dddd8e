package com.priveza.kits.crates;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.engine.Chance;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.LootNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.inventory.ItemStack;

/**
 * Picks the rewards of one crate opening before any animation runs: one reward per tier, each from
 * a root entry rolled by its chance.
 */
public final class CrateRewardPicker {

    public record PickResult(List<PickedReward> rewards, List<LootAction> globalActions) {}

    /**
     * item is null for an action-only outcome. chance is the percentage (0..100) of what was
     * picked: the item's own chance, or the container's when it gave only actions.
     */
    public record PickedReward(ItemStack item, List<LootAction> actions, double chance) {}

    private final int maxAttempts;
    private final int maxDepth;

    public CrateRewardPicker(int maxAttempts, int maxDepth) {
        // At least one attempt and a depth of at least 0 are always allowed, as in LootRoller.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.maxDepth = Math.max(0, maxDepth);
    }

    /**
     * Fewer than tier rewards come back when the attempts run out or, without duplicates, the root
     * runs out of entries. Root action entries roll on their own into globalActions.
     */
    public PickResult pickRewards(LootNode root, int tier) {
        List<PickedReward> rewards = new ArrayList<>();
        List<LootAction> globalActions = new ArrayList<>();
        if (root == null) return new PickResult(rewards, globalActions);
        rollActions(root, globalActions);

        List<LootEntry> remaining = candidates(root);
        int attempts = 0;
        while (rewards.size() < tier && !remaining.isEmpty() && attempts++ < maxAttempts) {
            int i = ThreadLocalRandom.current().nextInt(remaining.size());
            PickedReward reward = tryResolve(remaining.get(i), 0);
            if (reward == null) continue;
            rewards.add(reward);
            // Without duplicates each root entry gives at most one reward.
            if (!root.allowDuplicates()) remaining.remove(i);
        }
        return new PickResult(rewards, globalActions);
    }

    /**
     * Rolls the entry's chance. A won item is copied with its amount override; a won container
     * (only below maxDepth) rolls its own actions and resolves one of its entries the same way.
     */
    private PickedReward tryResolve(LootEntry e, int depth) {
        if (!Chance.roll(e.chance())) return null;
        if (e.type() == LootEntry.Type.ITEM) {
            if (e.item() == null) return null;
            ItemStack stack = e.item().clone();
            // An override below 1 becomes 1, as in LootRoller.
            if (e.amountOverride() != null) stack.setAmount(Math.max(1, e.amountOverride()));
            return new PickedReward(stack, List.of(), Chance.clamp(e.chance()));
        }

        if (depth >= maxDepth || e.container() == null) return null;
        List<LootAction> actions = new ArrayList<>();
        rollActions(e.container(), actions);
        List<LootEntry> candidates = candidates(e.container());
        PickedReward inner = null;
        for (int a = 0; inner == null && !candidates.isEmpty() && a < maxAttempts; a++) {
            inner = tryResolve(candidates.get(ThreadLocalRandom.current().nextInt(candidates.size())), depth + 1);
        }
        if (inner == null) {
            return actions.isEmpty() ? null : new PickedReward(null, actions, Chance.clamp(e.chance()));
        }
        actions.addAll(inner.actions());
        return new PickedReward(inner.item(), actions, inner.chance());
    }

    /**
     * Items and containers that can be won: actions and chances of 0 or below are left out.
     */
    private static List<LootEntry> candidates(LootNode node) {
        List<LootEntry> out = new ArrayList<>();
        for (LootEntry e : node.entries()) {
            if (e == null || e.type() == LootEntry.Type.ACTION || e.chance() <= 0.0) continue;
            out.add(e);
        }
        return out;
    }

    private static void rollActions(LootNode node, List<LootAction> out) {
        for (LootEntry e : node.entries()) {
            if (e == null || e.type() != LootEntry.Type.ACTION || e.action() == null) continue;
            if (Chance.roll(e.chance())) out.add(e.action());
        }
    }
}
