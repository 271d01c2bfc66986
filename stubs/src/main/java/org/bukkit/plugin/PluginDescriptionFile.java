// Stand-in for the Paper/Bukkit server API (not the real server): the contents of plugin.yml (name, version, main,
// commands), read with SnakeYAML.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    /** Reads plugin.yml; a missing name, version or main gives IllegalArgumentException. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        // For these failures Bukkit throws its checked InvalidDescriptionException, and it reads
        // many more keys, such as description, depend and api-version, which this stub ignores.
        Object loaded = new Yaml().load(reader);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        // After this check Bukkit replaces spaces in the name with underscores and keeps the
        // original for getRawName. This stub keeps the spaces in getName and getFullName.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IllegalArgumentException("name '" + name + "' contains invalid characters.");
        }
        Object cmds = map.get("commands");
        if (cmds instanceof Map<?, ?> cmdMap) {
            for (Map.Entry<?, ?> e : cmdMap.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> values) {
                    for (Map.Entry<?, ?> v : values.entrySet()) {
                        props.put(String.valueOf(v.getKey()), v.getValue());
                    }
                }
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}
