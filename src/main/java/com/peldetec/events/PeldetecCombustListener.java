/*
 * Keeps tagged peldetec mobs in the plugin's worlds from burning by cancelling their combust
 * event, unless they carry peldetec_allow_daylight_burn.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;

public class PeldetecCombustListener implements Listener {

    private final StealPeldetecPlugin plugin;

    public PeldetecCombustListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPeldetecCombust(EntityCombustEvent event) {
        Entity entity = event.getEntity();
        if (!isProtectedPeldetec(entity)) {
            return;
        }

        event.setCancelled(true);
        // Fire ticks are cleared as well as cancelling the event, so a mob that is already burning
        // also stops.
        entity.setFireTicks(0);
    }

    private boolean isProtectedPeldetec(Entity entity) {
        // Entities that are not living are never protected, whatever tags they carry.
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        if (!plugin.isPluginWorld(entity.getLocation())) {
            return false;
        }
        // This tag lets a peldetec burn even when it carries one of the protection tags below.
        if (entity.hasMetadata("peldetec_allow_daylight_burn")) {
            return false;
        }
        // Any one of these four tags is enough.
        return entity.hasMetadata("peldetec_id")
                || entity.hasMetadata("delivery_peldetec")
                || entity.hasMetadata("base_peldetec")
                || entity.hasMetadata("carried_peldetec");
    }
}
