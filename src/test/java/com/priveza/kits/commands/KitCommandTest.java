/*
 * Drives /kit through console lines and its tab completer. It checks creating both kit types as
 * files in the kits folder, listing, giving and deleting, and the refusals for bad arguments. It
 * also checks which forms need a player or admin rights, and the completions for an op and a plain
 * player.
 */
package com.priveza.kits.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

class KitCommandTest extends PluginTestBase {

    private List<String> complete(CommandSender sender, String... args) {
        // The command is looked up through the server here, unlike plugin.getCommand in the crate
        // tests.
        PluginCommand kit = server.command("kit");
        return kit.getTabCompleter().onTabComplete(sender, kit, "kit", args);
    }

    @Test
    void adminCreatesBothTypesListsGivesAndDeletesKits() {
        File kits = new File(plugin.getDataFolder(), "kits");
        // Alex holds three diamonds when he creates Starter, and Bob later receives exactly those
        // in slot 0.
        run("join Alex", "op Alex", "join Bob", "give Alex DIAMOND 3");
        // The message keeps the typed case, while the file and id use starter.
        assertTrue(text("Alex: /kit create Starter").contains("[Alex] [Kits] Created inventory kit Starter."));
        // The console may create a container kit; an inventory kit needs a player, as the console
        // "kit create solo" below shows.
        assertTrue(text("kit create pool container").contains("[console] [Kits] Created container kit pool."));
        assertTrue(new File(kits, "starter.yml").exists() && new File(kits, "pool.yml").exists());
        // The list is sorted and includes the four bundled examples.
        assertTrue(text("kit list").contains(
                "Kits (6): command_example, container_example, effects_example, mega_example, pool, starter"));

        String given = text("kit give Bob starter", "inv Bob");
        assertTrue(given.contains("[console] [Kits] Gave kit starter to Bob."));
        assertTrue(given.contains("[Bob] [Kits] You received kit Starter."));
        assertTrue(given.contains("[inv Bob] 0 DIAMOND x3"));

        assertTrue(text("kit delete pool").contains("[console] [Kits] Deleted kit pool."));
        assertFalse(new File(kits, "pool.yml").exists());
        assertTrue(text("kit list").contains("Kits (5):"));
    }

    @Test
    void refusesExistingIdsUnknownKitsOfflinePlayersAndMissingArguments() {
        String usage = "Usage: /kit <id> | /kit give <player> <id>";
        assertTrue(text("kit").contains(usage));
        assertTrue(text("kit give Alex").contains(usage));
        assertTrue(text("kit delete").contains(usage));
        // The existing id matches regardless of case.
        assertTrue(text("kit create Mega_Example container").contains("Kit Mega_Example already exists."));
        assertTrue(text("kit give Zed mega_example").contains("Player Zed is not online."));
        assertTrue(text("join Alex", "kit give Alex nope").contains("Unknown kit: nope"));
        assertTrue(text("kit delete nope").contains("Unknown kit: nope"));
    }

    @Test
    void consoleGetsAMessageForPlayerFormsAndPlainPlayersForAdminForms() {
        assertTrue(text("kit mega_example").contains("[console] [Kits] Only players can do that."));
        assertTrue(text("kit create solo").contains("[console] [Kits] Only players can do that."));
        assertTrue(text("kit edit mega_example").contains("[console] [Kits] Only players can do that."));
        assertTrue(text("kits").contains("[console] [Kits] Only players can do that."));
        assertFalse(new File(plugin.getDataFolder(), "kits/solo.yml").exists());

        run("join Bob");
        // None of these admin forms runs for Bob, so mega_example.yml must still exist afterwards.
        for (String admin : List.of("list", "give Bob mega_example", "create bobs", "delete mega_example", "edit mega_example")) {
            assertTrue(text("Bob: /kit " + admin).contains("[Bob] [Kits] You don't have permission to do that."), admin);
        }
        assertTrue(new File(plugin.getDataFolder(), "kits/mega_example.yml").exists());
    }

    @Test
    void tabCompletesSubcommandsKitIdsPlayersAndTypes() {
        run("join Alex", "op Alex", "join Bob");
        var alex = server.player("Alex");
        var bob = server.player("Bob");
        // An op gets subcommands mixed in sorted order with kit ids. Bob, with no permissions,
        // gets kit ids only.
        assertEquals(List.of("command_example", "container_example", "create"), complete(alex, "c"));
        assertEquals(List.of("command_example", "container_example"), complete(bob, "c"));
        // Player names match the prefix regardless of case.
        assertEquals(List.of("Alex"), complete(alex, "give", "a"));
        assertEquals(List.of("mega_example"), complete(alex, "give", "Bob", "m"));
        assertEquals(List.of("effects_example"), complete(alex, "delete", "e"));
        // The third argument of create completes to the two kit types.
        assertEquals(List.of("container", "inventory"), complete(alex, "create", "new", ""));
        assertEquals(List.of(), complete(bob, "give", ""));
    }
}
