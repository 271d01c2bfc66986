/*
 * Prints two top-10 rankings across all stored player data, one by money and one by rebirths. Each
 * ranking is sorted from its own copy of the data, so one sort never affects the other. Any sender
 * can run it, console included, and there is no world check.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.player.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LeaderboardCommand implements CommandExecutor {

  private final StealPeldetecPlugin plugin;

  public LeaderboardCommand(StealPeldetecPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

    sender.sendMessage(LanguageManager.translateCurrent("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501 LEADERBOARD \u2501\u2501\u2501\u2501\u2501\u2501"));

    Map<UUID, PlayerData> allData = plugin.getPlayerDataManager().getAllPlayerData();

    // Top por dinheiro
    List<PlayerData> sortedByMoney = new ArrayList<>(allData.values());
    // Comparing b before a sorts in descending order. List.sort is stable, so players with equal
    // money keep the order the map's values came in.
    sortedByMoney.sort((a, b) -> Long.compare(b.getMoney(), a.getMoney()));

    sender.sendMessage(LanguageManager.translateCurrent("§e§lTOP 10 - DINHEIRO:"));
    // Math.min caps the list at ten and also covers fewer players; with no data at all only the
    // headers are printed.
    for (int i = 0; i < Math.min(10, sortedByMoney.size()); i++) {
      PlayerData data = sortedByMoney.get(i);
      // Bukkit.getPlayer only finds online players, so anyone offline is listed as "Desconhecido"
      // even though their data is ranked.
      Player p = Bukkit.getPlayer(data.getPlayerId());
      String name = p != null ? p.getName() : "Desconhecido";
      sender.sendMessage(LanguageManager.translateCurrent("§7" + (i + 1) + ". §f" + name + " §e$"
          + EconomyManager.formatMoney(data.getMoney())));
    }

    // Top por rebirths
    List<PlayerData> sortedByRebirths = new ArrayList<>(allData.values());
    // A second copy of the values, sorted descending by rebirth count, with the same stable tie
    // handling as the money list.
    sortedByRebirths.sort((a, b) -> Integer.compare(b.getRebirths(), a.getRebirths()));

    sender.sendMessage(LanguageManager.translateCurrent(""));
    sender.sendMessage(LanguageManager.translateCurrent("§e§lTOP 10 - REBIRTHS:"));
    for (int i = 0; i < Math.min(10, sortedByRebirths.size()); i++) {
      PlayerData data = sortedByRebirths.get(i);
      Player p = Bukkit.getPlayer(data.getPlayerId());
      String name = p != null ? p.getName() : "Desconhecido";
      sender.sendMessage(LanguageManager.translateCurrent("§7" + (i + 1) + ". §f" + name + " §6" + data.getRebirths() + " rebirths"));
    }

    sender.sendMessage(LanguageManager.translateCurrent("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    return true;
  }
}
