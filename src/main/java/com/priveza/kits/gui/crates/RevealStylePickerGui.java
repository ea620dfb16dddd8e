/*
 * Shows a paged 54-slot chest menu of every RevealStyle constant and passes the clicked style to a
 * callback. The constructor copies all enum values in declaration order. redraw then lays the
 * page's icons in slots 0–44 and navigation buttons in the bottom row, and onClick maps the page
 * and raw slot back to a list index. The style equal to current is marked Selected in its lore.
 * Clicks and drags in the menu are cancelled.
 */
package com.priveza.kits.gui.crates;

import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.gui.ManagedGui;
import com.priveza.kits.util.BukkitCompat;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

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

public final class RevealStylePickerGui implements ManagedGui {

    /**
     * Slots 0–44 hold styles; slots 45, 49 and 53 are Previous, Back and Next.
     */
    private static final int SIZE = 54;
    private static final int BTN_PREV = 45;
    private static final int BTN_CLOSE = 49;
    private static final int BTN_NEXT = 53;

    private final Plugin plugin;
    private final Messages messages;
    private final Consumer<RevealStyle> onPick;
    private final List<RevealStyle> styles;

    private RevealStyle current;
    private int page = 0;

    private Inventory inv;

    public RevealStylePickerGui(Plugin plugin, Messages messages, RevealStyle current, Consumer<RevealStyle> onPick) {
        this.plugin = plugin;
        this.messages = messages;
        // A null starting style is shown with ORBIT marked as selected.
        this.current = current == null ? RevealStyle.ORBIT : current;
        this.onPick = onPick;
        // Every constant is listed, including those the effect picker's preset list leaves out, in
        // enum declaration order.
        this.styles = new ArrayList<>(List.of(RevealStyle.values()));

        Component title = (messages != null)
                ? messages.formatNoPrefix("gui.revealStylePicker.title")
                : Text.mm("<gold><bold>Reveal Style</bold></gold>");

        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        redraw();
    }

    @Override public Inventory inventory() { return inv; }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Non-player clickers and clicks in the player's own inventory return before cancelling.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(inv)) return;

        e.setCancelled(true);
        int raw = e.getRawSlot();

        if (raw == BTN_CLOSE) { p.closeInventory(); return; }

        if (raw == BTN_PREV) {
            if (page > 0) { page--; redraw(); }
            return;
        }
        if (raw == BTN_NEXT) {
            if (page < maxPage()) { page++; redraw(); }
            return;
        }

        // Bottom-row filler slots 46–48 and 50–52 end here and do nothing.
        if (raw < 0 || raw >= 45) return;

        // Example: page 0, slot 5 gives index 5, the sixth constant in declaration order. Slots
        // beyond the last style fail the bounds check.
        int idx = page * 45 + raw;
        if (idx < 0 || idx >= styles.size()) return;

        RevealStyle s = styles.get(idx);
        if (s == null) return;

