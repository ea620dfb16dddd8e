/*
 * Handles /kit and its tab completion. Any first argument that is not one of SUBCOMMANDS is
 * claimed as a kit id by the calling player. The admin forms are checked for permission, then list
 * returns at once, the others check their argument count and each goes to KitManager or to the
 * editor menu matching the kit's type. Tab completion shows kit ids to everyone, adds the
 * subcommands and their arguments for admins only, and matches by case-insensitive prefix.
 */
package com.priveza.kits.commands;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.kits.KitContainerEditorGui;
import com.priveza.kits.gui.kits.KitInventoryEditorGui;
import com.priveza.kits.kits.KitDefinition;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.kits.KitType;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /kit &lt;id&gt; claims a kit. The admin forms give, create, edit, delete and list need
 * priveza.kits.admin or op.
 */
public final class KitCommand implements CommandExecutor, TabCompleter {
    /**
     * The first argument is lowercased before it is compared with these, so a kit whose id is one
     * of these words in any case is taken as the subcommand.
     */
    private static final List<String> SUBCOMMANDS = List.of("give", "create", "edit", "delete", "list");

    private final KitsCratesPlusPlugin plugin;
    private final KitManager kitManager;
    private final GuiManager guiManager;
    private final Messages messages;
    private final ChatPromptService prompts;

    public KitCommand(KitsCratesPlusPlugin plugin, KitManager kitManager, GuiManager guiManager, Messages messages, ChatPromptService prompts) {
        this.plugin = plugin;
        this.kitManager = kitManager;
        this.guiManager = guiManager;
        this.messages = messages;
        this.prompts = prompts;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments gives the usage message to every sender, admin or not.
        if (args.length == 0) {
            messages.send(sender, "kit.usage");
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Anything that is not a subcommand is a kit id to claim.
        if (!SUBCOMMANDS.contains(sub)) {
            // The id keeps the case it was typed in. The player is both sender and target, and the
            // last flag is false where the admin give passes true.
            if (sender instanceof Player p) kitManager.giveKit(p, p, args[0], false);
            else messages.send(sender, "general.playersOnly");
            return true;
        }
        // Permission is checked before the argument count, so a non-admin typing "/kit give" gets
        // no-permission rather than usage.
        if (!(sender.isOp() || sender.hasPermission("priveza.kits.admin"))) {
            messages.send(sender, "general.noPermission");
            return true;
        }
        if (sub.equals("list")) {
            List<String> ids = kitManager.getKitIds().stream().sorted().toList();
            messages.send(sender, "kit.list", Messages.ph("count", ids.size(), "kits", String.join(", ", ids)));
            return true;
        }
        // give needs a player and an id (3 arguments); create, edit and delete need only the id.
        if (args.length < (sub.equals("give") ? 3 : 2)) {
            messages.send(sender, "kit.usage");
            return true;
        }
        String id = args[sub.equals("give") ? 2 : 1];
        switch (sub) {
            case "give" -> {
                // kit.given is sent only when giveKit returns true; a missing player is reported
                // here.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    messages.send(sender, "general.playerNotFound", Messages.ph("player", args[1]));
                } else if (kitManager.giveKit(sender, target, id, true)) {
                    messages.send(sender, "kit.given", Messages.ph("id", id, "player", target.getName()));
                }
            }
            case "create" -> {
                // No third argument passes null with INVENTORY as the fallback.
                KitType type = KitType.parse(args.length > 2 ? args[2] : null, KitType.INVENTORY);
                // The existence check runs before the type is looked at, so even a console is told
                // about an existing id first.
                if (kitManager.getKit(id) != null) {
                    messages.send(sender, "kit.exists", Messages.ph("id", id));
                    return true;
                }
                boolean ok;
                // A container kit starts empty and can be created from the console; an inventory
                // kit is built from the sender's own inventory, so it needs a player.
                if (type == KitType.CONTAINER) {
                    ok = kitManager.createEmptyContainerKit(id);
                } else if (sender instanceof Player p) {
                    ok = kitManager.createInventoryKitFromPlayer(p, id);
                } else {
                    messages.send(sender, "general.playersOnly");
                    return true;
                }
                // The type name is lowercased for the message, e.g. "container". Nothing is sent
                // here when creation returns false.
                if (ok) messages.send(sender, "kit.created", Messages.ph("id", id, "type", type.name().toLowerCase(Locale.ROOT)));
            }
            case "edit" -> {
                KitDefinition kit = kitManager.getKit(id);
                if (!(sender instanceof Player p)) {
                    messages.send(sender, "general.playersOnly");
                } else if (kit == null) {
                    messages.send(sender, "kit.unknown", Messages.ph("id", id));
                } else {
                    // Only CONTAINER kits get the container editor; every other type opens the
                    // inventory editor.
                    guiManager.open(p, kit.type() == KitType.CONTAINER
                            ? new KitContainerEditorGui(plugin, guiManager, kitManager, kit, messages, prompts)
                            : new KitInventoryEditorGui(plugin, guiManager, kitManager, kit, messages, prompts));
                }
            }
            case "delete" -> messages.send(sender, kitManager.deleteKit(id) ? "kit.deleted" : "kit.unknown", Messages.ph("id", id));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.isOp() || sender.hasPermission("priveza.kits.admin");
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // The ids are copied into a new list so the subcommands can be added for admins.
            List<String> options = new ArrayList<>(kitManager.getKitIds());
            if (admin) options.addAll(SUBCOMMANDS);
            return match(options, args[0]);
        }
        // Non-admins get suggestions only for the first argument.
        if (!admin) return List.of();
        if (args.length == 2 && sub.equals("give")) {
            return match(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && (sub.equals("edit") || sub.equals("delete"))) return match(kitManager.getKitIds(), args[1]);
        if (args.length == 3 && sub.equals("give")) return match(kitManager.getKitIds(), args[2]);
        // These two words are the values offered for create's type argument.
        if (args.length == 3 && sub.equals("create")) return match(List.of("inventory", "container"), args[2]);
        return List.of();
    }

    /**
     * Case-insensitive prefix match with the results sorted. For example, "C" gives create plus
     * any kit id starting with c.
     */
    private static List<String> match(Collection<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }
}
