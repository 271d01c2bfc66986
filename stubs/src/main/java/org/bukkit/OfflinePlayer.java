// Stand-in for the Paper/Bukkit server API (not the real server): a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean op);
}
