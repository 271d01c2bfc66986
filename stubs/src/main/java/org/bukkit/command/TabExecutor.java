// Stand-in for the Paper/Bukkit server API (not the real server): executor and tab completer in one.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
