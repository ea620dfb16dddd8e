package com.priveza.kits.crates;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Opens a crate when a player right-clicks with a crate item (one carrying a crate id).
 */
public final class CrateItemListener implements Listener {

    private final CrateManager crateManager;
    private final NamespacedKey crateIdKey;

    public CrateItemListener(Plugin plugin, CrateManager crateManager, NamespacedKey crateIdKey) {
        this.crateManager = crateManager;
        this.crateIdKey = crateIdKey;
    }

    /**
     * Not ignoreCancelled: a right-click on air arrives already cancelled.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = e.getItem();
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        String id = meta.getPersistentDataContainer().get(crateIdKey, PersistentDataType.STRING);
        if (id == null) return;

        // A registered crate block is CrateBlockListener's, which skips cancelled events.
        Block block = e.getClickedBlock();
        if (block != null && crateManager.blockStore().get(block.getLocation()) != null) return;

        // Cancelled so the crate item (a chest by default) is never placed.
        e.setCancelled(true);
        // The live stack, so a successful open takes one item from it.
        crateManager.openCrateFromItem(e.getPlayer(), id, item);
    }
}
