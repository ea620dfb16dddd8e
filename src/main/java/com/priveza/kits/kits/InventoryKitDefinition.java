/*
 * Describes a kit that lays items into fixed inventory slots, armor and offhand, with cooldown,
 * permission and one-time settings. Both shorter constructors fill in an empty override map and
 * pass through the compact constructor, which normalizes the overrides.
 */
package com.priveza.kits.kits;

import com.priveza.kits.cooldowns.PermissionCooldowns;

import java.util.Map;

public record InventoryKitDefinition(
    String id,
    long cooldownSeconds,
    Map<String, Long> cooldownOverrides,
    String permission,
    boolean oneTimeOnly,
    InventoryLayout layout
) implements KitDefinition {
  public InventoryKitDefinition {
    cooldownOverrides = PermissionCooldowns.normalize(cooldownOverrides);
  }

  public InventoryKitDefinition(String id, long cooldownSeconds, String permission, boolean oneTimeOnly,
      InventoryLayout layout) {
    this(id, cooldownSeconds, Map.of(), permission, oneTimeOnly, layout);
  }

  public InventoryKitDefinition(String id, long cooldownSeconds, String permission, InventoryLayout layout) {
    this(id, cooldownSeconds, Map.of(), permission, false, layout);
  }

  @Override
  public KitType type() {
    return KitType.INVENTORY;
  }
}
