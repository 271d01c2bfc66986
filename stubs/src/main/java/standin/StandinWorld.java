// Stand-in server (not the real server): an in-memory world: sparse block map (all AIR at start), entities, weather, records.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Stores only non-air blocks, keyed by coordinates packed into one long, and keeps spawned
 * entities by entity id in spawn order. Its players are the server's online players standing in
 * it. Sounds, particles and lightning are kept only as text lines, trimmed to the latest 1000.
 * Nothing in this class advances time or weather by itself.
 */
public class StandinWorld implements World {
    private static final StandinBlockData AIR = new StandinBlockData(Material.AIR);
    private final String name;
    private final UUID uid;
    private final Map<Long, StandinBlockData> blocks = new HashMap<>();
    private final Map<Integer, StandinEntity> entities = new LinkedHashMap<>();
    private final Map<Long, Set<Plugin>> chunkTickets = new HashMap<>();
    private final List<String> effects = new ArrayList<>();
    private Location spawn;
    private boolean storm, thundering;
    private int weatherDuration, thunderDuration;
    private long time;

    public StandinWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    // --- blocks

    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    StandinBlockData data(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), AIR); }

    void setData(int x, int y, int z, StandinBlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        if (data.getMaterial() == Material.AIR && data.getAsString().equals("minecraft:air")) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), data);
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** Highest block that blocks motion or holds a fluid (the server's default heightmap); the bottom when the column is empty. */
    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            StandinBlockData d = blocks.get(key(x, y, z));
            if (d != null && (d.getMaterial().isSolid() || d.getMaterial().name().matches("WATER|LAVA"))) return y;
        }
        return getMinHeight();
    }

    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }

    // --- chunks

    @Override public Chunk getChunkAt(int cx, int cz) {
        return new Chunk() {
            @Override public int getX() { return cx; }
            @Override public int getZ() { return cz; }
            @Override public World getWorld() { return StandinWorld.this; }
            @Override public boolean equals(Object o) { return o instanceof Chunk c && c.getWorld() == getWorld() && c.getX() == cx && c.getZ() == cz; }
            @Override public int hashCode() { return cx * 31 + cz; }
        };
    }

    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    @Override public boolean addPluginChunkTicket(int x, int z, Plugin p) { return chunkTickets.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new HashSet<>()).add(p); }
    @Override public boolean removePluginChunkTicket(int x, int z, Plugin p) {
        Set<Plugin> s = chunkTickets.get(((long) x << 32) ^ (z & 0xFFFFFFFFL));
        return s != null && s.remove(p);
    }

    // --- entities

    void track(StandinEntity e) { entities.put(e.getEntityId(), e); }
    void forget(StandinEntity e) { entities.remove(e.getEntityId()); }

    /** Snapshot: this world's entities plus the online players standing in it. */
    @Override public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities.values());
        out.addAll(getPlayers());
        return out;
    }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        StandinServer server = StandinServer.get();
        if (server != null) for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /**
     * Sideways, the test uses only each entity's position, not its width. An entity whose edge
     * reaches into the box while its centre lies outside is left out, unlike the server's
     * bounding-box overlap.
     */
    @Override public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getZ() - c.getZ()) <= dz
                    && l.getY() <= c.getY() + dy && l.getY() + e.getHeight() >= c.getY() - dy) out.add(e);
        }
        return out;
    }

    @Override public Entity spawnEntity(Location location, EntityType type) { return spawn(location, type, null); }

    /** Creates the entity, lets the function set it up, adds it to the world; mobs go through CreatureSpawnEvent (cancelled: removed). */
    @SuppressWarnings("unchecked")
    private <T extends Entity> Entity spawn(Location location, EntityType type, Consumer<T> function) {
        if (location.getWorld() != this) location = location.clone();
        location.setWorld(this);
        StandinEntity e = switch (type) {
            case ARMOR_STAND -> new StandinArmorStand(location);
            case ITEM -> new StandinItem(location, new ItemStack(Material.STONE));
            case PLAYER, LIGHTNING_BOLT -> throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
            default -> new StandinLivingEntity(type, location);
        };
        if (function != null) function.accept((T) e);
        track(e);
        if (e instanceof LivingEntity living && !(e instanceof ArmorStand)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) e.remove();
        }
        return e;
    }

    /**
     * No ItemSpawnEvent is fired, unlike the server, so listeners cannot cancel or change the
     * drop.
     */
    @Override public Item dropItem(Location location, ItemStack item) {
        Location l = location.clone();
        l.setWorld(this);
        StandinItem e = new StandinItem(l, item);
        track(e);
        return e;
    }

    /** Like dropItem, with the server's small random offset (up to 0.25 block sideways). */
    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location.clone().add(Math.random() * 0.5 - 0.25, 0, Math.random() * 0.5 - 0.25), item);
    }

    /**
     * The bolt is removed before it is returned and only a text line is kept, so it never shows
     * among the world's entities.
     */
    @Override public LightningStrike strikeLightningEffect(Location location) {
        record("lightning " + fmt(location));
        StandinLightning bolt = new StandinLightning(location);
        bolt.remove();
        return bolt;
    }

    // --- sounds and particles: only recorded

    private void record(String line) {
        effects.add(line);
        if (effects.size() > 1000) effects.remove(0);
    }

    private static String fmt(Location l) { return String.format("%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ()); }

    @Override public void playSound(Location l, Sound sound, float volume, float pitch) { record("sound " + sound + " " + fmt(l)); }
    @Override public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) { spawnParticle(p, l, count, ox, oy, oz, extra, null); }

    /** Throws IllegalArgumentException when the data does not fit the particle, like the server. */
    @Override public <T> void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra, T data) {
        Class<?> type = p.getDataType();
        if (data == null ? type != Void.class : !type.isInstance(data))
            throw new IllegalArgumentException("data (" + (data == null ? null : data.getClass()) + ") should be " + type);
        record("particle " + p + " x" + count + " " + fmt(l));
    }

    // --- weather, time, spawn

    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean b) { storm = b; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean b) { thundering = b; }
    @Override public int getWeatherDuration() { return weatherDuration; }
    @Override public void setWeatherDuration(int t) { weatherDuration = t; }
    @Override public int getThunderDuration() { return thunderDuration; }
    @Override public void setThunderDuration(int t) { thunderDuration = t; }
    @Override public void setTime(long t) { time = ((t % 24000) + 24000) % 24000; }
    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public String toString() { return "StandinWorld{name=" + name + "}"; }
}
