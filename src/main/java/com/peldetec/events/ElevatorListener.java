/*
 * Moves players between elevator blocks: moving upward goes to the next elevator above, and
 * starting to sneak goes to the next one below. Both paths share tryTeleport and a per-player
 * cooldown map keyed by UUID. The map is written only when a teleport actually happens.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class ElevatorListener implements Listener {
    private final StealPeldetecPlugin plugin;
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public ElevatorListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJump(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Any move that raises Y counts as a jump.
        if (event.getTo().getY() <= event.getFrom().getY()) return;

        Player player = event.getPlayer();
        tryTeleport(player, true);
    }

    @EventHandler
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        // Only pressing sneak triggers, not releasing it.
        if (!event.isSneaking()) return;
        tryTeleport(event.getPlayer(), false);
    }

    private void tryTeleport(Player player, boolean up) {
        if (!plugin.isPluginWorld(player)) return;
        long now = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // 800 ms cooldown. For example, a last teleport at 1000 and a try at 1700 give 700, which
        // is under 800 and is ignored.
        if (now - last < 800) return;

        // The block under the player's feet: one block down, snapped to block coordinates so it
        // matches stored elevator locations.
        Location standingOn = player.getLocation().clone().subtract(0, 1.0, 0).getBlock().getLocation();
        if (!plugin.getElevatorManager().isElevatorBlock(standingOn)) return;

        Location targetBlock = plugin.getElevatorManager().findElevator(standingOn, up);
        if (targetBlock == null) {
            player.sendActionBar(LanguageManager.translateCurrent(up ? "§cNenhum elevador acima." : "§cNenhum elevador abaixo."));
            return;
        }

        // The centre of the target block, raised by one so the player stands on top. Yaw and pitch
        // are kept so facing does not change.
        Location target = targetBlock.clone().add(0.5, 1.0, 0.5);
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(player.getLocation().getPitch());

        // The cooldown is recorded before teleporting.
        cooldowns.put(player.getUniqueId(), now);
        player.teleport(target);
        player.playSound(target, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.5f);
        player.sendActionBar(LanguageManager.translateCurrent(up ? "§aElevador subiu." : "§aElevador desceu."));
    }
}
