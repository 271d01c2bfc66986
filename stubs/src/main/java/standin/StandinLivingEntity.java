// Stand-in server (not the real server): a living entity (mobs; base of armor stands and players).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean ai = true, collidable = true, removeWhenFarAway = true;
    /**
     * Every living entity starts at 20 health whatever its type, whereas the server starts each
     * entity at its own maximum health.
     */
    private double health = 20;
    private EntityEquipment equipment;

    public StandinLivingEntity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }

    protected StandinLivingEntity(EntityType type, Location location, UUID uuid) { super(type, location, uuid); }

    @Override public double getEyeHeight() { return getHeight() * 0.85; }
    @Override public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /** First non-air, non-fluid block along the line of sight, marching in 1/20 block steps; null if none in range. */
    @Override public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (int i = 0; i <= maxDistance * 20; i++) {
            Block b = eye.getBlock();
            if (!b.getType().isAir() && b.getType().isBlock() && !b.getType().name().matches("WATER|LAVA")) return b;
            eye.add(step);
        }
        return null;
    }

    // --- potion effects: one per type (a weaker or shorter one does not replace it); they run out as the server ticks

    private final Map<PotionEffectType, Long> since = new LinkedHashMap<>();

    private static long now() {
        StandinServer server = StandinServer.get();
        return server == null ? 0 : server.currentTick();
    }

    /** The effect with its remaining duration, or null once it ran out (infinite: duration -1 or Integer.MAX_VALUE). */
    private PotionEffect live(PotionEffectType type) {
        PotionEffect e = effects.get(type);
        if (e == null || e.getDuration() < 0 || e.getDuration() == Integer.MAX_VALUE) return e;
        long left = e.getDuration() - (now() - since.get(type));
        if (left > 0) return new PotionEffect(type, (int) left, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon());
        effects.remove(type);
        since.remove(type);
        return null;
    }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = live(effect.getType());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() > effect.getDuration())) return false;
        effects.put(effect.getType(), effect);
        since.put(effect.getType(), now());
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); since.remove(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return live(type) != null; }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return live(type); }

    // --- flags and equipment

    @Override public void setAI(boolean flag) { ai = flag; }
    @Override public void setCollidable(boolean flag) { collidable = flag; }
    @Override public void setRemoveWhenFarAway(boolean flag) { removeWhenFarAway = flag; }

    @Override public EntityEquipment getEquipment() {
        if (equipment == null) equipment = new StandinEquipment(this, null);
        return equipment;
    }

    // --- health and damage: damage fires the damage event; at 0 health the entity dies

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double value) {
        // The upper bound is a fixed 20, not the entity's max-health attribute that the server
        // checks against, so values above 20 throw here even where the server would accept them.
        if (value < 0 || value > 20) throw new IllegalArgumentException("Health must be between 0 and 20, but was " + value);
        health = value;
        if (health == 0) die();
    }

    @Override public void damage(double amount) { hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)); }

    @Override public void damage(double amount, Entity source) {
        hurt(source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    private void hurt(EntityDamageEvent event) {
        if (!isValid()) return;
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && !isInvulnerable()) applyDamage(event.getDamage());
    }

    protected void applyDamage(double amount) {
        // The full amount comes off, with none of the armour, resistance or hurt-cooldown
        // reduction the server applies.
        health = Math.max(0, health - amount);
        // Dying here only removes the entity, with no EntityDeathEvent and no drops, unlike the
        // server.
        if (health == 0) die();
    }

    /** Mobs are removed; players override. */
    protected void die() { remove(); }
}
