/*
 * Sends the block clicks of players in base-setup mode to the base setup manager. A pending edit
 * selection takes precedence: a left- or right-click on a block in a plugin world is cancelled and
 * passed to handleEditSelection. Otherwise, with an active session, only left-clicks on blocks are
 * handled, throttled per player through lastClickTime.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class SetupToolListener implements Listener {
    private final StealPeldetecPlugin plugin;
    /**
     * Time in milliseconds of each player's last accepted left-click, keyed by UUID; nothing here
     * removes entries.
     */
    private final Map<UUID, Long> lastClickTime;
    
    public SetupToolListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.lastClickTime = new HashMap<>();
    }
    
    @SuppressWarnings("deprecation")
	@EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (plugin.getBaseSetupManager().hasPendingEditSelection(player.getUniqueId())) {
            if (event.getClickedBlock() == null) return;
            if (!plugin.isPluginWorld(event.getClickedBlock().getLocation())) {
                plugin.sendDisabledWorldMessage(player);
                return;
            }

            // Other actions with a clicked block, such as physical ones, are not cancelled, but
            // the return below still keeps them out of session handling.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);
                plugin.getBaseSetupManager().handleEditSelection(player, event.getClickedBlock().getLocation());
            }
            return;
        }
        
        if (!plugin.getBaseSetupManager().hasActiveSession(player.getUniqueId())) {
            return;
        }
        
        if (event.getClickedBlock() == null) return;
        if (!plugin.isPluginWorld(event.getClickedBlock().getLocation())) {
            plugin.sendDisabledWorldMessage(player);
            return;
        }
        
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Cancelled even when the debounce then drops the click, so a fast second click never
            // breaks the block.
            event.setCancelled(true);
            
            UUID playerId = player.getUniqueId();
            long now = System.currentTimeMillis();
            
            if (lastClickTime.containsKey(playerId)) {
                long lastClick = lastClickTime.get(playerId);
                // 200 ms debounce. A click at 5000 and one at 5150 drop the second, and the stored
                // time stays 5000, so a click at 5210 is accepted.
                if (now - lastClick < 200) {
                    return;
                }
            }
            
            lastClickTime.put(playerId, now);
            
            plugin.getBaseSetupManager().handleBlockClick(
                    player, 
                    event.getClickedBlock().getLocation()
            );
        }
    }
}
