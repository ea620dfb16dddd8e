/*
 * Builds a 27-slot chest menu for setting up the chat message sent when a kit is granted. The
 * player can turn it on or off, turn the prefix on or off, reset it to the default, or type custom
 * text in chat. Each click reads and writes the kit's settings in KitMenuStore by kitId, runs
 * onChanged, and then redraw rebuilds every slot from the stored state. Editing closes the menu
 * through GuiManager.closeForPrompt and hands chat input to a PromptSession; reopenTop brings the
 * menu back once the text is saved or the prompt is cancelled. When messages is null, built-in
 * MiniMessage strings are sent instead of configured keys.
 */
package com.priveza.kits.gui.kits;

import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.kits.KitMenuStore;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.prompts.PromptSession;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class KitReceiveMessageGui implements ManagedGui {
    /**
     * Three rows of nine. The button constants are raw slot indices: 4 is top-middle, 10/12/14/16
     * are spread across the middle row, and 22 is bottom-middle.
     */
    private static final int SIZE = 27;

    private static final int BTN_INFO = 4;
    private static final int BTN_ENABLED = 10;
    private static final int BTN_EDIT = 12;
    private static final int BTN_RESET = 14;
    private static final int BTN_PREFIX = 16;
    private static final int BTN_BACK = 22;

    private final Plugin plugin;
    private final Messages messages;
    private final GuiManager guiManager;
    private final ChatPromptService prompts;
    private final KitMenuStore menuStore;

    private final String kitId;
    private final Runnable onChanged;
    private final Inventory inv;

    public KitReceiveMessageGui(
            Plugin plugin,
            Messages messages,
            GuiManager guiManager,
            ChatPromptService prompts,
            KitMenuStore menuStore,
            String kitId,
            Runnable onChanged) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiManager = guiManager;
        this.prompts = prompts;
        this.menuStore = menuStore;
        this.kitId = kitId;
        // A null callback is replaced with a no-op, so every later call can run onChanged without
        // a null check.
        this.onChanged = onChanged == null ? () -> {} : onChanged;

        Component title = messages != null
                ? messages.formatNoPrefix("gui.kitReceiveMessage.title", Messages.ph("id", kitId))
                : Text.mm("<gold><bold>Kit Receive Message</bold></gold> <gray>" + kitId + "</gray>");
        // The inventory has no holder. redraw must come after this assignment because it writes
        // straight into inv.
        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Clicks in the player's own inventory return here before the cancel below; only clicks in
        // this menu are cancelled.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(inv)) return;
        e.setCancelled(true);

        // Because the clicked inventory is this menu, the raw slot equals the menu index that the
        // button constants use.
        int slot = e.getRawSlot();
        if (slot == BTN_BACK) {
            // Back only closes the menu; onClose then runs onChanged.
            player.closeInventory();
            return;
        }
        if (slot == BTN_ENABLED) {
            // An unset value reads as true, so the first click on a kit that has never been
            // configured turns the message off (true becomes false).
            boolean next = !menuStore.receiveMessageEnabled(kitId, true);
            menuStore.setReceiveMessageEnabled(kitId, next);
            onChanged.run();
            if (messages != null) {
                messages.send(player, "gui.kitReceiveMessage.enabledSet", Messages.ph("value", next ? "enabled" : "disabled"));
            } else {
                BukkitCompat.sendMessage(player, Text.mm("<green>Kit receive message <white>" + (next ? "enabled" : "disabled") + "</white>."));
            }
            redraw();
            return;
        }
        if (slot == BTN_PREFIX) {
            // Uses the same default of true as the enabled toggle, so the first click turns the
            // prefix off.
            boolean next = !menuStore.receiveMessageUsePrefix(kitId, true);
            menuStore.setReceiveMessageUsePrefix(kitId, next);
            onChanged.run();
            if (messages != null) {
                messages.send(player, "gui.kitReceiveMessage.prefixSet", Messages.ph("value", next ? "enabled" : "disabled"));
            } else {
                BukkitCompat.sendMessage(player, Text.mm("<green>Kit receive prefix <white>" + (next ? "enabled" : "disabled") + "</white>."));
            }
            redraw();
            return;
        }
        if (slot == BTN_RESET) {
            // Reset also forces the message back on, as the button's lore says; the prefix setting
            // is left as it is.
            menuStore.clearReceiveMessage(kitId);
            menuStore.setReceiveMessageEnabled(kitId, true);
            onChanged.run();
            if (messages != null) {
                messages.send(player, "gui.kitReceiveMessage.customCleared", Messages.ph("id", kitId));
            } else {
                BukkitCompat.sendMessage(player, Text.mm("<green>Receive message reset to default for <white>" + kitId + "</white>."));
            }
            redraw();
            return;
        }
        if (slot == BTN_EDIT) {
            startCustomMessagePrompt(player);
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // A drag counts when this menu is the view's top inventory, so any drag while the menu is
        // open is cancelled.
        if (e.getInventory() != null && e.getInventory().equals(inv)) {
            e.setCancelled(true);
        }
    }

    @Override
    public void onClose(Player player, InventoryCloseEvent e) {
        // This runs on every close, including the Back button, whether or not anything changed.
        // GuiManager does not call it for the close that opens the chat prompt.
        onChanged.run();
    }

    @Override
    public void shutdown() {
    }

    private void redraw() {
        // Every slot is cleared and filled with a blank-named pane first; the buttons set
        // afterwards overwrite their own slots.
        inv.clear();

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            BukkitCompat.setDisplayName(fillerMeta, Text.mm(" "));
            filler.setItemMeta(fillerMeta);
        }
        for (int i = 0; i < SIZE; i++) inv.setItem(i, filler);

        // Reads with the same default of true as the click handlers, so the icons show the state
        // that a toggle would flip.
        boolean enabled = menuStore.receiveMessageEnabled(kitId, true);
        boolean includePrefix = menuStore.receiveMessageUsePrefix(kitId, true);
        String custom = menuStore.getReceiveMessage(kitId);
        // Blank saved text counts as no custom text, so the mode shows Default.
        boolean customMode = custom != null && !custom.isBlank();

        // Disabled takes priority: a saved custom text still shows Disabled while the message is
        // off.
        String mode = !enabled ? "<red>Disabled</red>" : (customMode ? "<aqua>Custom</aqua>" : "<green>Default</green>");
        String prefix = includePrefix ? "<green>Enabled</green>" : "<gray>Disabled</gray>";

        List<String> infoLore = new ArrayList<>();
        infoLore.add("<gray>Current mode: " + mode);
        infoLore.add("<gray>Prefix: " + prefix);
        infoLore.add("<gray>Preview:");
        // The preview lines follow the three header lines in the info item's lore.
        infoLore.addAll(previewLore(enabled, custom));
        inv.setItem(BTN_INFO, marker(Material.PAPER, "<gold>Receive Message Overview", infoLore.toArray(new String[0])));

        inv.setItem(BTN_ENABLED, marker(
                enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "<yellow>Send Receive Message",
                "<gray>Current: " + mode,
                "<yellow>Click</yellow><gray> to toggle on or off"
        ));

        inv.setItem(BTN_EDIT, marker(
                Material.WRITABLE_BOOK,
                "<yellow>Custom Message",
                customMode ? "<gray>Current: <aqua>Custom text saved</aqua>" : "<gray>Current: <green>Using default</green>",
                "<yellow>Click</yellow><gray> to edit in chat",
                "<dark_gray>MiniMessage and & codes supported",
                "<dark_gray>Use %id%, %kit_name%, %player%, %uuid%"
        ));

        inv.setItem(BTN_RESET, marker(
                Material.LAVA_BUCKET,
                "<yellow>Use Default Message",
                "<gray>Clears any custom message and",
                "<gray>re-enables the standard receive message",
                "<yellow>Click</yellow><gray> to reset"
        ));

        inv.setItem(BTN_PREFIX, marker(
                includePrefix ? Material.NAME_TAG : Material.PAPER,
                "<yellow>Include Kits+ Prefix",
                "<gray>Current: " + prefix,
                "<gray>This also controls the hover + click prefix",
                "<yellow>Click</yellow><gray> to toggle"
        ));

        inv.setItem(BTN_BACK, marker(Material.BARRIER, "<red>Back"));
    }

    private void startCustomMessagePrompt(Player player) {
        // Editing is refused without a prompt service or GUI manager; if messages is also null,
        // the player sees nothing.
        if (prompts == null || guiManager == null) {
            if (messages != null) {
                messages.send(player, "gui.promptsUnavailable");
            }
            return;
        }
        // The menu is closed for the prompt before the session begins, so the player can type in
        // chat.
        guiManager.closeForPrompt(player);
        prompts.begin(player, new PromptSession() {
            @Override
            public void onStart(Player p) {
                if (messages != null) {
                    messages.send(p, "gui.kitReceiveMessage.prompt");
                } else {
                    BukkitCompat.sendMessage(p, Text.mm("<gray>Type a custom receive message. Use <white>default</white> to use the normal message again. Type <white>cancel</white> to abort."));
                }
            }

            @Override
            public boolean onChat(Player p, String message) {
                // Null input is treated as empty, and input is trimmed. An empty string matches no
                // keyword, so it is saved as custom text; redraw then treats that blank text as
                // Default.
                String raw = message == null ? "" : message.trim();
                // These keywords revert to the default receive message
                if (raw.equalsIgnoreCase("default")
                        || raw.equalsIgnoreCase("none")
                        || raw.equalsIgnoreCase("clear")
                        || raw.equalsIgnoreCase("reset")) {
                    menuStore.clearReceiveMessage(kitId);
                    menuStore.setReceiveMessageEnabled(kitId, true);
                    if (messages != null) {
                        messages.send(p, "gui.kitReceiveMessage.customCleared", Messages.ph("id", kitId));
                    }
                } else {
                    // Any other text is stored as typed, after trimming, and the message is turned
                    // back on even if it was off.
                    menuStore.setReceiveMessage(kitId, raw);
                    menuStore.setReceiveMessageEnabled(kitId, true);
                    if (messages != null) {
                        messages.send(p, "gui.kitReceiveMessage.customSet", Messages.ph("id", kitId));
                    }
                }
                // The inventory object still exists after the close, so it is redrawn with the new
                // state before reopenTop shows it again.
                onChanged.run();
                redraw();
                guiManager.reopenTop(p);
                return true;
            }

            @Override
            public void onCancel(Player p) {
                // Cancelling changes nothing in the store and only reopens the menu.
                if (messages != null) {
                    messages.send(p, "gui.kitSettings.cancelled");
                }
                guiManager.reopenTop(p);
            }
        });
    }

    /**
     * Returns the lore lines for the info item. Disabled gives one fixed line; otherwise the
     * custom text, the configured default, or a built-in line is split on newlines.
     */
    private List<String> previewLore(boolean enabled, String custom) {
        if (!enabled) {
            return List.of("<red>No chat message will be sent when this kit is granted.");
        }
        String previewRaw;
        if (custom != null && !custom.isBlank()) {
            previewRaw = messages != null ? messages.renderInline(custom, previewPlaceholders()) : custom;
        } else if (messages != null) {
            previewRaw = messages.raw("kit.received", previewPlaceholders());
        } else {
            previewRaw = "<green>You have received kit <white>" + kitId + "</white>.</green>";
        }
        // Show at most three preview lines, then a count of the rest
        String[] split = previewRaw.split("(?i)<newline>|\\n");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(3, split.length); i++) {
            // A blank part is skipped but still uses up one of the three places: "\n\nX\nY" shows
            // only X, then "...1 more line(s)".
            String line = split[i] == null ? "" : split[i].trim();
            if (!line.isBlank()) {
                out.add(line);
            }
        }
        if (split.length > 3) {
            out.add("<dark_gray>..." + (split.length - 3) + " more line(s)");
        }
        // Reached when none of the first three parts has text, for example when the custom text
        // renders to an empty string.
        if (out.isEmpty()) {
            out.add("<gray>(empty)");
        }
        return out;
    }

    /**
     * Example values fill the placeholders so the preview reads like a real grant; the kit name
     * falls back to the id when no name is stored.
     */
    private Map<String, String> previewPlaceholders() {
        String displayName = menuStore.getName(kitId);
        if (displayName == null || displayName.isBlank()) {
            displayName = kitId;
        }
        return Messages.ph(
                "id", kitId,
                "kit", kitId,
                "kit_id", kitId,
                "kit_name", displayName,
                "player", "PlayerName",
                "uuid", "00000000-0000-0000-0000-000000000000"
        );
    }

    /**
     * Builds a button item with its name and each lore line parsed through Text.mm. With no lore,
     * none is set; if the item has no meta, a plain unnamed item is returned.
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
}
