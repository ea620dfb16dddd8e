/*
 * Shows a read-only, paged chest view of a crate's loot tree. The constructor flattens the tree
 * once through collect into a list of prepared icons. redraw then paints the current page into the
 * top five rows and puts the Prev, info and Next buttons in the bottom row. Every click and drag
 * is cancelled. Only the Prev and Next slots change the shared page field, which stays clamped to
 * 0..maxPage(), and both trigger a redraw.
 */
package com.priveza.kits.gui.crates;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class CratePreviewGui implements ManagedGui {

  private static final int SIZE = 54;

  /**
   * The top five rows (45 slots) hold entries and the bottom row is reserved for buttons, so one
   * page shows at most 45 entries.
   */
  private static final int[] PAGE_SLOTS = {
    0, 1, 2, 3, 4, 5, 6, 7, 8,
    9, 10, 11, 12, 13, 14, 15, 16, 17,
    18, 19, 20, 21, 22, 23, 24, 25, 26,
    27, 28, 29, 30, 31, 32, 33, 34, 35,
    36, 37, 38, 39, 40, 41, 42, 43, 44
  };

  private static final int BTN_PREV = 45;
  private static final int BTN_INFO = 49;
  private static final int BTN_NEXT = 53;

  private final Inventory inv;
  private final String displayName;

  private final List<PreviewEntry> entries;

  /**
   * Zero-based page index that onClick keeps within 0..maxPage().
   */
  private int page = 0;

  public CratePreviewGui(Plugin plugin, String displayName, LootNode root, boolean showActions) {
    // A null or blank name falls back to "Crate", which is used in both the title and the info
    // book.
    this.displayName = displayName == null || displayName.isBlank() ? "Crate" : displayName;

    this.entries = new ArrayList<>();
    // The tree is flattened only here, so the entry list is never rebuilt while the view is open.
    collect(root, 0, showActions, entries);

    Component title = Text.mm("<gold><bold>Crate Preview</bold></gold> <gray>" + this.displayName);
    this.inv = BukkitCompat.createInventory(null, SIZE, title);

    redraw();
  }

  @Override
  public Inventory inventory() {
    return inv;
  }

  @Override
  public void onClick(InventoryClickEvent e) {
    // Cancelled before any slot check, so no click can move the displayed icons.
    e.setCancelled(true);

    // Raw slots 0-53 belong to this top inventory, while the player's own slots have higher raw
    // numbers and so never match a button.
    int slot = e.getRawSlot();

    if (slot == BTN_PREV) {
      // Pressing Prev on page 0 keeps page 0 but still redraws.
      page = Math.max(0, page - 1);
      redraw();
      return;
    }

    if (slot == BTN_NEXT) {
      page = Math.min(maxPage(), page + 1);
      redraw();
      return;
    }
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

  private void redraw() {
    // Clearing first empties slots left over from a fuller previous page.
    inv.clear();

    int perPage = PAGE_SLOTS.length;
    // With 100 entries on page 2, start = 90 and end = min(100, 135) = 100, so 10 icons fill slots
    // 0-9.
    int start = page * perPage;
    int end = Math.min(entries.size(), start + perPage);

    int idx = 0;
    for (int i = start; i < end; i++) {
      // Each icon is cloned, so the stacks placed in the inventory are separate from the stored
      // entries.
      inv.setItem(PAGE_SLOTS[idx++], entries.get(i).icon().clone());
    }

    inv.setItem(BTN_PREV, button(Material.ARROW, "<gray><bold><< Prev</bold></gray>"));
    inv.setItem(BTN_NEXT, button(Material.ARROW, "<gray><bold>Next >></bold></gray>"));

    inv.setItem(
        BTN_INFO,
        button(
            Material.BOOK,
            "<yellow><bold>" + displayName + "</bold></yellow>",
            "<gray>Entries: <white>" + entries.size() + "</white>",
            "<gray>Page: <white>" + (page + 1) + "</white>/<white>" + (maxPage() + 1) + "</white>",
            "<dark_gray>Preview is informational."));
  }

  /**
   * Zero-based index of the last page; 45 entries give (44)/45 = 0 and 46 give 1, while an empty
   * list gives 0, so the info book shows 1/1.
   */
  private int maxPage() {
    if (entries.isEmpty()) return 0;
    return Math.max(0, (entries.size() - 1) / PAGE_SLOTS.length);
  }

  /**
   * The name and each lore string pass through Text.mm; lore is set only when at least one line is
   * given.
   */
  private static ItemStack button(Material material, String name, String... lore) {
    ItemStack it = new ItemStack(material);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      BukkitCompat.setDisplayName(meta, Text.mm(name));
      if (lore != null && lore.length > 0) {
        List<Component> out = new ArrayList<>();
        for (String s : lore) out.add(Text.mm(s));
        BukkitCompat.setLore(meta, out);
      }
      it.setItemMeta(meta);
    }
    return it;
  }

  // Flattens the loot tree into preview icons, descending into nested containers.
  private static void collect(LootNode node, int depth, boolean showActions, List<PreviewEntry> out) {
    // depth counts container nesting, with the root at 0, so only items reached through a
    // container get the "Source" line. Entries are added depth-first in their original order.
    if (node == null || node.entries() == null) return;

    for (LootEntry e : node.entries()) {
      if (e == null) continue;

      if (e.type() == LootEntry.Type.ITEM && e.item() != null) {
        ItemStack icon = e.item().clone();
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
          List<Component> lore = new ArrayList<>();
          List<Component> base = BukkitCompat.getLore(meta);
          // Existing lore is kept and followed by a blank separator line only when there is some.
          if (base != null && !base.isEmpty()) {
            lore.addAll(base);
            lore.add(Component.empty());
          }

          lore.add(Text.mm("<gray>Potential reward"));
          if (depth > 0) lore.add(Text.mm("<dark_gray>Source: nested container</dark_gray>"));
          BukkitCompat.setLore(meta, lore);
          icon.setItemMeta(meta);
        }

        out.add(new PreviewEntry(icon));
        continue;
      }

      if (e.type() == LootEntry.Type.CONTAINER && e.container() != null) {
        collect(e.container(), depth + 1, showActions, out);
        continue;
      }

      if (e.type() == LootEntry.Type.ACTION) {
        // With showActions off, action entries are left out entirely, which also lowers the entry
        // count and page total.
        if (!showActions) continue;

        out.add(new PreviewEntry(actionIcon(e.action())));
        continue;
      }
    }
  }

  private static ItemStack actionIcon(LootAction action) {
    // A missing action or a missing type falls back to COMMAND_CONSOLE for both the material and
    // the label.
    LootActionType type =
        action == null || action.type() == null ? LootActionType.COMMAND_CONSOLE : action.type();

    ItemStack custom = action == null ? null : action.icon();

    // A non-air custom icon is used as is, cloned with its amount forced to 1 and without the
    // added action lore.
    if (custom != null && !custom.getType().isAir()) {
      ItemStack icon = custom.clone();
      icon.setAmount(1);
      return icon;
    }

    Material material =
        switch (type) {
          case COMMAND_SELF -> Material.PAPER;
          case COMMAND_CONSOLE -> Material.COMMAND_BLOCK;
          case SOUND -> Material.JUKEBOX;
          case PARTICLE -> Material.FIREWORK_STAR;
        };

    ItemStack it = new ItemStack(material);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      BukkitCompat.setDisplayName(meta, Text.mm("<gold>Action</gold> <gray>(" + type.name() + ")"));
      List<Component> lore = new ArrayList<>();
      lore.add(Text.mm("<gray>Potential non-item outcome"));
      if (action != null) {
        // The summary line is added only when an action exists.
        lore.add(Text.mm("<dark_gray>" + action.summary() + "</dark_gray>"));
      }
      BukkitCompat.setLore(meta, lore);
      it.setItemMeta(meta);
    }

    return it;
  }

  private record PreviewEntry(ItemStack icon) {
  }
}
