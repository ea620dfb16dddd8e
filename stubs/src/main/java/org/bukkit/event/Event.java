// Stand-in for the Bukkit API (stubs/): the base of all events; PluginManager.callEvent delivers them.
package org.bukkit.event;

public abstract class Event {
}
