/*
 * Runs the admin-only /setup command and its tab completion. onCommand turns away non-players and
 * senders without the admin permission, then lowercases the first argument. For the subcommands
 * listed in requiresPluginWorld it first checks that the player is in a plugin world. Each branch
 * checks its argument count, parses numbers or locations through small helpers that message the
 * player and return null on bad input, and passes the work to the plugin's base setup manager,
 * setup manager, base manager or admin GUI. onTabComplete repeats the same aliases and filters its
 * suggestions by prefix.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseData;
import com.peldetec.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Keeps no state besides the plugin reference, so any per-player setup, preview or undo state
 * lives in the managers it calls.
 */
public class SetupCommand implements TabExecutor {
    
    /**
     * Managers and world checks are looked up through this reference on every call, never cached
     * in this class.
     */
    private final StealPeldetecPlugin plugin;
    
    public SetupCommand(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Every path returns true, so Bukkit never prints the command's usage text; each error is
     * reported with its own explicit message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check must come before the cast to Player below, because console and command blocks
        // are also CommandSenders.
        if (!(sender instanceof Player)) {
            sender.sendMessage(LanguageManager.translateCurrent("§cApenas jogadores podem usar este comando!"));
            return true;
        }
        
        Player player = (Player) sender;
        // The permission check runs before any argument is read, so an unauthorized player sees
        // only this message, even with no arguments or a bad subcommand.
        if (!player.hasPermission("roubeadmin.*")) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê não tem permissão!"));
            return true;
        }
        
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Only the subcommand is lowercased; base names, instance names and field names in later
        // arguments are passed on exactly as typed.
        String sub = args[0].toLowerCase();
        // The world gate runs before the switch. Subcommands not listed in requiresPluginWorld
        // (bases, donos, baseinfo, liberar, molde, deletar, editarcopia, cancelar and unknown
        // words) work from any world.
        if (requiresPluginWorld(sub) && !plugin.isPluginWorld(player)) {
            plugin.sendDisabledWorldMessage(player);
            return true;
        }

        switch (sub) {
            case "base":
                plugin.getBaseSetupManager().startBaseSetup(player);
                break;

            case "conveyor":
                // handleConveyorCommand gets the whole args array and reads the conveyor action
                // from index 1 onward.
                if (handleConveyorCommand(player, args)) {
                    break;
                }

                plugin.getSetupManager().giveConveyorTool(player);
                player.sendMessage(LanguageManager.translateCurrent("§a§lFERRAMENTA DE ESTEIRA"));
                player.sendMessage(LanguageManager.translateCurrent("§eClique ESQUERDO: §7Define início da esteira"));
                player.sendMessage(LanguageManager.translateCurrent("§eClique DIREITO: §7Define fim da esteira"));
                player.sendMessage(LanguageManager.translateCurrent("§eShift + Clique DIREITO: §7Cria a esteira"));
                player.sendMessage(LanguageManager.translateCurrent("§7A esteira será criada com blocos de concreto ciano"));
                break;

            case "instalar":
            case "install":
                if (args.length < 3) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup instalar <baseName> <instanceName> [rotacao]"));
                    player.sendMessage(LanguageManager.translateCurrent("§7Exemplo: /setup instalar base1 base1_inst1 90"));
                    return true;
                }

                // The rotation is optional, and "0" is parsed when it is missing. parseRotation
                // normalizes the value, so 450 arrives as 90. A null result means the player has
                // already been told the rotation is invalid.
                Integer installRotation = parseRotation(player, args.length >= 4 ? args[3] : "0");
                if (installRotation == null) {
                    return true;
                }

                // The base name (args[1]) and the new instance name (args[2]) are forwarded
                // unchanged; the manager decides whether they exist or clash.
                plugin.getBaseSetupManager().installBaseInstance(
                    player,
                    args[1],
                    args[2],
                    installRotation
                );
                break;

