/*
 * Lets a player buy a peldetec by name. It first turns away non-player senders and players outside
 * the plugin's world. It then turns the first argument into an enum constant name and passes the
 * matching type to the economy manager's purchase method. Every path returns true, so Bukkit never
 * prints the command's registered usage text.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.PeldetecType;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /buy by mapping the first argument onto a PeldetecType constant; any extra arguments are
 * ignored.
 */
public class BuyCommand implements CommandExecutor {

  private final StealPeldetecPlugin plugin;

  public BuyCommand(StealPeldetecPlugin plugin) {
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

    if (args.length == 0) {
      player.sendMessage(LanguageManager.translateCurrent("§cUso: /buy <peldetec>"));
      player.sendMessage(LanguageManager.translateCurrent("§eExemplo: /buy NOOBINI_PIZZANINI"));
      return true;
    }

    // Upper-casing lets "noobini_pizzanini" match NOOBINI_PIZZANINI. The space replacement only
    // matters if a single argument itself contains a space.
    String peldetecName = args[0].toUpperCase().replace(" ", "_");

    // valueOf throws IllegalArgumentException for any name that is not a constant, and the catch
    // turns that into the "not found" reply echoing the raw argument. Because the purchase call
    // sits inside the same try, an IllegalArgumentException thrown from it produces that reply
    // too.
    try {
      PeldetecType type = PeldetecType.valueOf(peldetecName);
      plugin.getEconomyManager().purchasePeldetec(player, type);
    } catch (IllegalArgumentException e) {
      player.sendMessage(LanguageManager.translateCurrent("§cPeldetec não encontrado: " + args[0]));
      player.sendMessage(LanguageManager.translateCurrent("§eUse o nome exato do Peldetec"));
    }

    return true;
  }
}
