// Stand-in for the Paper/Bukkit server API (not the real server): static facade over the running Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Sets the singleton once; the stand-in clears it with null when its server stops. */
    public static void setServer(Server newServer) {
        // Bukkit itself throws whenever a server is already set, even for null, and it logs the
        // server version on success. This stub only stores the reference.
        if (newServer != null && server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        server = newServer;
    }

    public static int getPort() {
        return server.getPort();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Entity getEntity(UUID uuid) {
        return server.getEntity(uuid);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static BlockData createBlockData(String data) {
        return server.createBlockData(data);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
