/*
 * Builds a paged chest menu of kits from the menus.kitMenu config section and handles clicks in
 * it. The constructor collects the kit ids the viewer may see, reads every layout value once, and
 * draws the first page. After that, redraw repaints the whole inventory from those fields and the
 * current page whenever something changes. Each button carries a tag in its persistent data.
 * Control buttons hold a ctl name that onClick turns into paging or closing. Kit buttons hold
 * their id, which a plain click claims and an admin shift click uses to set or clear the icon kept
 * in KitMenuStore.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.kits.KitDefinition;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.kits.KitMenuStore;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.ItemConfig;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;
import com.priveza.kits.util.TimeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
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
 * Kit menu GUI.
 * Player clicks to claim; admin shift clicks to set/clear icons.
 */
public final class KitMenuGui implements ManagedGui {

    /**
     * Twenty-eight slots: columns 1 to 7 of rows 1 to 4 in a six-row inventory, which are the
     * cells inside the border. They are used only when kitSlots in config gives no valid slot, and
     * even then readSlots filters them to the real size.
     */
    private static final int[] DEFAULT_KIT_SLOTS = new int[] {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final Plugin plugin;
    private final Messages messages;
    private final KitManager kitManager;
    private final KitMenuStore menuStore;

    private final Player viewer;
    /**
     * keyKit tags kit buttons with a kit id and keyCtl tags navigation buttons with a control
     * name; onClick reads these tags to tell the two kinds apart.
     */
    private final NamespacedKey keyKit;
    private final NamespacedKey keyCtl;

    /**
     * Computed once when the menu opens; it decides both which kits are listed and whether shift
     * clicks edit icons.
     */
    private final boolean admin;

    /**
     * Filled and sorted only in the constructor, so permission or kit changes show up only in a
     * newly opened menu.
     */
    private final List<String> kitIds;
    /**
     * Zero-based page index; onClick keeps it between 0 and maxPage().
     */
    private int page = 0;

    private final Inventory inv;

    private final int size;
    private final int[] kitSlots;

    private final ItemStack fillItem;
    private final ItemStack borderItem;

    private final int slotPrev;
    private final int slotNext;
    private final int slotClose;
    private final int slotInfo;
    private final int slotPage;

    /**
     * Kept as raw config values rather than built items, so buildConfigItem parses them on every
     * redraw; the info and page items get the current page numbers as placeholders.
     */
    private final Object itemPrevRaw;
    private final Object itemNextRaw;
    private final Object itemCloseRaw;
    private final Object itemInfoRaw;
    private final Object itemPageRaw;

    private final Object emptyItemRaw;
    private final int emptyItemSlot;

    /**
     * Each entry should hold a numeric slot and an item value; applyStaticItems skips entries
     * whose slot is not a number.
     */
    private final List<Map<?, ?>> staticItems;

    // Kit button config
    private final Material kitDefaultIcon;
    private final String kitFallbackName;
    private final List<String> kitFallbackLore;
    private final boolean showDescription;
    private final String separatorLine;
    private final boolean showConfiguredCooldown;
    private final List<String> loreReady;
    private final List<String> loreCooldown;
    private final boolean glowReady;
    private final boolean glowCooldown;

    public KitMenuGui(Plugin plugin, Messages messages, KitManager kitManager, KitMenuStore menuStore, Player viewer) {
        this.plugin = plugin;
        this.messages = messages;
        this.kitManager = kitManager;
        this.menuStore = menuStore;
        this.viewer = viewer;

        this.keyKit = new NamespacedKey(plugin, "kit_id");
        this.keyCtl = new NamespacedKey(plugin, "ctl");

        // A null viewer is never admin; either operator status or the admin permission node
        // enables icon editing and lists every kit.
        this.admin = viewer != null && (viewer.isOp() || viewer.hasPermission("priveza.kits.admin"));

        this.kitIds = new ArrayList<>();
        if (kitManager != null) {
            for (String id : kitManager.getKitIds()) {
                KitDefinition def = kitManager.getKit(id);
                if (def == null) continue;
                // Admins see every kit. Others see a kit only if its permission is blank or held, or
                // they hold priveza.kits.use.*.
                if (!admin && !hasPermission(viewer, def)) continue;
                kitIds.add(id);
            }
        }
        // Natural String order is case-sensitive, so ids Zeta and alpha list with Zeta first,
        // because uppercase letters sort before lowercase.
        kitIds.sort(Comparator.naturalOrder());

        try {
            // Reloads the stored icons, names and lore each time a menu opens; any failure is
            // swallowed so the menu still opens.
            if (this.menuStore != null) this.menuStore.reload();
        } catch (Exception ignored) {}

        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("menus.kitMenu");
        // An empty section lets every lookup below fall back to its built-in default instead of
        // failing on null.
        if (cfg == null) cfg = plugin.getConfig().createSection("menus.kitMenu");

        // The size is clamped before the inventory exists. The inventory must be created before
        // any clampSlot call, because clampSlot bounds slots by inv.getSize().
        this.size = clampSize(cfg.getInt("size", 54));
        String titleRaw = cfg.getString("title", "<gradient:#f39c12:#f1c40f><bold>Kits</bold></gradient>");
        this.inv = BukkitCompat.createInventory(null, size, Text.mm(titleRaw));

        // Slots are checked against the clamped size, so for a 27-slot menu any configured slot of
        // 27 or above is dropped.
        this.kitSlots = readSlots(cfg.getIntegerList("kitSlots"), size, DEFAULT_KIT_SLOTS);

        // Unlike the controls, the background items are parsed only once, here, and are never
        // null: a missing or unparseable value gives the fallback pane.
        this.fillItem = safeItem(cfg.get("background.fill"), Material.GRAY_STAINED_GLASS_PANE);
        this.borderItem = safeItem(cfg.get("background.border"), Material.BLACK_STAINED_GLASS_PANE);

        this.slotPrev = clampSlot(cfg.getInt("controls.prev.slot", 45));
        this.slotNext = clampSlot(cfg.getInt("controls.next.slot", 52));
        this.slotClose = clampSlot(cfg.getInt("controls.close.slot", 53));
        this.slotInfo = clampSlot(cfg.getInt("controls.info.slot", 49));
        this.slotPage = clampSlot(cfg.getInt("controls.page.slot", 46));

        this.itemPrevRaw = cfg.get("controls.prev.item");
        this.itemNextRaw = cfg.get("controls.next.item");
        this.itemCloseRaw = cfg.get("controls.close.item");
        this.itemInfoRaw = cfg.get("controls.info.item");
        this.itemPageRaw = cfg.get("controls.page.item");

        this.emptyItemRaw = cfg.get("empty.item");
        this.emptyItemSlot = clampSlot(cfg.getInt("empty.slot", 22));

        this.staticItems = cfg.getMapList("staticItems");

        // Kit button defaults
        this.kitDefaultIcon = parseMaterial(cfg.getString("kitButton.defaultIcon", "CHEST"), Material.CHEST);
        this.kitFallbackName = cfg.getString("kitButton.fallbackName", "<yellow><bold>%id%</bold></yellow>");
        this.kitFallbackLore = cfg.getStringList("kitButton.fallbackLore");
        this.showDescription = cfg.getBoolean("kitButton.showDescription", true);
        this.separatorLine = cfg.getString("kitButton.separator", "<dark_gray>⎯⎯⎯⎯⎯⎯</dark_gray>");
        this.showConfiguredCooldown = cfg.getBoolean("kitButton.showConfiguredCooldown", false);
        this.loreReady = cfg.getStringList("kitButton.loreReady");
        this.loreCooldown = cfg.getStringList("kitButton.loreCooldown");
        this.glowReady = cfg.getBoolean("kitButton.glowReady", false);
        this.glowCooldown = cfg.getBoolean("kitButton.glowCooldown", false);

        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Plain clicks in the player's own inventory stay free, so an admin can pick up an icon item
        // onto the cursor. Every other click is cancelled, so none moves items in or out of the menu.
        if (e.getClickedInventory() != null && !e.getClickedInventory().equals(inv) && !e.isShiftClick()) return;
        // Reached for clicks inside the menu, shift clicks anywhere, and clicks outside the window
        // where getClickedInventory is null; all of them are cancelled before any action runs.
        e.setCancelled(true);

        if (!(e.getWhoClicked() instanceof Player player)) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        // The control tag is checked before the kit tag, so an item with any ctl value, even an
        // unknown one, never reaches the claim path.
        String ctl = meta.getPersistentDataContainer().get(keyCtl, PersistentDataType.STRING);
        if (ctl != null) {
            switch (ctl) {
                case "prev" -> {
                    // Paging is clamped at both ends: next on the last page leaves page at
                    // maxPage() and only redraws.
                    page = Math.max(0, page - 1);
                    redraw();
                }
                case "next" -> {
                    page = Math.min(maxPage(), page + 1);
                    redraw();
                }
                case "close" -> player.closeInventory();
                default -> {
                    // ignore
                }
            }
            return;
        }

        // The id read here is the lowercased form that kitButton writes.
        String kitId = meta.getPersistentDataContainer().get(keyKit, PersistentDataType.STRING);
        if (kitId == null || kitId.isBlank()) return;

        // Admin icon editor
        if (admin && e.isShiftClick()) {
            if (e.isRightClick()) {
                ItemStack cursor = e.getCursor();
                if (cursor != null && !cursor.getType().isAir()) {
                    // The clone leaves the cursor stack itself untouched.
                    ItemStack icon = cursor.clone();
                    icon.setAmount(1);
                    if (menuStore != null) menuStore.setIcon(kitId, icon);
                    // Feedback is sent only if the message key exists, so removing the key from
                    // the messages silences it.
                    if (messages != null && messages.has("gui.kitMenu.iconSet")) {
                        messages.send(player, "gui.kitMenu.iconSet", Messages.ph("id", kitId));
                    }
                } else {
                    if (menuStore != null) menuStore.clearIcon(kitId);
                    if (messages != null && messages.has("gui.kitMenu.iconCleared")) {
                        messages.send(player, "gui.kitMenu.iconCleared", Messages.ph("id", kitId));
                    }
                }
                redraw();
                return;
            }
            if (e.isLeftClick()) {
                if (menuStore != null) menuStore.clearIcon(kitId);
                if (messages != null && messages.has("gui.kitMenu.iconCleared")) {
                    messages.send(player, "gui.kitMenu.iconCleared", Messages.ph("id", kitId));
                }
                redraw();
                return;
            }
        }

        // Claim
        if (kitManager != null) {
            kitManager.giveKit(player, player, kitId, false);
            redraw();
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // Every drag is cancelled, even one that touches only the player's own inventory.
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        // no-op
    }

    @Override
    public void shutdown() {
        // no-op
    }

    /**
     * Repaints from scratch in layers, and each later write wins a shared slot: fill, border,
     * static items, kit buttons, then controls, info and page. A static item placed on a control
     * slot is therefore covered by that control.
     */
    private void redraw() {
        inv.clear();

        // Fill
        if (fillItem != null && !fillItem.getType().isAir()) {
            for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, fillItem);
        }

        // Border
        if (borderItem != null && !borderItem.getType().isAir()) {
            applyBorder(borderItem);
        }

        // Static items (optional)
        applyStaticItems();

        // With no visible kits, only the empty-state item and a close button are drawn, with no
        // paging controls.
        if (kitIds.isEmpty()) {
            ItemStack empty = buildConfigItem(emptyItemRaw, Map.of(), Material.BARRIER);
            inv.setItem(clampSlot(emptyItemSlot), empty);
            inv.setItem(clampSlot(slotClose), buildControlItem(itemCloseRaw, "close", Material.BARRIER));
            return;
        }

        // Paginate
        int perPage = kitSlots.length;
        // Example: with 28 slots and 40 kits, page 1 gives start 28 and end min(40, 56) = 40, so
        // indices 28 to 39 are shown.
        int start = page * perPage;
        int end = Math.min(kitIds.size(), start + perPage);

        int slotIdx = 0;
        for (int i = start; i < end && slotIdx < kitSlots.length; i++) {
            String id = kitIds.get(i);
            KitDefinition def = kitManager != null ? kitManager.getKit(id) : null;

            int slot = kitSlots[slotIdx++];
            // Each kit uses up its slot index even if the slot is rejected here, so that kit is
            // simply not shown on this page.
            if (slot < 0 || slot >= inv.getSize()) continue;

            inv.setItem(slot, kitButton(id, def));
        }

        // Controls
        inv.setItem(clampSlot(slotPrev), buildControlItem(itemPrevRaw, "prev", Material.ARROW));
        inv.setItem(clampSlot(slotNext), buildControlItem(itemNextRaw, "next", Material.ARROW));
        inv.setItem(clampSlot(slotClose), buildControlItem(itemCloseRaw, "close", Material.BARRIER));

        inv.setItem(clampSlot(slotInfo), buildInfoItem());
        inv.setItem(clampSlot(slotPage), buildPageItem());
    }

    /**
     * Builds one kit's button from the stored icon or the default material, a name, and a lore
     * block of description, separator, optional configured cooldown and status lines. It adds an
     * optional glow and the kit id tag. A null def makes the button read as ready with no
     * cooldown.
     */
    private ItemStack kitButton(String id, KitDefinition def) {
        ItemStack base = menuStore != null ? menuStore.getIcon(id) : null;
        if (base == null || base.getType().isAir()) {
            base = new ItemStack(kitDefaultIcon);
        }

        // Works on a clone so the stack returned by getIcon is left unchanged.
        ItemStack it = base.clone();
        it.setAmount(1);

        ItemMeta meta = it.getItemMeta();
        // Without meta the bare icon is returned with no name, lore or kit tag, so onClick ignores
        // clicks on it.
        if (meta == null) return it;

        // Name
        String overrideName = menuStore != null ? menuStore.getName(id) : null;
        // A non-blank stored name wins; otherwise the fallback template gets %id% replaced, so id
        // starter gives <yellow><bold>starter</bold></yellow>.
        String nameRaw = (overrideName != null && !overrideName.isBlank())
                ? overrideName
                : apply(kitFallbackName, Map.of("id", id));
        BukkitCompat.setDisplayName(meta, Text.mm(nameRaw));

        // Lore block
        List<Component> lore = new ArrayList<>();

        boolean hadDesc = false;
        if (showDescription) {
            List<String> desc = (menuStore != null) ? menuStore.getLore(id) : List.of();
            // hadDesc is set for any non-empty stored list, even when every line in it is blank
            // and skipped.
            if (desc != null && !desc.isEmpty()) {
                for (String line : desc) {
                    if (line == null || line.isBlank()) continue;
                    lore.add(Text.mm(line));
                }
                hadDesc = true;
            } else if (kitFallbackLore != null && !kitFallbackLore.isEmpty()) {
                for (String line : kitFallbackLore) {
                    if (line == null || line.isBlank()) continue;
                    lore.add(Text.mm(apply(line, Map.of("id", id))));
                }
                hadDesc = !kitFallbackLore.isEmpty();
            }
        }

        if (hadDesc && separatorLine != null && !separatorLine.isBlank()) {
            lore.add(Text.mm(separatorLine));
        }

        long cfgCd = 0;
        long remaining = 0;
        // With a viewer, the manager supplies both that player's effective cooldown and the time
        // left. Without one, the configured cooldown is shown with negatives clamped to 0, and
        // remaining stays 0 so the kit reads as ready.
        if (viewer != null && def != null && kitManager != null) {
            cfgCd = kitManager.getEffectiveCooldownSeconds(viewer, def);
            remaining = kitManager.getRemainingCooldownSeconds(viewer, def);
        } else if (def != null) {
            cfgCd = Math.max(0, def.cooldownSeconds());
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("id", id);
        ph.put("cooldown", TimeUtil.formatDuration(cfgCd));
        ph.put("remaining", TimeUtil.formatDuration(remaining));
        // The status is READY whenever remaining is 0 or less.
        ph.put("status", remaining > 0 ? "COOLDOWN" : "READY");

        if (showConfiguredCooldown && cfgCd > 0) {
            String line = "<gray>Cooldown: <white>%cooldown%</white>";
            lore.add(Text.mm(apply(line, ph)));
        }

        // An empty or missing template list falls back to a built-in one-line status.
        List<String> template = remaining > 0 ? loreCooldown : loreReady;
        if (template == null || template.isEmpty()) {
            template = remaining > 0
                    ? List.of("<red><bold>COOLDOWN</bold></red> <gray>Available in <white>%remaining%</white>")
                    : List.of("<green><bold>READY</bold></green> <gray>Click to claim");
        }
        for (String line : template) {
            if (line == null || line.isBlank()) continue;
            lore.add(Text.mm(apply(line, ph)));
        }

        // Cosmetic "glow" (hide enchants)
        if ((remaining > 0 && glowCooldown) || (remaining <= 0 && glowReady)) {
            try {
                Enchantment glow = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glow == null) glow = Enchantment.getByKey(NamespacedKey.minecraft("luck"));
                if (glow == null) {
                    Enchantment[] all = Enchantment.values();
                    if (all.length > 0) glow = all[0];
                }
                if (glow != null) meta.addEnchant(glow, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {}
        }

        BukkitCompat.setLore(meta, lore);
        // The id is lowercased here, so onClick always receives lowercase ids whatever case kitIds
        // uses.
        meta.getPersistentDataContainer().set(keyKit, PersistentDataType.STRING, id.toLowerCase(Locale.ROOT));
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Each entry's slot is clamped into the inventory, so 60 in a 54-slot menu becomes 53. A
     * missing or air item empties that slot, leaving a gap in the fill and border.
     */
    private void applyStaticItems() {
        if (staticItems == null || staticItems.isEmpty()) return;
        for (Map<?, ?> entry : staticItems) {
            if (entry == null) continue;
            Object slotObj = entry.get("slot");
            if (!(slotObj instanceof Number num)) continue;
            int slot = clampSlot(num.intValue());

            Object itemRaw = entry.get("item");
            ItemStack it = buildConfigItem(itemRaw, Map.of(), Material.AIR);
            if (it == null || it.getType().isAir()) {
                inv.setItem(slot, null);
            } else {
                inv.setItem(slot, it);
            }
        }
    }

    /**
     * Page and max are 1-based for display; page index 0 of two pages shows 1 and 2.
     */
    private ItemStack buildInfoItem() {
        Map<String, String> ph = Map.of(
                "page", String.valueOf(page + 1),
                "max", String.valueOf(maxPage() + 1)
        );
        ItemStack it = buildConfigItem(itemInfoRaw, ph, Material.BOOK);

        // Admin hints are on unless showAdminHints is set explicitly under controls.info. The
        // setting is read live from the plugin config on every redraw rather than cached in the
        // constructor.
        boolean showAdminHints = true;
        try {
            ConfigurationSection infoCfg = plugin.getConfig().getConfigurationSection("menus.kitMenu.controls.info");
            if (infoCfg != null && infoCfg.contains("showAdminHints")) {
                showAdminHints = infoCfg.getBoolean("showAdminHints", true);
            }
        } catch (Throwable ignored) {}

        if (admin && showAdminHints) {
            try {
                ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("menus.kitMenu.controls.info");
                if (cfg != null) {
                    List<String> adminLore = cfg.getStringList("adminLore");
                    if (adminLore != null && !adminLore.isEmpty()) {
                        ItemMeta meta = it.getItemMeta();
                        if (meta != null) {
                            List<Component> lore = BukkitCompat.getLore(meta);
                            List<Component> out = new ArrayList<>();
                            if (lore != null) out.addAll(lore);
                            // A blank line separates existing lore from the admin lines, but only
                            // when there is existing lore.
                            if (!out.isEmpty()) out.add(Component.empty());
                            for (String s : adminLore) {
                                if (s == null || s.isBlank()) continue;
                                out.add(Text.mm(apply(s, ph)));
                            }
                            BukkitCompat.setLore(meta, out);
                            it.setItemMeta(meta);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        return it;
    }

    private ItemStack buildPageItem() {
        // Uses the same 1-based numbering as the info item.
        int max = maxPage() + 1;
        int cur = page + 1;
        Map<String, String> ph = Map.of("page", String.valueOf(cur), "max", String.valueOf(max));
        return buildConfigItem(itemPageRaw, ph, Material.PAPER);
    }

    /**
     * Control buttons get no placeholders; onClick acts only on their ctl tag.
     */
    private ItemStack buildControlItem(Object raw, String ctlId, Material fallback) {
        return withCtl(buildConfigItem(raw, Map.of(), fallback), ctlId);
    }

    private ItemStack withCtl(ItemStack it, String ctlId) {
        if (it == null) return null;
        try {
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, ctlId);
                it.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}
        return it;
    }

    /**
     * Accepts a configuration section, a map, or any other value ItemConfig.parse handles. Maps
     * are copied one level deep, with keys turned into strings and nested sections flattened to
     * maps. Only displayName and the lore lines get placeholders replaced; other fields keep their
     * raw text. Parse failures and air results become the fallback material.
     */
    private ItemStack buildConfigItem(Object raw, Map<String, String> placeholders, Material fallback) {
        ItemStack parsed = null;
        try {
            if (raw instanceof ConfigurationSection cs) {
                raw = cs.getValues(false);
            }

            if (raw instanceof Map<?, ?> map) {
                Map<String, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (e.getKey() == null) continue;
                    Object v = e.getValue();
                    if (v instanceof ConfigurationSection nested) v = nested.getValues(false);
                    copy.put(String.valueOf(e.getKey()), v);
                }

                Object dn = copy.get("displayName");
                if (dn instanceof String s) copy.put("displayName", apply(s, placeholders));

                Object lore = copy.get("lore");
                if (lore instanceof List<?> list) {
                    List<String> out = new ArrayList<>();
                    // Non-string lore elements are turned into text with String.valueOf before
                    // replacement.
                    for (Object v : list) out.add(apply(String.valueOf(v), placeholders));
                    copy.put("lore", out);
                }

                parsed = ItemConfig.parse(copy);
            } else {
                parsed = ItemConfig.parse(raw);
            }
        } catch (Throwable ignored) {}

        if (parsed == null || parsed.getType().isAir()) {
            parsed = new ItemStack(fallback);
        }

        // The clone with a count of 1 means every menu item shows as a single item.
        parsed = parsed.clone();
        parsed.setAmount(1);

        // Unnamed glass panes get an empty display name.
        try {
            ItemMeta meta = parsed.getItemMeta();
            if (meta != null && BukkitCompat.getDisplayName(meta) == null &&
                    parsed.getType().name().endsWith("_GLASS_PANE")) {
                BukkitCompat.setDisplayName(meta, Component.empty());
                parsed.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}

        return parsed;
    }

    /**
     * Builds the fill and border items. It works like buildConfigItem but without placeholders,
     * and a fallback item always gets a blank name whatever its material.
     */
    private ItemStack safeItem(Object raw, Material fallback) {
        ItemStack it = null;
        try {
            it = ItemConfig.parse(raw);
        } catch (Throwable ignored) {}

        if (it == null || it.getType().isAir()) {
            it = new ItemStack(fallback);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                BukkitCompat.setDisplayName(meta, Component.empty());
                it.setItemMeta(meta);
            }
        } else {
            it = it.clone();
            it.setAmount(1);
            try {
                // A parsed pane keeps any name it already has; only unnamed panes get a blank one.
                if (it.getType().name().endsWith("_GLASS_PANE")) {
                    ItemMeta meta = it.getItemMeta();
                    if (meta != null && BukkitCompat.getDisplayName(meta) == null) {
                        BukkitCompat.setDisplayName(meta, Component.empty());
                        it.setItemMeta(meta);
                    }
                }
            } catch (Throwable ignored) {}
        }

        return it;
    }

    /**
     * Draws the top and bottom rows and the first and last columns of the rows between them. For
     * 54 slots the bottom row starts at slot 45. For a one-row menu, rows is 1, so both row writes
     * hit row 0 and the side loop does not run.
     */
    private void applyBorder(ItemStack border) {
        int rows = inv.getSize() / 9;
        for (int x = 0; x < 9; x++) {
            inv.setItem(x, border);
            inv.setItem((rows - 1) * 9 + x, border);
        }
        for (int r = 1; r < rows - 1; r++) {
            inv.setItem(r * 9, border);
            inv.setItem(r * 9 + 8, border);
        }
    }

    /**
     * A kit without a permission is open to everyone; otherwise its own node or the wildcard use
     * node is enough. A null player or kit is refused.
     */
    private boolean hasPermission(Player p, KitDefinition kit) {
        if (p == null || kit == null) return false;
        String perm = kit.permission();
        if (perm == null || perm.isBlank()) return true;
        return p.hasPermission(perm) || p.hasPermission("priveza.kits.use.*");
    }

    /**
     * Last zero-based page index. With 28 slots, 28 kits give 27/28 = 0, one page, and 29 kits
     * give 28/28 = 1, two pages. Math.max(1, ...) keeps an empty slot array from causing a
     * division by zero.
     */
    private int maxPage() {
        if (kitIds.isEmpty()) return 0;
        int perPage = Math.max(1, kitSlots.length);
        return Math.max(0, (kitIds.size() - 1) / perPage);
    }

    /**
     * Bounds the size to 9..54, then rounds down to a whole row: 50 becomes 45, 3 becomes 9 and
     * 100 becomes 54.
     */
    private static int clampSize(int size) {
        int s = Math.max(9, Math.min(54, size));
        s = (s / 9) * 9;
        if (s < 9) s = 9;
        return s;
    }

    /**
     * Pulls out-of-range slots to the nearest edge, so -1 becomes 0 and 60 in a 54-slot menu
     * becomes 53. A bad config value therefore lands on a real slot instead of an invalid index.
     */
    private int clampSlot(int slot) {
        if (slot < 0) return 0;
        if (slot >= inv.getSize()) return inv.getSize() - 1;
        return slot;
    }

    /**
     * Keeps configured slots that fit the size, in config order, dropping nulls and duplicates;
     * [10, 10, 60, 11] with size 54 gives [10, 11]. If none survive, the fallback is filtered the
     * same way: size 27 keeps 14 defaults (10 to 16 and 19 to 25), and size 9 leaves an empty
     * array.
     */
    private static int[] readSlots(List<Integer> list, int size, int[] fallback) {
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        if (list != null) {
            for (Integer v : list) {
                if (v == null) continue;
                int s = v;
                if (s >= 0 && s < size) out.add(s);
            }
        }
        if (!out.isEmpty()) {
            return out.stream().mapToInt(Integer::intValue).toArray();
        }
        LinkedHashSet<Integer> fb = new LinkedHashSet<>();
        for (int v : fallback) {
            if (v >= 0 && v < size) fb.add(v);
        }
        return fb.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Case and surrounding spaces are ignored, so ' chest ' gives CHEST; an unknown name returns
     * the default.
     */
    private static Material parseMaterial(String raw, Material def) {
        if (raw == null || raw.isBlank()) return def;
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }

    /**
     * Replaces each %key% token literally. A null template gives an empty string and a null value
     * deletes its token; '<gray>%id%' with id starter becomes '<gray>starter'.
     */
    private static String apply(String raw, Map<String, String> placeholders) {
        if (raw == null) return "";
        String out = raw;
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                out = out.replace("%" + e.getKey() + "%", e.getValue() == null ? "" : e.getValue());
            }
        }
        return out;
    }
}
