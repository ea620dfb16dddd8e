/*
 * Edits a fixed set of plugin config values through a three-row chest inventory. The constructor
 * copies those values into fields, and each toggle click flips one field, tells the player and
 * redraws. The style button opens a reveal effect picker, and its callback replaces the default
 * style and theme. Nothing reaches the config until Save, which writes all six fields back, saves
 * the file and refreshes text formatting and messages; closing without Save leaves the config as
 * it was. Buttons are routed by the keyCtl tag, and the Menu Themes button pushes a
 * MenuThemePacksGui through the GuiManager.
 */
package com.priveza.kits.gui.settings;

import com.priveza.kits.crates.RevealEffect;
import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.crates.RevealTheme;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.gui.crates.RevealEffectPickerGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class PluginSettingsGui implements ManagedGui {

    /**
     * Three rows: the settings buttons sit in the middle row at slots 10 to 16, and Save and Close
     * sit in the bottom row at slots 22 and 26.
     */
    private static final int SIZE = 27;

    // Layout
    private static final int BTN_REVEAL_ENABLED = 10;
    private static final int BTN_MINIMESSAGE_ENABLED = 11;
    private static final int BTN_FLASH_ENABLED = 12;
    private static final int BTN_PREVIEW_ENABLED = 13;
    private static final int BTN_DEFAULT_STYLE = 14;
    private static final int BTN_MENU_THEMES = 16;

    private static final int BTN_SAVE = 22;
    private static final int BTN_CLOSE = 26;

    private final Plugin plugin;
    private final Messages messages;
    private final GuiManager guiManager;

    private final NamespacedKey keyCtl;

    private final Inventory inv;

    /**
     * Working copies of the config values. They can differ from the config until the save action
     * writes them back.
     */
    private boolean revealEnabled;
    private boolean miniMessageEnabled;
    private boolean flashEnabled;
    private boolean previewEnabled;

    private RevealStyle defaultStyle;
    private RevealTheme defaultTheme;

    public PluginSettingsGui(Plugin plugin, Messages messages, GuiManager guiManager) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiManager = guiManager;
        this.keyCtl = new NamespacedKey(plugin, "kcp_settings_ctl");

        // Snapshot current config
        this.revealEnabled = plugin.getConfig().getBoolean("crateReveal.enabled", true);
        this.miniMessageEnabled = plugin.getConfig().getBoolean("textFormatting.miniMessageEnabled", true);
        this.flashEnabled = plugin.getConfig().getBoolean("crateReveal.flashEffect.enabled", false);
        this.previewEnabled = plugin.getConfig().getBoolean("cratePreview.enabled", false);
        // ORBIT and DEFAULT are passed to the parsers as fallbacks in place of the config strings.
        this.defaultStyle = RevealStyle.parse(plugin.getConfig().getString("crateReveal.defaultStyle"), RevealStyle.ORBIT);
        this.defaultTheme = RevealTheme.parse(plugin.getConfig().getString("crateReveal.defaultTheme"), RevealTheme.DEFAULT);

        // When messages exists, its title is used without a has() check; the built-in title is
        // used only when messages is null.
        Component title = (messages != null)
            ? Text.mm(messages.raw("gui.settings.title"))
            : Text.mm("<gold><bold>Kits & Crates+</bold></gold>");

        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType() == Material.AIR) return;

        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;

        String ctl = meta.getPersistentDataContainer().get(keyCtl, PersistentDataType.STRING);
        // Items without a control tag, such as the filler panes, are ignored.
        if (ctl == null) return;

        switch (ctl) {
            case "reveal" -> {
                // Only the field changes here; the config keeps its old value until Save.
                revealEnabled = !revealEnabled;
                if (messages != null) {
                    messages.send(p, "gui.settings.changedRevealEnabled",
                        Messages.ph("value", revealEnabled ? "ON" : "OFF"));
                }
                redraw();
            }
            case "flash" -> {
                flashEnabled = !flashEnabled;
                if (messages != null) {
                    messages.send(p, "gui.settings.changedFlashEnabled",
                        Messages.ph("value", flashEnabled ? "ON" : "OFF"));
                }
                redraw();
            }
            case "preview" -> {
                previewEnabled = !previewEnabled;
                // Preview and MiniMessage fall back to a built-in chat line when their message key
                // is missing, while reveal and flash send only through messages.
                if (messages != null && messages.has("gui.settings.changedPreviewEnabled")) {
                    messages.send(p, "gui.settings.changedPreviewEnabled",
                        Messages.ph("value", previewEnabled ? "ON" : "OFF"));
                } else {
                    BukkitCompat.sendMessage(p, Text.mm("<green>Crate preview: <white>" + (previewEnabled ? "ON" : "OFF") + "</white>"));
                }
                redraw();
            }
            case "minimessage" -> {
                miniMessageEnabled = !miniMessageEnabled;
                if (messages != null && messages.has("gui.settings.changedMiniMessageEnabled")) {
                    messages.send(p, "gui.settings.changedMiniMessageEnabled",
                        Messages.ph("value", miniMessageEnabled ? "ON" : "OFF"));
                } else {
                    BukkitCompat.sendMessage(p, Text.mm("<green>MiniMessage formatting: <white>" + (miniMessageEnabled ? "ON" : "OFF (legacy fallback)") + "</white>"));
                }
                redraw();
            }
            case "style" -> {
                // Pick the default style and theme with the reveal effect picker.
                RevealEffectPickerGui picker = new RevealEffectPickerGui(plugin, messages, new RevealEffect(defaultStyle, defaultTheme), picked -> {
                    if (picked == null) return;
                    defaultStyle = picked.style();
                    defaultTheme = picked.theme();
                    if (messages != null) {
                        messages.send(p, "gui.settings.changedDefaultStyle",
                            Messages.ph("style", defaultStyle.name() + "_" + defaultTheme.name()));
                    }
                    // The redraw only refreshes the button label; the new style is still unsaved.
                    redraw();
                });
                // This instance keeps its fields while the picker is open, which is why the
                // callback can update it.
                guiManager.push(p, picker);
            }
            case "themes" -> {
                guiManager.push(p, new MenuThemePacksGui(plugin, messages));
            }
            case "save" -> {
                // All six values are set in memory first, and then saveConfig() writes them to
                // disk in one step.
                plugin.getConfig().set("crateReveal.enabled", revealEnabled);
                plugin.getConfig().set("textFormatting.miniMessageEnabled", miniMessageEnabled);
                plugin.getConfig().set("crateReveal.flashEffect.enabled", flashEnabled);
                plugin.getConfig().set("cratePreview.enabled", previewEnabled);
                plugin.getConfig().set("crateReveal.defaultStyle", defaultStyle.name());
                plugin.getConfig().set("crateReveal.defaultTheme", defaultTheme.name());
                plugin.saveConfig();

                // configureFromConfig receives the config object that now holds the new values.
                // Messages are reloaded after that and before the confirmation is sent.
                Text.configureFromConfig(plugin.getConfig());
                if (messages != null) messages.reload();
                if (messages != null) messages.send(p, "gui.settings.saved");
            }
            case "close" -> p.closeInventory();
            default -> {
            }
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
    }

    @Override
    public void shutdown() {
    }

    private void redraw() {
        // Every redraw rebuilds all slots from the fields, so each label always matches the
        // current unsaved state.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler());

        inv.setItem(BTN_REVEAL_ENABLED,
            toggle(Material.ENDER_EYE, titleOrFallback("gui.settings.revealEnabled", "<yellow>Item reveal"), revealEnabled, "reveal"));

        inv.setItem(BTN_MINIMESSAGE_ENABLED,
            toggle(Material.WRITABLE_BOOK, titleOrFallback("gui.settings.miniMessage", "<yellow>MiniMessage Formatting"), miniMessageEnabled, "minimessage"));

        inv.setItem(BTN_FLASH_ENABLED,
            toggle(Material.GLOW_INK_SAC, titleOrFallback("gui.settings.flashEnabled", "<yellow>Flash effect"), flashEnabled, "flash"));

        inv.setItem(BTN_PREVIEW_ENABLED,
            toggle(Material.ENDER_CHEST, titleOrFallback("gui.settings.previewEnabled", "<yellow>Crate Preview"), previewEnabled, "preview"));

        ItemStack style = new ItemStack(Material.RECOVERY_COMPASS);
        ItemMeta meta = style.getItemMeta();
        if (meta != null) {
            // With messages present, the label shows style and theme joined by an underscore; the
            // fallback label shows only the style name.
            String name = (messages != null)
                ? messages.raw("gui.settings.defaultStyle", Messages.ph("style", defaultStyle.name() + "_" + defaultTheme.name()))
                : "<yellow>Default style: <white>" + defaultStyle.name();
            BukkitCompat.setDisplayName(meta, Text.mm(name));

            List<Component> lore = new ArrayList<>();
            lore.add(Text.mm("<gray>Click to select a preset effect.</gray>"));
            BukkitCompat.setLore(meta, lore);
            meta.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, "style");
            style.setItemMeta(meta);
        }
        inv.setItem(BTN_DEFAULT_STYLE, style);

        ItemStack themesBtn = new ItemStack(Material.BOOKSHELF);
        ItemMeta tm = themesBtn.getItemMeta();
        if (tm != null) {
            String name = titleOrFallback("gui.settings.menuThemes", "<yellow>Menu Themes");
            BukkitCompat.setDisplayName(tm, Text.mm(name));
            List<Component> lore = new ArrayList<>();
            // The lore comes from the message list when that key exists, and otherwise from a
            // single built-in line.
            if (messages != null && messages.has("gui.settings.menuThemesLore")) {
                for (String line : messages.rawList("gui.settings.menuThemesLore", Messages.ph())) {
                    lore.add(Text.mm(line));
                }
            } else {
                lore.add(Text.mm("<gray>Apply a preset /kits theme.</gray>"));
            }
            BukkitCompat.setLore(tm, lore);
            tm.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, "themes");
            themesBtn.setItemMeta(tm);
        }
        inv.setItem(BTN_MENU_THEMES, themesBtn);

        inv.setItem(BTN_SAVE, button(Material.LIME_DYE, titleOrFallback("gui.settings.save", "<green><bold>Save</bold></green>"), "save"));
        inv.setItem(BTN_CLOSE, button(Material.BARRIER, titleOrFallback("gui.settings.close", "<red><bold>Close</bold></red>"), "close"));
    }

    /**
     * Returns the fallback when messages is null, when the key is missing, or when its value is
     * null or blank.
     */
    private String titleOrFallback(String path, String fallback) {
        if (messages == null) return fallback;
        if (messages.has(path)) {
            // Fall back when the message is missing or blank.
            String raw = messages.raw(path);
            return (raw == null || raw.isBlank()) ? fallback : raw;
        }
        return fallback;
    }

    private ItemStack filler() {
        ItemStack it = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            BukkitCompat.setDisplayName(m, Component.empty());
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack toggle(Material mat, String titleRaw, boolean on, String ctl) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // With "<yellow>Item reveal" and on = true, the name reads "Item reveal [ON]", with ON
            // in green and the brackets in dark gray.
            BukkitCompat.setDisplayName(m, Text.mm(titleRaw + " <dark_gray>[" + (on ? "<green>ON" : "<red>OFF") + "<dark_gray>]</dark_gray>"));
            List<Component> lore = new ArrayList<>();
            lore.add(Text.mm("<gray>Click to toggle.</gray>"));
            BukkitCompat.setLore(m, lore);
            m.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, ctl);
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack button(Material mat, String titleRaw, String ctl) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            BukkitCompat.setDisplayName(m, Text.mm(titleRaw));
            m.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, ctl);
            it.setItemMeta(m);
        }
        return it;
    }

    /**
     * Steps one position through RevealStyle.values() and wraps around at both ends. If cur is not
     * found, counting starts from index 0.
     */
    private static RevealStyle cycle(RevealStyle cur, boolean forward) {
        RevealStyle[] vals = RevealStyle.values();
        int idx = 0;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == cur) {
                idx = i;
                break;
            }
        }
        int d = forward ? 1 : -1;
        // Java's % keeps the sign of its left operand. With 4 values, going back from index 0
        // gives -1 % 4 = -1, which the next line turns into 3. Going forward from index 3 gives 4
        // % 4 = 0.
        int ni = (idx + d) % vals.length;
        if (ni < 0) ni += vals.length;
        return vals[ni];
    }
}