        this.current = s;
        // The callback runs before closing. Any exception it throws is logged and the inventory
        // still closes.
        if (onPick != null) {
            try {
                onPick.accept(s);
            } catch (Throwable t) {
                plugin.getLogger().warning("[KitsCratesPlus] Failed to apply reveal style: " + s);
                t.printStackTrace();
            }
        }
        p.closeInventory();
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // getInventory is the view's top inventory, so any drag while this menu is open is
        // cancelled.
        if (e.getInventory() == null || !e.getInventory().equals(inv)) return;
        e.setCancelled(true);
    }

    @Override public void onClose(Player p, InventoryCloseEvent e) {}
    @Override public void shutdown() {}

    /**
     * materialFor names 33 constants, so (33 - 1) / 45 = 0. That leaves one page, and both arrows
     * are ignored.
     */
    private int maxPage() {
        return Math.max(0, (styles.size() - 1) / 45);
    }

    private void redraw() {
        // Every slot first gets a blank-named pane, so icon slots past the last style stay filler.
        inv.clear();

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            BukkitCompat.setDisplayName(fm, Text.mm(" "));
            filler.setItemMeta(fm);
        }
        for (int i = 0; i < SIZE; i++) inv.setItem(i, filler);

        int start = page * 45;
        int end = Math.min(styles.size(), start + 45);
        for (int i = start; i < end; i++) {
            RevealStyle s = styles.get(i);
            if (s == null) continue;
            inv.setItem(i - start, styleIcon(s));
        }

        // Both arrows are drawn even when there is only one page; onClick guards the page bounds.
        inv.setItem(BTN_PREV, button(Material.ARROW, "<yellow>Previous",
                "<gray>Page " + (page + 1) + "/" + (maxPage() + 1)
        ));
        inv.setItem(BTN_CLOSE, button(Material.BARRIER, "<red>Back"));
        inv.setItem(BTN_NEXT, button(Material.ARROW, "<yellow>Next",
                "<gray>Page " + (page + 1) + "/" + (maxPage() + 1)
        ));
    }

    private ItemStack styleIcon(RevealStyle style) {
        Material mat = materialFor(style);
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;

        BukkitCompat.setDisplayName(meta, Text.mm("<gold>" + style.pretty() + "</gold>"));

        List<Component> lore = new ArrayList<>();
        lore.add(Text.mm("<gray>Click to select"));
        // The ID is the lowercased constant name, so FRONT_FLY_IN shows as front_fly_in.
        lore.add(Text.mm("<dark_gray>ID: " + style.name().toLowerCase(Locale.ROOT)));

        // The marker is decided only when icons are drawn, and the menu closes right after a pick.
        if (style == current) {
            lore.add(Text.mm(""));
            lore.add(Text.mm("<green><bold>Selected</bold></green>"));
        }

        BukkitCompat.setLore(meta, lore);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * styles holds every constant and a switch expression over an enum must be exhaustive, so
     * adding a RevealStyle without a case here will not compile.
     */
    private Material materialFor(RevealStyle s) {
        return switch (s) {
            case ORBIT, ORBIT_REVERSE, DOUBLE_ORBIT -> Material.ENDER_EYE;
            case HELIX, HELIX_REVERSE -> Material.PHANTOM_MEMBRANE;
            case FIGURE_EIGHT, FIGURE_EIGHT_VERTICAL -> Material.AMETHYST_SHARD;
            case HEART -> Material.POPPY;
            case PULSE_RING, SCALE_PULSE -> Material.CLOCK;
            case HALO -> Material.END_CRYSTAL;
            case CROWN_RING -> Material.GOLDEN_HELMET;
            case SATELLITES -> Material.END_ROD;

            case FRONT_LINE -> Material.ARROW;
            case FRONT_POP -> Material.FIRE_CHARGE;
            case FRONT_FLY_IN -> Material.ELYTRA;
            case FRONT_SHOWCASE -> Material.ITEM_FRAME;

            case POP_UP -> Material.SLIME_BALL;
            case GROUND_BREAK -> Material.DIRT;
            case GROUND_ERUPT -> Material.MAGMA_BLOCK;
            case EARTH_SHATTER -> Material.DEEPSLATE;

            case RAIN_DOWN -> Material.WATER_BUCKET;
            case UPDRAFT -> Material.FEATHER;
            case VERTICAL_STACK_DROP -> Material.SCAFFOLDING;
            case STACK_SPIN -> Material.IRON_BARS;

            case SPIRAL_IN, SPIRAL_OUT, VORTEX_IN -> Material.ENDER_PEARL;
            case BURST -> Material.FIREWORK_ROCKET;
            case EXPLOSION_OUT_IN -> Material.TNT;
            case PENDULUM -> Material.TRIPWIRE_HOOK;
            case CROSS_LOCK -> Material.CROSSBOW;
            case SIDE_SWARM -> Material.TRIDENT;
        };
    }

    /**
     * Lore is set only when at least one line is given; the Back button passes none.
     */
    private ItemStack button(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;
        BukkitCompat.setDisplayName(meta, Text.mm(name));
        if (lore != null && lore.length > 0) {
            BukkitCompat.setLore(meta, Arrays.stream(lore).map(Text::mm).toList());
        }
        it.setItemMeta(meta);
        return it;
    }
}
