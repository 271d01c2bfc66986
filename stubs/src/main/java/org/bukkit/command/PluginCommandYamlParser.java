// Stand-in for the Paper/Bukkit server API (not the real server): turns plugin.yml's "commands" into PluginCommands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            // Bukkit logs a severe "Illegal Characters" message for each command or alias dropped
            // for ':'. This stub drops them silently.
            if (entry.getKey().contains(":")) {
                continue; // real Bukkit refuses ':' in command names
            }
            Map<String, Object> props = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (props.get("description") != null) {
                command.setDescription(props.get("description").toString());
            }
            if (props.get("usage") != null) {
                command.setUsage(props.get("usage").toString());
            }
            List<String> aliases = new ArrayList<>();
            Object rawAliases = props.get("aliases");
            if (rawAliases instanceof List<?> list) {
                for (Object alias : list) {
                    if (!alias.toString().contains(":")) {
                        aliases.add(alias.toString());
                    }
                }
            } else if (rawAliases != null && !rawAliases.toString().contains(":")) {
                aliases.add(rawAliases.toString());
            }
            command.setAliases(aliases);
            if (props.get("permission") != null) {
                command.setPermission(props.get("permission").toString());
            }
            if (props.get("permission-message") != null) {
                command.setPermissionMessage(props.get("permission-message").toString());
            }
            commands.add(command);
        }
        return commands;
    }
}