            case "prever":
            case "preview":
                if (args.length < 3) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup prever <baseName> <instanceName>"));
                    player.sendMessage(LanguageManager.translateCurrent("§7Antes use /setup pos1 e /setup pos2 para limitar a area."));
                    return true;
                }

                // The usage text asks for pos1/pos2 first, but this class does not check that an
                // area was set; the manager handles that case.
                plugin.getBaseSetupManager().startInstallPreview(
                    player,
                    args[1],
                    args[2]
                );
                break;

            case "pos1":
            case "areapos1":
                // The second argument picks which corner of the preview area is stored, taken from
                // the player's current state in the manager.
                plugin.getBaseSetupManager().setPreviewAreaPos(player, 1);
                break;

            case "pos2":
            case "areapos2":
                plugin.getBaseSetupManager().setPreviewAreaPos(player, 2);
                break;

            case "girar":
            case "rotacionar":
            case "rotate":
                plugin.getBaseSetupManager().rotateInstallPreview(player);
                break;

            case "parte":
            case "part":
            case "previewpart":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup parte <1-6|final>"));
                    return true;
                }

                // Accepts 1 to 6, plus "final" or "fim", which both become 6.
                Integer previewPart = parsePreviewPart(player, args[1]);
                if (previewPart == null) {
                    return true;
                }

                plugin.getBaseSetupManager().setInstallPreviewPart(player, previewPart);
                break;

            case "final":
                // Shortcut for part 6, identical to /setup parte final.
                plugin.getBaseSetupManager().setInstallPreviewPart(player, 6);
                break;

            case "altura":
            case "vertical":
            case "moveraltura":
            case "y":
                // Unlike subir and descer, a missing amount is not an error here: the manager is
                // asked to prompt the player for the height instead.
                if (args.length < 2) {
                    plugin.getBaseSetupManager().requestPreviewHeightInput(player);
                    return true;
                }

                // The delta keeps its sign: "+3" raises only the current preview part by three
                // blocks and "-2" lowers it by two.
                Integer heightDelta = parseBlockAmount(player, args[1]);
                if (heightDelta == null) {
                    return true;
                }

                plugin.getBaseSetupManager().moveInstallPreviewVertical(player, heightDelta);
                break;

            case "subir":
            case "up":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup subir <blocos>"));
                    return true;
                }

                Integer upAmount = parseBlockAmount(player, args[1]);
                if (upAmount == null) {
                    return true;
                }

                // Math.abs takes the direction from the subcommand, not the sign, so "/setup subir
                // -3" still moves up three blocks.
                plugin.getBaseSetupManager().moveInstallPreviewVertical(player, Math.abs(upAmount));
                break;

            case "descer":
            case "down":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup descer <blocos>"));
                    return true;
                }

                Integer downAmount = parseBlockAmount(player, args[1]);
                if (downAmount == null) {
                    return true;
                }

                // The value is negated after Math.abs, so "descer 2" and "descer -2" both move
                // down two blocks.
                plugin.getBaseSetupManager().moveInstallPreviewVertical(player, -Math.abs(downAmount));
                break;

            case "confirmar":
            case "confirm":
                plugin.getBaseSetupManager().confirmInstallPreview(player);
                break;

            case "bases":
            case "listar":
            case "list":
                plugin.getBaseSetupManager().sendBaseList(player);
                break;

            case "donos":
            case "owners":
            case "gui":
                plugin.getAdminSetupGUI().openBaseOwnersMenu(player);
                break;

            case "baseinfo":
            case "info":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup baseinfo <base>"));
                    return true;
                }

                plugin.getBaseSetupManager().sendBaseInfo(player, args[1]);
                break;

            case "atualizar":
            case "update":
            case "refresh":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup atualizar <base>"));
                    player.sendMessage(LanguageManager.translateCurrent("§7Recaptura as 6 camadas do molde e aplica nas copias vinculadas."));
                    return true;
                }

                // The manager recaptures the template and updates its copies; this branch only
                // checks that a name was given.
                plugin.getBaseSetupManager().refreshTemplateAndCopies(player, args[1]);
                break;

            case "liberar":
            case "publicar":
            case "public":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("Â§cUso: /setup liberar <base>"));
                    return true;
                }

                // The manager's boolean result only chooses between the success and not-found
                // messages.
                if (plugin.getBaseSetupManager().setBasePlayerAssignable(args[1], true)) {
                    player.sendMessage(LanguageManager.translateCurrent("Â§aBase Â§e" + args[1] + " Â§aliberada para jogadores."));
                } else {
                    player.sendMessage(LanguageManager.translateCurrent("Â§cBase Â§e" + args[1] + " Â§cnao encontrada."));
                }
                break;

            case "molde":
            case "template":
            case "privar":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("Â§cUso: /setup molde <base>"));
                    return true;
                }

                // Same call with false, which marks the base as template-only, so players cannot
                // be assigned to it.
                if (plugin.getBaseSetupManager().setBasePlayerAssignable(args[1], false)) {
                    player.sendMessage(LanguageManager.translateCurrent("Â§aBase Â§e" + args[1] + " Â§aagora e apenas molde/setup."));
                } else {
                    player.sendMessage(LanguageManager.translateCurrent("Â§cBase Â§e" + args[1] + " Â§cnao encontrada."));
                }
                break;

            case "deletar":
            case "delete":
            case "remover":
                if (args.length < 2) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup deletar <base> [limpar]"));
                    return true;
                }

                // The flag is first true only when the third word is "manter" or "keep", and the
                // next line inverts it. So "/setup deletar base1" clears blocks, "/setup deletar
                // base1 limpar" (or any other word) also clears them, and only "/setup deletar
                // base1 keep" leaves them in place.
                boolean clearBlocks = args.length >= 3
                        && (args[2].equalsIgnoreCase("manter") || args[2].equalsIgnoreCase("keep"));
                clearBlocks = !clearBlocks;

                // Read only to choose the message below and not passed to removeBase; whether
                // owner data is kept is decided by the manager's own config.
                boolean keepPlayerData = plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete();
                if (plugin.getBaseSetupManager().removeBase(args[1], clearBlocks)) {
                    player.sendMessage(LanguageManager.translateCurrent(keepPlayerData
                            ? "§eDados do dono foram mantidos pela config da GUI."
                            : "§cDados do dono foram resetados pela config da GUI."));
                    player.sendMessage(LanguageManager.translateCurrent("§aBase §e" + args[1] + " §aremovida."));
                    if (clearBlocks) {
                        player.sendMessage(LanguageManager.translateCurrent("§7Blocos da base também foram limpos."));
                    }
                } else {
                    player.sendMessage(LanguageManager.translateCurrent("§cBase §e" + args[1] + " §cnão encontrada."));
                }
                break;

            case "editar":
            case "edit":
            case "set":
                // Exactly two arguments open the edit GUI for that base. Three or more edit one
                // field from a location.
                if (args.length == 2) {
                    plugin.getAdminSetupGUI().openBaseEditMenu(player, args[1]);
                    return true;
                }

                if (args.length < 3) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup editar <base> <campo> [aqui|x y z]"));
                    player.sendMessage(LanguageManager.translateCurrent("§7Exemplo: /setup editar base1 barrier.lever aqui"));
                    player.sendMessage(LanguageManager.translateCurrent("§7Exemplo: /setup editar base1 part1.slot3 10 65 -20"));
                    return true;
                }

                // With exactly three arguments, parseEditLocation uses the block the player stands
                // in.
                Location editLocation = parseEditLocation(player, args);
                if (editLocation == null) {
                    player.sendMessage(LanguageManager.translateCurrent("§cLocal inválido. Use 'aqui' ou x y z."));
                    return true;
                }

                // The field name is not checked here; the manager decides which field names are
                // valid.
                plugin.getBaseSetupManager().editBaseLocation(player, args[1], args[2], editLocation);
                break;

            case "editarcopia":
            case "editcopia":
            case "copyedit":
                if (args.length < 3) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup editarcopia <copia> <hologram.owner|hologram.money|hologram.head> [aqui|x y z]"));
                    return true;
                }

                // The copy is looked up through the base manager rather than the setup manager; a
                // null result means no base has that name.
                BaseData copyBase = plugin.getBaseManager().getBase(args[1]);
                if (copyBase == null) {
                    player.sendMessage(LanguageManager.translateCurrent("§cBase copia §e" + args[1] + " §cnao encontrada."));
                    return true;
                }

                // Only installed copies carry a template name; a null one marks the base as a
                // template itself, which must be edited with /setup editar instead.
                if (copyBase.getTemplateName() == null) {
                    player.sendMessage(LanguageManager.translateCurrent("§cEssa base e um molde. Use §e/setup editar §cou escolha uma copia instalada."));
                    return true;
                }

                // Restricts this command to hologram positions, accepting both the English and the
                // Portuguese spellings listed in isHologramEditField.
                if (!isHologramEditField(args[2])) {
                    player.sendMessage(LanguageManager.translateCurrent("§cEsse comando edita so hologramas da copia."));
                    player.sendMessage(LanguageManager.translateCurrent("§7Use: §ehologram.owner§7, §ehologram.money §7ou §ehologram.head§7."));
                    return true;
                }

                Location copyEditLocation = parseEditLocation(player, args);
                if (copyEditLocation == null) {
                    player.sendMessage(LanguageManager.translateCurrent("§cLocal invalido. Use 'aqui', 'olhando' ou x y z."));
                    return true;
                }

                // Uses the same editBaseLocation call as editar, but with the copy's name, so only
                // that copy's record changes. The confirmation below is sent whatever the manager
                // reports.
                plugin.getBaseSetupManager().editBaseLocation(player, args[1], args[2], copyEditLocation);
                player.sendMessage(LanguageManager.translateCurrent("§aPosicao salva somente para a copia §e" + args[1] + "§a."));
                break;
                
            case "undo":
            case "desfazer":
                plugin.getBaseSetupManager().undoLastAction(player);
                break;
                
            case "cancelar":
            case "cancel":
                // An active install preview is cancelled first. Only when cancelInstallPreview
                // returns false does cancelSetup run, so one command ends whichever of the two is
                // in progress.
                if (!plugin.getBaseSetupManager().cancelInstallPreview(player)) {
                    plugin.getBaseSetupManager().cancelSetup(player);
                }
                break;
                
            // Unknown subcommands fall back to the help list instead of an error message.
            default:
                sendHelp(player);
                break;
        }
        
        return true;
    }

    /**
     * Every path returns true, telling onCommand that the conveyor subcommand is fully handled.
     * args[1] is the action and args[2] is the conveyor name.
     */
    private boolean handleConveyorCommand(Player player, String[] args) {
        // A bare "/setup conveyor" hands out the tool with no conveyor name.
        if (args.length == 1) {
            plugin.getSetupManager().giveConveyorTool(player);
            sendConveyorToolHelp(player);
            return true;
        }

        // Only the action word is lowercased; conveyor names keep the case they were typed in.
        String action = args[1].toLowerCase();
        switch (action) {
            case "listar":
            case "lista":
            case "list":
            case "info":
                plugin.getSetupManager().sendConveyorList(player);
                return true;

            case "deletar":
            case "delete":
            case "remover":
            case "remove":
                if (args.length < 3) {
                    player.sendMessage(LanguageManager.translateCurrent("§cUso: /setup conveyor deletar <nome> [limpar|manter]"));
                    return true;
                }

                // Cleanup is on by default. It stays on with no fourth word and with any word
                // other than "manter" or "keep". For example, "deletar esteira1 limpar" removes
                // the cyan concrete, and "deletar esteira1 keep" leaves it.
                boolean cleanup = args.length < 4
                        || !(args[3].equalsIgnoreCase("manter") || args[3].equalsIgnoreCase("keep"));

                if (plugin.getSetupManager().removeConveyor(args[2], cleanup)) {
                    player.sendMessage(LanguageManager.translateCurrent("§aEsteira §e" + args[2] + " §aremovida."));
                    if (cleanup) {
                        player.sendMessage(LanguageManager.translateCurrent("§7Blocos de concreto ciano da esteira tambem foram limpos."));
                    }
                } else {
                    player.sendMessage(LanguageManager.translateCurrent("§cEsteira §e" + args[2] + " §cnao encontrada."));
                }
                return true;

            case "criar":
            case "create":
            case "nova":
            case "new":
                // The name is optional. Without a third word the tool is given with a null name,
                // as for the bare command.
                plugin.getSetupManager().giveConveyorTool(player, args.length >= 3 ? args[2] : null);
                sendConveyorToolHelp(player);
                return true;

            default:
                // Any other word is taken as a conveyor name, so "/setup conveyor principal"
                // behaves like "/setup conveyor criar principal".
                plugin.getSetupManager().giveConveyorTool(player, args[1]);
                sendConveyorToolHelp(player);
                return true;
        }
    }

    private void sendConveyorToolHelp(Player player) {
        player.sendMessage(LanguageManager.translateCurrent("§a§lFERRAMENTA DE ESTEIRA"));
        player.sendMessage(LanguageManager.translateCurrent("§eClique ESQUERDO: §7Define inicio da esteira"));
        player.sendMessage(LanguageManager.translateCurrent("§eClique DIREITO: §7Define fim da esteira"));
        player.sendMessage(LanguageManager.translateCurrent("§eShift + Clique DIREITO: §7Cria/atualiza a esteira"));
        player.sendMessage(LanguageManager.translateCurrent("§7Gerencie com §e/setup conveyor listar §7e §e/setup conveyor deletar <nome>"));
    }
    
    /**
     * The double modulo maps any int into 0 to 359 before the check. For example, -90 becomes (-90
     * + 360) % 360 = 270, 450 becomes 90, and 45 stays 45 and is rejected. Non-numeric text skips
     * to the error message, and the method returns null.
     */
    private Integer parseRotation(Player player, String value) {
        try {
            int rotation = Integer.parseInt(value);
            rotation = ((rotation % 360) + 360) % 360;
            if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
                return rotation;
            }
        } catch (NumberFormatException ignored) {
        }

        player.sendMessage(LanguageManager.translateCurrent("§cRotação inválida. Use 0, 90, 180 ou 270."));
        return null;
    }

    /**
     * The words "final" and "fim" are checked case-insensitively before any number parsing and map
     * to 6. Numbers outside 1 to 6 and non-numbers both end in the error message and a null
     * result.
     */
    private Integer parsePreviewPart(Player player, String value) {
        if (value.equalsIgnoreCase("final") || value.equalsIgnoreCase("fim")) {
            return 6;
        }

        try {
            int part = Integer.parseInt(value);
            if (part >= 1 && part <= 6) {
                return part;
            }
        } catch (NumberFormatException ignored) {
        }

        player.sendMessage(LanguageManager.translateCurrent("§cParte invalida. Use 1, 2, 3, 4, 5, 6 ou final."));
        return null;
    }

    /**
     * Every "+" is removed before parsing, so "+3" gives 3, "-2" stays -2, and "3+" also gives 3.
     * Zero is accepted and passed on unchanged.
     */
    private Integer parseBlockAmount(Player player, String value) {
        try {
            return Integer.parseInt(value.replace("+", ""));
        } catch (NumberFormatException ignored) {
        }

        player.sendMessage(LanguageManager.translateCurrent("§cNumero invalido. Use algo como +3, -2 ou 4."));
        return null;
    }

    /**
     * Reads args[3] onward and checks the forms in order: nothing or "aqui"/"here", then
     * "olhando"/"target", then three coordinates. Any other shape returns null, and the caller
     * reports it.
     */
    private Location parseEditLocation(Player player, String[] args) {
        if (args.length == 3 || (args.length >= 4 && (args[3].equalsIgnoreCase("aqui") || args[3].equalsIgnoreCase("here")))) {
            // Snaps to the corner of the block the player stands in, so fractional coordinates and
            // facing are not kept.
            return player.getLocation().getBlock().getLocation();
        }

        if (args.length >= 4 && (args[3].equalsIgnoreCase("olhando") || args[3].equalsIgnoreCase("target"))) {
            // Takes the first solid block along the player's line of sight within 8 blocks. If
            // none is in reach, null is returned, and the caller treats that as an invalid
            // location.
            Block target = player.getTargetBlockExact(8);
            return target == null ? null : target.getLocation();
        }

        // The coordinate form needs args[3] to args[5]; with only four or five arguments and no
        // keyword, there is nothing to parse.
        if (args.length < 6) {
            return null;
        }

        // Coordinates are parsed as doubles in the player's current world and are not snapped. "10
        // 65 -20" becomes (10.0, 65.0, -20.0). Words after the sixth argument are ignored.
        try {
            double x = Double.parseDouble(args[3]);
            double y = Double.parseDouble(args[4]);
            double z = Double.parseDouble(args[5]);
            return new Location(player.getWorld(), x, y, z);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Matches case-insensitively against a fixed set of hologram field names. Null gives false
     * rather than throwing.
     */
    private boolean isHologramEditField(String field) {
        if (field == null) {
            return false;
        }

        String normalized = field.toLowerCase();
        return normalized.equals("hologram.owner")
                || normalized.equals("hologram.money")
                || normalized.equals("hologram.head")
                || normalized.equals("holograma.owner")
                || normalized.equals("holograma.money")
                || normalized.equals("holograma.head")
                || normalized.equals("hologram.nome")
                || normalized.equals("hologram.dinheiro")
                || normalized.equals("hologram.cabeca");
    }

    /**
     * Takes any CommandSender, although onCommand only calls it after confirming a player.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup parte <1-6|final> §7- Na previa, ver uma parte/upgrade"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup altura [+3|-2] §7- Na previa, sobe/desce so a parte atual"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup atualizar <base> §7- Regravar camadas e atualizar copias"));
        sender.sendMessage(LanguageManager.translateCurrent("§6§lSETUP COMMANDS"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup base §7- Configurar nova base"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup conveyor §7- Ferramenta de esteira"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup bases §7- Listar bases configuradas"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup baseinfo <base> §7- Mostrar todas as configs"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup editar <base> <campo> [aqui|x y z] §7- Editar uma config"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup editarcopia <copia> <hologram.owner|hologram.money|hologram.head> [aqui|x y z] §7- Editar holograma so dessa copia"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup deletar <base> [limpar] §7- Remover base"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup instalar <base> <nome> [0|90|180|270] §7- Criar instância"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup undo §7- Desfazer a última base instalada"));
        sender.sendMessage(LanguageManager.translateCurrent("§e/setup cancelar §7- Cancelar configuração"));
    }
    
    /**
     * Uses the same permission node as onCommand. An empty list is returned rather than null, so
     * Bukkit does not fall back to suggesting online player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("roubeadmin.*")) {
            return Collections.emptyList();
        }

        // Only the main name of each subcommand is suggested; aliases such as install or delete
        // still work when typed out in full.
        if (args.length == 1) {
            return filter(args[0], Arrays.asList(
                    "base", "conveyor", "bases", "donos", "gui", "baseinfo", "atualizar", "liberar", "molde", "pos1", "pos2", "editar", "editarcopia", "deletar",
                    "instalar", "prever", "girar", "parte", "final", "altura", "subir", "descer",
                    "confirmar", "undo", "cancelar"
            ));
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("conveyor")) {
            if (args.length == 2) {
                List<String> suggestions = new ArrayList<>(Arrays.asList("criar", "listar", "deletar"));
                // Existing conveyor names are offered beside the actions, because a bare name
                // hands out the tool for that conveyor.
                suggestions.addAll(plugin.getSetupManager().getAllConveyorNames());
                return filter(args[1], suggestions);
            }

            if (args.length == 3) {
                String action = args[1].toLowerCase();
                if (action.equals("deletar") || action.equals("delete") || action.equals("remover") || action.equals("remove")) {
                    return filter(args[2], plugin.getSetupManager().getAllConveyorNames());
                }

                if (action.equals("criar") || action.equals("create") || action.equals("nova") || action.equals("new")) {
                    // These are sample names only; any new name is accepted when the command runs.
                    return filter(args[2], Arrays.asList("esteira1", "esteira2", "principal"));
                }
            }

            if (args.length == 4) {
                String action = args[1].toLowerCase();
                if (action.equals("deletar") || action.equals("delete") || action.equals("remover") || action.equals("remove")) {
                    // Lists all four words, but only "manter" and "keep" change the behaviour; the
                    // others leave cleanup on.
                    return filter(args[3], Arrays.asList("limpar", "manter", "clear", "keep"));
                }
            }

            return Collections.emptyList();
        }

        // Part numbers are checked before needsBaseName, so these subcommands never get base names
        // as suggestions.
        if (args.length == 2 && (sub.equals("parte") || sub.equals("part") || sub.equals("previewpart"))) {
            return filter(args[1], Arrays.asList("1", "2", "3", "4", "5", "6", "final"));
        }

        if (args.length == 2 && (sub.equals("altura") || sub.equals("vertical") || sub.equals("moveraltura") || sub.equals("y")
                || sub.equals("subir") || sub.equals("up") || sub.equals("descer") || sub.equals("down"))) {
            // Sample signed amounts; parseBlockAmount accepts any integer, with or without a "+".
            return filter(args[1], Arrays.asList("+1", "+2", "+3", "-1", "-2", "-3"));
        }

        if (args.length == 2 && needsBaseName(sub)) {
            // Base names come from the setup manager and are filtered against the partly typed
            // second word.
            return filter(args[1], plugin.getBaseSetupManager().getAllBaseNames());
        }

        if (args.length == 3) {
            // Sample field names; the manager may accept others, since onCommand passes the field
            // through unchecked.
            if (sub.equals("editar") || sub.equals("edit") || sub.equals("set")) {
                return filter(args[2], Arrays.asList(
                        "spawn",
                        "barrier.pos1", "barrier.pos2", "barrier.lever",
                        "hologram.owner", "hologram.money", "hologram.head",
                        "part1.pos1", "part1.pos2", "part1.slot1", "part1.slot2",
                        "part3.slot1", "part5.slot1", "upgrade"
                ));
            }

            if (sub.equals("editarcopia") || sub.equals("editcopia") || sub.equals("copyedit")) {
                return filter(args[2], Arrays.asList("hologram.owner", "hologram.money", "hologram.head"));
            }

            // Only the keep words are offered, because clearing blocks is the default when the
            // third word is absent.
            if (sub.equals("deletar") || sub.equals("delete") || sub.equals("remover")) {
                return filter(args[2], Arrays.asList("manter", "keep"));
            }

            if (sub.equals("instalar") || sub.equals("install")) {
                // Sample instance names only; any name is passed to the manager.
                return filter(args[2], Arrays.asList("base1_inst1", "base2_inst1"));
            }
        }

        if (args.length == 4 && (sub.equals("editar") || sub.equals("edit") || sub.equals("set")
                || sub.equals("editarcopia") || sub.equals("editcopia") || sub.equals("copyedit"))) {
            // Offers the location keywords that parseEditLocation recognizes. Typing coordinates
            // instead is also accepted.
            return filter(args[3], Arrays.asList("aqui", "olhando", "here", "target"));
        }

        if (args.length == 4 && (sub.equals("instalar") || sub.equals("install"))) {
            return filter(args[3], Arrays.asList("0", "90", "180", "270"));
        }

        return Collections.emptyList();
    }

    /**
     * Lists the subcommands whose second argument is a base or copy name, for tab completion only.
     * It does not affect command execution.
     */
    private boolean needsBaseName(String sub) {
        return sub.equals("baseinfo") || sub.equals("info")
                || sub.equals("atualizar") || sub.equals("update") || sub.equals("refresh")
                || sub.equals("editar") || sub.equals("edit") || sub.equals("set")
                || sub.equals("editarcopia") || sub.equals("editcopia") || sub.equals("copyedit")
                || sub.equals("liberar") || sub.equals("publicar") || sub.equals("public")
                || sub.equals("molde") || sub.equals("template") || sub.equals("privar")
                || sub.equals("deletar") || sub.equals("delete") || sub.equals("remover")
                || sub.equals("instalar") || sub.equals("install")
                || sub.equals("prever") || sub.equals("preview");
    }

    /**
     * Must list every alias that needs the world gate; an alias missing here reaches its switch
     * branch from any world.
     */
    private boolean requiresPluginWorld(String sub) {
        return sub.equals("base")
                || sub.equals("conveyor")
                || sub.equals("pos1") || sub.equals("areapos1")
                || sub.equals("pos2") || sub.equals("areapos2")
                || sub.equals("instalar") || sub.equals("install")
                || sub.equals("prever") || sub.equals("preview")
                || sub.equals("girar") || sub.equals("rotacionar") || sub.equals("rotate")
                || sub.equals("parte") || sub.equals("part") || sub.equals("previewpart")
                || sub.equals("final")
                || sub.equals("altura") || sub.equals("vertical") || sub.equals("moveraltura") || sub.equals("y")
                || sub.equals("subir") || sub.equals("up")
                || sub.equals("descer") || sub.equals("down")
                || sub.equals("confirmar") || sub.equals("confirm")
                || sub.equals("atualizar") || sub.equals("update") || sub.equals("refresh")
                || sub.equals("editar") || sub.equals("edit") || sub.equals("set")
                || sub.equals("undo") || sub.equals("desfazer");
    }

    /**
     * Matches by case-insensitive prefix while keeping each value's original order and casing. An
     * empty token matches everything, and "ba" returns base, bases and baseinfo.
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
