// Stand-in for the Bukkit API (stubs/): registers listeners and calls them by priority, in registration order within one.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import standin.StandInServer;

public class PluginManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Listener listener, EventExecutor executor, Plugin plugin) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Only the plug-in that StandInServer.current() gives can be found, by its exact name, while
     * Bukkit looks through every loaded plug-in.
     */
    public Plugin getPlugin(String name) {
        Plugin plugin = StandInServer.current().plugin();
        return plugin != null && plugin.getName().equals(name) ? plugin : null;
    }

    /** Every method of the listener's class marked @EventHandler, with one event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are taken, sorted by name, while
        // Bukkit also takes the public ones it inherits.
        Method[] methods = listener.getClass().getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            add(new Handler(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), listener, (l, e) -> m.invoke(l, e), plugin));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        add(new Handler(type, priority, ignoreCancelled, listener, executor, plugin));
    }

    private void add(Handler h) {
        int at = 0;
        while (at < handlers.size() && handlers.get(at).priority().compareTo(h.priority()) <= 0) at++;
        handlers.add(at, h);
    }

    /** A handler that throws is logged and the next one still runs, as on a server. */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof InvocationTargetException i ? i.getCause() : ex;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), cause);
            }
        }
    }
}
