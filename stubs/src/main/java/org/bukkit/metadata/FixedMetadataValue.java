// Stand-in for the Paper/Bukkit server API (not the real server): a metadata value that holds one fixed object.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue extends MetadataValueAdapter {
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        super(owningPlugin);
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }
}
