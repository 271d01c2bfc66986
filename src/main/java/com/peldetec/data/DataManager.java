/*
 * Stores each player's progress as one YAML file named by their UUID in a playerdata folder, plus
 * one base-assignments.yml file that maps players to base names. The constructor creates the
 * folder and loads every player file at once, so the plugin's player data manager must be usable
 * before this object is built. Saving rebuilds a player's file from the in-memory PlayerData,
 * first pulling the live economy balance when that applies. Loading copies file values into
 * PlayerData through its setters and skips bad peldetec entries one at a time. After loading, the
 * base manager, if one is set, is asked to reconcile assignments.
 */
package com.peldetec.data;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Mutation;
import com.peldetec.model.Trait;
import com.peldetec.player.PlayerData;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class DataManager {
    private final StealPeldetecPlugin plugin;
    private final File dataFolder;
    
    public DataManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        // Player files go in a playerdata subfolder of the plugin data folder, while
        // base-assignments.yml sits directly in the plugin data folder.
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        // Because loading runs in the constructor, every player with a file on disk already has
        // populated PlayerData before any other method here is called.
        loadAll();
    }
    
    public void savePlayerData(UUID playerId) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        Player player = Bukkit.getPlayer(playerId);

        // The balance comes from the economy only when economy.use-vault is true, the player is
        // online and the plugin is not shutting down; in every other case the money already held
        // in PlayerData is written unchanged.
        if (!plugin.isShuttingDown() && player != null && player.isOnline() && plugin.getConfig().getBoolean("economy.use-vault", false)) {
            data.setMoney(plugin.getEconomyManager().getBalance(player));
        }

        File file = new File(dataFolder, playerId.toString() + ".yml");
        // A fresh configuration is built on every save, so keys that are no longer set (a removed
        // peldetec, a cleared base location) disappear from the file instead of lingering.
        YamlConfiguration config = new YamlConfiguration();
        
        config.set("money", data.getMoney());
        config.set("rebirths", data.getRebirths());
        config.set("rebirth-multiplier", data.getRebirthMultiplier());
        config.set("income-remainder", data.getIncomeRemainder());
        config.set("base-slots", data.getBaseSlots());
        config.set("base-locked", data.isBaseLocked());
        config.set("lock-end-time", data.getLockEndTime());
        config.set("last-lock-time", data.getLastLockTime());
        config.set("base-name", data.getBaseName());
        config.set("part3-unlocked", data.isPart3Unlocked());
        config.set("part5-unlocked", data.isPart5Unlocked());
        config.set("current-base-part", data.getCurrentBasePart());
        
        if (data.getBaseLocation() != null) {
            Location loc = data.getBaseLocation();
            // A base whose world was not loaded at load time keeps the world name already on file.
            config.set("base.world", loc.getWorld() != null ? loc.getWorld().getName()
                    : YamlConfiguration.loadConfiguration(file).getString("base.world"));
            config.set("base.x", loc.getX());
            config.set("base.y", loc.getY());
            config.set("base.z", loc.getZ());
        }
        
        // Entries are numbered 0, 1, 2 in the iteration order of the placed map, not by slot. The
        // real slot is written separately under .slot, so each peldetec returns to its own slot on
        // reload even if that order changes.
        int index = 0;
        for (Peldetec peldetec : data.getPlacedBrainrots().values()) {
            String path = "brainrots." + index;
            config.set(path + ".id", peldetec.getId().toString());
            config.set(path + ".type", peldetec.getType().name());

            Integer slotIndex = data.getPlacedPeldetecSlot(peldetec.getId());
            if (slotIndex != null) {
                config.set(path + ".slot", slotIndex);
            }
            
            if (peldetec.getMobType() != null) {
                config.set(path + ".mob-type", peldetec.getMobType().name());
            }

            // The price is written only when one was recorded, so a missing purchase-price key on
            // load leaves the peldetec without a recorded price.
            if (peldetec.hasRecordedPurchasePrice()) {
                config.set(path + ".purchase-price", peldetec.getPurchasePrice());
            }
            
            if (peldetec.getMutation() != null) {
                config.set(path + ".mutation", peldetec.getMutation().name());
            }
            
            if (peldetec.getTrait() != null) {
                config.set(path + ".trait", peldetec.getTrait().name());
            }
            
            index++;
        }
        
        // Each unlocked item becomes a key set to true. Loading reads only the key names and never
        // checks the value.
        for (String item : data.getUnlockedItems()) {
            config.set("unlocked-items." + item, true);
        }
        
        // A failed write is logged and not rethrown, so saveAll still goes on to the remaining
        // players and the base assignments.
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save player data for " + playerId);
            e.printStackTrace();
        }
    }
    
    /**
     * Copies a saved file onto the PlayerData from the player data manager; with no file, that
     * PlayerData is left as it is. Missing keys fall back to defaults: 8 base slots, base locked,
     * multiplier 1.0, base part 1 and money 0.
     */
    public void loadPlayerData(UUID playerId) {
        File file = new File(dataFolder, playerId.toString() + ".yml");
        if (!file.exists()) return;
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        
        data.setMoney(config.getLong("money", 0));
        data.setRebirths(config.getInt("rebirths", 0));
        data.setRebirthMultiplier(config.getDouble("rebirth-multiplier", 1.0));
        data.setIncomeRemainder(config.getDouble("income-remainder", 0.0));
        data.setBaseSlots(config.getInt("base-slots", 8));
        data.setBaseLocked(config.getBoolean("base-locked", true));
        data.setLockEndTime(config.getLong("lock-end-time", 0));
        data.setLastLockTime(config.getLong("last-lock-time", 0));
        data.setBaseName(config.getString("base-name"));
        data.setPart3Unlocked(config.getBoolean("part3-unlocked", false));
        data.setPart5Unlocked(config.getBoolean("part5-unlocked", false));
        data.setCurrentBasePart(config.getInt("current-base-part", 1));
        
        // Recalcular estado dos desbloqueios baseado na parte atual (garantir consistência)
        if (data.getCurrentBasePart() >= 3) {
            // For example, a stored current-base-part of 5 sets both part flags true even if the
            // file had them false. Flags stored as true are never cleared here.
            data.setPart3Unlocked(true);
        }
        if (data.getCurrentBasePart() >= 5) {
            data.setPart5Unlocked(true);
        }
        
        // Only base.world is checked for presence; any missing coordinate reads as 0.0.
        if (config.contains("base.world")) {
            String worldName = config.getString("base.world");
            double x = config.getDouble("base.x");
            double y = config.getDouble("base.y");
            double z = config.getDouble("base.z");
            // The world is looked up by name at load time; if it is not loaded yet the Location is
            // created with a null world, and a save keeps the stored name.
            Location loc = new Location(Bukkit.getWorld(worldName), x, y, z);
            data.setBaseLocation(loc);
        }
        
        ConfigurationSection brainrotsSection = config.getConfigurationSection("brainrots");
        if (brainrotsSection != null) {
            // getKeys(false) returns only the direct children, which are the index keys written by
            // savePlayerData, such as "0" and "1".
            for (String key : brainrotsSection.getKeys(false)) {
                String path = "brainrots." + key;
                // A malformed id or an unknown type, mutation or trait name skips only this entry,
                // with a warning, so the rest of the file still loads.
                UUID id;
                PeldetecType type;
                Mutation mutation = null;
                Trait trait = null;
                try {
                    // A missing id or type gives null here. UUID.fromString and valueOf then throw
                    // NullPointerException rather than IllegalArgumentException, so this catch
                    // does not handle it.
                    id = UUID.fromString(config.getString(path + ".id"));
                    type = PeldetecType.valueOf(config.getString(path + ".type"));
                    if (config.contains(path + ".mutation")) {
                        mutation = Mutation.valueOf(config.getString(path + ".mutation"));
                    }
                    if (config.contains(path + ".trait")) {
                        trait = Trait.valueOf(config.getString(path + ".trait"));
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid peldetec entry " + key + " for " + playerId + ": " + e.getMessage());
                    continue;
                }

                // Mutation and trait stay null when the file has no key for them.
                Peldetec peldetec = new Peldetec(id, type, mutation, trait);
                if (config.contains(path + ".purchase-price")) {
                    peldetec.setPurchasePrice(config.getLong(path + ".purchase-price", 0L));
                }
                
                // Carregar tipo de mob se salvo
                if (config.contains(path + ".mob-type")) {
                    // Only the mob type is read leniently; an unknown name is logged and the
                    // peldetec keeps its default mob type instead of failing the whole load.
                    try {
                        peldetec.setMobType(EntityType.valueOf(config.getString(path + ".mob-type")));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid mob type for peldetec " + id + ": " + config.getString(path + ".mob-type"));
                    }
                }
                
                // Without a saved slot the peldetec takes the next free position, the count
                // already loaded; for example, the third entry read with no slot gets index 2.
                int slotIndex = config.contains(path + ".slot") ? config.getInt(path + ".slot") : data.getPlacedBrainrots().size();
                data.addPlacedPeldetec(peldetec, slotIndex);
            }
        }
        
        // Every key under unlocked-items is unlocked, whatever its value is.
        ConfigurationSection unlockedSection = config.getConfigurationSection("unlocked-items");
        if (unlockedSection != null) {
            for (String item : unlockedSection.getKeys(false)) {
                data.unlockItem(item);
            }
        }
    }
    
    /**
     * Saves every player the player data manager holds, online or not, then rewrites the base
     * assignment file.
     */
    public void saveAll() {
        for (UUID playerId : plugin.getPlayerDataManager().getAllPlayerData().keySet()) {
            savePlayerData(playerId);
        }
        saveBaseAssignments();
    }
    
    /**
     * The file is rebuilt from scratch each time. Players for whom the base manager returns no
     * base name are left out, so their old entries disappear.
     */
    private void saveBaseAssignments() {
        // Verificar se BaseManager está inicializado
        if (plugin.getBaseManager() == null) {
            plugin.getLogger().warning("BaseManager é null, não é possível salvar atribuições de base");
            return;
        }
        
        File file = new File(plugin.getDataFolder(), "base-assignments.yml");
        YamlConfiguration config = new YamlConfiguration();
        
        for (UUID playerId : plugin.getPlayerDataManager().getAllPlayerData().keySet()) {
            String baseName = plugin.getBaseManager().getPlayerBaseName(playerId);
            if (baseName != null) {
                config.set(playerId.toString(), baseName);
            }
        }
        
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save base assignments");
            e.printStackTrace();
        }
    }
    
    private void loadBaseAssignments() {
        File file = new File(plugin.getDataFolder(), "base-assignments.yml");
        if (!file.exists()) return;
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Each top-level key is expected to be a player UUID. An invalid key is logged and the
        // loop moves on to the next one.
        for (String key : config.getKeys(false)) {
            try {
                // Apenas valida as entradas; os valores não são aplicados aqui
                UUID.fromString(key);
                config.getString(key);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid player ID in base assignments: " + key);
            }
        }
    }
    
    public void loadAll() {
        // Only names ending in .yml are listed, and listFiles returns null if the folder cannot be
        // read, which the next check handles.
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Every ".yml" in the name is removed, so "uuid.yml" becomes "uuid". Any name that
                // is not a valid UUID is logged and skipped rather than stopping the load.
                String name = file.getName().replace(".yml", "");
                try {
                    UUID playerId = UUID.fromString(name);
                    loadPlayerData(playerId);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid player data file: " + name);
                }
            }
        }
        loadBaseAssignments();
        // Reconcilia assignments assim que os dados dos jogadores são conhecidos
        if (plugin.getBaseManager() != null) {
            plugin.getBaseManager().reconcilePlayerDataAssignments();
        }
    }
}
