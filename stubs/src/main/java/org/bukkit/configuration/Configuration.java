// Stand-in for the Paper/Bukkit server API (not the real server): the root of a configuration tree, with defaults.
package org.bukkit.configuration;

import java.util.Map;

public interface Configuration extends ConfigurationSection {
    @Override
    void addDefault(String path, Object value);

    void addDefaults(Map<String, Object> defaults);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
