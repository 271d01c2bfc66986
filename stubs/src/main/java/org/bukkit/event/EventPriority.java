// Stand-in for the Paper/Bukkit server API (not the real server): handler order, LOWEST runs first, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
