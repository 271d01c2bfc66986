// Stand-in for the Paper/Bukkit server API (not the real server): a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin has more members, such as onLoad and getPluginLoader, which this stub leaves
 * out.
 */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveConfig();

    void saveDefaultConfig();

    void saveResource(String resourcePath, boolean replace);

    void reloadConfig();

    InputStream getResource(String filename);

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();

    Logger getLogger();
}
