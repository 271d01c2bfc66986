// Stand-in for the Paper/Bukkit server API (not the real server): suggests the arguments of a command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
