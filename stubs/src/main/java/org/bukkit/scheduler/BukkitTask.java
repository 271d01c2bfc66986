// Stand-in for the Paper/Bukkit server API (not the real server): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
