/*
 * Runs a 45-slot inventory menu for editing one cooldown rule set: a base cooldown in seconds plus
 * an ordered map from permission node to seconds. The menu keeps no copy of the rules; every read
 * goes through the supplier callbacks, cleaned by currentOverrides, and every write goes through
 * the setter callbacks followed by onChange. Clicks are routed by raw slot either to control
 * buttons or to paged entry slots. Edits happen in chat: the menu is closed with closeForPrompt, a
 * PromptSession parses the reply and writes the result, then a scheduled task redraws the menu and
 * calls reopenTop. The only local state is the page index, which redraw keeps in range.
 */
package com.priveza.kits.gui.cooldowns;

import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.prompts.PromptSession;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;
import com.priveza.kits.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class CooldownRulesGui implements ManagedGui {

    /**
     * Five rows of nine slots; slots 36 to 44 form the bottom control row.
     */
    private static final int SIZE = 45;

    /**
     * Controls use the even slots of the bottom row, so the odd slots between them keep the filler
     * pane.
     */
    private static final int BTN_BACK = 36;
    private static final int BTN_BASE = 38;
    private static final int BTN_ADD = 40;
    private static final int BTN_PREV = 42;
    private static final int BTN_NEXT = 44;

    /**
     * Columns 1 to 7 of rows 1 to 3, giving 21 entries per page inside a filler border; a page
     * starts at page * 21, so page 2 starts at entry 42.
     */
    private static final int[] ENTRY_SLOTS = new int[]{
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private final Plugin plugin;
    private final Messages messages;
    private final GuiManager guiManager;
    private final ChatPromptService prompts;
    private final String subjectType;
    private final String subjectId;
    /**
     * Base cooldown in seconds, read again on every redraw; a null supplier is shown as 0.
     */
    private final LongSupplier baseSupplier;
    private final LongConsumer baseSetter;
    /**
     * The setter always receives a fresh LinkedHashMap built by setOverrides, never the map the
     * supplier returned.
     */
    private final Supplier<Map<String, Long>> overridesSupplier;
    private final Consumer<Map<String, Long>> overridesSetter;
    /**
     * Runs after each successful write, always after the matching setter has been called.
     */
    private final Runnable onChange;
    private final Inventory inv;

    /**
     * Zero-based page index; redraw clamps it to the range 0 to maxPage().
     */
    private int page = 0;

    public CooldownRulesGui(Plugin plugin,
                            Messages messages,
                            GuiManager guiManager,
                            ChatPromptService prompts,
                            String subjectType,
                            String subjectId,
                            LongSupplier baseSupplier,
                            LongConsumer baseSetter,
                            Supplier<Map<String, Long>> overridesSupplier,
                            Consumer<Map<String, Long>> overridesSetter,
                            Runnable onChange) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiManager = guiManager;
        this.prompts = prompts;
        // A null or blank type becomes "Entry", which is then used in the title.
        this.subjectType = subjectType == null || subjectType.isBlank() ? "Entry" : subjectType;
        this.subjectId = subjectId;
        this.baseSupplier = baseSupplier;
        this.baseSetter = baseSetter;
        this.overridesSupplier = overridesSupplier;
        this.overridesSetter = overridesSetter;
        this.onChange = onChange;

        // A configured title receives the placeholders type and id; otherwise a MiniMessage
        // fallback is built. In both cases a null id is shown as empty text.
        Component title = (messages != null && messages.has("gui.cooldownRules.title"))
                ? messages.formatNoPrefix("gui.cooldownRules.title",
                Messages.ph("type", this.subjectType, "id", subjectId == null ? "" : subjectId))
                : Text.mm("<gold><bold>Cooldown Rules</bold></gold> <gray>" + this.subjectType + " " + (subjectId == null ? "" : subjectId));

        // The holder is null, so this menu is recognised by comparing event inventories with inv.
        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        // Filling the inventory here means it already has content the first time it is shown.
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // A click in any other inventory, such as the player's own, returns before the cancel and
        // is left to the server.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(inv)) return;
        // Every click inside this menu is cancelled before dispatch, so no displayed item can be
        // taken out.
        e.setCancelled(true);

        // The click is known to be in inv, so the raw slot is in the range 0 to 44.
        int slot = e.getRawSlot();
        if (slot == BTN_BACK) {
            player.closeInventory();
            return;
        }
        if (slot == BTN_BASE) {
            promptBaseCooldown(player);
            return;
        }
        if (slot == BTN_ADD) {
            promptAddOverride(player);
            return;
        }
        if (slot == BTN_PREV) {
            // On page 0 the page stays 0, but the menu is still redrawn.
            page = Math.max(0, page - 1);
            redraw();
            return;
        }
        if (slot == BTN_NEXT) {
            page = Math.min(maxPage(), page + 1);
            redraw();
            return;
        }

        // Slots outside ENTRY_SLOTS, such as the filler, the info book at 4 or the odd bottom
        // slots, give -1 and do nothing.
        int entryIndex = entryIndexForSlot(slot);
        if (entryIndex < 0) return;
        // The entries are read again, so the index is checked against current data. An empty slot
        // on the last page, or the placeholder at 22 when there are no entries, fails the size
        // check.
        List<Map.Entry<String, Long>> entries = entries();
        if (entryIndex >= entries.size()) return;

        Map.Entry<String, Long> entry = entries.get(entryIndex);
        if (entry == null) return;

        // The removal check must come before the plain right-click check, because a shift-right
        // click also counts as a right click. Q and Ctrl+Q remove an entry as well.
        if (e.getClick() == ClickType.DROP || e.getClick() == ClickType.CONTROL_DROP
                || (e.isShiftClick() && e.isRightClick())) {
            removeOverride(player, entry.getKey());
            return;
        }

        // A plain right click edits the permission; a left click and any other click type fall
        // through to editing the duration.
        if (e.isRightClick()) {
            promptEditPermission(player, entry.getKey(), entry.getValue());
            return;
        }

        promptEditDuration(player, entry.getKey(), entry.getValue());
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // For a drag event, getInventory returns the top inventory of the view, so any drag made
        // while this menu is open is cancelled.
        if (e.getInventory() == null || !e.getInventory().equals(inv)) return;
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
     * Every slot is first set to filler, and the later setItem calls overwrite particular slots.
     * Keeping that order is what leaves the unused slots as panes.
     */
    private void redraw() {
        inv.clear();

        ItemStack filler = marker(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < SIZE; i++) inv.setItem(i, filler);

        // A negative base value is clamped to 0 and therefore shown as "None".
        long base = Math.max(0L, baseSupplier == null ? 0L : baseSupplier.getAsLong());
        Map<String, Long> overrides = currentOverrides();
        List<Map.Entry<String, Long>> entries = entries();

        // Entries can shrink between draws. For example, with 22 entries the pages are 0 and 1;
        // removing one leaves 21, maxPage becomes 0, and a page of 1 is clamped to 0.
        page = Math.max(0, Math.min(maxPage(), page));

        inv.setItem(BTN_BACK, marker(Material.ARROW, "<gray><bold>Back</bold></gray>", "<gray>Return to the previous menu"));
        inv.setItem(BTN_BASE, marker(Material.CLOCK, "<yellow><bold>Base Cooldown</bold></yellow>",
                "<gray>Current: <white>" + pretty(base) + "</white>",
                "<yellow>Click</yellow><gray> to edit in chat",
                "<dark_gray>Use 0 for no cooldown"));
        inv.setItem(BTN_ADD, marker(Material.EMERALD, "<green><bold>Add Override</bold></green>",
                "<gray>Current overrides: <white>" + overrides.size() + "</white>",
                "<yellow>Click</yellow><gray> to add a permission + cooldown rule"));

        // The book in top-row slot 4 only shows text; it is not an entry slot, so clicking it does
        // nothing.
        inv.setItem(4, marker(Material.BOOK, "<gold><bold>How It Works</bold></gold>",
                "<gray>Base cooldown applies by default.",
                "<gray>If multiple override permissions match,",
                "<gray>the <white>shortest matching cooldown</white> wins.",
                "<dark_gray>Left-click entry: duration",
                "<dark_gray>Right-click entry: permission",
                "<dark_gray>Shift-Right/Q: remove"));

        if (!entries.isEmpty()) {
            // The snapshot is indexed from this page's first entry, and the loop stops at the end
            // of the list, so a partial last page leaves the remaining slots as filler.
            int start = page * ENTRY_SLOTS.length;
            for (int i = 0; i < ENTRY_SLOTS.length; i++) {
                int idx = start + i;
                if (idx >= entries.size()) break;
                Map.Entry<String, Long> entry = entries.get(idx);
                inv.setItem(ENTRY_SLOTS[i], overrideItem(entry.getKey(), entry.getValue()));
            }
        } else {
            // Slot 22 is the middle entry slot; clicks on this placeholder are ignored because no
            // entries exist.
            inv.setItem(22, marker(Material.PAPER, "<gray>No Cooldown Overrides</gray>",
                    "<gray>Add one to give a specific rank",
                    "<gray>a shorter or longer cooldown."));
        }

        // Both arrows show the same 1-based counter, so page 0 of maxPage 1 reads "Page 1/2".
        inv.setItem(BTN_PREV, marker(Material.ARROW, "<gray><< Previous</gray>",
                "<gray>Page <white>" + (page + 1) + "</white>/<white>" + (maxPage() + 1) + "</white>"));
        inv.setItem(BTN_NEXT, marker(Material.ARROW, "<gray>Next >></gray>",
                "<gray>Page <white>" + (page + 1) + "</white>/<white>" + (maxPage() + 1) + "</white>"));
    }

    /**
     * Converts a slot to an absolute entry index using the current page. For example, slot 19 is
     * position 7, which on page 1 gives entry 28.
     */
    private int entryIndexForSlot(int slot) {
        for (int i = 0; i < ENTRY_SLOTS.length; i++) {
            if (ENTRY_SLOTS[i] == slot) return page * ENTRY_SLOTS.length + i;
        }
        return -1;
    }

    /**
     * Equals ceil(size / 21) - 1: 21 entries give 0, 22 give 1, and none give 0.
     */
    private int maxPage() {
        int size = entries().size();
        if (size <= 0) return 0;
        return Math.max(0, (size - 1) / ENTRY_SLOTS.length);
    }

    /**
     * Builds a cleaned copy in the supplier's iteration order. Null or blank keys are skipped,
     * keys are trimmed, and null or negative values become 0. When two keys trim to the same text,
     * the later value wins at the first key's position.
     */
    private Map<String, Long> currentOverrides() {
        if (overridesSupplier == null) return new LinkedHashMap<>();
        Map<String, Long> current = overridesSupplier.get();
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        if (current == null || current.isEmpty()) return out;
        for (Map.Entry<String, Long> e : current.entrySet()) {
            if (e == null || e.getKey() == null || e.getKey().isBlank()) continue;
            out.put(e.getKey().trim(), Math.max(0L, e.getValue() == null ? 0L : e.getValue()));
        }
        return out;
    }

    /**
     * Each call queries the supplier again. Indices therefore match the drawn slots only while the
     * underlying map is unchanged between the redraw and the click.
     */
    private List<Map.Entry<String, Long>> entries() {
        return new ArrayList<>(currentOverrides().entrySet());
    }

    /**
     * With no setter nothing is written and onChange is not run, but callers still send their
     * success message.
     */
    private void setOverrides(Map<String, Long> overrides) {
        if (overridesSetter == null) return;
        overridesSetter.accept(new LinkedHashMap<>(overrides));
        if (onChange != null) onChange.run();
    }

    /**
     * The key is removed by exact match from the cleaned copy. The menu stays open, so the redraw
     * happens immediately instead of being scheduled.
     */
    private void removeOverride(Player player, String permission) {
        LinkedHashMap<String, Long> overrides = new LinkedHashMap<>(currentOverrides());
        overrides.remove(permission);
        setOverrides(overrides);
        send(player, "gui.cooldownRules.entryRemoved",
                "<yellow>Removed cooldown override <white>%permission%</white>.</yellow>",
                Messages.ph("permission", permission, "perm", permission));
        redraw();
    }

    /**
     * All four prompt methods follow one pattern. Without prompts or guiManager the click does
     * nothing; otherwise the menu is closed before the chat session begins.
     */
    private void promptBaseCooldown(Player player) {
        if (prompts == null || guiManager == null) return;

        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                send(p, "gui.cooldownRules.basePrompt",
                        "<gray>Type a cooldown like <white>30m</white>, <white>2h</white>, <white>1d</white>, or <white>0</white> for none. Type <white>cancel</white> to abort.");
            }

            @Override
            public boolean onChat(Player p, String message) {
                // A negative result means the text could not be parsed; the rules are left
                // unchanged and false is returned.
                long seconds = TimeUtil.parseDurationSeconds(message);
                if (seconds < 0L) {
                    send(p, "gui.cooldownRules.invalidDuration",
                            "<red>Invalid time. Examples: <white>30m</white>, <white>2h</white>, <white>1d</white>, <white>0</white>.");
                    return false;
                }
                // The value is at least 0 here, and 0 is the "no cooldown" entry named in the
                // prompt.
                if (baseSetter != null) baseSetter.accept(seconds);
                if (onChange != null) onChange.run();
                send(p, "gui.cooldownRules.baseSet",
                        "<green>Base cooldown updated: <white>%time%</white>.</green>",
                        Messages.ph("time", pretty(seconds)));
                // runTask defers the redraw and reopen to the main server thread on a later tick,
                // which Bukkit inventory changes require.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    redraw();
                    guiManager.reopenTop(p);
                });
                return true;
            }

            @Override
            public void onCancel(Player p) {
                // On cancel nothing changed, so the menu is reopened without a redraw.
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    private void promptAddOverride(Player player) {
        if (prompts == null || guiManager == null) return;

        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                send(p, "gui.cooldownRules.addPrompt",
                        "<gray>Type <white>permission cooldown</white>. Example: <white>priveza.kits.cooldown.vip 12h</white>. Type <white>cancel</white> to abort.");
            }

            @Override
            public boolean onChat(Player p, String message) {
                ParsedOverride parsed = parseOverrideLine(message);
                if (parsed == null) {
                    send(p, "gui.cooldownRules.invalidEntry",
                            "<red>Invalid format. Example: <white>priveza.kits.cooldown.vip 12h</white>.");
                    return false;
                }
                LinkedHashMap<String, Long> overrides = new LinkedHashMap<>(currentOverrides());
                // An existing key keeps its position and gets the new value; a new key is added at
                // the end of the order.
                overrides.put(parsed.permission(), parsed.seconds());
                setOverrides(overrides);

                send(p, "gui.cooldownRules.entryAdded",
                        "<green>Added cooldown override <white>%permission%</white> <gray>-></gray> <white>%time%</white>.</green>",
                        Messages.ph("permission", parsed.permission(), "perm", parsed.permission(), "time", pretty(parsed.seconds())));
                Bukkit.getScheduler().runTask(plugin, () -> {
                    redraw();
                    guiManager.reopenTop(p);
                });
                return true;
            }

            @Override
            public void onCancel(Player p) {
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    private void promptEditDuration(Player player, String permission, long currentSeconds) {
        if (prompts == null || guiManager == null) return;

        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                send(p, "gui.cooldownRules.durationPrompt",
                        "<gray>Type a new cooldown for <white>%permission%</white>. Current: <white>%time%</white>. Type <white>cancel</white> to abort.",
                        Messages.ph("permission", permission, "perm", permission, "time", pretty(currentSeconds)));
            }

            @Override
            public boolean onChat(Player p, String message) {
                long seconds = TimeUtil.parseDurationSeconds(message);
                if (seconds < 0L) {
                    send(p, "gui.cooldownRules.invalidDuration",
                            "<red>Invalid time. Examples: <white>30m</white>, <white>2h</white>, <white>1d</white>, <white>0</white>.");
                    return false;
                }
                LinkedHashMap<String, Long> overrides = new LinkedHashMap<>(currentOverrides());
                // The key is the exact permission captured when the entry was clicked. If that key
                // no longer exists, this put adds it as a new entry at the end.
                overrides.put(permission, seconds);
                setOverrides(overrides);
                send(p, "gui.cooldownRules.durationSet",
                        "<green>Cooldown override updated: <white>%permission%</white> <gray>-></gray> <white>%time%</white>.</green>",
                        Messages.ph("permission", permission, "perm", permission, "time", pretty(seconds)));
                Bukkit.getScheduler().runTask(plugin, () -> {
                    redraw();
                    guiManager.reopenTop(p);
                });
                return true;
            }

            @Override
            public void onCancel(Player p) {
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    private void promptEditPermission(Player player, String currentPermission, long seconds) {
        if (prompts == null || guiManager == null) return;

        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                send(p, "gui.cooldownRules.permissionPrompt",
                        "<gray>Type a new permission node for <white>%permission%</white>. Type <white>cancel</white> to abort.",
                        Messages.ph("permission", currentPermission, "perm", currentPermission));
            }

            @Override
            public boolean onChat(Player p, String message) {
                String nextPermission = normalizePermission(message);
                if (nextPermission == null) {
                    send(p, "gui.cooldownRules.invalidPermission", "<red>Permission cannot be empty.</red>");
                    return false;
                }

                // The old key is dropped case-insensitively and the new key is appended, so a
                // renamed entry moves to the end: A, B, C with A renamed to D gives B, C, D. Any
                // key that differs only in case from the old one is dropped too.
                LinkedHashMap<String, Long> overrides = new LinkedHashMap<>();
                for (Map.Entry<String, Long> entry : currentOverrides().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(currentPermission)) continue;
                    overrides.put(entry.getKey(), entry.getValue());
                }
                // Uses the duration captured at click time. If the new name matches another
                // existing key, that key's value is replaced.
                overrides.put(nextPermission, seconds);
                setOverrides(overrides);

                send(p, "gui.cooldownRules.permissionSet",
                        "<green>Cooldown override permission updated to <white>%permission%</white>.</green>",
                        Messages.ph("permission", nextPermission, "perm", nextPermission));
                Bukkit.getScheduler().runTask(plugin, () -> {
                    redraw();
                    guiManager.reopenTop(p);
                });
                return true;
            }

            @Override
            public void onCancel(Player p) {
                Bukkit.getScheduler().runTask(plugin, () -> guiManager.reopenTop(p));
            }
        });
    }

    /**
     * Splits on the last space, so everything before it becomes the permission (trimmed) and the
     * final word becomes the duration. For example, "priveza.kits.cooldown.vip 12h" gives the node
     * "priveza.kits.cooldown.vip" and the duration "12h". A line with no space is rejected.
     */
    private ParsedOverride parseOverrideLine(String message) {
        if (message == null) return null;
        String raw = message.trim();
        if (raw.isBlank()) return null;

        int split = raw.lastIndexOf(' ');
        if (split <= 0 || split >= raw.length() - 1) return null;

        // Only the last space splits the line, so the permission may itself contain spaces: "a b
        // 1h" gives "a b" and "1h". Case is kept as typed.
        String permission = normalizePermission(raw.substring(0, split));
        if (permission == null) return null;

        // A final word that cannot be parsed rejects the whole line.
        long seconds = TimeUtil.parseDurationSeconds(raw.substring(split + 1));
        if (seconds < 0L) return null;
        return new ParsedOverride(permission, seconds);
    }

    /**
     * Trims the input but keeps its case; blank or null input gives null, which callers treat as
     * invalid.
     */
    private String normalizePermission(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        return text.isBlank() ? null : text;
    }

    /**
     * The node is escaped because the name is parsed as MiniMessage, so any angle-bracket text in
     * it shows literally instead of acting as a tag.
     */
    private ItemStack overrideItem(String permission, long seconds) {
        return marker(Material.PAPER, "<aqua><bold>" + escape(permission) + "</bold></aqua>",
                "<gray>Cooldown: <white>" + pretty(seconds) + "</white>",
                "<yellow>Left-click</yellow><gray>: edit cooldown",
                "<yellow>Right-click</yellow><gray>: edit permission",
                "<yellow>Shift-Right / Q</yellow><gray>: remove");
    }

    /**
     * The name and each lore line are parsed as MiniMessage. If the item has no meta, it is
     * returned as a plain item.
     */
    private ItemStack marker(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            BukkitCompat.setDisplayName(meta, Text.mm(name));
            if (lore != null && lore.length > 0) {
                BukkitCompat.setLore(meta, Arrays.stream(lore).map(Text::mm).toList());
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Zero or negative values are shown as "None"; any other value is formatted by TimeUtil.
     */
    private String pretty(long seconds) {
        return seconds <= 0 ? "None" : TimeUtil.formatDuration(seconds);
    }

    /**
     * A configured message key takes priority and receives the placeholders; otherwise the
     * fallback text has its placeholders filled in and is parsed as MiniMessage.
     */
    private void send(Player player, String key, String fallback, Map<String, String> placeholders) {
        if (messages != null && messages.has(key)) {
            messages.send(player, key, placeholders);
        } else {
            BukkitCompat.sendMessage(player, Text.mm(applyFallback(fallback, placeholders)));
        }
    }

    private void send(Player player, String key, String fallback) {
        send(player, key, fallback, java.util.Map.of());
    }

    /**
     * Each %key% is replaced literally: with permission set to vip, "%permission%" becomes "vip".
     * Placeholders that have no value stay in the text unchanged.
     */
    private String applyFallback(String text, Map<String, String> placeholders) {
        if (text == null || placeholders == null || placeholders.isEmpty()) return text;
        String out = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", String.valueOf(entry.getValue()));
        }
        return out;
    }

    private String escape(String input) {
        if (input == null) return "";
        // Puts a backslash before each angle bracket, MiniMessage's escape, so "<red>" becomes
        // "\<red\>".
        return input.replace("<", "\\<").replace(">", "\\>");
    }

    /**
     * Result of parseOverrideLine: a non-blank trimmed permission and a duration of at least 0
     * seconds.
     */
    private record ParsedOverride(String permission, long seconds) {}
}
