// Stand-in for the Paper/Bukkit server API (not the real server): an object that carries plug-in metadata (in memory only).
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);
}
