// Stand-in for the Paper/Bukkit server API (not the real server): an armor stand (holograms, giant heads).
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    boolean isVisible();
    void setVisible(boolean visible);
    boolean isMarker();
    void setMarker(boolean marker);
    boolean isSmall();
    void setSmall(boolean small);
    boolean hasBasePlate();
    void setBasePlate(boolean basePlate);
    boolean hasArms();
    void setArms(boolean arms);
    EulerAngle getHeadPose();
    void setHeadPose(EulerAngle pose);
}
