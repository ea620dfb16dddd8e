/*
 * Drives the plugin through scripted player and console commands to check crate previews. /crate
 * preview opens a 54-slot, read-only view of a crate's rewards split into pages, and a left-click
 * on a placed crate block opens the same view. A preview needs the global cratePreview.enabled
 * flag, previews allowed for that crate, a player as sender and the crate's use permission. Each
 * refusal is read from the captured output.
 */
package com.priveza.kits.gui.crates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import com.priveza.kits.PluginTestBase;
import com.priveza.kits.crates.AnimationSettings;
import com.priveza.kits.crates.CrateDefinition;
import com.priveza.kits.engine.LootEntry;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.engine.PickMode;

/** Job 8 of the crate jobs: /crate preview, and the left-click preview of a crate block (job 7). */
class CratePreviewTest extends PluginTestBase {

    /**
     * Turns previews on globally, then uses the admin crate editor so that tier6_example itself
     * allows them; the later tests rely on this, because without the editor clicks the preview
     * stays refused for that crate.
     */
    private void enablePreviews() {
        plugin.getConfig().set("cratePreview.enabled", true);
        run("join Admin", "op Admin", "Admin: /crate edit tier6_example", "click Admin 44", "click Admin 22",
                "close Admin", "tick", "close Admin");
    }

    @Test
    void previewShowsTheRewardsReadOnlyInPages() {
        List<LootEntry> entries = new ArrayList<>();
        // Fifty diamond stacks sized 1 to 50, so the amount shown in a slot tells which entry it
        // holds.
        for (int i = 1; i <= 50; i++) entries.add(LootEntry.item(10, new ItemStack(Material.DIAMOND, i), null));
        // Lore kept by the server as plain text is shown as it is.
        ItemMeta meta = entries.get(0).item().getItemMeta();
        meta.setLore(List.of("R&D Prototype"));
        entries.get(0).item().setItemMeta(meta);
        plugin.crateManager().saveCrate(new CrateDefinition("big", 1, "priveza.crates.use.big", 0L, Map.of(),
                new LootNode(PickMode.PICK_N, 1, false, entries), AnimationSettings.defaults(), null, null, null));
        plugin.getConfig().set("cratePreview.enabled", true);
        // perCrateDefaultEnabled lets the new crate big be previewed without any per-crate editor
        // toggle.
        plugin.getConfig().set("cratePreview.perCrateDefaultEnabled", true);

        String first = text("join Admin", "op Admin", "Admin: /crate preview big", "view Admin");
        assertTrue(first.contains("\"Crate Preview big\" 54 slots"), first);
        // Page one holds 45 entries in slots 0 to 44, so slot 44 shows the 45th stack (x45), and
        // 50 entries need two pages.
        assertTrue(first.contains("44 DIAMOND x45 lore: Potential reward"), first);
        // The reward's own lore comes first, then a blank line, then the added Potential reward
        // line.
        assertTrue(first.contains("0 DIAMOND x1 lore: R&D Prototype |  | Potential reward"), first);
        assertTrue(first.contains("Entries: 50 | Page: 1/2"), first);

        // Slot 53 moves to the next page, and the click on slot 2 tries to take a reward; the
        // checks below show nothing reaches the cursor or Alex's inventory slot 0.
        String second = text("click Admin 53", "click Admin 2", "view Admin", "inv Admin");
        // Page two holds entries 46 to 50 in slots 0 to 4, so slot 4 shows x50 and slot 5 is
        // empty.
        assertTrue(second.contains("4 DIAMOND x50"), second);
        assertFalse(second.contains("5 DIAMOND"), second);
        assertTrue(second.contains("Page: 2/2"), second);
        assertTrue(second.contains("cursor empty"), second);
        assertFalse(second.contains("[inv Admin] 0"), second);
        assertTrue(text("click Admin 45", "view Admin").contains("Page: 1/2"));
    }

    @Test
    void previewIsRefusedWhenOffInConfigForTheCrateOrWithoutPermission() {
        // The global flag is not set yet, so the command is refused even for a player with the
        // wildcard use permission.
        String off = text("join Bob", "perm Bob priveza.crates.use.*", "Bob: /crate preview tier6_example");
        assertTrue(off.contains("[Bob] [Kits] Crate previews are disabled."), off);

        plugin.getConfig().set("cratePreview.enabled", true);
        // Now the flag is on but tier6_example has not allowed previews; an unknown id and a
        // console sender each get their own refusal.
        String notForCrate = text("Bob: /crate preview tier6_example", "Bob: /crate preview nothing", "crate preview tier6_example");
        assertTrue(notForCrate.contains("Previews are not enabled for Tier 6 Crate."), notForCrate);
        assertTrue(notForCrate.contains("[Bob] [Kits] Unknown crate: nothing"), notForCrate);
        assertTrue(notForCrate.contains("[console] [Kits] Only players can do that."), notForCrate);

        enablePreviews();
        // Cat has no use permission, so no inventory opens; Bob, who has it, gets the view.
        String noPermission = text("join Cat", "Cat: /crate preview tier6_example", "view Cat");
        assertTrue(noPermission.contains("You don't have permission to open Tier 6 Crate."), noPermission);
        assertTrue(noPermission.contains("no open inventory"), noPermission);
        assertTrue(text("Bob: /crate preview tier6_example", "view Bob").contains("\"Crate Preview Tier 6 Crate\""));
    }

    @Test
    void leftClickOnACrateBlockPreviewsItWhenPreviewsAreOn() {
        run("join Bob", "perm Bob priveza.crates.use.*", "crate giveblock Bob tier6_example", "place Bob 5 64 5");
        // Before enablePreviews, a left-click on the block opens nothing.
        assertTrue(text("leftclick Bob 5 64 5", "view Bob").contains("no open inventory"));
        enablePreviews();
        String view = text("leftclick Bob 5 64 5", "view Bob");
        assertTrue(view.contains("\"Crate Preview Tier 6 Crate\""), view);
        // The example crate's eight entries fit on a single page.
        assertTrue(view.contains("Entries: 8 | Page: 1/1"), view);
    }
}
