/*
 * Describes a kit whose contents come from rolling one loot tree, with cooldown, permission and
 * one-time settings. Both shorter constructors pass through the canonical one, so the override map
 * is normalized on every construction path.
 */
package com.priveza.kits.kits;

import com.priveza.kits.cooldowns.PermissionCooldowns;
import com.priveza.kits.engine.LootNode;

import java.util.Map;

public record ContainerKitDefinition(
    String id,
    long cooldownSeconds,
    Map<String, Long> cooldownOverrides,
    String permission,
    boolean oneTimeOnly,
    LootNode root
) implements KitDefinition {
  public ContainerKitDefinition {
    cooldownOverrides = PermissionCooldowns.normalize(cooldownOverrides);
  }

  /**
   * An omitted override map becomes an empty map, and the four-argument form also sets oneTimeOnly
   * to false.
   */
  public ContainerKitDefinition(String id, long cooldownSeconds, String permission, boolean oneTimeOnly,
      LootNode root) {
    this(id, cooldownSeconds, Map.of(), permission, oneTimeOnly, root);
  }

  public ContainerKitDefinition(String id, long cooldownSeconds, String permission, LootNode root) {
    this(id, cooldownSeconds, Map.of(), permission, false, root);
  }

  @Override
  public KitType type() {
    return KitType.CONTAINER;
  }
}
