// Stand-in for the Paper/Bukkit server API (not the real server): an armor stand (holograms, giant heads).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);
    void setMarker(boolean marker);
}
