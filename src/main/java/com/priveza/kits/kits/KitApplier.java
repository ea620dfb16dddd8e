/*
 * Puts a kit's contents into a player's inventory, either by laying out fixed slot, armor and
 * offhand entries or by rolling a loot tree. Each entry first passes its own chance roll.
 * Container entries are rolled through LootRoller, their actions run with a kit placeholder, and
 * their items are handed out, while plain items are cloned and placed. Anything that cannot go
 * into its intended slot is passed to GiveUtil.giveOrDrop.
 */
package com.priveza.kits.kits;

import com.priveza.kits.actions.ActionExecutor;
import com.priveza.kits.engine.Chance;
import com.priveza.kits.engine.LootRoller;
import com.priveza.kits.util.GiveUtil;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class KitApplier {
  private KitApplier() {}

  /**
   * Returns false only for a null target or kit, or for a kit with no layout or root. Otherwise it
   * returns true, even when every chance roll fails and nothing is given. The casts rely on type()
   * matching the record class.
   */
  public static boolean apply(Player target, KitDefinition kit, LootRoller lootRoller) {
    if (target == null || kit == null) {
      return false;
    }
    return switch (kit.type()) {
      case INVENTORY -> applyInventory(target, (InventoryKitDefinition) kit, lootRoller);
      case CONTAINER -> applyContainer(target, (ContainerKitDefinition) kit, lootRoller);
    };
  }

  private static boolean applyInventory(Player target, InventoryKitDefinition kit, LootRoller lootRoller) {
    InventoryLayout layout = kit.layout();
    if (layout == null) {
      return false;
    }

    PlayerInventory inv = target.getInventory();
    // Every action run for this kit receives the kit id under the placeholder name kit.
    Map<String, String> ph = Map.of("kit", kit.id());

    // Slot items
    for (Map.Entry<Integer, SlotItem> e : layout.slotMap().entrySet()) {
      int slot = e.getKey();
      SlotItem si = e.getValue();
      if (si == null) {
        continue;
      }
      if (!Chance.roll(si.chance())) {
        continue;
      }

      if (si.type() == SlotItemType.CONTAINER) {
        if (si.container() == null) {
          continue;
        }
        LootRoller.RollResult rolled = lootRoller.rollNode(si.container());
        ActionExecutor.executeAll(target, rolled.actions(), ph);
        // place the first rolled item in the target slot if possible; give or drop the rest
        List<ItemStack> items = rolled.items();
        if (items.isEmpty()) {
          continue;
        }
        ItemStack first = items.getFirst();
        if (first != null && !first.getType().isAir()) {
          placeOrDrop(inv, target, slot, first.clone());
        }
        for (int i = 1; i < items.size(); i++) {
          ItemStack extra = items.get(i);
          if (extra == null || extra.getType().isAir()) {
            continue;
          }
          GiveUtil.giveOrDrop(target, extra.clone());
        }
      } else {
        if (si.item() == null) {
          continue;
        }
        ItemStack item = si.item().clone();
        if (si.amountOverride() != null) {
          // An override below 1 is raised to 1, so an override of 0 gives a stack of 1.
          item.setAmount(Math.max(1, si.amountOverride()));
        }
        placeOrDrop(inv, target, slot, item);
      }
    }

    // Armor
    if (layout.armor() != null) {
      // Each armor piece rolls its chance separately, so a kit can give some pieces and not
      // others.
      applyArmorPiece(inv, target, inv.getHelmet(), layout.armor().helmet(), ArmorSlot.HELMET, lootRoller, ph);
      applyArmorPiece(inv, target, inv.getChestplate(), layout.armor().chest(), ArmorSlot.CHEST, lootRoller, ph);
      applyArmorPiece(inv, target, inv.getLeggings(), layout.armor().legs(), ArmorSlot.LEGS, lootRoller, ph);
      applyArmorPiece(inv, target, inv.getBoots(), layout.armor().boots(), ArmorSlot.BOOTS, lootRoller, ph);
    }

    // Offhand
    SlotItem offhand = layout.offhand();
    if (offhand != null && Chance.roll(offhand.chance())) {
      // A container offhand entry never fills the offhand slot: all of its rolled items are given
      // or dropped.
      if (offhand.type() == SlotItemType.CONTAINER && offhand.container() != null) {
        LootRoller.RollResult rolled = lootRoller.rollNode(offhand.container());
        ActionExecutor.executeAll(target, rolled.actions(), ph);
        for (ItemStack item : rolled.items()) {
          if (item == null || item.getType().isAir()) {
            continue;
          }
          GiveUtil.giveOrDrop(target, item.clone());
        }
      } else if (offhand.item() != null) {
        ItemStack item = offhand.item().clone();
        if (offhand.amountOverride() != null) {
          item.setAmount(Math.max(1, offhand.amountOverride()));
        }
        // An occupied offhand is left untouched, and the new item goes to the inventory or the
        // ground.
        if (inv.getItemInOffHand() == null || inv.getItemInOffHand().getType() == Material.AIR) {
          inv.setItemInOffHand(item);
        } else {
          GiveUtil.giveOrDrop(target, item);
        }
      }
    }

    return true;
  }

  private static boolean applyContainer(Player target, ContainerKitDefinition kit, LootRoller lootRoller) {
    if (kit.root() == null) {
      return false;
    }
    // A container kit hands out every rolled item through giveOrDrop, without targeting any slot.
    LootRoller.RollResult rolled = lootRoller.rollNode(kit.root());
    ActionExecutor.executeAll(target, rolled.actions(), Map.of("kit", kit.id()));
    for (ItemStack item : rolled.items()) {
      if (item == null || item.getType().isAir()) {
        continue;
      }
      GiveUtil.giveOrDrop(target, item);
    }
    return true;
  }

  /**
   * Equips one armor piece only when its slot is empty; otherwise the item is given or dropped, so
   * existing armor is never replaced. The caller reads currentlyEquipped just before the call.
   */
  private static void applyArmorPiece(PlayerInventory inv, Player target,
      ItemStack currentlyEquipped, SlotItem newPiece, ArmorSlot slot, LootRoller lootRoller, Map<String, String> ph) {
    if (newPiece == null) {
      return;
    }
    if (!Chance.roll(newPiece.chance())) {
      return;
    }

    // If rolled container, fire actions but don't equip containers.
    if (newPiece.type() == SlotItemType.CONTAINER) {
      if (newPiece.container() == null) {
        return;
      }
      LootRoller.RollResult rolled = lootRoller.rollNode(newPiece.container());
      ActionExecutor.executeAll(target, rolled.actions(), ph);
      for (ItemStack item : rolled.items()) {
        if (item == null || item.getType().isAir()) {
          continue;
        }
        GiveUtil.giveOrDrop(target, item.clone());
      }
      return;
    }

    if (newPiece.item() == null) {
      return;
    }
    ItemStack item = newPiece.item().clone();
    if (newPiece.amountOverride() != null) {
      item.setAmount(Math.max(1, newPiece.amountOverride()));
    }

    boolean empty = currentlyEquipped == null || currentlyEquipped.getType() == Material.AIR;
    if (empty) {
      switch (slot) {
        case HELMET -> inv.setHelmet(item);
        case CHEST -> inv.setChestplate(item);
        case LEGS -> inv.setLeggings(item);
        case BOOTS -> inv.setBoots(item);
      }
    } else {
      GiveUtil.giveOrDrop(target, item);
    }
  }

  /**
   * Selects which PlayerInventory setter applyArmorPiece uses.
   */
  private enum ArmorSlot {
    HELMET,
    CHEST,
    LEGS,
    BOOTS
  }

  /**
   * Tries the preferred slot, then searches forward to 35 and wraps to 0, stopping before the
   * preferred slot. For example, with preferred slot 34 and slots 34 and 35 both filled, slots 0
   * to 33 are tried in order. A slot outside 0-35, such as -1, or a full main inventory falls
   * through to giveOrDrop.
   */
  private static void placeOrDrop(PlayerInventory inv, Player target, int preferredSlot, ItemStack item) {
    if (item == null || item.getType() == Material.AIR) {
      return;
    }

    // Inventory slots are 0-35 (hotbar + main).
    if (preferredSlot >= 0 && preferredSlot <= 35) {
      ItemStack current = inv.getItem(preferredSlot);
      if (current == null || current.getType() == Material.AIR) {
        inv.setItem(preferredSlot, item);
        return;
      }
      // find next empty slot after preferredSlot (wrap around)
      for (int i = preferredSlot + 1; i <= 35; i++) {
        if (isEmpty(inv.getItem(i))) {
          inv.setItem(i, item);
          return;
        }
      }
      for (int i = 0; i < preferredSlot; i++) {
        if (isEmpty(inv.getItem(i))) {
          inv.setItem(i, item);
          return;
        }
      }
    }

    GiveUtil.giveOrDrop(target, item);
  }

  private static boolean isEmpty(ItemStack item) {
    return item == null || item.getType() == Material.AIR;
  }
}
