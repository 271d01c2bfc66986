// Stand-in for the Paper/Bukkit server API (not the real server): an entity is damaged by another entity. Shares EntityDamageEvent's HandlerList (no own list), so
// EntityDamageEvent handlers receive it too.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
