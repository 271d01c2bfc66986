// Stand-in for the Paper/Bukkit server API (not the real server): any entity (implemented by standin.StandinEntity).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, Nameable {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean teleport(Entity destination);
    void setRotation(float yaw, float pitch);
    List<Entity> getNearbyEntities(double x, double y, double z);
    double getHeight();

    boolean isValid();
    boolean isDead();
    void remove();

    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isGlowing();
    void setGlowing(boolean flag);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isSilent();
    void setSilent(boolean flag);
    boolean isPersistent();
    void setPersistent(boolean persistent);
    int getFireTicks();
    void setFireTicks(int ticks);
    boolean isVisualFire();
    void setVisualFire(boolean fire);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean flag);

    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean isEmpty();
    boolean eject();
    Entity getVehicle();
    boolean isInsideVehicle();
    boolean leaveVehicle();
}
