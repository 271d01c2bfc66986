// Stand-in for the Paper/Bukkit server API (not the real server): a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    void setOp(boolean op);
}
