/*
 * Shows a six-row chest GUI where a player picks either a raw particle name from a supplied list
 * or one of the built-in presets, adjusts a count and (for presets) a duration, and hands the
 * result to a callback as a LootAction. Every item is tagged in its persistent data container:
 * list entries carry their selection string under keySel, bottom-row buttons carry a control id
 * under keyCtl, and onClick routes by whichever tag is present. redraw repaints the whole
 * inventory for the current mode and page, while redrawControls repaints only the bottom row after
 * a value changes. Done sets the done flag before closing, so onClose skips onCancel; any other
 * close runs onCancel if one was given.
 */
package com.priveza.kits.gui.actions;

import com.priveza.kits.actions.LootAction;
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
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/*
  Unified Particle Picker GUI

  - Tabs: Library (browse the given particles) / Presets (built-in animated presets)
  - Library selection: picks a raw particle name
  - Preset selection: returns an internal preset key ("PRESET:<KEY>") + duration ticks
*/
public final class ParticlePickerGui implements ManagedGui {

    /**
     * Decides which list buildList produces and which list length maxPage pages over.
     */
    private enum Mode {
        LIBRARY,
        PRESETS
    }

    /**
     * Describes one built-in preset; its lore lines are markup strings that presetButton passes
     * through Text.mm.
     */
    private static final class Preset {
        final String id;
        final String name;
        final Material icon;
        final List<String> lore;

        Preset(String id, String name, Material icon, String... lore) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            // Null varargs become an empty list, so presetButton's isEmpty check simply leaves the
            // lore off.
            this.lore = lore == null ? List.of() : Arrays.asList(lore);
        }

