/*
 * Handles /crate and its tab completion. onCommand lowercases the first argument, then checks the
 * argument count, admin rights and player-only forms in that order, and hands each form to
 * CrateManager, the crate editor menu or give. The three give forms share give, which parses the
 * target and amount and, for giveblock, works out the number of uses from the argument, the
 * per-crate setting or the config. findPlayer and number send their own error message and return
 * null, so callers only need to stop. onTabComplete offers non-admins only the two player forms
 * and the openable ids.
 */
package com.priveza.kits.commands;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.crates.CrateDefinition;
import com.priveza.kits.crates.CrateManager;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.gui.crates.CrateEditorGui;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.util.Messages;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /crate open and preview are for players; opening for another player and every other form need
 * priveza.crates.admin or op. Kit ids open, preview and give as crates too.
 */
public final class CrateCommand implements CommandExecutor, TabCompleter {
    // The player forms come first: others are offered only those two.
    private static final List<String> SUBCOMMANDS = List.of("open", "preview", "create", "delete", "list", "edit", "give", "givekey", "giveblock");

    /**
     * Used for the crateBlocks.defaultPersistent config value and passed to the crate editor menu.
     */
    private final KitsCratesPlusPlugin plugin;
    private final CrateManager crateManager;
    private final GuiManager guiManager;
    private final Messages messages;
    private final ChatPromptService prompts;

    // Kit ids reach this command through crateManager.getOpenableIds(), so kitManager is not kept.
    public CrateCommand(KitsCratesPlusPlugin plugin, CrateManager crateManager, KitManager kitManager, GuiManager guiManager, Messages messages, ChatPromptService prompts) {
        this.plugin = plugin;
        this.crateManager = crateManager;
        this.guiManager = guiManager;
        this.messages = messages;
        this.prompts = prompts;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is empty, which is not in SUBCOMMANDS, so the usage message
        // follows.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // preview, and open for oneself, are the player forms; the others need admin rights.
        boolean playerForm = sub.equals("preview") || (sub.equals("open") && args.length < 3);
        // Minimum argument counts are 1 for list, 3 for the give forms (player and id) and 2 for
        // the rest. For example, "/crate give Steve" has 2 arguments and gets the usage message.
        if (!SUBCOMMANDS.contains(sub) || args.length < (sub.equals("list") ? 1 : sub.startsWith("give") ? 3 : 2)) {
            messages.send(sender, "crate.usage");
            return true;
        }
        // The permission check comes before the sender check, so a console running "open <id>"
        // passes here as a player form and is then stopped as players-only.
        if (!playerForm && !isAdmin(sender)) {
            messages.send(sender, "general.noPermission");
            return true;
        }
        // edit is players-only as well because it opens a menu.
        if ((playerForm || sub.equals("edit")) && !(sender instanceof Player)) {
            messages.send(sender, "general.playersOnly");
            return true;
        }
        if (sub.equals("list")) {
            // Lists only getCrateIds, not the kit ids that getOpenableIds adds for open, preview
            // and give.
            List<String> ids = crateManager.getCrateIds().stream().sorted().toList();
            messages.send(sender, "crate.list", Messages.ph("count", ids.size(), "crates", String.join(", ", ids)));
            return true;
        }
        // In the give forms the player comes at index 1 and the id at index 2; every other form
        // has the id at index 1.
        String id = args[sub.startsWith("give") ? 2 : 1];
        switch (sub) {
            case "open" -> {
                // The last argument is true only for the admin form that opens for another player.
                // A missing target has already been reported by findPlayer.
                Player target = playerForm ? (Player) sender : findPlayer(sender, args[2]);
                if (target != null) crateManager.openCrate(sender, target, id, !playerForm);
            }
            case "preview" -> crateManager.openPreview((Player) sender, id);
            case "create" -> {
                // Tier defaults to 1. On a bad number, number has already sent the error, so the
                // command just ends.
                Integer tier = args.length > 2 ? number(sender, args[2]) : Integer.valueOf(1);
                if (tier == null) return true;
                if (crateManager.createCrate(id, tier)) {
                    // The reported tier is read back from the manager rather than taken from the
                    // typed value.
                    messages.send(sender, "crate.created", Messages.ph("id", id, "tier", crateManager.getCrate(id).tier()));
                } else {
                    messages.send(sender, "crate.exists", Messages.ph("id", id));
                }
            }
            case "delete" -> messages.send(sender, crateManager.deleteCrate(id) ? "crate.deleted" : "crate.unknown", Messages.ph("id", id));
            case "edit" -> {
                CrateDefinition crate = crateManager.getCrate(id);
                if (crate == null) messages.send(sender, "crate.unknown", Messages.ph("id", id));
                else guiManager.open((Player) sender, new CrateEditorGui(plugin, crateManager, guiManager, messages, prompts, crate));
            }
            // By this point list has returned and open, preview, create, delete and edit have
            // their own cases, so only give, givekey and giveblock reach here.
            default -> give(sender, sub, args, id);
        }
        return true;
    }

