/*
 * Shows a paged 54-slot chest menu of preset reveal effects and passes the clicked one to a
 * callback; each preset pairs one motion with one theme. The constructor builds the preset list
 * once. redraw then fills slots 0–44 with the current page's icons and puts navigation buttons in
 * the bottom row. onClick turns the page and raw slot back into a list index. Navigation changes
 * only page, and current only decides which icon carries the Selected marker. Clicks and drags
 * inside the menu are cancelled, so icons cannot be taken out.
 */
package com.priveza.kits.gui.crates;

import com.priveza.kits.crates.RevealEffect;
import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.crates.RevealTheme;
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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class RevealEffectPickerGui implements ManagedGui {

    /**
     * Six rows of nine: slots 0–44 hold icons, and the bottom row holds the buttons at 45, 49 and
     * 53 with filler between them.
     */
    private static final int SIZE = 54;
    private static final int BTN_PREV = 45;
    private static final int BTN_CLOSE = 49;
    private static final int BTN_NEXT = 53;

    /**
     * Only these 20 motions are offered, though materialFor also maps styles left out here. Their
     * order sets each motion's position within a theme's run of icons.
     */
    private static final List<RevealStyle> PRESET_MOTIONS = List.of(
            RevealStyle.ORBIT,
            RevealStyle.DOUBLE_ORBIT,
            RevealStyle.HELIX,
            RevealStyle.FIGURE_EIGHT,
            RevealStyle.HEART,

            RevealStyle.FRONT_LINE,
            RevealStyle.FRONT_POP,
            RevealStyle.FRONT_FLY_IN,
            RevealStyle.FRONT_SHOWCASE,

            RevealStyle.POP_UP,
            RevealStyle.GROUND_BREAK,
            RevealStyle.EARTH_SHATTER,

            RevealStyle.RAIN_DOWN,
            RevealStyle.UPDRAFT,
            RevealStyle.VERTICAL_STACK_DROP,

            RevealStyle.HALO,
            RevealStyle.CROWN_RING,
            RevealStyle.PULSE_RING,

            RevealStyle.EXPLOSION_OUT_IN,
            RevealStyle.SIDE_SWARM
    );

    /**
     * 16 themes crossed with the 20 motions give 320 effects, which is 8 pages of 45.
     */
    private static final List<RevealTheme> PRESET_THEMES = List.of(
            RevealTheme.DEFAULT,
            RevealTheme.FIRE,
            RevealTheme.ICE,
            RevealTheme.VOID,
            RevealTheme.ELECTRIC,
            RevealTheme.HOLY,
            RevealTheme.NATURE,
            RevealTheme.AMETHYST,
            RevealTheme.BLOOD,
            RevealTheme.WATER,
            RevealTheme.TECH,
            RevealTheme.NEON,
            RevealTheme.COSMIC,
            RevealTheme.TOXIC,
            RevealTheme.SHADOW,
            RevealTheme.GOLD
    );

    private final Plugin plugin;
    private final Messages messages;
    private final Consumer<RevealEffect> onPick;
    private final List<RevealEffect> effects;

    /**
     * Starts as the effect passed in, and onClick replaces it with the picked effect before
     * closing.
     */
    private RevealEffect current;
    private int page = 0;

    private final Inventory inv;

    /**
     * A null effect falls back to the ORBIT motion with the DEFAULT theme, via the other
     * constructor.
     */
    public RevealEffectPickerGui(Plugin plugin, Messages messages, RevealEffect current, Consumer<RevealEffect> onPick) {
        this(plugin, messages,
                current == null ? RevealStyle.ORBIT : current.style(),
                current == null ? RevealTheme.DEFAULT : current.theme(),
                onPick
        );
    }

    public RevealEffectPickerGui(Plugin plugin,
                                 Messages messages,
                                 RevealStyle currentStyle,
                                 RevealTheme currentTheme,
                                 Consumer<RevealEffect> onPick) {
        this.plugin = plugin;
        this.messages = messages;
        this.onPick = onPick;
        // Each part defaults on its own, so a null style with a given theme keeps that theme.
        this.current = new RevealEffect(
                currentStyle == null ? RevealStyle.ORBIT : currentStyle,
                currentTheme == null ? RevealTheme.DEFAULT : currentTheme
        );

        this.effects = buildPresets();

        Component title = (messages != null)
                ? messages.formatNoPrefix("gui.revealEffectPicker.title")
                : Text.mm("<gold><bold>Reveal Effect</bold></gold>");

        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        // redraw reads effects and writes into inv, so both must be assigned before this call.
        redraw();
    }

    @Override public Inventory inventory() { return inv; }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Non-player clickers and clicks in the player's own inventory return before cancelling,
        // so those clicks are left alone.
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

        // Example: page 1, slot 3 gives index 48, which is theme 48 / 20 = 2 (ICE) and motion 48 %
        // 20 = 8 (FRONT_SHOWCASE). On the last page, filler slots beyond index 319 fail the bounds
        // check.
        int idx = page * 45 + raw;
        if (idx < 0 || idx >= effects.size()) return;

        RevealEffect eff = effects.get(idx);
        if (eff == null) return;

        current = eff;
        // current is set and the pick is reported before closing. Any exception from the callback
        // is logged and the inventory still closes.
        if (onPick != null) {
            try {
                onPick.accept(eff);
            } catch (Throwable t) {
                plugin.getLogger().warning("[KitsCratesPlus] Failed to apply reveal effect: " + eff);
                t.printStackTrace();
            }
        }
        p.closeInventory();
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // getInventory is the view's top inventory, so any drag while this menu is open is
        // cancelled, even one confined to the player's own slots.
        if (e.getInventory() == null || !e.getInventory().equals(inv)) return;
        e.setCancelled(true);
    }

    @Override public void onClose(Player p, InventoryCloseEvent e) {}
    @Override public void shutdown() {}

    /**
     * Themes are the outer loop, so the list is grouped by theme and index = themeIndex * 20 +
     * motionIndex.
     */
    private static List<RevealEffect> buildPresets() {
        ArrayList<RevealEffect> out = new ArrayList<>();
        for (RevealTheme theme : PRESET_THEMES) {
            for (RevealStyle style : PRESET_MOTIONS) {
                out.add(new RevealEffect(style, theme));
            }
        }
        return out;
    }

    /**
     * For 320 effects, (320 - 1) / 45 = 7, so pages run 0 to 7 and the buttons read 1/8 through
     * 8/8.
     */
    private int maxPage() {
        return Math.max(0, (effects.size() - 1) / 45);
    }

    private void redraw() {
        // Every slot first gets a pane with a blank name, and then icons and buttons overwrite
        // their slots. On a short last page the unused icon slots stay filler.
        inv.clear();

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            BukkitCompat.setDisplayName(fm, Text.mm(" "));
            filler.setItemMeta(fm);
        }
        for (int i = 0; i < SIZE; i++) inv.setItem(i, filler);

        // Page 7 covers indices 315–319, so only slots 0–4 get icons.
        int start = page * 45;
        int end = Math.min(effects.size(), start + 45);
        for (int i = start; i < end; i++) {
            RevealEffect eff = effects.get(i);
            if (eff == null) continue;
            inv.setItem(i - start, effectIcon(eff));
        }

        // Both arrows are always drawn. On the first or last page, onClick simply ignores the one
        // that cannot move.
        inv.setItem(BTN_PREV, button(Material.ARROW, "<yellow>Previous",
                "<gray>Page " + (page + 1) + "/" + (maxPage() + 1)
        ));
        inv.setItem(BTN_CLOSE, button(Material.BARRIER, "<red>Back"));
        inv.setItem(BTN_NEXT, button(Material.ARROW, "<yellow>Next",
                "<gray>Page " + (page + 1) + "/" + (maxPage() + 1)
        ));
    }

    private ItemStack effectIcon(RevealEffect eff) {
        // The item depends only on the motion, so all 16 themes of a motion share an icon and
        // differ in name and lore.
        Material mat = materialFor(eff.style());
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;

        String name = "<gold>" + eff.style().pretty() + "</gold> <dark_gray>•</dark_gray> " + eff.theme().labelMm();
        BukkitCompat.setDisplayName(meta, Text.mm(name));

        List<Component> lore = new ArrayList<>();
        lore.add(Text.mm("<gray>Click to select"));
        lore.add(Text.mm("<dark_gray>Motion: <gray>" + eff.style().pretty()));
        lore.add(Text.mm("<dark_gray>Theme: <gray>" + eff.theme().prettyPlain()));

        Particle a = eff.theme().trailParticleA();
        Particle b = eff.theme().trailParticleB();
        // The trail line appears only when the theme has a first particle, and a second one is
        // shown only beside it. Names are lowercased with underscores turned into dots, so
        // SOUL_FIRE_FLAME reads soul.fire.flame.
        if (a != null) {
            String t = a.name().toLowerCase(Locale.ROOT).replace('_', '.');
            if (b != null) t += " + " + b.name().toLowerCase(Locale.ROOT).replace('_', '.');
            lore.add(Text.mm("<dark_gray>Trail: <gray>" + t));
        }

        Sound sfx = eff.theme().spawnSound();
        if (sfx != null) {
            lore.add(Text.mm("<dark_gray>SFX: <gray>" + sfx.name().toLowerCase(Locale.ROOT).replace('_', '.')));
        }

        lore.add(Text.mm("<dark_gray>ID: " + eff.id()));

        // The check compares the parts rather than the object, so the freshly built preset that
        // matches current gets the marker.
        if (eff.style() == current.style() && eff.theme() == current.theme()) {
            lore.add(Text.mm(""));
            lore.add(Text.mm("<green><bold>Selected</bold></green>"));
        }

        BukkitCompat.setLore(meta, lore);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * A switch expression over the enum must cover every constant, so a new RevealStyle needs a
     * case here even if it is not offered in PRESET_MOTIONS.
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
