/*
 * Turns placed crate items into registered crate blocks and governs what players can do with them
 * afterwards. Placing one records the block's location, crate id, remaining and total uses, owner
 * and an optional hologram entity in the crate manager's block store, and break and click events
 * look that entry up by the block's location. A right-click runs the owner and key checks, asks
 * the crate manager to open the crate at the block, then takes a key and counts down uses,
 * removing the block with an effect when they reach zero. The hologram is an invisible armour
 * stand whose name shows the remaining uses, coloured along a three-stop gradient chosen from the
 * remaining-to-total ratio. Every handler does nothing when the crate manager is null or
 * crateBlocks.enabled is false.
 */
package com.priveza.kits.crates;

import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Handles crate blocks: placing, breaking (protection), and opening by right-click or left-click (preview).
 */
public final class CrateBlockListener implements Listener {

    private final Plugin plugin;
    private final CrateManager crateManager;
    /**
     * May be null, in which case every player-facing message below is skipped while the crate
     * logic still runs.
     */
    private final Messages messages;

    public CrateBlockListener(Plugin plugin, CrateManager crateManager, Messages messages) {
        this.plugin = plugin;
        this.crateManager = crateManager;
        this.messages = messages;
    }

    /**
     * Admins skip break protection, the owner-only open check and the manager's open rules, and
     * may skip keys; a null player counts as non-admin.
     */
    private boolean isAdmin(Player p) {
        return p != null && (p.hasPermission("priveza.crates.admin") || p.isOp());
    }

    /**
     * Parses the text with Text.mm and renders it as section-sign legacy text, the form the
     * hologram's custom name is set with.
     */
    private static String toLegacy(String miniOrLegacy) {
        return LegacyComponentSerializer.legacySection().serialize(Text.mm(miniOrLegacy));
    }

    /**
     * Labels the placement for the placed message: negative means unlimited, exactly 1 means
     * single-use, and any other count is shown as a number, so 5 gives "5 uses" and 0 gives "0
     * uses".
     */
    private static String prettyMode(int uses) {
        if (uses < 0) return "persistent";
        if (uses == 1) return "consumable";
        return uses + " uses";
    }

