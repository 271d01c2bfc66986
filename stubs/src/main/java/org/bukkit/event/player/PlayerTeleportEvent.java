// Stand-in for the Paper/Bukkit server API (not the real server): a player is about to teleport. Has its own HandlerList, so PlayerMoveEvent handlers do not get it.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList handlers = new HandlerList();
    /**
     * Stored without a getter, unlike Bukkit's getCause.
     */
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to) {
        this(player, from, to, TeleportCause.UNKNOWN);
    }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum TeleportCause {
        UNKNOWN
    }
}
