// Stand-in for the Paper/Bukkit server API (not the real server): a Runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Only runTask exists here; there is no cancel, delayed or repeating variant.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTask(Plugin plugin) {
        checkNotYetScheduled();
        return setup(Bukkit.getScheduler().runTask(plugin, (Runnable) this));
    }

    private void checkNotYetScheduled() {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
    }

    private BukkitTask setup(BukkitTask task) {
        this.task = task;
        return task;
    }
}
