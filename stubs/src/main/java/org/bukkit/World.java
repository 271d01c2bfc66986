// Stand-in for the Paper/Bukkit server API (not the real server): a world (implemented by standin.StandinWorld).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface World {
    String getName();
    Location getSpawnLocation();
    int getMinHeight();
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Block getHighestBlockAt(int x, int z);
    int getHighestBlockYAt(int x, int z);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    List<Entity> getEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightningEffect(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    int getWeatherDuration();
    void setWeatherDuration(int ticks);
    int getThunderDuration();
    void setThunderDuration(int ticks);
    void setTime(long time);
}
