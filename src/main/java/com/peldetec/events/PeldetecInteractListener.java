/*
 * Turns player actions on tagged peldetec mobs into base-manager calls and blocks the normal
 * outcome. Right-clicking a delivery or carried mob captures it, and right-clicking a base mob
 * runs the base interaction. Hitting a delivery or carried mob captures it instead of hurting it,
 * and hitting a player may recover a carried mob from them. Damage of every cause to delivery and
 * carried mobs is cancelled. Each handler acts only in plugin worlds.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class PeldetecInteractListener implements Listener {
    
    private final StealPeldetecPlugin plugin;

    public PeldetecInteractListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof LivingEntity mob)) {
            return;
        }
        Player player = event.getPlayer();
        // Both the player and the clicked mob must be in a plugin world.
        if (!plugin.isPluginWorld(player) || !plugin.isPluginWorld(mob.getLocation())) return;

        // Tags are checked in the order delivery, carried, base, and the first match wins, so a
        // mob with several tags gets only the first action.
        if (mob.hasMetadata("delivery_peldetec")) {
            event.setCancelled(true);
            plugin.getBaseManager().captureDeliveryPeldetec(player, mob);
            return;
        }

        if (mob.hasMetadata("carried_peldetec")) {
            event.setCancelled(true);
            plugin.getBaseManager().captureCarriedPeldetec(player, mob);
            return;
        }

        if (mob.hasMetadata("base_peldetec")) {
            event.setCancelled(true);
            plugin.getBaseManager().interactBasePeldetec(player, mob);
        }
    }

    // Proteger brainrots em entrega ou carregados de qualquer dano
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!plugin.isPluginWorld(event.getEntity().getLocation())) return;
        if (event.getEntity().hasMetadata("delivery_peldetec") || event.getEntity().hasMetadata("carried_peldetec")) {
            event.setCancelled(true);
        }
    }

    // Golpes de jogadores recuperam ou capturam brainrots em vez de causar dano
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!plugin.isPluginWorld(event.getEntity().getLocation())) return;
        // A hit between two players is cancelled only when the base manager reports a recovery.
        // Otherwise the hit falls through to the tag checks below.
        if (event.getDamager() instanceof Player owner
                && event.getEntity() instanceof Player carrier
                && plugin.getBaseManager().recoverCarriedPeldetecFromCarrier(owner, carrier)) {
            event.setCancelled(true);
            return;
        }
        if (event.getEntity().hasMetadata("carried_peldetec")) {
            // Damage is cancelled even when the damager is not a player, such as a projectile, but
            // only a player damager triggers a capture.
            event.setCancelled(true);
            if (event.getDamager() instanceof Player player && event.getEntity() instanceof LivingEntity mob) {
                plugin.getBaseManager().captureCarriedPeldetec(player, mob);
            }
            return;
        }
        // Hits on untagged entities are left alone here.
        if (!event.getEntity().hasMetadata("delivery_peldetec")) return;
        event.setCancelled(true);

        if (event.getDamager() instanceof Player player && event.getEntity() instanceof LivingEntity mob) {
            plugin.getBaseManager().captureDeliveryPeldetec(player, mob);
        }
    }
}
