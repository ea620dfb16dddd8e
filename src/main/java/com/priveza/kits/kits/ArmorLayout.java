/*
 * Holds the optional kit entries for the helmet, chest, legs and boots slots.
 */
package com.priveza.kits.kits;

public record ArmorLayout(SlotItem helmet, SlotItem chest, SlotItem legs, SlotItem boots) {}
