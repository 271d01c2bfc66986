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
    void setRotation(float yaw, float pitch);
    double getHeight();

    boolean isValid();
    void remove();

    Vector getVelocity();
    void setVelocity(Vector velocity);
    void setGlowing(boolean flag);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    void setGravity(boolean gravity);
    void setSilent(boolean flag);
    void setPersistent(boolean persistent);
    void setFireTicks(int ticks);
    void setVisualFire(boolean fire);
    void setCustomNameVisible(boolean flag);

    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean isEmpty();
    boolean eject();
    Entity getVehicle();
    boolean leaveVehicle();
}