        /**
         * The key is what gets stored under keySel and compared with selectedParticle; id "RING"
         * gives "PRESET:RING".
         */
        String key() {
            return "PRESET:" + id;
        }
    }

    /**
     * Six rows of nine slots: slots 0 to 44 hold the list, and slots 45 to 53 hold the nine
     * control buttons below.
     */
    private static final int SIZE = 54;

    /**
     * Page size for the list area; redraw and maxPage both slice by this value.
     */
    private static final int LIST_SLOTS = 45; // 5 rows
    private static final int BTN_TAB_LIBRARY = 45;
    private static final int BTN_TAB_PRESETS = 46;
    private static final int BTN_PREV = 47;
    private static final int BTN_NEXT = 48;
    private static final int BTN_COUNT = 49;
    private static final int BTN_DURATION = 50;
    private static final int BTN_CURRENT = 51;
    private static final int BTN_DONE = 52;
    private static final int BTN_CANCEL = 53;

    /**
     * The 22 presets fit in one 45-slot page, so in preset mode maxPage is 0 and Prev/Next stay on
     * page 0.
     */
    private static final List<Preset> PRESETS = List.of(
            new Preset("SPIRAL", "Spiral", Material.FIREWORK_ROCKET, "<gray>Animated spiral around player"),
            new Preset("RING", "Ring", Material.ENDER_PEARL, "<gray>Rotating ring"),
            new Preset("BURST", "Burst", Material.GUNPOWDER, "<gray>Quick burst / scatter"),
            new Preset("EXPLOSION", "Explosion", Material.TNT, "<gray>Explosion-style pop"),
            new Preset("PULSE", "Pulse", Material.HEART_OF_THE_SEA, "<gray>Pulsing aura"),
            new Preset("ORBIT", "Orbit", Material.ENDER_EYE, "<gray>Single orbiting tracer"),
            new Preset("HALO", "Halo", Material.GOLDEN_APPLE, "<gray>Halo above head"),
            new Preset("AURA", "Aura", Material.BEACON, "<gray>Soft rising aura"),
            new Preset("PORTAL_WAVE", "Portal Wave", Material.ENDER_CHEST, "<gray>Portal-like wave swirl"),
            new Preset("SOUL_CROWN", "Soul Crown", Material.SOUL_LANTERN, "<gray>Soul flame crown"),
            new Preset("SPARK_RAIN", "Spark Rain", Material.LIGHTNING_ROD, "<gray>Electric sparks raining down"),
            new Preset("FIGURE_EIGHT", "Figure Eight", Material.LEAD, "<gray>\u221e orbit around player"),
            new Preset("DOUBLE_RING", "Double Ring", safeMaterial("CHAIN", "TRIPWIRE_HOOK", "IRON_NUGGET"), "<gray>Two rings (low + high)"),
            new Preset("HELIX", "Helix", Material.BLAZE_ROD, "<gray>Twin-helix swirl"),
            new Preset("VORTEX", "Vortex", Material.NAUTILUS_SHELL, "<gray>Tightening spiral funnel"),
            new Preset("SHOCKWAVE", "Shockwave", Material.TARGET, "<gray>Expanding ground ring"),
            new Preset("COMET", "Comet", Material.FIRE_CHARGE, "<gray>Shoots forward with a trail"),
            new Preset("STARBURST", "Starburst", Material.NETHER_STAR, "<gray>Pulsing burst beat"),
            new Preset("WINGS", "Wings", Material.FEATHER, "<gray>Arcs left/right"),
            new Preset("DIAMOND_ORBIT", "Diamond Orbit", Material.DIAMOND, "<gray>Diamond path orbit"),
            new Preset("TRIANGLE_ORBIT", "Triangle Orbit", Material.PRISMARINE_SHARD, "<gray>Triangle path orbit"),
            new Preset("SQUARE_ORBIT", "Square Orbit", Material.QUARTZ, "<gray>Square path orbit")
        );

    /**
     * Tries the names in order and returns the first that matches a Material constant after
     * trimming and upper-casing. Null or blank names are skipped, and unknown names make valueOf
     * throw IllegalArgumentException, which moves on to the next name. STONE is the result when
     * nothing matches or no names are given. This lets the DOUBLE_RING icon resolve even when a
     * listed constant is absent from the running Material enum.
     */
    private static Material safeMaterial(String... names) {
        if (names == null || names.length == 0) return Material.STONE;
        for (String n : names) {
            if (n == null || n.isBlank()) continue;
            try {
                return Material.valueOf(n.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // try next
            }
        }
        return Material.STONE;
    }

    private final Plugin plugin;
    private final Messages messages;

    /**
     * Receives the finished LootAction on Done; a null consumer means Done just closes.
     */
    private final Consumer<LootAction> onSelect;
    private final Runnable onCancel;

    private final Inventory inv;
    /**
     * Both keys are namespaced to the plugin, and they tell selectable entries apart from control
     * buttons in onClick.
     */
    private final NamespacedKey keySel;
    private final NamespacedKey keyCtl;

    /**
     * Copied so later changes to the caller's list do not change the pages shown.
     */
    private final List<String> libraryParticles;

    private Mode mode = Mode.LIBRARY;
    /**
     * Zero-based page index, kept between 0 and maxPage() by the Prev/Next handlers and reset to 0
     * on each tab switch.
     */
    private int page = 0;
    /**
     * Read by onClose to decide whether the close counts as a cancel.
     */
    private boolean done = false;

    /**
     * Null means nothing has been chosen yet, and Done refuses to finish in that state.
     */
    private String selectedParticle;
    private int count;
    /**
     * Ticks a preset runs. The 40 default stays unless the constructor seeds a value or the
     * duration button changes it; either way it is kept within 5 to 1200.
     */
    private int presetDurationTicks = 40;

    // Defaults for raw particles (not meaningful for presets)
    private final double offsetX = 0.35;
    private final double offsetY = 0.35;
    private final double offsetZ = 0.35;
    /**
     * Sent as the extra value only for raw particles; for presets the extra slot carries the
     * duration instead.
     */
    private final double normalExtra = 0.02;

    public ParticlePickerGui(
            Plugin plugin,
            Messages messages,
            List<String> particles,
            String initialParticle,
            int initialCount,
            Consumer<LootAction> onSelect,
            Runnable onCancel
    ) {
        // Passes 0.02 as initialExtra. That value is only read when the initial particle is a
        // preset, and there it rounds to 0, leaving the duration at 40.
        this(plugin, messages, particles, initialParticle, initialCount, 0.02, onSelect, onCancel);
    }

    public ParticlePickerGui(
            Plugin plugin,
            Messages messages,
            List<String> particles,
            String initialParticle,
            int initialCount,
            double initialExtra,
            Consumer<LootAction> onSelect,
            Runnable onCancel
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.onSelect = onSelect;
        this.onCancel = onCancel;

        this.keySel = new NamespacedKey(plugin, "particle_sel");
        this.keyCtl = new NamespacedKey(plugin, "ctl");

        this.libraryParticles = particles == null ? List.of() : new ArrayList<>(particles);
        // A blank name is treated the same as no selection.
        this.selectedParticle = (initialParticle == null || initialParticle.isBlank()) ? null : initialParticle;
        // Out-of-range counts are pinned, e.g. 900 becomes 500 and -3 becomes 0.
        this.count = clampCount(initialCount);

        // If the initial selection is a preset, switch to Presets tab and seed duration.
        if (this.selectedParticle != null && this.selectedParticle.toUpperCase(Locale.ROOT).startsWith("PRESET:")) {
            this.mode = Mode.PRESETS;
            // Done stores a preset's duration in the extra field, so it is read back here as
            // ticks. 60.0 gives 60, 3 is raised to 5, and 5000 is capped at 1200. Zero or a
            // negative value leaves the default of 40.
            int dur = (int) Math.round(initialExtra);
            if (dur > 0) this.presetDurationTicks = Math.min(20 * 60, Math.max(5, dur));
        }

        Component title = messages != null
                ? Text.mm(messages.raw("gui.particlePicker.title"))
                : Text.mm("<gold><bold>Select Particle</bold></gold>");

        // Created once with no holder; every later redraw reuses this same inventory.
        this.inv = BukkitCompat.createInventory(null, SIZE, title);
        // Must run after inv is assigned; mode has already been set, so the first paint shows the
        // right tab.
        redraw();
    }

    @Override
    public Inventory inventory() {
        return inv;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        // Cancelled before any early return, so items cannot be taken or moved even when the click
        // is otherwise ignored.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }

        // Clicks on empty slots, and on items without meta, do nothing.
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null) {
            return;
        }
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) {
            return;
        }

        // Control buttons
        String ctl = meta.getPersistentDataContainer().get(keyCtl, PersistentDataType.STRING);
        // The control tag is checked first, so a button is never treated as a selection.
        if (ctl != null) {
            handleControlClick(p, ctl, e.getClick());
            return;
        }

        // Selection
        String sel = meta.getPersistentDataContainer().get(keySel, PersistentDataType.STRING);
        // Stores the tag string exactly as written on the clicked item. Only the bottom row is
        // repainted here, so the green highlight in the list changes at the next full redraw (tab
        // or page change).
        if (sel != null) {
            this.selectedParticle = sel;
            redrawControls();
            if (messages != null) {
                // The prefix test ignores case and the substring drops its fixed seven characters,
                // e.g. "PRESET:HELIX" is shown as "HELIX".
                if (this.selectedParticle.toUpperCase(Locale.ROOT).startsWith("PRESET:")) {
                    messages.send(
                            p,
                            "gui.particlePicker.selectedPreset",
                            Messages.ph(
                                    "preset",
                                    this.selectedParticle.substring("PRESET:".length()),
                                    "duration",
                                    String.valueOf(this.presetDurationTicks),
                                    "count",
                                    String.valueOf(this.count)
                            )
                    );
                } else {
                    messages.send(p, "gui.particlePicker.selected", Messages.ph("particle", this.selectedParticle));
                }
            }
        }
    }

    /**
     * Ids that match no case fall through without any change.
     */
    private void handleControlClick(Player p, String ctl, ClickType click) {
        switch (ctl) {
            case "tab_lib" -> {
                this.mode = Mode.LIBRARY;
                // Page is reset because the other tab's list may have fewer pages than the current
                // index.
                this.page = 0;
                redraw();
            }
            case "tab_presets" -> {
                this.mode = Mode.PRESETS;
                this.page = 0;
                redraw();
            }
            case "prev" -> {
                this.page = Math.max(0, this.page - 1);
                redraw();
            }
            case "next" -> {
                // With 100 library particles, maxPage is 99/45 = 2, so Next stops at the third
                // page.
                this.page = Math.min(maxPage(), this.page + 1);
                redraw();
            }
            case "count" -> {
                // Only RIGHT, SHIFT_RIGHT and SHIFT_LEFT have their own steps; left clicks and
                // every other click type subtract 1.
                int delta;
                if (click == ClickType.SHIFT_RIGHT) delta = 5;
                else if (click == ClickType.SHIFT_LEFT) delta = -5;
                else if (click == ClickType.RIGHT) delta = 1;
                else delta = -1;
                // At 498, Shift+Right gives 503, which is clamped to 500.
                this.count = clampCount(this.count + delta);
                redrawControls();
                if (messages != null) {
                    messages.send(p, "gui.particlePicker.changedCount", Messages.ph("value", String.valueOf(this.count)));
                }
            }
            case "duration" -> {
                // Only adjustable while a preset is selected.
                if (this.selectedParticle == null || !this.selectedParticle.toUpperCase(Locale.ROOT).startsWith("PRESET:")) {
                    if (messages != null) {
                        messages.send(p, "gui.particlePicker.durationOnlyPresets");
                    }
                    // Returns before redrawing, so the duration button is left as it was.
                    return;
                }

                int delta;
                if (click == ClickType.SHIFT_RIGHT) delta = 50;
                else if (click == ClickType.SHIFT_LEFT) delta = -50;
                else if (click == ClickType.RIGHT) delta = 10;
                else delta = -10;

                // At 40, Shift+Left gives -10, which is clamped to 5; at 1180, Shift+Right gives
                // 1230, which is clamped to 1200.
                this.presetDurationTicks = clampDuration(this.presetDurationTicks + delta);
                redrawControls();
                if (messages != null) {
                    messages.send(
                            p,
                            "gui.particlePicker.changedDuration",
                            Messages.ph("value", String.valueOf(this.presetDurationTicks))
                    );
                }
            }
            case "done" -> {
                if (this.selectedParticle == null) {
                    if (messages != null) messages.send(p, "gui.particlePicker.selectFirst");
                    return;
                }

                // Set before closeInventory so that, when the close event reaches onClose, the
                // flag already stops onCancel from running.
                this.done = true;
                if (onSelect != null) {
                    if (this.selectedParticle.toUpperCase(Locale.ROOT).startsWith("PRESET:")) {
                        // For presets the extra value carries the duration ticks.
                        onSelect.accept(LootAction.particle(this.selectedParticle, this.count, 0, 0, 0, this.presetDurationTicks));
                    } else {
                        // Raw particles get the fixed 0.35 spread on each axis and 0.02 extra,
                        // while presets get zero offsets and their duration as extra.
                        onSelect.accept(LootAction.particle(this.selectedParticle, this.count, offsetX, offsetY, offsetZ, normalExtra));
                    }
                }
                p.closeInventory();
            }
            case "cancel" -> {
                // Clearing the flag makes the following close run onCancel.
                this.done = false;
                p.closeInventory();
            }
        }
    }

    @Override
    public void onDrag(InventoryDragEvent e) {
        // Drags are cancelled in full, since no slot here accepts items.
        e.setCancelled(true);
    }

    @Override
    public void onClose(Player p, InventoryCloseEvent e) {
        if (!this.done && onCancel != null) {
            try {
                // Exceptions from the callback are swallowed so the close handling itself
                // completes.
                onCancel.run();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void shutdown() {
        // no-op
    }

    /**
     * Fills every slot with a nameless pane first, which clears entries left from the previous
     * page or tab. It then places the current page's slice of the list and finally overwrites the
     * bottom row with controls.
     */
    private void redraw() {
        // Fill with placeholder panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            BukkitCompat.setDisplayName(fm, Component.empty());
            filler.setItemMeta(fm);
        }
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // List items
        List<ItemStack> items = buildList();
        // Page 1 copies list items 45 to 89 into slots 0 to 44; a short last page leaves the rest
        // as filler.
        int start = page * LIST_SLOTS;
        int end = Math.min(items.size(), start + LIST_SLOTS);
        int slot = 0;
        for (int i = start; i < end; i++) {
            inv.setItem(slot++, items.get(i));
        }

        // Controls
        redrawControls();
    }

    /**
     * Rebuilds every button for the active tab on each redraw, and redraw keeps only the page
     * slice.
     */
    private List<ItemStack> buildList() {
        List<ItemStack> out = new ArrayList<>();
        if (mode == Mode.PRESETS) {
            for (Preset p : PRESETS) out.add(presetButton(p));
            return out;
        }

        // LIBRARY
        for (String particle : libraryParticles) {
            out.add(particleButton(particle));
        }
        return out;
    }

    /**
     * The active tab's button uses a lime pane and the inactive one a gray pane; the other buttons
     * look the same in both modes.
     */
    private void redrawControls() {
        // Tabs
        inv.setItem(BTN_TAB_LIBRARY, control(mode == Mode.LIBRARY ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE,
                "tab_lib", "gui.particlePicker.tabLibrary", "<green>Library"));
        inv.setItem(BTN_TAB_PRESETS, control(mode == Mode.PRESETS ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE,
                "tab_presets", "gui.particlePicker.tabPresets", "<aqua>Presets"));

        inv.setItem(BTN_PREV, control(Material.ARROW, "prev", "gui.picker.prev", "<yellow>Prev"));
        inv.setItem(BTN_NEXT, control(Material.ARROW, "next", "gui.picker.next", "<yellow>Next"));

        inv.setItem(BTN_COUNT, countControl());
        inv.setItem(BTN_DURATION, durationControl());

        inv.setItem(BTN_CURRENT, current());

        inv.setItem(BTN_DONE, control(Material.LIME_CONCRETE, "done", "gui.picker.done", "<green>Done"));
        inv.setItem(BTN_CANCEL, control(Material.BARRIER, "cancel", "gui.picker.cancel", "<red>Cancel"));
    }

    private ItemStack countControl() {
        ItemStack it = new ItemStack(Material.GLOWSTONE_DUST);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Uses the message template when messages exist, passing the count as a placeholder;
            // otherwise it uses inline markup.
            Component name = messages != null
                    ? Text.mm(messages.raw("gui.particlePicker.countControl", Messages.ph("count", String.valueOf(count))))
                    : Text.mm("<yellow>Count: <white>" + count + "</white>");
            BukkitCompat.setDisplayName(meta, name);
            BukkitCompat.setLore(meta, List.of(
                    Text.mm("<gray>Left: -1  <white>|</white>  Right: +1"),
                    Text.mm("<dark_gray>Shift+Left: -5  <white>|</white>  Shift+Right: +5")
            ));
            meta.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, "count");
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack durationControl() {
        ItemStack it = new ItemStack(Material.CLOCK);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            boolean preset = selectedParticle != null && selectedParticle.toUpperCase(Locale.ROOT).startsWith("PRESET:");
            // Shows 0 (or "(preset only)" in the fallback text) whenever the selection is not a
            // preset, even though the stored duration is kept.
            int val = preset ? presetDurationTicks : 0;
            Component name = messages != null
                    ? Text.mm(messages.raw("gui.particlePicker.durationControl", Messages.ph("duration", String.valueOf(val))))
                    : Text.mm("<aqua>Duration: <white>" + (preset ? val + "t" : "(preset only)") + "</white>");
            BukkitCompat.setDisplayName(meta, name);
            BukkitCompat.setLore(meta, List.of(
                    Text.mm("<gray>Left: -10t  <white>|</white>  Right: +10t"),
                    Text.mm("<dark_gray>Shift+Left: -50t  <white>|</white>  Shift+Right: +50t")
            ));
            meta.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, "duration");
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack current() {
        ItemStack it = new ItemStack(Material.FIREWORK_STAR);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // "(none)" does not start with the preset prefix, so an empty selection never counts
            // as a preset.
            String particle = selectedParticle == null ? "(none)" : selectedParticle;
            boolean preset = particle.toUpperCase(Locale.ROOT).startsWith("PRESET:");

            Component name;
            if (messages != null) {
                // The duration placeholder is filled even for raw particles, so the template
                // decides whether to show it.
                name = Text.mm(messages.raw(
                        "gui.particlePicker.current",
                        Messages.ph(
                                "particle",
                                particle,
                                "count",
                                String.valueOf(count),
                                "duration",
                                String.valueOf(presetDurationTicks)
                        )
                ));
            } else {
                name = Text.mm("<yellow>Current: <white>" + particle + "</white>");
            }

            BukkitCompat.setDisplayName(meta, name);
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack presetButton(Preset preset) {
        ItemStack it = new ItemStack(preset.icon);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // equalsIgnoreCase returns false for a null selection, so nothing is highlighted
            // before a pick.
            boolean isSel = preset.key().equalsIgnoreCase(selectedParticle);
            BukkitCompat.setDisplayName(meta, Text.mm(isSel ? ("<green><bold>" + preset.name + "</bold></green>") : ("<aqua>" + preset.name + "</aqua>")));
            if (!preset.lore.isEmpty()) {
                BukkitCompat.setLore(meta, preset.lore.stream().map(Text::mm).toList());
            }
            meta.getPersistentDataContainer().set(keySel, PersistentDataType.STRING, preset.key());
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack particleButton(String particle) {
        // Every library entry shares this icon; only its name and its tag differ.
        ItemStack it = new ItemStack(Material.BLAZE_POWDER);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            boolean isSel = particle.equalsIgnoreCase(selectedParticle);
            BukkitCompat.setDisplayName(meta, Text.mm(isSel ? ("<green><bold>" + particle + "</bold></green>") : ("<yellow>" + particle + "</yellow>")));
            meta.getPersistentDataContainer().set(keySel, PersistentDataType.STRING, particle);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Falls back to the inline markup when messages are absent or lack the key, then tags the item
     * with its control id for handleControlClick.
     */
    private ItemStack control(Material mat, String ctl, String key, String fallback) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            Component name = (messages != null && messages.has(key))
                    ? Text.mm(messages.raw(key))
                    : Text.mm(fallback);
            BukkitCompat.setDisplayName(meta, name);
            meta.getPersistentDataContainer().set(keyCtl, PersistentDataType.STRING, ctl);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * A list of 45 gives page 0 only, 46 gives pages 0 and 1, and an empty list gives 0.
     */
    private int maxPage() {
        int size = (mode == Mode.PRESETS) ? PRESETS.size() : libraryParticles.size();
        if (size <= 0) return 0;
        return Math.max(0, (size - 1) / LIST_SLOTS);
    }

    private static int clampCount(int c) {
        // Limits the count to the range 0 to 500.
        return Math.max(0, Math.min(500, c));
    }

    private static int clampDuration(int t) {
        // 20 * 60 is 1200 ticks, i.e. 60 seconds at 20 ticks per second; the lower limit is 5
        // ticks.
        return Math.max(5, Math.min(20 * 60, t));
    }
}
