// Stand-in for the Bukkit API (stubs/): static access to the running stand-in server (standin.StandInServer).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return StandInServer.current().pluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current().scheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return StandInServer.current().console();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.current().dispatch(sender, commandLine);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.current().onlinePlayers();
    }

    /** The online player with exactly this name, ignoring case, or null. */
    public static Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** A spawned entity that is not removed, or an online player. */
    public static Entity getEntity(UUID id) {
        Entity found = StandInServer.current().world().getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
        return found != null ? found : getPlayer(id);
    }

    public static World getWorld(UUID id) {
        World world = StandInServer.current().world();
        return world.getUID().equals(id) ? world : null;
    }

    public static Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, "Chest");
    }

    /** The size must be a multiple of 9 from 9 to 54, as on a server. */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new Inventory(size, title);
    }
}
