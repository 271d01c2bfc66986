// Stand-in for the Paper/Bukkit server API (not the real server): the server behind the Bukkit facade
// (implemented by standin.StandinServer).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    int getPort();

    Collection<? extends Player> getOnlinePlayers();

    /** Online player whose name equals, or else starts with, the given text (case-insensitive). */
    Player getPlayer(String name);

    Player getPlayerExact(String name);

    /** Online player with that id, null when offline or unknown. */
    Player getPlayer(UUID id);

    /** Never null; a never-seen id gives an OfflinePlayer whose getName() is null. */
    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    List<World> getWorlds();

    Entity getEntity(UUID uuid);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    BlockData createBlockData(String data);

    boolean isPrimaryThread();
}
