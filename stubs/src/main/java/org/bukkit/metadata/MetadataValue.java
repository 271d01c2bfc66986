// Stand-in for the Paper/Bukkit server API (not the real server): a metadata value attached to an entity by a plug-in.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    double asDouble();

    long asLong();

    String asString();

    Plugin getOwningPlugin();
}
