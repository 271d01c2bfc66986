/*
 * Tracks players crossing into and out of plugin worlds. Entering from a non-plugin world starts
 * the plugin-world session. Any arrival in a plugin world, including a move between two plugin
 * worlds, shows the money bar. Leaving for a non-plugin world clears the bar, ends the session and
 * saves data, while moves between non-plugin worlds do nothing.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class WorldScopeListener implements Listener {
    private final StealPeldetecPlugin plugin;

    public WorldScopeListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // getFrom is the world that was left, checked so a session starts or ends only on an
        // actual crossing.
        boolean wasInPluginWorld = plugin.isPluginWorld(event.getFrom());

        if (plugin.isPluginWorld(event.getPlayer())) {
            if (!wasInPluginWorld) {
                plugin.getBaseManager().handlePluginWorldSessionEnter(event.getPlayer());
            }

            plugin.getPlayerDataManager().showMoneyBar(event.getPlayer());
            return;
        }

        if (!wasInPluginWorld) return;

        plugin.getPlayerDataManager().clearMoneyBar(event.getPlayer());
        plugin.getBaseManager().handlePluginWorldSessionExit(event.getPlayer());
        // Saving comes after the session exit, so the saved data includes whatever that exit
        // changed.
        plugin.getDataManager().savePlayerData(event.getPlayer().getUniqueId());
    }
}
