/*
 * Handles use of the conveyor tool, an item recognised only by its exact display name. Any use of
 * that item is cancelled. On a block in a plugin world, a left-click sets the conveyor start and a
 * plain right-click sets the end. A sneaking right-click asks the setup manager to build the
 * conveyor from the stored points.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class ConveyorSetupListener implements Listener {
    private final StealPeldetecPlugin plugin;
    
    public ConveyorSetupListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    @SuppressWarnings("deprecation")
	@EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        
        ItemStack item = event.getItem();
        // Items without meta are skipped before the display name is read.
        if (item == null || !item.hasItemMeta()) return;
        
        String displayName = item.getItemMeta().getDisplayName();
        
        if (displayName.equals("§7§lFERRAMENTA DE ESTEIRA")) {
            // Cancelled before the block and world checks, so clicking air or a block outside
            // plugin worlds still has no effect on the world.
            event.setCancelled(true);
            
            if (event.getClickedBlock() == null) return;
            if (!plugin.isPluginWorld(event.getClickedBlock().getLocation())) {
                plugin.sendDisabledWorldMessage(player);
                return;
            }
            
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                plugin.getSetupManager().setConveyorStart(player, event.getClickedBlock().getLocation());
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Sneaking takes priority, and the clicked block is then not used as an end point.
                if (player.isSneaking()) {
                    plugin.getSetupManager().createConveyor(player);
                } else {
                    plugin.getSetupManager().setConveyorEnd(player, event.getClickedBlock().getLocation());
                }
            }
        }
    }
}
