package com.peldetec.steal;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.player.PlayerData;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StealManager {

    private final StealPeldetecPlugin plugin;

    public StealManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in order locked base, empty base, thief already carrying, and only the first
     * failing reason is sent to the thief.
     */
    public boolean canStealFrom(Player thief, Player victim) {
        PlayerData victimData = plugin.getPlayerDataManager().getPlayerData(victim);

        if (victimData.isBaseLocked()) {
            thief.sendMessage(LanguageManager.translateCurrent("§cEsta base está trancada!"));
            return false;
        }

        if (victimData.getPlacedBrainrots().isEmpty()) {
            thief.sendMessage(LanguageManager.translateCurrent("§cEsta base não tem Brainrots!"));
            return false;
        }

        PlayerData thiefData = plugin.getPlayerDataManager().getPlayerData(thief);
        if (thiefData.getStolenPeldetec() != null) {
            thief.sendMessage(LanguageManager.translateCurrent("§cVocê já está carregando um Peldetec roubado!"));
            return false;
        }

        return true;
    }

    public void stealPeldetec(Player thief, Player victim, UUID peldetecId) {
        PlayerData victimData = plugin.getPlayerDataManager().getPlayerData(victim);
        PlayerData thiefData = plugin.getPlayerDataManager().getPlayerData(thief);

        // A missing id sends a message and changes nothing; stealPeldetec does not re-run
        // canStealFrom, so callers must check first.
        Peldetec stolen = victimData.getPlacedBrainrots().get(peldetecId);
        if (stolen == null) {
            thief.sendMessage(LanguageManager.translateCurrent("§cPeldetec não encontrado!"));
            return;
        }

        // Remove from victim
        victimData.removePlacedPeldetec(peldetecId);

        // Give to thief
        thiefData.setStolenPeldetec(stolen);

        // Apply slowness
        int slownessLevel = plugin.getConfig().getInt("steal.slowness-level", 2);
        // Potion amplifiers start at 0, so config level 2 becomes amplifier 1 (Slowness II); a
        // configured 0 would give -1. The Integer.MAX_VALUE duration means the effect only ends
        // when returnToBase or dropStolenPeldetec removes it.
        thief.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                Integer.MAX_VALUE, slownessLevel - 1, false, false));

        // Glow effect for thief
        if (plugin.getConfig().getBoolean("steal.glow-enabled", true)) {
            thief.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING,
                    Integer.MAX_VALUE, 0, false, false));
        }

        // Notifications
        thief.sendMessage(LanguageManager.translateCurrent("§6Você roubou " + stolen.getDisplayName() + "!"));
        thief.sendMessage(LanguageManager.translateCurrent("§cVolte para sua base para guardar!"));

        // The victim is only told if online; the removal from their base happens either way.
        if (victim.isOnline()) {
            victim.sendMessage(LanguageManager.translateCurrent("§c§l⚠ ALERTA! " + thief.getName() +
                    " roubou seu " + stolen.getDisplayName() + "!"));
        }
    }

    public void returnToBase(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        Peldetec stolen = data.getStolenPeldetec();

        if (stolen == null) return;

        // A full base does not reject the return: the carried Peldetec is dropped as an item
        // instead, so it is never silently lost.
        if (data.getPlacedBrainrots().size() >= data.getBaseSlots()) {
            player.sendMessage(LanguageManager.translateCurrent("§cSua base está cheia! O Peldetec foi dropado."));
            dropStolenPeldetec(player);
            return;
        }

        // Place peldetec in base
        data.addPlacedPeldetec(stolen);
        // Clearing the carried Peldetec after placing it frees the thief to steal again, because
        // canStealFrom refuses anyone still carrying one.
        data.setStolenPeldetec(null);

        // Remove effects
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        // Both effects are removed unconditionally, even with glow disabled; this also strips any
        // Slowness or Glowing the player had from other sources.
        player.removePotionEffect(PotionEffectType.GLOWING);

        player.sendMessage(LanguageManager.translateCurrent("§a§lSUCESSO! Você guardou " + stolen.getDisplayName() + " na sua base!"));
        player.sendMessage(LanguageManager.translateCurrent("§eRenda: +$" +
                EconomyManager.formatIncome(stolen.getIncomePerSecond()) + "/s"));
    }

    public void dropStolenPeldetec(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        Peldetec stolen = data.getStolenPeldetec();

        if (stolen == null) return;

        // The carried Peldetec is cleared before the item is spawned, so the player stops counting
        // as a carrier regardless of what happens to the dropped item.
        data.setStolenPeldetec(null);

        // Remove effects
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.GLOWING);

        // Drop item
        player.getWorld().dropItemNaturally(player.getLocation(),
                plugin.getEntityManager().createPeldetecItem(stolen));

        player.sendMessage(LanguageManager.translateCurrent("§cVocê dropou " + stolen.getDisplayName() + "!"));
    }
}
