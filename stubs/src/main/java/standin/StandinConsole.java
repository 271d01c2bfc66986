// Stand-in server (not the real server): the console as a command sender; holds every permission, and what is sent
// to it is printed as "[CONSOLE] text" with colours stripped.
package standin;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public final class StandinConsole implements ConsoleCommandSender {
    @Override
    public void sendMessage(String message) {
        StandinServer.out("[CONSOLE] " + ChatColor.stripColor(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
