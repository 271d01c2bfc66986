/*
 * Tells a player that /lockbase is switched off and points them to the lever on their own base.
 * Console senders get the players-only message instead. Nothing is changed and arguments are
 * ignored.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LockBaseCommand implements CommandExecutor {

  private final StealPeldetecPlugin plugin;

  public LockBaseCommand(StealPeldetecPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

    if (!(sender instanceof Player)) {
      sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem usar este comando!"));
      return true;
    }

    // Unlike the other commands there is no world check, so this notice is shown in any world.
    Player player = (Player) sender;
    player.sendMessage(LanguageManager.translateCurrent("§cO comando /lockbase foi desativado."));
    player.sendMessage(LanguageManager.translateCurrent("§7Para trancar a base, use a alavanca configurada na própria base."));
    return true;
  }
}
