/*
 * Maps inventory slot indexes to kit entries, plus the armor and offhand entries.
 */
package com.priveza.kits.kits;

import java.util.Map;

public record InventoryLayout(Map<Integer, SlotItem> slotMap, ArmorLayout armor, SlotItem offhand) {}
