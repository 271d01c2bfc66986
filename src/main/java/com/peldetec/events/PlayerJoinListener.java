/*
 * Loads a joining player's data and, in a plugin world, assigns a base, teleports the player to
 * its spawn and prints a welcome summary. If no base is free, a notice is sent instead. Both of
 * these paths end by scheduling the respawn of the player's placed brainrots. The early returns,
 * for a player outside plugin worlds or a base with no valid spawn, skip that respawn.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseData;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final StealPeldetecPlugin plugin;
    
    public PlayerJoinListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // This object is obtained before loadPlayerData runs. It is the one that later receives
        // the base location and name.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(event.getPlayer());
        plugin.getDataManager().loadPlayerData(event.getPlayer().getUniqueId());
        // Outside plugin worlds only the data load happens; no base is assigned and nothing is
        // respawned.
        if (!plugin.isPluginWorld(event.getPlayer())) {
            return;
        }

        // A null name means no base could be assigned, which leads to the all-bases-occupied
        // branch.
        String baseName = plugin.getBaseManager().assignBaseToPlayer(event.getPlayer().getUniqueId());
        
        if (baseName != null) {
            BaseData base = plugin.getBaseManager().getBase(baseName);
            if (base == null) {
                event.getPlayer().sendMessage(LanguageManager.translateCurrent("§cBase atribuída não encontrada. Verifique o setup das bases."));
                return;
            }

            Location spawnLoc = base.getSpawnLocation();
            // A base whose spawn has no world cannot be teleported to, so the player is told and a
            // warning is logged instead.
            if (spawnLoc == null || spawnLoc.getWorld() == null) {
                event.getPlayer().sendMessage(LanguageManager.translateCurrent("§cA base '" + baseName + "' está com mundo inválido ou ainda não carregado."));
                event.getPlayer().sendMessage(LanguageManager.translateCurrent("§7Confirme se o mundo da base existe no Multiverse e reinicie o servidor."));
                plugin.getLogger().warning("Base '" + baseName + "' sem spawn valido para " + event.getPlayer().getName() + ".");
                return;
            }

            // The stored base location is the base's spawn point, set before the teleport.
            data.setBaseLocation(spawnLoc);
            data.setBaseName(baseName);
            
            event.getPlayer().teleport(spawnLoc);
            
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("\u00a7a\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§e§lBEM-VINDO AO STEAL A PELDETEC!"));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§aBase atribuída: §e" + baseName));
            // The current base part is shown out of a fixed 6.
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§7Parte atual: §e" + data.getCurrentBasePart() + "/6"));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§7Slots disponíveis: §e" + data.getAvailableSlots()));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§7Use a alavanca para ativar a barreira"));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§7Pise nas placas de pressão para fazer upgrades"));
            int peldetecCount = data.getPlacedBrainrots().size();
            // The count message says the brainrots are respawning, which the delayed task below
            // carries out.
            if (peldetecCount > 0) {
                event.getPlayer().sendMessage(LanguageManager.translateCurrent("§aBrainrots: §e" + peldetecCount + " §7(respawnando...)"));
            }
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("\u00a7a\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
            event.getPlayer().sendActionBar(LanguageManager.translateCurrent("§a§lBem-vindo! §7Base: §e" + baseName));
        } else {
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§c§lNENHUMA BASE DISPONÍVEL!"));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§cTodas as bases estão ocupadas."));
            event.getPlayer().sendMessage(LanguageManager.translateCurrent("§cAguarde alguém sair ou contate um admin."));
            event.getPlayer().sendActionBar(LanguageManager.translateCurrent("§c§l✖ Nenhuma base disponível!"));
        }

        // Runs 20 ticks later, one second at the normal rate. It also runs in the no-base branch;
        // the player is read from the captured event.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.getBaseManager().spawnPlayerBrainrots(event.getPlayer().getUniqueId());
        }, 20L);
    }
}
