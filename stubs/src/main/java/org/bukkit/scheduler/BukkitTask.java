// Stand-in for the Bukkit API (stubs/): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
