/*
 * Keeps the loaded kits in memory and handles giving, creating, saving and deleting them. Kits
 * come from KitRepository; each admin change is saved there, and then reload() rebuilds the whole
 * map so lookups see the change at once. giveKit either skips all checks for bypass and non-self
 * gives, or runs permission, one-time and cooldown checks before KitApplier applies the kit; it
 * then records the claim in CooldownStore. Effective cooldowns come from PermissionCooldowns per
 * player, and received messages are shaped by the kit menu store.
 */
package com.priveza.kits.kits;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.cooldowns.CooldownStore;
import com.priveza.kits.cooldowns.PermissionCooldowns;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.engine.LootRoller;
import com.priveza.kits.engine.PickMode;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.TimeUtil;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class KitManager {
  private final Plugin plugin;
  private final KitRepository repository;
  private final CooldownStore cooldownStore;
  private final LootRoller lootRoller;
  private final Messages messages;

  /**
   * Filled only by reload(). getKit queries it with lowercased ids.
   */
  private final Map<String, KitDefinition> kits = new ConcurrentHashMap<>();

  public KitManager(
      Plugin plugin,
      KitRepository repository,
      CooldownStore cooldownStore,
      LootRoller lootRoller,
      Messages messages
  ) {
    this.plugin = plugin;
    this.repository = repository;
    this.cooldownStore = cooldownStore;
    this.lootRoller = lootRoller;
    this.messages = messages;
  }

  public void reload() {
    // The map is replaced in full, so kits dropped from the repository disappear here as well.
    kits.clear();
    kits.putAll(repository.loadAll());
    plugin.getLogger().info("[KitsCratesPlus] Loaded " + kits.size() + " kit(s).");
  }

  public void shutdown() {
    cooldownStore.save();
  }

  public Set<String> getKitIds() {
    // A read-only view over the live key set, so it reflects later reloads.
    return Collections.unmodifiableSet(kits.keySet());
  }

  public KitDefinition getKit(String id) {
    if (id == null) {
      return null;
    }
    // Lookup is case-insensitive for ids stored in lowercase: 'Starter' finds the 'starter' entry.
    return kits.get(id.toLowerCase());
  }

  /**
   * Gives a kit to a player. Permission, one-time and cooldown checks apply only when
   * the player claims the kit for themselves and bypass is false.
   */
  public boolean giveKit(CommandSender sender, Player target, String kitId, boolean bypass) {
    KitDefinition kit = getKit(kitId);
    if (kit == null) {
      messages.send(sender, "kit.unknown", Messages.ph("id", kitId));
      return false;
    }
    return giveKit(sender, target, kit, bypass);
  }

  public boolean giveKit(CommandSender sender, Player target, KitDefinition kit, boolean bypass) {
    if (target == null || kit == null) {
      return false;
    }

    // Only a Player sender with the same UUID as the target counts as self; the console and other
    // players do not.
    boolean self = sender instanceof Player p && p.getUniqueId().equals(target.getUniqueId());
    if (bypass || !self) {
      // Admin give or console give: do not consume cooldown.
      boolean ok = KitApplier.apply(target, kit, lootRoller);
      if (ok) {
        // The one-time flag is still set on forced gives, so the player cannot later claim the kit
        // for themselves.
        if (kit.oneTimeOnly()) {
          cooldownStore.setOneTimeClaim(target.getUniqueId(), kit.id(), true);
        }
        sendReceivedMessage(target, kit);
      } else {
        messages.send(target, "kit.applyFailed", Messages.ph("id", kit.id()));
      }
      return ok;
    }

    // Self-claim path.
    if (!hasKitPermission(target, kit)) {
      messages.send(target, "kit.noPermissionUse", Messages.ph("id", kit.id()));
      return false;
    }

    if (kit.oneTimeOnly() && cooldownStore.hasOneTimeClaim(target.getUniqueId(), kit.id())) {
      messages.send(target, "kit.oneTimeAlreadyUsed", Messages.ph("id", kit.id()));
      return false;
    }

    // now is taken before the kit is applied, and it is the time recorded on success.
    long now = Instant.now().getEpochSecond();
    long cd = getEffectiveCooldownSeconds(target, kit);
    if (cd > 0) {
      // The Locale.ROOT lowercase key is read first, then the raw id, so a record stored under
      // either form is honoured.
      OptionalLong last = cooldownStore.getLastUsedEpochSeconds(target.getUniqueId(), cooldownStorageKey(kit));
      if (last.isEmpty()) {
        last = cooldownStore.getLastUsedEpochSeconds(target.getUniqueId(), kit.id());
      }
      if (last.isPresent()) {
        long elapsed = now - last.getAsLong();
        // For example, a cooldown of 3600 with a last use 1000 seconds ago gives a remaining time
        // of 2600. That value is sent as a formatted duration and as raw seconds under two
        // placeholder names.
        long remaining = cd - elapsed;
        if (remaining > 0) {
          messages.send(target, "kit.cooldown",
              Messages.ph("remaining", TimeUtil.formatDuration(remaining),
                  "remaining_seconds", remaining,
                  "seconds", remaining));
          return false;
        }
      }
    }

    boolean applied = KitApplier.apply(target, kit, lootRoller);
    if (applied) {
      // The time is written under the lowercase key only, and only when the apply succeeded.
      cooldownStore.setLastUsedEpochSeconds(target.getUniqueId(), cooldownStorageKey(kit), now);
      if (kit.oneTimeOnly()) {
        cooldownStore.setOneTimeClaim(target.getUniqueId(), kit.id(), true);
      }
      sendReceivedMessage(target, kit);
    } else {
      messages.send(target, "kit.applyFailed", Messages.ph("id", kit.id()));
    }
    return applied;
  }

  // --- Admin operations ---

  public boolean createInventoryKitFromPlayer(Player admin, String id) {
    if (admin == null || id == null || id.isBlank()) {
      return false;
    }
    // The new kit copies the admin's current inventory, with zero cooldown and no overrides. The
    // id keeps the caller's case.
    InventoryLayout layout = KitSnapshot.fromPlayerInventory(admin);
    // New kits have no cooldown and require the per-kit node priveza.kits.use.<id>.
    InventoryKitDefinition kit = new InventoryKitDefinition(id, 0, Map.of(), "priveza.kits.use." + id.toLowerCase(), false, layout);
    // Reloading after the save makes the new kit visible to getKit.
    repository.save(kit);
    reload();
    return true;
  }

  public boolean createEmptyContainerKit(String id) {
    if (id == null || id.isBlank()) {
      return false;
    }
    // The root node starts with an empty ArrayList of children; the other defaults match those of
    // the inventory kit creator.
    LootNode root = new LootNode(PickMode.PICK_N, 1, false, new ArrayList<>());
    ContainerKitDefinition kit = new ContainerKitDefinition(id, 0, Map.of(), "priveza.kits.use." + id.toLowerCase(), false, root);
    repository.save(kit);
    reload();
    return true;
  }

  public boolean saveKit(KitDefinition kit) {
    if (kit == null) {
      return false;
    }
    repository.save(kit);
    reload();
    return true;
  }

  public boolean deleteKit(String kitId) {
    if (kitId == null) {
      return false;
    }
    boolean ok = repository.delete(kitId);
    // The map is rebuilt only when the repository reports a deletion.
    if (ok) {
      reload();
    }
    return ok;
  }

  public long getRemainingCooldownSeconds(Player player, String kitId) {
    if (player == null || kitId == null) {
      return 0;
    }
    KitDefinition kit = getKit(kitId);
    if (kit == null) {
      return 0;
    }
    return getRemainingCooldownSeconds(player, kit);
  }

  /**
   * Returns 0 when there is no effective cooldown, no recorded use, or any Throwable. A finished
   * cooldown is clamped to 0: a cooldown of 600 with a last use 700 seconds ago gives -100, which
   * is returned as 0.
   */
  public long getRemainingCooldownSeconds(Player player, KitDefinition kit) {
    if (player == null || kit == null) {
      return 0;
    }
    long cd = getEffectiveCooldownSeconds(player, kit);
    if (cd <= 0) {
      return 0;
    }
    try {
      OptionalLong last = cooldownStore.getLastUsedEpochSeconds(player.getUniqueId(), cooldownStorageKey(kit));
      if (last.isEmpty()) {
        last = cooldownStore.getLastUsedEpochSeconds(player.getUniqueId(), kit.id());
      }
      if (last.isEmpty()) {
        return 0;
      }
      long now = Instant.now().getEpochSecond();
      long elapsed = now - last.getAsLong();
      long remaining = cd - elapsed;
      return Math.max(0, remaining);
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * player is passed on unchecked and may be null here.
   */
  public long getEffectiveCooldownSeconds(Player player, String kitId) {
    if (kitId == null) {
      return 0;
    }
    KitDefinition kit = getKit(kitId);
    return getEffectiveCooldownSeconds(player, kit);
  }

  /**
   * Combines the kit's base seconds with its permission overrides for this player through
   * PermissionCooldowns.
   */
  public long getEffectiveCooldownSeconds(Player player, KitDefinition kit) {
    if (kit == null) {
      return 0;
    }
    return PermissionCooldowns.resolveEffectiveSeconds(
        player,
        kit.cooldownSeconds(),
        kit.cooldownOverrides()
    );
  }

  public Map<String, Long> getCooldownOverrides(String kitId) {
    KitDefinition kit = getKit(kitId);
    return kit == null ? Map.of() : kit.cooldownOverrides();
  }

  private boolean hasKitPermission(Player player, KitDefinition kit) {
    String perm = kit.permission();
    // A blank permission falls back to priveza.kits.use.<id>. The wildcard node grants every kit.
    if (perm == null || perm.isBlank()) {
      perm = "priveza.kits.use." + kit.id().toLowerCase();
    }
    return player.hasPermission(perm) || player.hasPermission("priveza.kits.use.*");
  }

  private String cooldownStorageKey(KitDefinition kit) {
    // Locale.ROOT keeps the key independent of the server's default locale; a Turkish locale, for
    // example, would lowercase 'I' to a dotless i.
    return kit == null ? "" : kit.id().toLowerCase(Locale.ROOT);
  }

  /**
   * Nothing is sent when the menu store disables the message for this kit; missing settings
   * default to enabled and prefixed. A non-blank custom text is formatted inline; otherwise the
   * kit.received message key is used.
   */
  private void sendReceivedMessage(Player target, KitDefinition kit) {
    if (target == null || kit == null || messages == null) {
      return;
    }
    KitMenuStore menuStore = menuStore();
    boolean enabled = menuStore == null || menuStore.receiveMessageEnabled(kit.id(), true);
    if (!enabled) {
      return;
    }

    Map<String, String> placeholders = messagePlaceholders(target, kit, menuStore);
    String customMessage = menuStore == null ? null : menuStore.getReceiveMessage(kit.id());
    boolean includePrefix = menuStore == null || menuStore.receiveMessageUsePrefix(kit.id(), true);

    Component component;
    if (customMessage != null && !customMessage.isBlank()) {
      component = messages.formatInline(customMessage, placeholders);
      if (includePrefix) {
        component = messages.withPrefix(component);
      }
    } else {
      component = includePrefix ? messages.format("kit.received", placeholders) : messages.formatNoPrefix("kit.received", placeholders);
    }
    BukkitCompat.sendMessage(target, component);
  }

  private Map<String, String> messagePlaceholders(Player target, KitDefinition kit, KitMenuStore menuStore) {
    // The display name is the menu store name when it is set and non-blank, and the kit id
    // otherwise. The id is exposed under three placeholder names.
    String displayName = kit.id();
    if (menuStore != null) {
      String configured = menuStore.getName(kit.id());
      if (configured != null && !configured.isBlank()) {
        displayName = configured;
      }
    }
    return Messages.ph(
        "id", kit.id(),
        "kit", kit.id(),
        "kit_id", kit.id(),
        "kit_name", displayName,
        "player", target.getName(),
        "uuid", target.getUniqueId().toString()
    );
  }

  /**
   * Uses the plugin's shared store when one is available. Otherwise a fresh KitMenuStore over
   * data/kit-menu.yml is built on each call.
   */
  private KitMenuStore menuStore() {
    if (plugin instanceof KitsCratesPlusPlugin kcp && kcp.kitMenuStore() != null) {
      return kcp.kitMenuStore();
    }
    return new KitMenuStore(new File(plugin.getDataFolder(), "data/kit-menu.yml"));
  }
}
