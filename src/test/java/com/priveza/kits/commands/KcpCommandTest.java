/*
 * Checks who may open the settings menu with /kcp: the console and a plain player are refused,
 * while an op and a holder of priveza.kits.admin both get it.
 */
package com.priveza.kits.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

class KcpCommandTest extends PluginTestBase {

    @Test
    void kcpOpensSettingsForOpAndAdminOnly() {
        assertTrue(text("kcp").contains("[console] [Kits] Only players can do that."));

        run("join Bob", "join Alex", "join Cleo", "op Alex", "perm Cleo priveza.kits.admin");
        assertTrue(text("Bob: /kcp").contains("[Bob] [Kits] You don't have permission to do that."));
        // A refusal must not leave any menu open.
        assertEquals("[view Bob] no open inventory", text("view Bob"));

        assertTrue(text("Alex: /kcp", "view Alex").contains("\"Kits & Crates+\" 27 slots"));
        assertTrue(text("Cleo: /kcp", "view Cleo").contains("16 BOOKSHELF x1 \"Menu Themes\""));
    }
}