    /**
     * ignoreCancelled keeps placements already cancelled by another listener from registering a
     * crate.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (crateManager == null) return;
        if (!plugin.getConfig().getBoolean("crateBlocks.enabled", true)) return;

        ItemStack inHand = e.getItemInHand();
        if (inHand == null || inHand.getType().isAir()) return;

        // A null id means the item is not a crate block item, so the placement stays an ordinary
        // block.
        String id = crateManager.getCrateBlockId(inHand);
        if (id == null) return;

        int uses = crateManager.getCrateBlockUses(inHand);
        Player p = e.getPlayer();

        // Register block immediately (uses=-1 => persistent, no hologram by default).
        Location loc = e.getBlockPlaced().getLocation();
        // Every negative count collapses to -1 so the stored total has a single unlimited marker;
        // zero and positive counts are kept as given.
        int usesTotal = uses < 0 ? -1 : uses;
        // No hologram exists yet, so null is passed as the existing id; the result is null when
        // the display is off or hidden for this count, such as a single-use block with showOne
        // off.
        java.util.UUID holo = ensureUsesHologram(loc, id, uses, usesTotal, null);
        // The placing player becomes the owner, which later decides who may break or open a
        // non-persistent block.
        crateManager.blockStore().set(loc, id, uses, usesTotal, p.getUniqueId(), holo);

        if (messages != null) {
            messages.send(p, "crate.blockPlaced", Messages.ph(
                    "id", id,
                    "mode", prettyMode(uses),
                    "uses", String.valueOf(uses)
            ));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (crateManager == null) return;
        if (!plugin.getConfig().getBoolean("crateBlocks.enabled", true)) return;

        Block b = e.getBlock();
        if (b == null) return;
        // Blocks absent from the store break as ordinary blocks.
        CrateBlockStore.Entry entry = crateManager.blockStore().get(b.getLocation());
        if (entry == null) return;

        Player p = e.getPlayer();
        boolean admin = isAdmin(p);
        boolean protect = plugin.getConfig().getBoolean("crateBlocks.protect", true);

        // With protection on, a non-admin may break only a block they own and only if it is not
        // persistent, so a persistent block can be broken only by an admin or with
        // crateBlocks.protect off.
        if (protect && !admin) {
            java.util.UUID owner = entry.owner();
            boolean ownerOk = owner != null && owner.equals(p.getUniqueId()) && !entry.persistent();
            if (!ownerOk) {
                e.setCancelled(true);
                if (messages != null) messages.send(p, "crate.blockProtected");
                return;
            }
        }

        // Allow break: remove hologram + registry; drop remains vanilla.
        removeHologram(entry.hologramId());
        crateManager.blockStore().remove(b.getLocation());

        if (messages != null) {
            messages.send(p, "crate.blockRemoved", Messages.ph("id", entry.crateId()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (crateManager == null) return;
        if (!plugin.getConfig().getBoolean("crateBlocks.enabled", true)) return;

        Action action = e.getAction();
        // Only block clicks matter; air clicks and physical actions pass through untouched.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        if (b == null || b.getType() == Material.AIR) return;

        CrateBlockStore.Entry entry = crateManager.blockStore().get(b.getLocation());
        if (entry == null) return;

        // LMB = preview (optional)
        if (action == Action.LEFT_CLICK_BLOCK) {
            // Preview is off by default, and while it is off a left click on a crate block is left
            // uncancelled and behaves as normal.
            if (!plugin.getConfig().getBoolean("cratePreview.enabled", false)) return;
            if (!plugin.getConfig().getBoolean("cratePreview.leftClickBlock", true)) return;
            // Cancelling comes before the hand check so both hands' events are stopped, while only
            // the main-hand event opens the preview, so it opens once per click.
            e.setCancelled(true);

            if (e.getHand() != null && e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
            Player p = e.getPlayer();
            crateManager.openPreview(p, entry.crateId());
            return;
        }

        // RMB = open
        e.setCancelled(true);

        // As with the preview, both hands' events are cancelled so the block's own interaction
        // does not run, but only the main-hand event goes on to open the crate.
        if (e.getHand() != null && e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;

        Player p = e.getPlayer();
        boolean admin = isAdmin(p);
        // Admin status is reused as the flag that tells the crate manager to skip its open rules.
        boolean bypassOpenRules = admin;

        // owner-only check
        if (!admin && !entry.persistent() && entry.owner() != null && !entry.owner().equals(p.getUniqueId())) {
            // Non-admins are turned away only from another player's non-persistent block;
            // persistent blocks and blocks with no recorded owner can be opened by anyone.
            if (messages != null) messages.send(p, "crate.blockNotOwner");
            return;
        }

        String crateId = entry.crateId();

        // key checks
        boolean keyRequired = crateManager.extrasStore().keyRequired(crateId);
        // Key bypass needs admin status and the extras store's answer for this crate, which is
        // given the global crateBlocks.key.adminBypass value along with the crate id.
        boolean bypassKeys = admin && crateManager.extrasStore().adminBypassKeys(crateId, plugin.getConfig().getBoolean("crateBlocks.key.adminBypass", true));
        boolean keyAnywhere = crateManager.extrasStore().keyAnywhere(crateId, plugin.getConfig().getBoolean("crateBlocks.key.anywhere", false));
        KeyRef keyRef = null;
        if (keyRequired && !bypassKeys) {
            // The key's location is kept so the same stack can be decremented after a successful
            // open.
            keyRef = findKey(p, crateId, keyAnywhere);
            if (keyRef == null) {
                if (messages != null) {
                    messages.send(p, "crate.keyRequired", Messages.ph("id", crateId));
                }
                return;
            }
        }

        // Anchor the opening at the horizontal centre of the block.
        Location anchor = BukkitCompat.toBlockLocation(b.getLocation()).add(0.5, 0.0, 0.5);
        // A false result returns before any key or use is taken, so a failed open costs the player
        // nothing.
        boolean ok = crateManager.openCrateAtLocation(p, p, crateId, bypassOpenRules, anchor);
        if (!ok) return;

        // Consume key after successful open (unless admin bypass or the crate doesn't consume keys).
        if (keyRequired && !bypassKeys && keyRef != null) {
            // The key is taken only when the extras store says this crate consumes keys; otherwise
            // holding one is enough.
            if (crateManager.extrasStore().consumeKey(crateId)) {
                consumeOneKey(p, keyRef);
                if (messages != null) {
                    messages.send(p, "crate.keyConsumed", Messages.ph("id", crateId));
                }
            }
        }

        // decrement uses in registry
        int uses = entry.usesRemaining();
        // Only positive counts tick down and negative (unlimited) entries never change here; a
        // block with 3 uses drops to 2 and its hologram is refreshed, while one with 1 use reaches
        // 0 and is removed.
        if (uses > 0) {
            int newUses = uses - 1;
            if (newUses <= 0) {
                removeHologram(entry.hologramId());
                crateManager.blockStore().remove(b.getLocation());
                // The effect runs before the block becomes air because playDepleteEffect reads the
                // block's data from the still-standing block.
                playDepleteEffect(b.getLocation(), b, crateId);
                b.setType(Material.AIR);
            } else {
                int usesTotal = entry.usesTotal();
                // Passing the current hologram id lets the stand be renamed in place, and the id
                // it returns, possibly new or null, is stored back with the entry.
                java.util.UUID holo = ensureUsesHologram(b.getLocation(), crateId, newUses, usesTotal, entry.hologramId());
                crateManager.blockStore().set(b.getLocation(), crateId, newUses, usesTotal, entry.owner(), holo);
            }
        }
    }

    private enum KeyWhere { MAIN_HAND, OFF_HAND, INVENTORY }
    /**
     * slot is an index into the storage contents for INVENTORY and -1 for either hand.
     */
    private record KeyRef(KeyWhere where, int slot) { }

