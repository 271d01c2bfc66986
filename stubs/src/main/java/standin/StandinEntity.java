// Stand-in server (not the real server): an entity of the in-memory world; base of every stand-in entity.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private boolean removed;
    private String customName;
    private boolean customNameVisible, glowing, invulnerable, silent, visualFire, persistent = true, gravity = true;
    private int fireTicks;
    private Vector velocity = new Vector();
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    private final List<StandinEntity> passengers = new ArrayList<>();
    private StandinEntity vehicle;

    protected StandinEntity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    /** Live entity by its small numeric id (world entities and online players), or null. */
    public static Entity byId(int id) {
        for (Entity e : all()) if (e.getEntityId() == id) return e;
        return null;
    }

    private static List<Entity> all() {
        List<Entity> out = new ArrayList<>();
        StandinServer server = StandinServer.get();
        if (server != null) for (World w : server.getWorlds()) out.addAll(w.getEntities());
        return out;
    }

    /** Vanilla height in blocks, for eye positions and where passengers sit. */
    public double getHeight() {
        return switch (type) {
            case PLAYER -> 1.8; case ARMOR_STAND -> 1.975; case ITEM -> 0.25; case LIGHTNING_BOLT -> 0;
            case SPIDER, PIG, WOLF -> 0.9; case CHICKEN, CAT, FOX -> 0.7; case SLIME, MAGMA_CUBE -> 0.52; case RABBIT, FROG -> 0.5;
            case COW, MOOSHROOM, POLAR_BEAR -> 1.4; case SHEEP, GOAT -> 1.3; case CREEPER -> 1.7; case ENDERMAN, WARDEN -> 2.9;
            case IRON_GOLEM -> 2.7; case GHAST -> 4.0; case BEE, ALLAY -> 0.6; case TURTLE, AXOLOTL -> 0.4; case HORSE -> 1.6;
            case SKELETON, STRAY -> 1.99; case WITHER_SKELETON -> 2.4; case BLAZE -> 1.8; default -> 1.95;
        };
    }

    // --- place in the world: moves between the worlds' entity lists and carries passengers along

    void place(Location to) {
        StandinWorld old = (StandinWorld) location.getWorld();
        location = to.clone();
        if (listedInWorld() && old != to.getWorld()) {
            old.forget(this);
            ((StandinWorld) to.getWorld()).track(this);
        }
        for (StandinEntity p : passengers) p.place(location.clone().add(0, getHeight(), 0));
    }

    /** Players are listed through the server's online list, every other entity through its world. */
    boolean listedInWorld() { return true; }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isValid() { return !removed; }

    @Override public void remove() {
        if (removed) return;
        leaveVehicle();
        eject();
        removed = true;
        ((StandinWorld) location.getWorld()).forget(this);
    }

    /** Like Paper: fails while carrying passengers or when removed; a passenger first dismounts. */
    @Override public boolean teleport(Location to) {
        if (!passengers.isEmpty() || removed) return false;
        leaveVehicle();
        place(to);
        return true;
    }

    @Override public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }

    // --- flags

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public void setGlowing(boolean flag) { glowing = flag; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public void setGravity(boolean flag) { gravity = flag; }
    @Override public void setSilent(boolean flag) { silent = flag; }
    @Override public void setPersistent(boolean flag) { persistent = flag; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public void setVisualFire(boolean fire) { visualFire = fire; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }

    // --- passengers

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override public boolean addPassenger(Entity passenger) {
        StandinEntity p = (StandinEntity) passenger;
        if (p == this || p.removed || removed || passengers.contains(p) || p.getWorld() != getWorld()) return false;
        for (StandinEntity v = vehicle; v != null; v = v.vehicle) if (v == p) return false;
        p.leaveVehicle();
        passengers.add(p);
        p.vehicle = this;
        p.place(location.clone().add(0, getHeight(), 0));
        return true;
    }

    @Override public boolean removePassenger(Entity passenger) {
        StandinEntity p = (StandinEntity) passenger;
        if (!passengers.remove(p)) return false;
        p.vehicle = null;
        return true;
    }

    @Override public boolean isEmpty() { return passengers.isEmpty(); }

    @Override public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (StandinEntity p : new ArrayList<>(passengers)) removePassenger(p);
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    // --- metadata (per plug-in, in memory, lost with the entity)

    @Override public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override public List<MetadataValue> getMetadata(String key) {
        return Collections.unmodifiableList(new ArrayList<>(metadata.getOrDefault(key, List.of())));
    }

    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    public java.util.Set<String> metadataKeys() { return metadata.keySet(); }

    // --- command sender: entities other than players drop messages and hold no permissions

    @Override public void sendMessage(String message) { }
    @Override public boolean hasPermission(String name) { return false; }

    @Override public String getName() {
        if (customName != null) return customName;
        StringBuilder sb = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_")) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    @Override public String toString() { return getClass().getSimpleName() + "{id=" + id + ",type=" + type + ",name=" + getName() + "}"; }
}
