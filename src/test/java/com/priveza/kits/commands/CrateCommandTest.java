/*
 * Drives /crate through console lines and its tab completer. It checks crate files created and
 * removed in the crates folder, and hand-written crate files picked up on reload. It also checks
 * usage and permission refusals and the completions for ops and plain players. complete() calls
 * the completer directly, and tickUntil() advances time until an opening finishes.
 */
package com.priveza.kits.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

class CrateCommandTest extends PluginTestBase {

    @Test
    void createListDeleteAndAKitIdOpensAsACrate() {
        // The tier 9 is answered as tier 6, the lower-case "gold" is refused as a duplicate, and
        // the list shows sorted lower-case ids.
        String out = text("join Alex", "op Alex", "Alex: /crate create Gold 9", "Alex: /crate create gold", "Alex: /crate list");
        assertTrue(out.contains("Created tier 6 crate Gold."), out);
        assertTrue(out.contains("Crate gold already exists."), out);
        assertTrue(out.contains("Crates (4): gold, tier1_example, tier3_example, tier6_example"), out);
        // The file is named by the lower-cased id.
        File file = new File(plugin.getDataFolder(), "crates/gold.yml");
        assertTrue(file.isFile());

        out = text("Alex: /crate delete gold", "Alex: /crate delete gold", "crate list");
        assertTrue(out.contains("Deleted crate gold."), out);
        assertTrue(out.contains("Unknown crate: gold"), out);
        assertTrue(out.contains("[console] [Kits] Crates (3):"), out);
        assertFalse(file.exists());

        // A plain player with the kit's use permission opens the kit as a crate.
        out = text("join Bob", "perm Bob priveza.kits.use.container_example", "Bob: /crate open container_example", "view Bob");
        // A container kit opens with a tier-2 title and 18 slots.
        assertTrue(out.contains("\"Opening container_example > Tier 2\" 18 slots"), out);
        assertTrue(tickUntil("You received 2 rewards from container_example."));
    }

    @Test
    void aCrateFileWithoutIdIsNamedWithoutItsExtensionAndAMalformedOneIsSkipped() throws IOException {
        // The upper-case extension still loads, and the file name becomes the lower-cased id gold.
        // The unclosed list in broken.yml is skipped, so the count stays at 4.
        Files.writeString(new File(plugin.getDataFolder(), "crates/Gold.YML").toPath(), "tier: 1\n");
        Files.writeString(new File(plugin.getDataFolder(), "crates/broken.yml").toPath(), "id: broken\ntier: [1, 2\n");
        plugin.crateManager().reload();
        String out = text("crate list");
        assertTrue(out.contains("Crates (4): gold, tier1_example, tier3_example, tier6_example"), out);
    }

    @Test
    void usageRefusalsAndTabCompletion() {
        String out = text("join Alex", "op Alex", "join Bob", "Bob: /crate", "Bob: /crate create mine", "Bob: /crate open tier1_example Alex",
                "Bob: /crate give Bob tier1_example", "crate open tier1_example", "crate edit tier1_example", "crate create mine x",
                "crate give Nobody tier1_example", "crate give Bob tier1_example x", "Alex: /crate edit nope");
        assertTrue(out.contains("[Bob] [Kits] Usage: /crate open <id> [player]"), out);
        // A split with limit -1 gives one more piece than there are matches. The three matches are
        // Bob's create, his open for Alex and his give.
        assertEquals(3, out.split("\\[Bob] \\[Kits] You don't have permission to do that.", -1).length - 1, out);
        assertTrue(out.contains("[console] [Kits] Only players can do that.\n[console] [Kits] Only players can do that."), out);
        // The non-numeric tier and amount are reported in order, each followed by the next
        // command's answer.
        assertTrue(out.contains("[console] [Kits] x is not a number.\n[console] [Kits] Player Nobody is not online."), out);
        assertTrue(out.contains("[console] [Kits] x is not a number.\n[Alex] [Kits] Unknown crate: nope"), out);
        // No refused command created a crate, so "mine" does not exist.
        assertEquals(3, plugin.crateManager().getCrateIds().size());
        // Below one, one crate is given, and the answer says so.
        assertTrue(text("crate give Bob tier1_example 0").contains("Gave 1 tier1_example crate(s) to Bob."));

        // A plain player is offered only open and preview; give offers nothing further.
        assertEquals(List.of("open", "preview"), complete("Bob", ""));
        assertEquals(List.of(), complete("Bob", "give", ""));
        assertEquals(List.of("give", "giveblock", "givekey"), complete("Alex", "g"));
        assertEquals(List.of("tier1_example", "tier3_example", "tier6_example"), complete("Alex", "delete", "t"));
        assertEquals(List.of("command_example", "container_example"), complete("Bob", "open", "co"));
        // The argument after a crate id completes to online player names.
        assertEquals(List.of("Alex", "Bob"), complete("Alex", "open", "tier1_example", ""));
        assertEquals(List.of("container_example"), complete("Alex", "givekey", "Bob", "cont"));
        assertEquals(List.of("unlimited"), complete("Alex", "giveblock", "Bob", "tier1_example", "1", "u"));
    }

    private List<String> complete(String player, String... args) {
        PluginCommand crate = plugin.getCommand("crate");
        CommandSender sender = server.player(player);
        // args are the typed words, and the last one is the partial word to complete.
        return crate.getTabCompleter().onTabComplete(sender, crate, "crate", args);
    }

    private boolean tickUntil(String wanted) {
        // Each tick's output is checked on its own. The method gives up after 1000 ticks and
        // returns false.
        for (int i = 0; i < 1000; i++) {
            if (text("tick").contains(wanted)) return true;
        }
        return false;
    }
}
