// Stand-in for the Paper/Bukkit server API (not the real server): something with a custom name.
package org.bukkit;

public interface Nameable {
    String getCustomName();
    void setCustomName(String name);
}
