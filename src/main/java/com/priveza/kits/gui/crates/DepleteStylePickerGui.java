/*
 * Lets a player pick a crate deplete animation style from a 54-slot menu and passes the choice to
 * a callback. The constructor maps styles to icon materials, lists the styles in enum order and
 * resolves the title from messages, falling back to a built-in gradient title, then draws once.
 * redraw frames a glass-pane border, fills the inner slots with one icon per style (marking the
 * current style as Selected) and places a Back arrow. Clicking a style runs onPick and then closes
 * the menu. Back closes it without calling onPick.
 */
package com.priveza.kits.gui.crates;

import com.priveza.kits.crates.CrateBlockDepleteAnimator;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class DepleteStylePickerGui implements ManagedGui {

  private final Plugin plugin;
  private final Messages messages;

  /**
   * Compared by identity in styleItem; a null value marks no style as Selected.
   */
  private final CrateBlockDepleteAnimator.Style current;
  private final Consumer<CrateBlockDepleteAnimator.Style> onPick;

  private final Inventory inv;

  /**
   * 18 inner slots (rows 1-3, columns 1-6); any styles beyond the 18th are neither shown nor
   * clickable.
   */
  private static final int[] STYLE_SLOTS = new int[] {
      10, 11, 12, 13, 14, 15,
      19, 20, 21, 22, 23, 24,
      28, 29, 30, 31, 32, 33
  };

  /**
   * A bottom-border slot; it shows the arrow because it is set after the filler.
   */
  private static final int BTN_BACK = 49;

  private final List<CrateBlockDepleteAnimator.Style> styles;

  /**
   * Styles without an entry fall back to PAPER in styleItem.
   */
  private final Map<CrateBlockDepleteAnimator.Style, Material> icons = new EnumMap<>(CrateBlockDepleteAnimator.Style.class);

  public DepleteStylePickerGui(Plugin plugin, Messages messages, CrateBlockDepleteAnimator.Style current,
      Consumer<CrateBlockDepleteAnimator.Style> onPick) {
    this.plugin = plugin;
    this.messages = messages;
    this.current = current;
    this.onPick = onPick;

    icons.put(CrateBlockDepleteAnimator.Style.NONE, Material.BARRIER);
    icons.put(CrateBlockDepleteAnimator.Style.POP, Material.SLIME_BALL);
    icons.put(CrateBlockDepleteAnimator.Style.SPIN_POP, Material.FIREWORK_ROCKET);
    icons.put(CrateBlockDepleteAnimator.Style.RISE_EXPLODE, Material.TNT);
    icons.put(CrateBlockDepleteAnimator.Style.SHATTER, Material.CRACKED_STONE_BRICKS);
    icons.put(CrateBlockDepleteAnimator.Style.SUCTION, Material.ENDER_PEARL);
    icons.put(CrateBlockDepleteAnimator.Style.LIFT_FADE, Material.PHANTOM_MEMBRANE);
    icons.put(CrateBlockDepleteAnimator.Style.CRUMBLE, Material.GRAVEL);
    icons.put(CrateBlockDepleteAnimator.Style.RIFT, Material.ENDER_EYE);

    // Enum declaration order decides placement: style i goes to STYLE_SLOTS[i], and onClick maps
    // clicks back the same way.
    this.styles = List.of(CrateBlockDepleteAnimator.Style.values());

    // The messages title is used only when the key exists, so a missing key or null messages gives
    // the built-in title.
    Component title = (messages != null && messages.has("gui.depleteStylePicker.title"))
        ? messages.formatNoPrefix("gui.depleteStylePicker.title")
        : Text.mm("<gradient:#ff7a18:#af002d><bold>Deplete Effect</bold></gradient>");

    this.inv = BukkitCompat.createInventory(null, 54, title);
    redraw();
  }

  @Override
  public Inventory inventory() {
    return inv;
  }

  private void redraw() {
    inv.clear();

    // One filler stack with an empty name is reused for every border slot.
    ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
    ItemMeta fm = filler.getItemMeta();
    if (fm != null) {
      BukkitCompat.setDisplayName(fm, Component.empty());
      filler.setItemMeta(fm);
    }

    // Fill the outer border (top/bottom rows, left/right columns).
    for (int i = 0; i < inv.getSize(); i++) {
      // For the 6x9 grid, for example, slot 17 is row 1, column 8, so it gets a pane.
      int row = i / 9;
      int col = i % 9;
      if (row == 0 || row == 5 || col == 0 || col == 8) {
        inv.setItem(i, filler);
      }
    }

    for (int i = 0; i < styles.size() && i < STYLE_SLOTS.length; i++) {
      CrateBlockDepleteAnimator.Style style = styles.get(i);
      inv.setItem(STYLE_SLOTS[i], styleItem(style));
    }

    inv.setItem(BTN_BACK, navItem(Material.ARROW, "<gray>Back"));
  }

  private ItemStack styleItem(CrateBlockDepleteAnimator.Style style) {
    Material mat = icons.getOrDefault(style, Material.PAPER);
    ItemStack it = new ItemStack(mat);

    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      // Example: RISE_EXPLODE becomes "rise explode", then "Rise explode"; enum names are never
      // empty, so substring(0, 1) is valid.
      String pretty = style.name().toLowerCase().replace('_', ' ');
      pretty = pretty.substring(0, 1).toUpperCase() + pretty.substring(1);

      BukkitCompat.setDisplayName(meta, Text.mm("<gold><bold>" + pretty + "</bold></gold>"));

      List<Component> lore = new ArrayList<>();
      lore.add(Text.mm("<dark_gray>Click to select"));
      lore.add(Text.mm("<dark_gray>Runs when a placed crate runs out of uses."));
      if (style == current) {
        lore.add(Component.empty());
        lore.add(Text.mm("<green><bold>Selected</bold></green>"));
      }
      BukkitCompat.setLore(meta, lore);

      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
      it.setItemMeta(meta);
    }

    return it;
  }

  private ItemStack navItem(Material material, String nameMm) {
    ItemStack it = new ItemStack(material);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      BukkitCompat.setDisplayName(meta, Text.mm(nameMm));

      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
      it.setItemMeta(meta);
    }
    return it;
  }

  @Override
  public void onClick(InventoryClickEvent e) {
    // Non-player clickers are returned early without cancelling.
    if (!(e.getWhoClicked() instanceof Player player)) return;
    if (e.getClickedInventory() == null) return;
    // Only clicks inside this picker's own inventory are cancelled and handled; clicks in the
    // player's inventory pass through.
    if (!e.getClickedInventory().equals(inv)) return;

    e.setCancelled(true);

    // getSlot is the index within the clicked inventory, which is inv here, so it matches the slot
    // constants directly.
    int slot = e.getSlot();

    if (slot == BTN_BACK) {
      player.closeInventory();
      return;
    }

    // Border slots match no style and do nothing beyond the cancelled click.
    for (int i = 0; i < styles.size() && i < STYLE_SLOTS.length; i++) {
      if (slot == STYLE_SLOTS[i]) {
        CrateBlockDepleteAnimator.Style picked = styles.get(i);
        if (onPick != null) {
          // A failing callback is logged and the inventory still closes.
          try {
            onPick.accept(picked);
          } catch (Throwable t) {
            plugin.getLogger().warning("[KitsCratesPlus] Failed to apply deplete style: " + picked);
            t.printStackTrace();
          }
        }
        player.closeInventory();
        return;
      }
    }
  }

  @Override
  public void onDrag(InventoryDragEvent e) {
    // Drags are cancelled only when the view's inventory is this picker.
    if (e.getInventory().equals(inv)) e.setCancelled(true);
  }

  @Override
  public void onClose(Player player, InventoryCloseEvent e) {
  }

  @Override
  public void shutdown() {
  }
}
