package com.priveza.kits.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Whole items (type, amount and meta) as Base64 text, through the server's item serialization.
 */
public final class ItemCodec {
    private ItemCodec() {}

    public static String toBase64(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /**
     * Text that is not Base64 throws IllegalArgumentException; ItemConfig catches it.
     */
    public static ItemStack fromBase64(String b64) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(b64));
    }
}
