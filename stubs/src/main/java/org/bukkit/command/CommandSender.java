// Stand-in for the Bukkit API (stubs/): a player or the console, who runs commands and receives messages.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String node);

    boolean isOp();
}