    /** give, givekey and giveblock: &lt;player&gt; &lt;id&gt; [amount], giveblock also [uses]. */
    private void give(CommandSender sender, String sub, String[] args, String id) {
        // Target and amount are both parsed before either is checked, so a bad name and a bad
        // amount each send their own message.
        Player target = findPlayer(sender, args[1]);
        Integer amount = args.length > 3 ? number(sender, args[3]) : Integer.valueOf(1);
        if (target == null || amount == null) return;
        // CrateManager gives at least one item, so the message says so too.
        Map<String, String> ph = Messages.ph("id", id, "player", target.getName(), "amount", Math.max(1, amount));
        if (sub.equals("give")) {
            // Only success is reported here; on false nothing more is sent from this method.
            if (crateManager.giveCrateItem(sender, target, id, amount)) messages.send(sender, "crate.given", ph);
            return;
        }
        if (sub.equals("givekey")) {
            if (crateManager.giveCrateKey(sender, target, id, amount)) messages.send(sender, "crate.keyGiven", ph);
            return;
        }
        // Without a uses argument the crate's access settings give the default; -1 is unlimited.
        int uses;
        if (args.length <= 4) {
            // The config flag picks the fallback: true (the default) gives -1, false gives 1. A
            // per-crate defaultBlockUses overrides either. For example, with the flag false and no
            // per-crate value, the block gets 1 use.
            uses = crateManager.extrasStore().defaultBlockUses(id, plugin.getConfig().getBoolean("crateBlocks.defaultPersistent", true) ? -1 : 1);
        } else if (args[4].equalsIgnoreCase("unlimited")) {
            uses = -1;
        } else {
            // Zero and negative numbers pass through here and are shown as unlimited below.
            Integer n = number(sender, args[4]);
            if (n == null) return;
            uses = n;
        }
        if (crateManager.giveCrateBlockItem(sender, target, id, amount, uses)) {
            // buildCrateBlockItem stores 0 and below as unlimited.
            ph.put("uses", uses <= 0 ? "unlimited" : String.valueOf(uses));
            messages.send(sender, "crate.blockGiven", ph);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Here args always has at least one element, so args[0] is read before any length check.
        boolean admin = isAdmin(sender);
        String sub = args[0].toLowerCase(Locale.ROOT);
        boolean giveForm = sub.equals("give") || sub.equals("givekey") || sub.equals("giveblock");
        if (args.length == 1) return match(admin ? SUBCOMMANDS : SUBCOMMANDS.subList(0, 2), args[0]);
        if (args.length == 2 && (sub.equals("open") || sub.equals("preview"))) return match(crateManager.getOpenableIds(), args[1]);
        if (!admin) return List.of();
        if (args.length == 2 && (sub.equals("edit") || sub.equals("delete"))) return match(crateManager.getCrateIds(), args[1]);
        // Player names go in the second argument of the give forms and the third of "open <id>
        // <player>".
        if ((args.length == 2 && giveForm) || (args.length == 3 && sub.equals("open"))) {
            return match(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[args.length - 1]);
        }
        if (args.length == 3 && giveForm) return match(crateManager.getOpenableIds(), args[2]);
        // No suggestions are made for the amount argument. Only giveblock's fifth argument, uses,
        // suggests "unlimited".
        if (args.length == 5 && sub.equals("giveblock")) return match(List.of("unlimited"), args[4]);
        return List.of();
    }

    /**
     * Op counts as admin even without the permission node.
     */
    private static boolean isAdmin(CommandSender sender) {
        return sender.isOp() || sender.hasPermission("priveza.crates.admin");
    }

    /**
     * Returns null after telling the sender, so callers only check for null.
     */
    private Player findPlayer(CommandSender sender, String name) {
        Player p = Bukkit.getPlayer(name);
        if (p == null) messages.send(sender, "general.playerNotFound", Messages.ph("player", name));
        return p;
    }

    /**
     * Returns null after sending general.invalidNumber with the raw text. Values outside the int
     * range also fail to parse and take this path.
     */
    private Integer number(CommandSender sender, String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            messages.send(sender, "general.invalidNumber", Messages.ph("value", raw));
            return null;
        }
    }

    /**
     * Case-insensitive prefix match with the results sorted. For example, "GI" gives give,
     * giveblock, givekey.
     */
    private static List<String> match(Collection<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }
}
