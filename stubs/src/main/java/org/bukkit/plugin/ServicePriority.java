// Stand-in for the Paper/Bukkit server API (not the real server): priority of a registered service provider.
package org.bukkit.plugin;

public enum ServicePriority {
    /**
     * Bukkit also has Lowest, Low, High and Highest.
     */
    Normal
}
