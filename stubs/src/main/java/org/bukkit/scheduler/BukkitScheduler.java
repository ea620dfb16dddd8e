// Stand-in for the Bukkit API (stubs/): the main-thread scheduler; time passes only when the stand-in server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextId = 1;
    private long currentTick;

    /** Runs on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        schedule(plugin, task, 1, -1);
    }

    /** A delay below 1 tick means the next tick, as on a server. */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, -1);
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** Also works from inside the running task: it then does not run again. */
    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /** Advances one tick and runs the tasks due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks.values())) {
            if (t.due > currentTick || !tasks.containsKey(t.id)) continue;
            if (t.period < 0) tasks.remove(t.id);
            else t.due = currentTick + t.period;
            try {
                t.run.run();
            } catch (Throwable ex) {
                t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", ex);
            }
        }
    }

    private int schedule(Plugin plugin, Runnable run, long delay, long period) {
        Task t = new Task(nextId++, plugin, run, currentTick + Math.max(1, delay), period);
        tasks.put(t.id, t);
        return t.id;
    }

    private static final class Task {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;

        Task(int id, Plugin plugin, Runnable run, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }
}
