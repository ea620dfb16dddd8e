package com.priveza.kits.kits;

/**
 * Type of item stored in a slot (regular item or nested container).
 */
public enum SlotItemType {
    /**
     * Persisted by name(). Unknown names load as ITEM.
     */
    ITEM,      // Regular item
    CONTAINER  // Nested container
}
