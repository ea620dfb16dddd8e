// Stand-in for the Bukkit API (stubs/): a command; the code names the type only (executor and tab completer parameters).
package org.bukkit.command;

public abstract class Command {
}