    /**
     * The main hand is checked first, then the off hand, and storage only when anywhere is set, so
     * a held key is preferred and the lowest matching storage slot wins.
     */
    private KeyRef findKey(Player p, String crateId, boolean anywhere) {
        if (p == null) return null;
        PlayerInventory inv = p.getInventory();
        if (matchesKey(inv.getItemInMainHand(), crateId)) return new KeyRef(KeyWhere.MAIN_HAND, -1);
        if (matchesKey(inv.getItemInOffHand(), crateId)) return new KeyRef(KeyWhere.OFF_HAND, -1);
        if (!anywhere) return null;
        ItemStack[] contents = inv.getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            if (matchesKey(contents[i], crateId)) return new KeyRef(KeyWhere.INVENTORY, i);
        }
        return null;
    }

    private boolean matchesKey(ItemStack stack, String crateId) {
        if (stack == null || stack.getType().isAir()) return false;
        String id = crateManager.getCrateKeyId(stack);
        // Key ids are compared with the crate id ignoring case.
        return id != null && id.equalsIgnoreCase(crateId);
    }

    private void consumeOneKey(Player p, KeyRef ref) {
        if (p == null || ref == null) return;
        PlayerInventory inv = p.getInventory();
        // The stack is read again from the recorded slot at this point rather than kept from
        // findKey.
        switch (ref.where) {
            case MAIN_HAND -> inv.setItemInMainHand(decrementOrAir(inv.getItemInMainHand()));
            case OFF_HAND -> inv.setItemInOffHand(decrementOrAir(inv.getItemInOffHand()));
            case INVENTORY -> inv.setItem(ref.slot, decrementOrAir(inv.getItem(ref.slot)));
        }
    }

    /**
     * Null or air comes back unchanged, a stack of one becomes a new air stack, and larger stacks
     * are shrunk in place, so 3 keys become 2.
     */
    private org.bukkit.inventory.ItemStack decrementOrAir(org.bukkit.inventory.ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return stack;
        int amt = stack.getAmount();
        if (amt <= 1) return new org.bukkit.inventory.ItemStack(Material.AIR);
        stack.setAmount(amt - 1);
        return stack;
    }

    // ---------------------------------------------------------------------
    // Hologram
    // ---------------------------------------------------------------------

    private java.util.UUID ensureUsesHologram(Location blockLoc, String crateId, int usesRemaining, int usesTotal, java.util.UUID existing) {
        // Returns null when no hologram should exist; the disabled and hidden branches below also
        // remove the existing stand, so the caller can store the result directly.
        if (blockLoc == null || blockLoc.getWorld() == null) return null;

        // Config: prefer crateBlocks.hologram.*, fall back to crateBlocks.usesDisplay.*; per-crate settings may override.
        boolean enabled = crateManager.extrasStore().blockHologramEnabled(
                crateId,
                plugin.getConfig().getBoolean("crateBlocks.hologram.enabled",
                        plugin.getConfig().getBoolean("crateBlocks.usesDisplay.enabled", true)));
        if (!enabled) {
            removeHologram(existing);
            return null;
        }

        boolean showUnlimited = plugin.getConfig().getBoolean("crateBlocks.hologram.showUnlimited",
                plugin.getConfig().getBoolean("crateBlocks.usesDisplay.showUnlimited", false));
        boolean showOne = plugin.getConfig().getBoolean("crateBlocks.hologram.showOne",
                plugin.getConfig().getBoolean("crateBlocks.usesDisplay.showOne", false));
        // Unlimited counts stay hidden unless showUnlimited is on, and a count of exactly 1 stays
        // hidden unless showOne is on; both default to off, which is why fresh persistent and
        // single-use blocks get no hologram.
        if (usesRemaining < 0 && !showUnlimited) {
            removeHologram(existing);
            return null;
        }
        if (usesRemaining == 1 && !showOne) {
            removeHologram(existing);
            return null;
        }

        double yOffset = plugin.getConfig().getDouble("crateBlocks.hologram.yOffset",
                plugin.getConfig().getDouble("crateBlocks.usesDisplay.yOffset", 1.35));
        // Centres the stand over the block horizontally and raises it by yOffset, 1.35 by default,
        // above the block's base.
        Location spawnLoc = blockLoc.clone().add(0.5, yOffset, 0.5);

        // Number-only by default, but configurable via format.
        String format = crateManager.extrasStore().blockHologramText(
                crateId,
                plugin.getConfig().getString("crateBlocks.hologram.format",
                        plugin.getConfig().getString("crateBlocks.usesDisplay.format", "%color%<bold>%uses%</bold>")));
        String unlimitedText = plugin.getConfig().getString("crateBlocks.hologram.unlimitedText",
                plugin.getConfig().getString("crateBlocks.usesDisplay.unlimitedText", "Unlimited"));
        // With 4 of 10 uses left, usesText is "4" and totalText is "10"; an unlimited count shows
        // unlimitedText, "Unlimited" by default.
        String usesText = usesRemaining < 0 ? unlimitedText : String.valueOf(Math.max(0, usesRemaining));
        String totalText = usesTotal < 0 ? unlimitedText : String.valueOf(Math.max(0, usesTotal));
        String colorTag = usesColorTag(usesRemaining, usesTotal);

        // Crate name replacements (for %crate_name% / %name%).
        CrateDefinition def = crateManager.getCrate(crateId);
        String crateName = def == null ? crateId : def.displayNameOrId();

        // %color% becomes a MiniMessage colour tag, so the default format produces text such as a
        // hex tag followed by <bold>4</bold>, which toLegacy then renders.
        String name = format
                .replace("%id%", crateId)
                .replace("%crate_name%", crateName)
                .replace("%name%", crateName)
                .replace("%uses%", usesText)
                .replace("%uses_remaining%", usesText)
                .replace("%uses_total%", totalText)
                .replace("%color%", colorTag);

        ArmorStand stand = null;
        // An existing stand is reused only if it can still be found and is not dead; otherwise a
        // new one is spawned and its fresh id returned.
        if (existing != null) {
            Entity ent = Bukkit.getEntity(existing);
            if (ent instanceof ArmorStand as && !as.isDead()) {
                stand = as;
            }
        }

        if (stand == null) {
            // The stand is set up before it enters the world: invisible, a marker, small, without
            // gravity, invulnerable and kept when players are far away, so only its name is seen.
            stand = blockLoc.getWorld().spawn(spawnLoc, ArmorStand.class, as -> {
                as.setInvisible(true);
                as.setMarker(true);
                as.setSmall(true);
                as.setGravity(false);
                as.setCustomNameVisible(true);
                as.setSilent(true);
                as.setInvulnerable(true);
                as.setRemoveWhenFarAway(false);
            });
        } else {
            // Teleporting a reused stand picks up any change to yOffset.
            stand.teleport(spawnLoc);
        }

        stand.setCustomName(toLegacy(name));
        return stand.getUniqueId();
    }

    // ---------------------------------------------------------------------
    // Colours
    // ---------------------------------------------------------------------

    private String usesColorTag(int usesRemaining, int usesTotal) {
        boolean gradient = plugin.getConfig().getBoolean("crateBlocks.hologram.gradient.enabled",
                plugin.getConfig().getBoolean("crateBlocks.usesDisplay.gradient.enabled", true));
        // With the gradient off, the fallback string is returned as given, <gold> by default.
        if (!gradient) {
            return plugin.getConfig().getString("crateBlocks.hologram.gradient.fallback",
                    plugin.getConfig().getString("crateBlocks.usesDisplay.gradient.fallback", "<gold>"));
        }

        String high = plugin.getConfig().getString("crateBlocks.hologram.gradient.high",
                plugin.getConfig().getString("crateBlocks.usesDisplay.gradient.high", "#27ae60"));
        String mid = plugin.getConfig().getString("crateBlocks.hologram.gradient.mid",
                plugin.getConfig().getString("crateBlocks.usesDisplay.gradient.mid", "#f1c40f"));
        String low = plugin.getConfig().getString("crateBlocks.hologram.gradient.low",
                plugin.getConfig().getString("crateBlocks.usesDisplay.gradient.low", "#e74c3c"));
        String unlimited = plugin.getConfig().getString("crateBlocks.hologram.gradient.unlimited",
                plugin.getConfig().getString("crateBlocks.usesDisplay.gradient.unlimited", high));

        // Either count being unlimited selects the unlimited colour, which defaults to the high
        // colour.
        if (usesRemaining < 0 || usesTotal < 0) {
            return toHexTag(unlimited);
        }
        // A total of zero or less would break the ratio, so it shows the high colour.
        if (usesTotal <= 0) {
            return toHexTag(high);
        }

        // For 4 of 10 uses with the default colours, the ratio 0.4 is below 0.5, so t is 0.8
        // between low and mid: red 231+10*0.8=239, green 76+120*0.8=172, blue 60-45*0.8=24, giving
        // <#efac18>; a ratio of 1 gives high and 0.5 gives mid.
        double ratio = Math.max(0.0, Math.min(1.0, (double) usesRemaining / usesTotal));
        int[] cHigh = parseHex(high, new int[] {39, 174, 96});
        int[] cMid = parseHex(mid, new int[] {241, 196, 15});
        int[] cLow = parseHex(low, new int[] {231, 76, 60});

        int[] out;
        if (ratio >= 0.5) {
            double t = (ratio - 0.5) * 2.0;
            out = lerp(cMid, cHigh, t);
        } else {
            double t = ratio * 2.0;
            out = lerp(cLow, cMid, t);
        }

        return String.format("<#%02x%02x%02x>", out[0], out[1], out[2]);
    }

    /**
     * Full tags pass through unchanged, hex values become a lowercase <#rrggbb> tag with gold as
     * the fallback for bad hex, and anything else is wrapped as a named tag, so "red" becomes
     * <red>.
     */
    private String toHexTag(String hexOrNamed) {
        if (hexOrNamed == null) return "<gold>";
        String s = hexOrNamed.trim();
        if (s.startsWith("<") && s.endsWith(">")) return s;
        if (s.startsWith("#") || s.matches("(?i)^[0-9a-f]{6}$")) {
            int[] c = parseHex(s, new int[] {255, 215, 0});
            return String.format("<#%02x%02x%02x>", c[0], c[1], c[2]);
        }
        return "<" + s + ">";
    }

    /**
     * Accepts "<#rrggbb>", "#rrggbb" or six bare hex digits; any other text returns the fallback
     * array.
     */
    private int[] parseHex(String hex, int[] fallback) {
        if (hex == null) return fallback;
        String s = hex.trim();
        if (s.startsWith("<#") && s.endsWith(">")) {
            s = s.substring(2, s.length() - 1);
        }
        if (s.startsWith("#")) s = s.substring(1);
        if (!s.matches("(?i)^[0-9a-f]{6}$")) return fallback;
        try {
            int r = Integer.parseInt(s.substring(0, 2), 16);
            int g = Integer.parseInt(s.substring(2, 4), 16);
            int b = Integer.parseInt(s.substring(4, 6), 16);
            return new int[] {r, g, b};
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * t and each channel are clamped, so t=0 returns a's colour and t=1 returns b's.
     */
    private int[] lerp(int[] a, int[] b, double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        int r = (int) Math.round(a[0] + (b[0] - a[0]) * t);
        int g = (int) Math.round(a[1] + (b[1] - a[1]) * t);
        int bl = (int) Math.round(a[2] + (b[2] - a[2]) * t);
        return new int[] { clamp255(r), clamp255(g), clamp255(bl) };
    }

    private int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private void removeHologram(java.util.UUID id) {
        if (id == null) return;
        // An id with no matching entity is ignored.
        Entity ent = Bukkit.getEntity(id);
        if (ent != null) ent.remove();
    }

    private void playDepleteEffect(Location blockLoc, Block block, String crateId) {
        if (blockLoc == null || blockLoc.getWorld() == null || block == null) return;

        // Per-crate override, else global default.
        String effect = crateManager.extrasStore().depleteEffect(crateId, plugin.getConfig().getString("crateBlocks.depleteEffect", "SHATTER"));
        if (effect == null) effect = "SHATTER";
        effect = effect.trim();

        CrateDefinition def = crateManager.getCrate(crateId);
        RevealTheme theme = (def != null) ? def.revealTheme() : null;
        if (theme == null) {
            // The theme comes from the crate definition first, then from crateReveal.defaultTheme,
            // parsed with DEFAULT as the fallback.
            theme = RevealTheme.parse(plugin.getConfig().getString("crateReveal.defaultTheme", "DEFAULT"), RevealTheme.DEFAULT);
        }

        try {
            Location center = blockLoc.clone().add(0.5, 0.5, 0.5);
            blockLoc.getWorld().playSound(center, Sound.BLOCK_STONE_BREAK, 0.9f, 0.95f);
            blockLoc.getWorld().spawnParticle(Particle.CLOUD, center, 12, 0.22, 0.12, 0.22, 0.01);
        } catch (Throwable ignored) {
        }

        // The block data is passed now because the caller sets the block to air as soon as this
        // returns.
        new CrateBlockDepleteAnimator(plugin).play(blockLoc, block.getBlockData(), theme, effect);
    }
}
