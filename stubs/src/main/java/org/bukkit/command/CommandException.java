// Stand-in for the Paper/Bukkit server API (not the real server): an error while running a command.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
