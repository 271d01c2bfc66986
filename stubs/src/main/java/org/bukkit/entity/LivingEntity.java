// Stand-in for the Paper/Bukkit server API (not the real server): a mob, armor stand or player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getEyeHeight();
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);

    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);

    void setAI(boolean ai);
    void setCollidable(boolean collidable);
    void setRemoveWhenFarAway(boolean remove);
    EntityEquipment getEquipment();

    double getHealth();
    void setHealth(double health);
    void damage(double amount);
    void damage(double amount, Entity source);
}
