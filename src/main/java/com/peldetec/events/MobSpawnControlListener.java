/*
 * When the plugin is set to allow only peldetec mobs in its worlds, cancels creature spawns there.
 * It lets through armor stands and spawns made while the plugin's internal-spawn flag is active.
 * HIGHEST priority makes this decision come after lower-priority handlers, and ignoreCancelled
 * skips spawns already cancelled.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class MobSpawnControlListener implements Listener {
    private final StealPeldetecPlugin plugin;

    public MobSpawnControlListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!plugin.shouldOnlyAllowPeldetecMobsInPluginWorlds()) return;
        if (!plugin.isPluginWorld(event.getLocation())) return;
        // The flag lets the plugin's own conveyor spawns pass while all other spawns are blocked.
        if (plugin.isPeldetecInternalSpawnActive()) return;

        Entity entity = event.getEntity();
        // Armor stands are allowed, since peldetec info stands are armor stands.
        if (entity instanceof ArmorStand) return;

        event.setCancelled(true);
    }
}
