package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {
    private final StealPeldetecPlugin plugin;
    
    public PlayerQuitListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A carried peldetec is handled first, then data is saved, and the base is freed last, so
        // the saved state is the final one.
        plugin.getBaseManager().handleCarriedPeldetecQuit(event.getPlayer());
        plugin.getDataManager().savePlayerData(event.getPlayer().getUniqueId());
        plugin.getBaseManager().releasePlayerBase(event.getPlayer().getUniqueId());
    }
}
