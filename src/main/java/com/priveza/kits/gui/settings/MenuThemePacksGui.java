/*
 * Lists the theme packs reported by MenuThemePackService in a six-row chest inventory, 45 per
 * page, and applies a pack when its item is clicked. The constructor loads the pack list and then
 * draws the first page. After that, clicks on the bottom-row controls turn the page, reload the
 * list or close the inventory. A click on a pack item applies that pack and tells the player the
 * name of the returned file. Every item is tagged in its persistent data under one of two keys,
 * and onClick routes by those tags rather than by slot number. The current page and the pack list
 * are the state shared by click handling and drawing.
 */
package com.priveza.kits.gui.settings;

import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.menu.MenuThemePackService;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Applies preset menu theme packs by overwriting <code>menus.kitMenu</code>.
 */
public final class MenuThemePacksGui implements ManagedGui {

    /**
     * Six rows of nine slots. The top five rows (45 slots) hold packs, and the bottom row holds
     * the four controls at the BTN_ slots.
     */
    private static final int SIZE = 54;
    private static final int LIST_SLOTS = 45; // 0..44

    private static final int BTN_PREV = 45;
    private static final int BTN_BACK = 49;
    private static final int BTN_RELOAD = 51;
    private static final int BTN_NEXT = 53;

    private final Plugin plugin;
    private final Messages messages;
    private final MenuThemePackService service;

    /**
     * keyCtl marks control buttons with an action word and keyPack marks pack items with the pack
     * id; onClick reads both.
     */
    private final NamespacedKey keyCtl;
    private final NamespacedKey keyPack;

    private final Inventory inv;
    /**
     * Zero-based page, kept between 0 and maxPage() by reload() and by the prev/next guards in
     * onClick.
     */
    private int page = 0;
    private List<MenuThemePackService.ThemePack> packs = List.of();

    public MenuThemePacksGui(Plugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
        this.service = new MenuThemePackService(plugin, messages);

        this.keyCtl = new NamespacedKey(plugin, "kcp_theme_packs_ctl");
        this.keyPack = new NamespacedKey(plugin, "kcp_theme_pack_id");

        Component title = (messages != null && messages.has("gui.themePacks.title"))
            ? Text.mm(messages.raw("gui.themePacks.title"))
            : Text.mm("<gold><bold>Menu Theme Packs</bold></gold>");

        this.inv = BukkitCompat.createInventory(null, SIZE, title);

        // reload() has to run before redraw(), because redraw() reads the packs list.
        reload();
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Cancelled first, so no item can be taken or placed even when the click is ignored below.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType() == Material.AIR) return;

        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;

        // Control tags are checked before pack ids, and the return after the switch stops a
        // control item from falling through to pack handling.
        String ctl = meta.getPersistentDataContainer().get(keyCtl, PersistentDataType.STRING);
        if (ctl != null) {
            switch (ctl) {
                case "prev" -> {
                    if (page > 0) {
                        page--;
                        redraw();
                    }
                }
                case "next" -> {
                    if (page < maxPage()) {
                        page++;
                        redraw();
                    }
                }
                case "reload" -> {
                    reload();
                    redraw();
                }
                case "back" -> p.closeInventory();
                default -> {
                }
            }
            return;
        }

        String packId = meta.getPersistentDataContainer().get(keyPack, PersistentDataType.STRING);
        if (packId == null || packId.isBlank()) return;

        // A null result is treated as failure and only produces the error message; otherwise the
        // returned file's name is reported as the backup.
        File backup = service.applyKitMenuPack(packId);
        if (backup == null) {
            if (messages != null) {
                messages.send(p, "general.error", Messages.ph("error", "Failed to apply theme pack"));
            }
            return;
        }

        if (messages != null) {
            messages.send(p, "gui.themePacks.applied", Messages.ph("pack", packId));
            messages.send(p, "gui.themePacks.backup", Messages.ph("file", backup.getName()));
        }

        // Redraw so the active-pack highlight is refreshed
        redraw();
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Clamps the page when the list has shrunk: on page 2 with 50 packs, maxPage() is 1, so page
     * becomes 1.
     */
    private void reload() {
        packs = service.listPacks();
        if (page > maxPage()) page = maxPage();
    }

    private int maxPage() {
        if (packs == null || packs.isEmpty()) return 0;
        // 46 packs gives ceil(46 / 45.0) - 1 = 1, so two pages; exactly 45 packs gives 0, so one
        // page.
        return Math.max(0, (int) Math.ceil(packs.size() / (double) LIST_SLOTS) - 1);
    }

    private void redraw() {
        // Every slot is refilled with filler first, so items left over from the previous page are
        // cleared when the new page is shorter.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler());

        int startIndex = page * LIST_SLOTS;
        for (int slot = 0; slot < LIST_SLOTS; slot++) {
            int idx = startIndex + slot;
            if (idx >= packs.size()) break;
            MenuThemePackService.ThemePack pack = packs.get(idx);
            inv.setItem(slot, packItem(pack));
        }

        // Prev and Next are drawn on every page; at either end the guards in onClick make them do
        // nothing.
        inv.setItem(BTN_PREV, control(Material.ARROW, "<yellow>Previous", "prev"));
        inv.setItem(BTN_NEXT, control(Material.ARROW, "<yellow>Next", "next"));
        inv.setItem(BTN_RELOAD, control(Material.COMPARATOR, "<aqua>Reload", "reload"));
        inv.setItem(BTN_BACK, control(Material.BARRIER, "<red>Back", "back"));
    }

    private ItemStack filler() {
        ItemStack it = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            BukkitCompat.setDisplayName(m, Component.empty());
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack control(Material mat, String nameMm, String ctl) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            BukkitCompat.setDisplayName(m, Text.mm(nameMm));
            m.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, ctl);
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack packItem(MenuThemePackService.ThemePack pack) {
        // The icon is cloned, so the meta changes below go to the copy and not to the pack's own
        // ItemStack.
        ItemStack it = pack.icon().clone();
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            BukkitCompat.setDisplayName(m, Text.mm(pack.displayNameRaw()));

            List<Component> lore = new ArrayList<>();
            if (pack.descriptionRaw() != null) {
                for (String line : pack.descriptionRaw()) {
                    lore.add(Text.mm(line));
                }
            }
            lore.add(Component.empty());
            lore.add(Text.mm("<gray>Click to apply this /kits theme.</gray>"));
            lore.add(Text.mm("<dark_gray>Overwrites: <white>config.yml → menus.kitMenu</white></dark_gray>"));

            BukkitCompat.setLore(m, lore);

            // Highlight the currently active theme (when config.yml has the tag)
            String active = plugin.getConfig().getString("menus.activeKitMenuTheme", "");
            // The comparison ignores case, so an id stored in config.yml in different letter case
            // still highlights the pack.
            if (active != null && active.equalsIgnoreCase(pack.id())) {
                // The enchantment makes the item glow, and HIDE_ENCHANTS keeps the enchantment
                // line out of the tooltip.
                m.addEnchant(Enchantment.UNBREAKING, 1, true);
                m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // The id stored here is what onClick passes to applyKitMenuPack.
            m.getPersistentDataContainer().set(keyPack, PersistentDataType.STRING, pack.id());
            it.setItemMeta(m);
        }
        return it;
    }
}
