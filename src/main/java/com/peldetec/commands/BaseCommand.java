/*
 * Teleports the player who runs it to their base, first assigning a free installed base if they
 * have none. The base's spawn location from the base manager is used, with the location stored on
 * the player's data as a fallback. Once a usable location is found, it is written back to the
 * player data, the player is moved, their base's Peldetec entities are respawned, and a summary of
 * slots, income and lock state is sent.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseData;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BaseCommand implements CommandExecutor {

    private final StealPeldetecPlugin plugin;

    public BaseCommand(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem usar este comando!"));
            return true;
        }

        // Players outside the plugin's worlds are stopped before any base is assigned to them.
        if (!plugin.isPluginWorld(player)) {
            plugin.sendDisabledWorldMessage(player);
            return true;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        String baseName = plugin.getBaseManager().getPlayerBaseName(player.getUniqueId());
        if (baseName == null) {
            baseName = plugin.getBaseManager().assignBaseToPlayer(player.getUniqueId());
            // A null result from assignBaseToPlayer means no installed base is free, so nothing is
            // stored and no teleport happens.
            if (baseName == null) {
                player.sendMessage(LanguageManager.translateCurrent("§cNenhuma base instalada esta livre agora."));
                player.sendMessage(LanguageManager.translateCurrent("§7Peca para a staff instalar mais bases em /setup."));
                return true;
            }
        }

        BaseData base = plugin.getBaseManager().getBase(baseName);
        Location baseLocation = base == null ? data.getBaseLocation() : base.getSpawnLocation();
        // A location with no loaded world cannot be teleported to, so the command stops here
        // without changing the stored base name or location.
        if (baseLocation == null || baseLocation.getWorld() == null) {
            player.sendMessage(LanguageManager.translateCurrent("§cSua base esta com mundo invalido ou ainda nao carregado."));
            player.sendMessage(LanguageManager.translateCurrent("§7Confirme se o mundo existe no Multiverse e tente novamente."));
            return true;
        }

        data.setBaseName(baseName);
        data.setBaseLocation(baseLocation);
        player.teleport(baseLocation);
        plugin.getBaseManager().spawnPlayerBrainrots(player.getUniqueId());

        player.sendMessage(LanguageManager.translateCurrent("§aTeleportado para sua base!"));
        player.sendMessage(LanguageManager.translateCurrent("§eSlots: §a" + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots()));
        player.sendMessage(LanguageManager.translateCurrent("§eRenda: §a$" + EconomyManager.formatIncome(data.getTotalIncomePerSecond()) + "/s"));

        // Lock info
        long remaining = Math.max(0L, (data.getLockEndTime() - System.currentTimeMillis()) / 1000L);
        // The remaining time uses integer division and is then clamped at zero. A lock ending 4500
        // ms from now shows 4 seconds, while one ending in under a second or already past gives 0,
        // so the base is then reported as unlocked even if the locked flag is still set.
        if (data.isBaseLocked() && remaining > 0L) {
            player.sendMessage(LanguageManager.translateCurrent("§aBase trancada por mais " + remaining + " segundos"));
        } else {
            player.sendMessage(LanguageManager.translateCurrent("§cBase destrancada! Use a alavanca da base"));
        }

        return true;
    }
}
