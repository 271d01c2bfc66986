/*
 * Shows and changes which block type works as the elevator block. Any player in the plugin world
 * can see the info text. Holders of "roubeadmin.*" can set the material from the held item, the
 * targeted block or a typed name, or reload the elevator manager's config. All three set paths end
 * in setMaterial, which hands the material to the elevator manager. Tab completion offers the same
 * subcommands, filtered by permission, plus block names after "set".
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ElevatorCommand implements TabExecutor {

  private final StealPeldetecPlugin plugin;

  public ElevatorCommand(StealPeldetecPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

    if (!(sender instanceof Player)) {
      sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem usar este comando!"));
      return true;
    }

    Player player = (Player) sender;
    if (!plugin.isPluginWorld(player)) {
      plugin.sendDisabledWorldMessage(player);
      return true;
    }

    // No arguments or "info" is the only path open without the admin permission. The admin
    // subcommand lines are added only for senders who hold it.
    if (args.length == 0 || args[0].equalsIgnoreCase("info")) {
      player.sendMessage(LanguageManager.translateCurrent("§6§lELEVADOR"));
      player.sendMessage(LanguageManager.translateCurrent("§7Bloco atual: §e" + plugin.getElevatorManager().getElevatorMaterial().name()));
      player.sendMessage(LanguageManager.translateCurrent("§7Pule em cima do bloco para subir."));
      player.sendMessage(LanguageManager.translateCurrent("§7Agache em cima do bloco para descer."));
      player.sendMessage(LanguageManager.translateCurrent("§7Precisa ter outro bloco igual no mesmo X/Z, mudando só a altura."));
      if (player.hasPermission("roubeadmin.*")) {
        player.sendMessage(LanguageManager.translateCurrent("§e/elevador mao §7- Usa o item da sua mão"));
        player.sendMessage(LanguageManager.translateCurrent("§e/elevador olhando §7- Usa o bloco que você está olhando"));
        player.sendMessage(LanguageManager.translateCurrent("§e/elevador set <material> §7- Define pelo nome do bloco"));
      }
      return true;
    }

    // Every other first argument, unknown ones included, needs the admin permission, so a
    // non-admin typing a typo gets the permission message rather than the usage line.
    if (!player.hasPermission("roubeadmin.*")) {
      player.sendMessage(LanguageManager.translateCurrent("§cVocê não tem permissão!"));
      return true;
    }

    // Each action has a Portuguese and an English alias sharing one case through fall-through;
    // lower-casing first makes "MAO" and "Hand" both match.
    switch (args[0].toLowerCase()) {
      case "mao":
      case "hand":
        setFromHand(player);
        break;
      case "olhando":
      case "target":
        setFromTarget(player);
        break;
      case "set":
        if (args.length < 2) {
          player.sendMessage(LanguageManager.translateCurrent("§cUso: /elevador set <material>"));
          return true;
        }
        // matchMaterial returns null when no material matches. AIR is ruled out on its own so the
        // elevator can never be set to empty space.
        Material material = Material.matchMaterial(args[1]);
        if (material == null || !material.isBlock() || material == Material.AIR) {
          player.sendMessage(LanguageManager.translateCurrent("§cMaterial inválido ou não é bloco."));
          return true;
        }
        setMaterial(player, material);
        break;
      case "reload":
        // load() re-reads the configuration, and the reply reads the material back from the
        // manager so it shows whatever the reload left in effect.
        plugin.getElevatorManager().load();
        player.sendMessage(LanguageManager.translateCurrent("§aConfig do elevador recarregada. Bloco: §e" + plugin.getElevatorManager().getElevatorMaterial().name()));
        break;
      default:
        player.sendMessage(LanguageManager.translateCurrent("§cUso: /elevador <info|mao|olhando|set|reload>"));
        break;
    }

    return true;
  }

  /**
   * An empty main hand reports AIR, and non-block items such as tools fail isBlock, so both get
   * the same "hold a block" reply.
   */
  private void setFromHand(Player player) {
    ItemStack item = player.getInventory().getItemInMainHand();
    if (item.getType() == Material.AIR || !item.getType().isBlock()) {
      player.sendMessage(LanguageManager.translateCurrent("§cSegure um bloco na mão."));
      return;
    }
    setMaterial(player, item.getType());
  }

  private void setFromTarget(Player player) {
    // The 8 is the maximum search distance in blocks; with nothing solid in range the call returns
    // null, which is handled alongside AIR.
    Block block = player.getTargetBlockExact(8);
    if (block == null || block.getType() == Material.AIR) {
      player.sendMessage(LanguageManager.translateCurrent("§cOlhe para um bloco válido."));
      return;
    }
    setMaterial(player, block.getType());
  }

  /**
   * Single point where the material actually changes, so the confirmation text is identical
   * whichever set path was used.
   */
  private void setMaterial(Player player, Material material) {
    plugin.getElevatorManager().setElevatorMaterial(material);
    player.sendMessage(LanguageManager.translateCurrent("§aBloco de elevador definido como §e" + material.name()));
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // While the first word is being typed, non-admins are offered only "info", matching what
    // onCommand lets them run.
    if (args.length == 1) {
      List<String> subs = sender.hasPermission("roubeadmin.*")
          ? Arrays.asList("info", "mao", "olhando", "set", "reload")
          : Collections.singletonList("info");
      return filter(args[0], subs);
    }

    if (args.length == 2 && args[0].equalsIgnoreCase("set") && sender.hasPermission("roubeadmin.*")) {
      List<String> materials = new ArrayList<>();
      // Rebuilds the list of every block material except AIR, in lower case, on each completion
      // request; for example "oak_" then narrows to names such as oak_log and oak_planks.
      for (Material material : Material.values()) {
        if (material.isBlock() && material != Material.AIR) {
          materials.add(material.name().toLowerCase());
        }
      }
      return filter(args[1], materials);
    }

    return Collections.emptyList();
  }

  /**
   * Case-insensitive prefix match that keeps the input order; an empty token matches every value.
   */
  private List<String> filter(String token, List<String> values) {
    String lower = token.toLowerCase();
    List<String> matches = new ArrayList<>();
    for (String value : values) {
      if (value.toLowerCase().startsWith(lower)) {
        matches.add(value);
      }
    }
    return matches;
  }
}
