/*
 * Wraps another command executor and tab completer behind the plugin's gameplay gate. While
 * plugin.isGameplayAllowed() is true, every call passes straight through. While it is false,
 * commands get the plugin's license-blocked message and tab completion is emptied. The exception
 * is a wrapper built with licenseAdminCommand set: it still lets its license subcommand run and
 * suggests it to senders holding roubeadmin.*.
 */
package com.peldetec.commands;

import com.peldetec.StealPeldetecPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class AccessControlledCommand implements CommandExecutor, TabCompleter {

    private final StealPeldetecPlugin plugin;
    private final CommandExecutor executor;
    private final TabCompleter completer;
    /**
     * When true, a first argument of license, licenca or licença is exempt from the gate, so
     * license status and checks stay reachable while gameplay is blocked.
     */
    private final boolean licenseAdminCommand;

    public AccessControlledCommand(StealPeldetecPlugin plugin, CommandExecutor executor, TabCompleter completer, boolean licenseAdminCommand) {
        this.plugin = plugin;
        this.executor = executor;
        this.completer = completer;
        this.licenseAdminCommand = licenseAdminCommand;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.isGameplayAllowed() && !isLicenseSubcommand(args)) {
            plugin.sendLicenseBlockedMessage(sender);
            return true;
        }
        return executor.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!plugin.isGameplayAllowed()) {
            if (licenseAdminCommand && sender.hasPermission("roubeadmin.*") && args.length == 1) {
                return filter(args[0], List.of("license", "licenca"));
            }
            return Collections.emptyList();
        }
        // A null completer is allowed and yields no suggestions.
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, command, alias, args);
    }

    private boolean isLicenseSubcommand(String[] args) {
        if (!licenseAdminCommand || args.length == 0) {
            return false;
        }
        // Lowercased with Locale.ROOT so that LICENSE and License also match; an empty args array
        // has already returned false above, before args[0] is read.
        String sub = args[0].toLowerCase(Locale.ROOT);
        return sub.equals("license") || sub.equals("licenca") || sub.equals("licença");
    }

    private List<String> filter(String token, List<String> values) {
        String lower = token.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.startsWith(lower)) {
                result.add(value);
            }
        }
        return result;
    }
}
