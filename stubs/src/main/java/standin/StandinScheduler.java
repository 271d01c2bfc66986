// Stand-in server (not the real server): the scheduler. Tasks run when the server ticks, in order of due tick then
// task id, on the ticking (main) thread. Work may be submitted from any thread; it is queued and runs at the next due
// tick.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new LinkedHashMap<>(); // guarded by this
    private long currentTick; // guarded by this

    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period; // -1: runs once
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long period) {
            this.id = nextId.getAndIncrement();
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        private void execute() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", ex);
            }
        }
    }

    /** A delay below 1 means the next tick; a period below 1 means every tick. */
    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, period < 0 ? -1 : Math.max(1, period));
        synchronized (this) {
            task.nextRun = currentTick + Math.max(1, delay);
            tasks.put(task.id, task);
        }
        return task;
    }

    /** One server tick: runs every task due now. Called by StandinServer.tick on the main thread. */
    void heartbeat() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task task : tasks.values()) {
                if (task.nextRun <= now) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled || tasks.get(task.id) != task) {
                    continue;
                }
                if (task.period < 0) {
                    tasks.remove(task.id);
                } else {
                    task.nextRun = now + task.period;
                }
            }
            task.execute();
        }
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    void shutdown() {
        synchronized (this) {
            for (Task task : tasks.values()) {
                task.cancelled = true;
            }
            tasks.clear();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is forced to 1 here, so the task repeats every tick, whereas the
        // server treats a period below 0 as run once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> {
            if (task.owner == plugin) {
                task.cancelled = true;
                return true;
            }
            return false;
        });
    }
}
