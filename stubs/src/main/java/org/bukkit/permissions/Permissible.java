// Stand-in for the Paper/Bukkit server API (not the real server): something that can hold permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
