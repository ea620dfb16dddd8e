/*
 * Handles /kits, which opens the kit menu for a player through GuiManager. The menu is built for
 * that player from the kit manager and the plug-in's kit menu store. Any other sender gets the
 * players-only message.
 */
package com.priveza.kits.commands;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.kits.KitMenuGui;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /kits opens the kit menu for a player.
 */
public final class KitsCommand implements CommandExecutor {
    private final KitsCratesPlusPlugin plugin;
    private final Messages messages;
    private final GuiManager guiManager;
    private final KitManager kitManager;

    public KitsCommand(KitsCratesPlusPlugin plugin, Messages messages, GuiManager guiManager, KitManager kitManager) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiManager = guiManager;
        this.kitManager = kitManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            // A new KitMenuGui is built on each call, tied to the player who ran the command.
            guiManager.open(p, new KitMenuGui(plugin, messages, kitManager, plugin.kitMenuStore(), p));
        } else {
            messages.send(sender, "general.playersOnly");
        }
        return true;
    }
}
