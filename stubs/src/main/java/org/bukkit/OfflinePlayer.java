// Stand-in for the Bukkit API (stubs/): a player known to the server; the code names the type only (PlaceholderAPI lookup).
package org.bukkit;

public interface OfflinePlayer {
}
