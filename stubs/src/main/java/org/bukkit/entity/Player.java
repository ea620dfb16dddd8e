// Stand-in for the Bukkit API (stubs/): a player; the stand-in server (standin.StandInServer) keeps who is online, op and permissions.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

import standin.StandInServer;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;
    private ItemStack cursor;
    private InventoryView view;

    /** The offline-mode UUID of the name, so a player keeps their id across joins. */
    public Player(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** No nickname is ever set here, so the display name is the name. */
    public String getDisplayName() {
        return name;
    }

    /** Printed as one line per message line, "[Name] text", while the player is online. */
    @Override
    public void sendMessage(String message) {
        if (isOnline()) StandInServer.current().tell(name, message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String node) {
        return StandInServer.current().hasPermission(this, node);
    }

    public boolean isOnline() {
        return StandInServer.current().isOnline(this);
    }

    public boolean hasPlayedBefore() {
        return StandInServer.current().hasPlayedBefore(this);
    }

    public boolean performCommand(String commandLine) {
        return StandInServer.current().dispatch(this, commandLine);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sendMessage(String.format(Locale.ROOT, "sound %s %.2f %.2f", sound, volume, pitch));
    }

    public boolean addPotionEffect(PotionEffect effect) {
        sendMessage("effect " + effect.getType().getName() + " " + effect.getDuration() + "t");
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The live stack on the cursor, or null. */
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    /** The open view, or null when the player has no inventory open. */
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Closes the open view first (InventoryCloseEvent), as a server does. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory);
        return view;
    }

    /** Fires InventoryCloseEvent for the open view; what was on the cursor goes back to the inventory or drops. */
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        view = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing, this));
        if (cursor == null) return;
        ItemStack back = cursor;
        cursor = null;
        inventory.addItem(back).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
    }
}
