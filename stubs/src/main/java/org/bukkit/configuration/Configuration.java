// Stand-in for the Paper/Bukkit server API (not the real server): the root of a configuration tree, with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
