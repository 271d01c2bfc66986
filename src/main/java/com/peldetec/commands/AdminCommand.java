/*
 * Handles the admin command. onCommand refuses senders without roubeadmin.* and then dispatches on
 * the lowercased first argument to one handler per action, with several aliases per action and the
 * help list for no argument or an unknown one. Handlers that act on a player resolve args[1] with
 * Bukkit.getPlayer and stop with a message when nothing matches. The handlers that change stored
 * values (give, setmoney, setslots) save the target's data through the data manager right after
 * the change. onTabComplete offers the same subcommand names by argument position, passing every
 * list through a case-insensitive prefix filter.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.player.PlayerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class AdminCommand implements TabExecutor {

    private final StealPeldetecPlugin plugin;

    public AdminCommand(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("roubeadmin.*")) {
            sender.sendMessage(LanguageManager.translateCurrent("§cVocê não tem permissão!"));
            return true;
        }

        // No arguments shows the help list, the same output an unrecognised subcommand gets from
        // the default branch.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so GIVE and Give both reach handleGive;
        // args[1] and later arguments keep the case they were typed in.
        switch (args[0].toLowerCase()) {
            case "license", "licenca", "licença" -> handleLicense(sender, args);
            case "language", "lang", "idioma" -> handleLanguage(sender, args);
            case "gui", "menu" -> handleMainGui(sender);
            case "bases", "basegui", "donos", "owners" -> handleBaseGui(sender);
            case "mundos", "worlds" -> handleWorldGui(sender);
            case "brainrots", "raridades", "configbrainrots" -> handlePeldetecConfigGui(sender);
            case "give" -> handleGive(sender, args);
            case "setmoney" -> handleSetMoney(sender, args);
            case "setslots" -> handleSetSlots(sender, args);
            case "rocket" -> handleRocket(sender, args);
            case "ragdoll" -> handleRagdoll(sender, args);
            case "balloon" -> handleBalloon(sender, args);
            case "inverse" -> handleInverse(sender, args);
            case "nightvision" -> handleNightVision(sender, args);
            case "ban" -> sender.sendMessage(LanguageManager.translateCurrent("§cComando ban não implementado - use o ban padrão do servidor"));
            case "kick" -> sender.sendMessage(LanguageManager.translateCurrent("§cComando kick não implementado - use o kick padrão do servidor"));
            default -> sendHelp(sender);
        }

        // Every path returns true, so the server never adds the command's usage text on top of
        // these messages.
        return true;
    }

    private void handleLicense(CommandSender sender, String[] args) {
        // Only check, verificar, force or forcar (in any case) in args[1] start a new license
        // check; a missing second argument or any other word, including status, just reports the
        // current status.
        if (args.length >= 2 && (args[1].equalsIgnoreCase("check")
                || args[1].equalsIgnoreCase("verificar")
                || args[1].equalsIgnoreCase("force")
                || args[1].equalsIgnoreCase("forcar"))) {
            plugin.getLicenseManager().requestCheck(sender);
            return;
        }
        plugin.getLicenseManager().sendStatus(sender);
    }

    private void handleLanguage(CommandSender sender, String[] args) {
        // With no language argument, the current language is shown next to the usage hint.
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.translateCurrent("&e/roube language <en|pt-BR> &7- Current: &f"
                    + plugin.getLanguageManager().getLanguage()));
            return;
        }
        // Only args[1] is used; any further arguments are ignored.
        plugin.getLanguageManager().setLanguage(args[1], sender);
    }

    private void handleGive(CommandSender sender, String[] args) {
        // Needs at least the player and the type; extra arguments are ignored.
        if (args.length < 3) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube give <player> <peldetec>"));
            return;
        }

        // Bukkit.getPlayer looks only among online players, so a name that is not online is
        // reported as not found.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        try {
            // Uppercasing lets the lowercase enum names offered by tab completion map back to
            // their constants; an unknown name makes valueOf throw IllegalArgumentException, which
            // the catch below reports as an invalid Peldetec.
            PeldetecType type = PeldetecType.valueOf(args[2].toUpperCase());
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(target);

            // The visible-slot check runs before any Peldetec is created, so a full base leaves
            // the player's data and saved file unchanged.
            if (!plugin.getBaseManager().canReceivePeldetec(target.getUniqueId())) {
                sender.sendMessage(LanguageManager.translateCurrent("§c" + target.getName() + " nao tem slot visivel livre na base."));
                sender.sendMessage(LanguageManager.translateCurrent("§7Libere/compre mais partes da base antes de adicionar outro Peldetec."));
                return;
            }

            Peldetec peldetec = new Peldetec(type);
            peldetec.setPurchasePrice(0L); // Free
            // The peldetec is added, then saved, then entities are respawned, so the world
            // reflects the persisted list.
            data.addPlacedPeldetec(peldetec);
            plugin.getDataManager().savePlayerData(target.getUniqueId());

            plugin.getBaseManager().spawnPlayerBrainrots(target.getUniqueId());

            // Both messages use the Peldetec's display name rather than the enum name that was
            // typed.
            sender.sendMessage(LanguageManager.translateCurrent("§aVocê deu " + peldetec.getDisplayName() + " para " + target.getName()));
            target.sendMessage(LanguageManager.translateCurrent("§aVocê recebeu " + peldetec.getDisplayName() + " de um admin!"));

        } catch (IllegalArgumentException e) {
            sender.sendMessage(LanguageManager.translateCurrent("§cPeldetec inválido!"));
        }
    }

    /**
     * GUI menus are only opened for a Player sender; the console and other non-player senders get
     * a refusal message instead, and the same pattern repeats in the three GUI handlers below.
     */
    private void handleBaseGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getAdminSetupGUI().openBaseOwnersMenu(player);
        } else {
            sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem abrir o GUI."));
        }
    }

    private void handleMainGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getAdminSetupGUI().openMainMenu(player);
        } else {
            sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem abrir o GUI."));
        }
    }

    private void handleWorldGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getAdminSetupGUI().openWorldSelectMenu(player);
        } else {
            sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem abrir o GUI."));
        }
    }

    private void handlePeldetecConfigGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getAdminSetupGUI().openPeldetecConfigMenu(player);
        } else {
            sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem abrir o GUI."));
        }
    }

    private void handleSetMoney(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube setmoney <player> <quantia>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        try {
            // Long.parseLong throws NumberFormatException for non-numeric text and for values
            // outside the long range, both of which are reported as an invalid amount.
            long amount = Long.parseLong(args[2]);
            plugin.getEconomyManager().setMoney(target, amount);
            plugin.getDataManager().savePlayerData(target.getUniqueId());
            sender.sendMessage(LanguageManager.translateCurrent("§aVocê definiu o dinheiro de " + target.getName() + " para $" + amount));
            // The amount is echoed as parsed, so 1500 is shown as $1500 with no grouping or income
            // formatting.
            target.sendMessage(LanguageManager.translateCurrent("§eSeu dinheiro foi definido para §a$" + amount + " §epor um admin!"));
        } catch (NumberFormatException e) {
            sender.sendMessage(LanguageManager.translateCurrent("§cQuantia inválida!"));
        }
    }

    private void handleSetSlots(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube setslots <player> <quantidade>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        try {
            // Parse failures, including numbers outside the int range, land in the catch below.
            int slots = Integer.parseInt(args[2]);
            // The bounds are inclusive: 1 and 100 are accepted, while 0 or 101 is refused before
            // the player's data is touched.
            if (slots < 1 || slots > 100) {
                sender.sendMessage(LanguageManager.translateCurrent("§cQuantidade deve ser entre 1 e 100!"));
                return;
            }

            PlayerData data = plugin.getPlayerDataManager().getPlayerData(target);
            data.setBaseSlots(slots);
            plugin.getDataManager().savePlayerData(target.getUniqueId());
            sender.sendMessage(LanguageManager.translateCurrent("§aVocê definiu os slots de " + target.getName() + " para " + slots));
            target.sendMessage(LanguageManager.translateCurrent("§eSeus slots de base foram definidos para §a" + slots + " §epor um admin!"));
        } catch (NumberFormatException e) {
            sender.sendMessage(LanguageManager.translateCurrent("§cQuantidade inválida!"));
        }
    }

    private void handleRocket(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube rocket <player>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        // A purely vertical velocity of 3 blocks per tick launches the target straight up.
        target.setVelocity(new org.bukkit.util.Vector(0, 3, 0));
        sender.sendMessage(LanguageManager.translateCurrent("§a" + target.getName() + " foi lançado como um foguete!"));
        target.sendMessage(LanguageManager.translateCurrent("§e🚀 ROCKET!"));
    }

    private void handleRagdoll(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube ragdoll <player>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        // Each Math.random() lies in [0,1), so x and z start in [-0.5,0.5) and y in [0.5,1.5);
        // doubling gives sideways pushes in [-1,1) and an always upward y in [1,3). For example,
        // draws 0.2, 0.1, 0.9 give (-0.3, 0.6, 0.4), doubled to (-0.6, 1.2, 0.8).
        org.bukkit.util.Vector randomVelocity = new org.bukkit.util.Vector(
            Math.random() - 0.5,
            Math.random() + 0.5,
            Math.random() - 0.5
        ).multiply(2);
        target.setVelocity(randomVelocity);
        sender.sendMessage(LanguageManager.translateCurrent("§a" + target.getName() + " virou um ragdoll!"));
        target.sendMessage(LanguageManager.translateCurrent("§eVocê foi ragdollado!"));
    }

    private void handleBalloon(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube balloon <player>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        // Levitation lasts 200 ticks, about 10 seconds at the normal 20 ticks per second, at
        // amplifier 1, which is level II.
        target.addPotionEffect(new org.bukkit.potion.PotionEffect(
            org.bukkit.potion.PotionEffectType.LEVITATION, 200, 1));
        sender.sendMessage(LanguageManager.translateCurrent("§a" + target.getName() + " está flutuando como um balão!"));
        target.sendMessage(LanguageManager.translateCurrent("§e🎈 Você está flutuando!"));
    }

    private void handleInverse(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube inverse <player>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        // Nausea lasts 400 ticks, about 20 seconds, at amplifier 2, which is level III.
        target.addPotionEffect(new org.bukkit.potion.PotionEffect(
            org.bukkit.potion.PotionEffectType.NAUSEA, 400, 2));
        sender.sendMessage(LanguageManager.translateCurrent("§a" + target.getName() + " teve seus controles invertidos!"));
        target.sendMessage(LanguageManager.translateCurrent("§c⚠ Seus controles foram invertidos!"));
    }

    private void handleNightVision(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.translateCurrent("§cUso: /roube nightvision <player>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(LanguageManager.translateCurrent("§cJogador não encontrado!"));
            return;
        }

        // Acts as a toggle: any existing night vision effect, whatever its source or remaining
        // time, is removed; otherwise a new one is added.
        if (target.hasPotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION)) {
            target.removePotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION);
            sender.sendMessage(LanguageManager.translateCurrent("§aNight vision removido de " + target.getName()));
            target.sendMessage(LanguageManager.translateCurrent("§eNight vision desativado!"));
        } else {
            // A duration of Integer.MAX_VALUE ticks makes the effect last practically
            // indefinitely, and the two false flags turn off ambient styling and particles.
            target.addPotionEffect(new org.bukkit.potion.PotionEffect(
                org.bukkit.potion.PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false));
            sender.sendMessage(LanguageManager.translateCurrent("§aNight vision dado para " + target.getName()));
            target.sendMessage(LanguageManager.translateCurrent("§eNight vision ativado!"));
        }
    }

    private void sendHelp(CommandSender sender) {
        // Lists one alias per action; ban and kick, which only answer with a notice, are not
        // listed here even though tab completion offers them.
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube license [check] §7- Status/checagem da licenca"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube gui §7- Abrir GUI admin"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube bases §7- Abrir GUI de bases e donos"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube mundos §7- Escolher mundos ativos"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube brainrots §7- Editar Brainrots e raridades"));
        sender.sendMessage(LanguageManager.translateCurrent("&e/roube language <en|pt-BR> &7- Change the plugin language"));
        sender.sendMessage(LanguageManager.translateCurrent("§6§l━━━ ADMIN COMMANDS ━━━"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube give <player> <peldetec>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube setmoney <player> <quantia>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube setslots <player> <quantidade>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube rocket <player>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube ragdoll <player>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube balloon <player>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube inverse <player>"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/roube nightvision <player>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without roubeadmin.* get no suggestions at all, matching the refusal in
        // onCommand.
        if (!sender.hasPermission("roubeadmin.*")) {
            return Collections.emptyList();
        }

        // What is suggested depends on the argument position: one argument offers every subcommand
        // alias, two offer values for that subcommand, and three offer Peldetec types only after
        // give.
        if (args.length == 1) {
            return filter(args[0], Arrays.asList("license", "licenca", "language", "lang", "idioma",
                    "bases", "gui", "menu", "basegui", "donos", "owners",
                    "mundos", "worlds", "brainrots", "raridades", "configbrainrots",
                    "give", "setmoney", "setslots", "rocket", "ragdoll", "balloon",
                    "inverse", "nightvision", "ban", "kick"));
        }

        if (args.length == 2) {
            // args[0] is lowercased again here because tab completion receives it exactly as
            // typed.
            String sub = args[0].toLowerCase();
            if (sub.equals("language") || sub.equals("lang") || sub.equals("idioma")) {
                return filter(args[1], Arrays.asList("en", "pt-BR"));
            }
            // Status is suggested too; handleLicense treats it like any word other than the check
            // words and answers with the current status.
            if (sub.equals("license") || sub.equals("licenca") || sub.equals("licença")) {
                return filter(args[1], Arrays.asList("status", "check", "verificar"));
            }
            // Subcommands that take a player in args[1] get the names of players online right now,
            // the same set Bukkit.getPlayer searches in the handlers.
            if (sub.equals("give") || sub.equals("setmoney") || sub.equals("setslots")
                    || sub.equals("rocket") || sub.equals("ragdoll") || sub.equals("balloon")
                    || sub.equals("inverse") || sub.equals("nightvision") || sub.equals("ban")
                    || sub.equals("kick")) {
                List<String> names = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    names.add(player.getName());
                }
                return filter(args[1], names);
            }
        }

        // Enum constant names are lowercased for display; handleGive uppercases the chosen name
        // again before valueOf.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            List<String> types = new ArrayList<>();
            for (PeldetecType type : PeldetecType.values()) {
                types.add(type.name().toLowerCase());
            }
            return filter(args[2], types);
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps each value's original case. For example, token PT
     * lowercases to pt, matches pt-br and returns pt-BR. An empty token matches every value, and
     * results keep the input order.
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
