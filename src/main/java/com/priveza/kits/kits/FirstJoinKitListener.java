/*
 * Schedules a configured kit for a player who has never played before, but only when the feature
 * is enabled in config. The delayed task re-checks that the player is online and looks the kit up
 * only at delivery time, so a reload in between takes effect. It then hands the kit to KitManager.
 * Unknown ids are logged through warnMissingKit.
 */
package com.priveza.kits.kits;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Gives a default kit the first time a player joins the server.
 */
public final class FirstJoinKitListener implements Listener {
  private final Plugin plugin;
  private final KitManager kitManager;
  /**
   * Holds the last unknown id that was already warned about. It is cleared on a successful lookup,
   * so a kit that goes missing again is warned about again.
   */
  private String warnedMissingKitId;

  public FirstJoinKitListener(Plugin plugin, KitManager kitManager) {
    this.plugin = plugin;
    this.kitManager = kitManager;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    if (player == null || player.hasPlayedBefore()) {
      return;
    }
    if (!plugin.getConfig().getBoolean("firstJoinKit.enabled", false)) {
      return;
    }

    String kitId = plugin.getConfig().getString("firstJoinKit.kitId", "");
    if (kitId == null || kitId.isBlank()) {
      return;
    }

    // A negative delay is clamped, so -5 becomes 0. The default is 20 ticks.
    int delayTicks = Math.max(0, plugin.getConfig().getInt("firstJoinKit.delayTicks", 20));
    Bukkit.getScheduler().runTaskLater(plugin, () -> giveConfiguredKit(player, kitId.trim()), delayTicks);
  }

  private void giveConfiguredKit(Player player, String kitId) {
    if (player == null || !player.isOnline()) {
      return;
    }
    KitDefinition kit = kitManager.getKit(kitId);
    if (kit == null) {
      warnMissingKit(kitId);
      return;
    }
    warnedMissingKitId = null;
    // A console sender with bypass set to true skips KitManager's permission, cooldown and
    // one-time checks.
    kitManager.giveKit(Bukkit.getConsoleSender(), player, kit, true);
  }

  private void warnMissingKit(String kitId) {
    // The same unknown id, compared ignoring case, is logged once until the kit is found.
    if (kitId != null && kitId.equalsIgnoreCase(warnedMissingKitId)) {
      return;
    }
    warnedMissingKitId = kitId;
    plugin.getLogger().warning("[KitsCratesPlus] firstJoinKit.kitId points to unknown kit: '" + kitId + "'.");
  }
}
