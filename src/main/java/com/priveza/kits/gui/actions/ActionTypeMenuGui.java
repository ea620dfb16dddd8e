/*
 * A 27-slot chooser showing four buttons, one per LootActionType, each tagged with the enum name
 * in its persistent data. A click on a tagged button marks the menu as selected, closes it, and on
 * the next tick passes the parsed type to onSelect. When the menu closes without a selection,
 * onClose runs onCancel instead. Every click and drag is cancelled, so no items move in or out.
 */
package com.priveza.kits.gui.actions;

import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ActionTypeMenuGui implements ManagedGui {
    private static final int SIZE = 27;

    private final Plugin plugin;
    private final Messages messages;
    private final Consumer<LootActionType> onSelect;
    private final Runnable onCancel;

    private final Inventory inv;
    /**
     * Separates a close caused by picking a button from one caused by the player, so onCancel runs
     * only for the latter.
     */
    private boolean selected = false;

    /**
     * Stores the enum name on each button; the filler panes lack it, which is how onClick tells
     * them apart.
     */
    private final NamespacedKey keyType;

    public ActionTypeMenuGui(Plugin plugin, Messages messages, Consumer<LootActionType> onSelect, Runnable onCancel) {
        this.plugin = plugin;
        this.messages = messages;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
        this.keyType = new NamespacedKey(plugin, "action_type");

        // Without Messages, a fixed MiniMessage title is used instead of the configured one.
        Component title = (messages != null)
                ? messages.formatNoPrefix("gui.actionTypeMenu.title")
                : Text.mm("<gold><bold>Add Effect</bold></gold>");

        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        render();
    }

    @Override
    public Inventory inventory() { return inv; }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Cancelled before any check, so clicks on filler, on empty slots or in the player's own
        // inventory below this view also move nothing.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null) return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        String raw = meta.getPersistentDataContainer().get(keyType, PersistentDataType.STRING);
        // Items without the tag, such as the filler panes, leave the menu open and do nothing.
        if (raw == null) return;

        LootActionType type = LootActionType.parse(raw);
        if (type == null) return;

        // This must be set before closeInventory, because the onClose reached through that close
        // reads it and must skip onCancel.
        selected = true;
        p.closeInventory();

        // The selection is deferred until after the close has been processed. Callback errors are
        // logged.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The task runs a tick later, by which time the player may have left; no callback runs
            // then.
            if (!p.isOnline()) return;
            try {
                if (onSelect != null) onSelect.accept(type);
            } catch (Throwable t) {
                plugin.getLogger().warning("[KitsCratesPlus] Failed to apply action type: " + type);
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player p, InventoryCloseEvent e) {
        if (!selected && onCancel != null) {
            // Exceptions from the cancel callback are discarded, so they cannot break the close
            // handling in GuiManager.
            try { onCancel.run(); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void shutdown() {}

    private void render() {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            BukkitCompat.setDisplayName(fm, Component.empty());
            filler.setItemMeta(fm);
        }
        // Every slot gets the nameless pane first, then four slots are overwritten with buttons.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Slots 10, 12, 14 and 16 fall in the middle row of the 3×9 grid, at columns 2, 4, 6 and 8
        // counting from 1.
        inv.setItem(10, button(Material.PAPER, LootActionType.COMMAND_SELF, "gui.actionTypeMenu.self"));
        inv.setItem(12, button(Material.COMMAND_BLOCK, LootActionType.COMMAND_CONSOLE, "gui.actionTypeMenu.console"));
        inv.setItem(14, button(Material.JUKEBOX, LootActionType.SOUND, "gui.actionTypeMenu.sound"));
        inv.setItem(16, button(Material.FIREWORK_STAR, LootActionType.PARTICLE, "gui.actionTypeMenu.particle"));
    }

    private ItemStack button(Material mat, LootActionType type, String path) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Without Messages, the button is named after the enum constant, for example SOUND
            // shown in yellow.
            Component name = (messages != null) ? messages.formatNoPrefix(path) : Text.mm("<yellow>" + type.name() + "</yellow>");
            BukkitCompat.setDisplayName(meta, name);
            // onClick reads this name back and passes it to LootActionType.parse.
            meta.getPersistentDataContainer().set(keyType, PersistentDataType.STRING, type.name());
            it.setItemMeta(meta);
        }
        return it;
    }
}
