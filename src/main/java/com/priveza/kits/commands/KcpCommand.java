/*
 * Handles /kcp, opening a new plug-in settings menu through GuiManager. Console senders get the
 * players-only message, and players without op or priveza.kits.admin get no-permission.
 */
package com.priveza.kits.commands;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.settings.PluginSettingsGui;
import com.priveza.kits.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /kcp opens the plug-in settings menu for a player with priveza.kits.admin or op.
 */
public final class KcpCommand implements CommandExecutor {
    private final KitsCratesPlusPlugin plugin;
    private final Messages messages;
    private final GuiManager guiManager;

    public KcpCommand(KitsCratesPlusPlugin plugin, Messages messages, GuiManager guiManager) {
        this.plugin = plugin;
        this.messages = messages;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Sender type is checked before permission, so a console always gets the players-only
        // message.
        if (!(sender instanceof Player p)) {
            messages.send(sender, "general.playersOnly");
        } else if (!(p.isOp() || p.hasPermission("priveza.kits.admin"))) {
            messages.send(p, "general.noPermission");
        } else {
            // A new menu object is built on every call.
            guiManager.open(p, new PluginSettingsGui(plugin, messages, guiManager));
        }
        return true;
    }
}
