// Stand-in for the Paper/Bukkit server API (not the real server): an event a handler can cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
