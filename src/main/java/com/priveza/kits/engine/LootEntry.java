/*
 * Holds one weighted slot of a loot node: a percentage chance plus a payload chosen by type, which
 * is an item with an optional amount, a nested container node, or an action. Each of the three
 * factories fills only the payload field for its type and leaves the others null.
 */
package com.priveza.kits.engine;

import com.priveza.kits.actions.LootAction;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/**
 * LootEntry represents either:
 * - an ITEM leaf (an ItemStack)
 * - a CONTAINER node (a nested LootNode)
 * - an ACTION entry (a LootAction)
 */
public record LootEntry(Type type, double chance, ItemStack item, Integer amountOverride, LootNode container, LootAction action) {

    public enum Type {
        ITEM,
        CONTAINER,
        ACTION;

        /**
         * Matching ignores case and surrounding spaces, so " item " gives ITEM. Locale.ROOT keeps
         * upper-casing independent of the default locale. Null, blank or unknown names return null
         * instead of throwing, so callers must handle a null type.
         */
        public static Type parse(String s) {
            if (s == null || s.isBlank()) return null;
            try {
                return Type.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    public static LootEntry item(double chance, ItemStack item, Integer amountOverride) {
        return new LootEntry(Type.ITEM, chance, item, amountOverride, null, null);
    }

    public static LootEntry container(double chance, LootNode container) {
        return new LootEntry(Type.CONTAINER, chance, null, null, container, null);
    }

    public static LootEntry action(double chance, LootAction action) {
        return new LootEntry(Type.ACTION, chance, null, null, null, action);
    }
}
