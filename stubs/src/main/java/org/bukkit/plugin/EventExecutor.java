// Stand-in for the Bukkit API (stubs/): delivers an event to a listener registered with PluginManager.registerEvent.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
