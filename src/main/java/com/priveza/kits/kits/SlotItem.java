package com.priveza.kits.kits;

import com.priveza.kits.engine.Chance;
import com.priveza.kits.engine.LootNode;

import org.bukkit.inventory.ItemStack;

/**
 * An item (or nested container) in an inventory slot with a chance and optional amount override.
 */
public record SlotItem(
    SlotItemType type,
    ItemStack item,
    double chance,
    Integer amountOverride, // If null, use item's actual amount
    LootNode container // Only used if type == CONTAINER
) {
    /**
     * A null type becomes ITEM. Chance is clamped here, so every instance, including ones read
     * from YAML, holds a clamped value.
     */
    public SlotItem {
        if (type == null) type = SlotItemType.ITEM;
        chance = Chance.clamp(chance);
    }

    public static SlotItem item(ItemStack item, double chance, Integer amountOverride) {
        return new SlotItem(SlotItemType.ITEM, item, chance, amountOverride, null);
    }

    /**
     * A container slot has no item and no amount override.
     */
    public static SlotItem container(LootNode container, double chance) {
        return new SlotItem(SlotItemType.CONTAINER, null, chance, null, container);
    }
}
