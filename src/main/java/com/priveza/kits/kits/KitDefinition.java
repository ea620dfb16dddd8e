/*
 * Common view of a kit's id, type, cooldown and permission. The defaults give no overrides and
 * allow repeated claims.
 */
package com.priveza.kits.kits;

import java.util.Map;

public interface KitDefinition {
  String id();

  KitType type();

  long cooldownSeconds();

  default Map<String, Long> cooldownOverrides() {
    return Map.of();
  }

  String permission();

  default boolean oneTimeOnly() {
    return false;
  }
}
