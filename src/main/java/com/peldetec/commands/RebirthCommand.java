/*
 * Runs a player's next rebirth. It reads the player's rebirth count and asks the economy manager
 * for the cost of the next one and whether the player qualifies. A player who does not qualify
 * sees the amount needed beside their balance and nothing else. Otherwise the summary of what is
 * lost and gained is always printed. performRebirth runs only when the first argument is
 * "confirm".
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.player.PlayerData;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RebirthCommand implements CommandExecutor {

  private final StealPeldetecPlugin plugin;

  public RebirthCommand(StealPeldetecPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

    if (!(sender instanceof Player)) {
      sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem usar este comando!"));
      return true;
    }

    Player player = (Player) sender;
    if (!plugin.isPluginWorld(player)) {
      plugin.sendDisabledWorldMessage(player);
      return true;
    }
    PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);

    // Counts start at the next rebirth: a player with 0 rebirths is shown, and priced for, rebirth
    // 1.
    int nextRebirth = data.getRebirths() + 1;
    long required = plugin.getEconomyManager().getRebirthRequirement(nextRebirth);

    // Eligibility comes from canRebirth rather than from comparing the balance with required here,
    // so the two shown amounts are only informational.
    if (!plugin.getEconomyManager().canRebirth(player)) {
      player.sendMessage(LanguageManager.translateCurrent("§c§l⚠ REBIRTH " + nextRebirth));
      player.sendMessage(LanguageManager.translateCurrent("§cVocê precisa de: §e$" + EconomyManager.formatMoney(required)));
      player.sendMessage(LanguageManager.translateCurrent("§cVocê tem: §e$" + EconomyManager.formatMoney(plugin.getEconomyManager().getBalance(player))));
      return true;
    }

    player.sendMessage(LanguageManager.translateCurrent("\u00a7e\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    player.sendMessage(LanguageManager.translateCurrent("§6§lREBIRTH " + nextRebirth));
    player.sendMessage(LanguageManager.translateCurrent("§7Você perderá todo seu dinheiro e Brainrots"));
    player.sendMessage(LanguageManager.translateCurrent("§aMas ganhará:"));
    player.sendMessage(LanguageManager.translateCurrent("§a  • Multiplicador de renda permanente"));
    player.sendMessage(LanguageManager.translateCurrent("§a  • Tempo de lock aumentado"));
    // Extra base slots are only announced for rebirths 2 and 10; other levels omit the line.
    if (nextRebirth == 2 || nextRebirth == 10) {
      player.sendMessage(LanguageManager.translateCurrent("§a  • Slots extras de base"));
    }
    player.sendMessage(LanguageManager.translateCurrent("§eDigite §a/rebirth confirm §epara confirmar"));
    player.sendMessage(LanguageManager.translateCurrent("\u00a7e\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));

    // The summary and the "type confirm" hint above are sent on the confirming call too, just
    // before performRebirth runs.
    if (args.length > 0 && args[0].equalsIgnoreCase("confirm")) {
      plugin.getEconomyManager().performRebirth(player);
    }

    return true;
  }
}
