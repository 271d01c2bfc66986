/*
 * Runs named conveyor tracks that spawn labelled peldetec mobs above a track's start and slide
 * them in a straight horizontal line toward its end, where they are removed. Four repeating sync
 * tasks do the work: a per-tick spawner, a per-tick mover, a particle and sound pass every 5
 * ticks, and an orphan sweep every 100 ticks. startSpawning schedules them and stopTasks cancels
 * them. Each spawned mob is tracked by its entity UUID in four maps holding its Peldetec, its
 * distance along the track, its failed-move count and its track id. Entity metadata links each mob
 * to its floating info armor stand and to its track id, so mobs and stands missing from the maps
 * can still be found and removed. Chunks under every valid track, plus a one-chunk border, are
 * kept loaded with plugin chunk tickets while tracks exist.
 */
package com.peldetec.conveyor;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Trait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The maps are plain HashMaps with no locking. The repeating tasks and delayed callbacks are all
 * scheduled as sync tasks, so they run on the server thread.
 */
public class ConveyorManager {
    
    /**
     * Used for the one-argument setConveyor, and whenever normalizeConveyorId gets a null or blank
     * id or one that normalizes to nothing.
     */
    private static final String DEFAULT_CONVEYOR_ID = "principal";
    private final StealPeldetecPlugin plugin;
    /**
     * Insertion-ordered, so the "first" conveyor is the earliest id added that is still present.
     * Replacing an existing id with put keeps its original position.
     */
    private final Map<String, ConveyorTrack> conveyors;
    private final Map<UUID, Peldetec> spawnedBrainrots;
    /**
     * Horizontal distance in blocks from the track's start point. The mover adds MOVE_SPEED to it
     * each tick, and it is the authoritative position whenever present.
     */
    private final Map<UUID, Double> conveyorProgress;
    /**
     * Counts consecutive ticks on which the teleport check failed. The mover clears it on any
     * successful move.
     */
    private final Map<UUID, Integer> movementFailures;
    /**
     * Also used to count each track's live mobs and to find them when a track is removed.
     */
    private final Map<UUID, String> entityConveyors;
    /**
     * A value of -1 means the task is not scheduled. stopTasks resets each id to -1 after
     * cancelling it.
     */
    private int spawnTaskId = -1;
    private int moveTaskId = -1;
    private int particleTaskId = -1;
    private int cleanupTaskId = -1;
    private final Random random;
    /**
     * Records the chunks this manager holds tickets for, so they can all be released later and no
     * chunk is ticketed twice.
     */
    private final Set<ConveyorChunkTicket> conveyorChunkTickets;
    
    /**
     * Blocks moved per tick. At 20 ticks per second this is 1.6 blocks per second.
     */
    private static final double MOVE_SPEED = 0.08;
    /**
     * Extra ticks of life past the computed travel time. 120 ticks is 6 seconds.
     */
    private static final long DESPAWN_MARGIN_TICKS = 120L;
    /**
     * Squared distance, so the allowed drift after a teleport is 2.5 blocks.
     */
    private static final double MAX_TRACK_DRIFT_SQUARED = 6.25;
    /**
     * Consecutive failed ticks. At 20 ticks per second, about one second of being stuck.
     */
    private static final int MAX_MOVEMENT_FAILURE_TICKS = 20;
    
    public ConveyorManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.conveyors = new LinkedHashMap<>();
        this.spawnedBrainrots = new HashMap<>();
        this.conveyorProgress = new HashMap<>();
        this.movementFailures = new HashMap<>();
        this.entityConveyors = new HashMap<>();
        this.random = new Random();
        this.conveyorChunkTickets = new HashSet<>();
    }
    
    public void setConveyor(Location start, Location end) {
        setConveyor(DEFAULT_CONVEYOR_ID, start, end);
    }

    /**
     * The order is: normalize the id, check the edition limit, build and validate the track, store
     * it, rebuild chunk tickets, sweep orphans, then make sure the tasks run. Returns false and
     * stores nothing if the limit or validation fails. Reusing an existing id resets that track's
     * initial delay. Mobs already on it keep their id and progress, so they continue along the new
     * geometry. Any whose progress is beyond the new length are removed on their next move.
     */
    public boolean setConveyor(String rawId, Location start, Location end) {
        String id = normalizeConveyorId(rawId);
        if (!plugin.canActivateConveyor(id)) {
            plugin.getLogger().warning("Esteira '" + id + "' nao ativada: limite da edicao FREE atingido.");
            return false;
        }
        // The initial delay is read from config here, once per track.
        ConveyorTrack track = new ConveyorTrack(id, start, end, getInitialSpawnDelayTicks());
        if (!isValidConveyor(track)) {
            plugin.getLogger().warning("Esteira '" + id + "' invalida: inicio e fim precisam estar no mesmo mundo e ter distancia maior que 1 bloco.");
            return false;
        }
        conveyors.put(id, track);
        // Tickets are rebuilt from every track, so chunks that only a replaced version of this
        // track used are released.
        refreshConveyorChunkTickets();
        cleanupOrphanedEntities();
        startSpawning();
        return true;
    }

    /**
     * Returns false for an unknown id. The track is removed from the map first. Its mobs are still
     * found afterwards, because removeConveyorEntities looks them up by id through the maps and
     * metadata, not through the track.
     */
    public boolean removeConveyor(String rawId) {
        String id = normalizeConveyorId(rawId);
        ConveyorTrack removed = conveyors.remove(id);
        if (removed == null) {
            return false;
        }
        removeConveyorEntities(id);
        refreshConveyorChunkTickets();
        // When the last track goes, the tasks stop and every ticket is released.
        // refreshConveyorChunkTickets would already have left none.
        if (conveyors.isEmpty()) {
            stopTasks();
            releaseConveyorChunkTickets();
        }
        return true;
    }

    /**
     * Entities are removed before the maps are cleared, because removeAllConveyorEntities finds
     * them through spawnedBrainrots.
     */
    public void clearConveyors() {
        stopTasks();
        removeAllConveyorEntities();
        conveyors.clear();
        spawnedBrainrots.clear();
        conveyorProgress.clear();
        movementFailures.clear();
        entityConveyors.clear();
        releaseConveyorChunkTickets();
    }

    /**
     * Returns a copy in insertion order, so callers cannot change the map through it.
     */
    public Set<String> getConveyorIds() {
        return new LinkedHashSet<>(conveyors.keySet());
    }
    
    /**
     * Safe to call repeatedly. Each task is scheduled only while its id is -1, so later calls just
     * refresh tickets and sweep orphans.
     */
    public void startSpawning() {
        if (conveyors.isEmpty()) {
            stopTasks();
            releaseConveyorChunkTickets();
            return;
        }

        refreshConveyorChunkTickets();
        cleanupOrphanedEntities();
        if (spawnTaskId == -1) {
            // Spawner, every tick. Each valid track counts down its initial delay first, then its
            // interval cooldown, and only then checks the active-mob limit and the spacing gap
            // before it spawns.
            spawnTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
                // Dead tracked ids are pruned first, so they do not count toward the limit or the
                // gap check.
                cleanupInvalidTrackedBrainrots();
                for (ConveyorTrack track : new ArrayList<>(conveyors.values())) {
                    if (!isValidConveyor(track)) {
                        continue;
                    }

                    // With the default 1.0 seconds, a new track waits 20 ticks before its first
                    // spawn.
                    if (track.initialDelayTicks > 0) {
                        track.initialDelayTicks--;
                        continue;
                    }
                    if (track.intervalCooldownTicks > 0) {
                        track.intervalCooldownTicks--;
                        continue;
                    }
                    if (!canSpawnNextPeldetec(track)) {
                        continue;
                    }

                    // The cooldown is reset only when a spawn succeeds, so a failed spawn is
                    // retried on the next tick. The default 5 seconds gives 100 ticks between
                    // spawns.
                    if (spawnRandomPeldetec(track)) {
                        track.intervalCooldownTicks = getSpawnIntervalTicks();
                    }
                }
            }, 1L, 1L);
        }
        
        if (moveTaskId == -1) {
            // The mover runs every tick, so a mob advances MOVE_SPEED blocks per tick.
            moveTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::moveBrainrots, 1L, 1L);
        }
        
        if (particleTaskId == -1) {
            // Particles run every 5 ticks, a quarter second.
            particleTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::spawnParticles, 5L, 5L);
        }
        
        if (cleanupTaskId == -1) {
            // The orphan sweep runs every 100 ticks, 5 seconds.
            cleanupTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::cleanupOrphanedEntities, 100L, 100L);
        }
    }
    
    private boolean spawnRandomPeldetec(ConveyorTrack track) {
        return spawnPeldetecOnConveyor(track, plugin.getEntityManager().generateRandomPeldetec());
    }

    /**
     * Spawns a chosen type at once on the first valid track. It skips the initial delay, the
     * cooldown, the active-mob limit and the spacing gap. Returns false if the type or its rarity
     * is disabled, or if no track is valid.
     */
    public boolean spawnPeldetecNow(PeldetecType type) {
        if (type == null || !type.isEnabled() || !type.getRarity().isEnabled()) {
            return false;
        }

        ConveyorTrack track = getFirstValidConveyor();
        return track != null && spawnPeldetecOnConveyor(track, new Peldetec(type));
    }

    /**
     * Builds one conveyor mob and its info stand, links them through metadata, registers the mob
     * in the four maps, and schedules both the spawn confirmation and a despawn timer. Every early
     * return happens before anything is spawned, so a false result leaves no entity behind.
     */
    private boolean spawnPeldetecOnConveyor(ConveyorTrack track, Peldetec peldetec) {
        if (track == null) {
            return false;
        }
        // Checked here as well, because spawnRandomPeldetec passes the generated peldetec through
        // without checking it.
        if (!peldetec.getType().isEnabled() || !peldetec.getRarity().isEnabled()) {
            return false;
        }
        if (!isValidConveyor(track)) {
            return false;
        }

        Location spawnLoc = getConveyorSpawnLocation(track);
        if (spawnLoc == null || spawnLoc.getWorld() == null) {
            return false;
        }
        // Spawning is refused outside the plugin's worlds.
        if (!plugin.isPluginWorld(spawnLoc)) {
            return false;
        }
        // Adds a ticket for the spawn chunk. If the track tickets already cover that chunk, the
        // ticket set ignores the duplicate.
        keepChunkLoaded(spawnLoc.getChunk());

        // A randomly chosen type is stored back on the peldetec, so later reads of its mob type
        // give the same result.
        EntityType mobType = peldetec.getMobType();
        if (mobType == null) {
            mobType = getRandomMobType();
            peldetec.setMobType(mobType);
        }

        // The cast assumes spawnPeldetecEntity returns a living entity for the given mob type.
        LivingEntity mob = (LivingEntity) plugin.spawnPeldetecEntity(spawnLoc, mobType);
        if (!mob.isValid()) {
            return false;
        }
        
        // With AI and gravity off, the mob moves only through the mover's teleports.
        // Non-persistent means it is not saved when its chunk unloads. removeWhenFarAway(false)
        // stops natural despawning by distance.
        mob.setAI(false);
        mob.setGravity(false);
        mob.setInvulnerable(true);
        mob.setSilent(true);
        mob.setCollidable(false);
        mob.setPersistent(false);
        mob.setRemoveWhenFarAway(false);
        
        // The name is the rarity color in bold, then the type name, then the mutation prefix and a
        // magenta [TRAIT] tag when present. The whole string is translated.
        String rarityColor = peldetec.getRarity().getColor().toString();
        String displayName = rarityColor + "§l" + peldetec.getType().getDisplayName();
        // The income and price labels go on the armor stand, not on the mob.
        String incomeTag = "§a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s";
        String priceTag = "§e$" + EconomyManager.formatMoney(peldetec.getType().getPrice());
        String mutationTag = "";
        if (peldetec.getMutation() != null) {
            mutationTag = " " + peldetec.getMutation().getPrefix();
        }
        String traitTag = "";
        if (peldetec.getTrait() != null) {
            traitTag = " §d[" + peldetec.getTrait().name() + "]";
        }
        
        mob.setCustomName(LanguageManager.translateCurrent(displayName + mutationTag + traitTag));
        mob.setCustomNameVisible(true);
        
        // An invisible marker stand 2.3 blocks above the mob carries the income and price line.
        // The mover keeps it at that offset.
        ArmorStand infoStand = (ArmorStand) plugin.spawnPeldetecEntity(spawnLoc.clone().add(0, 2.3, 0), EntityType.ARMOR_STAND);
        infoStand.setVisible(false);
        infoStand.setGravity(false);
        infoStand.setMarker(true);
        infoStand.setCustomName(LanguageManager.translateCurrent(incomeTag + " §7| " + priceTag));
        infoStand.setCustomNameVisible(true);
        infoStand.setInvulnerable(true);
        infoStand.setPersistent(false);
        // The two entities are linked both ways. The mover and fadeOutAndRemove follow the
        // mob-to-stand link, and cleanupOrphanedEntities follows the stand-to-mob link to find
        // stands whose mob is gone.
        infoStand.setMetadata("peldetec_info", new FixedMetadataValue(plugin, mob.getUniqueId().toString()));
        
        mob.setMetadata("info_stand", new FixedMetadataValue(plugin, infoStand.getUniqueId().toString()));
        
        applyRarityEffects(mob, peldetec);
        
        // peldetec_id marks a conveyor mob for the sweeps. spawn_time, in milliseconds, drives the
        // age limit. peldetec_rarity and trait drive the particle pass.
        mob.setMetadata("peldetec_id", new FixedMetadataValue(plugin, peldetec.getId().toString()));
        mob.setMetadata("peldetec_type", new FixedMetadataValue(plugin, peldetec.getType().name()));
        mob.setMetadata("peldetec_price", new FixedMetadataValue(plugin, peldetec.getType().getPrice()));
        mob.setMetadata("spawn_time", new FixedMetadataValue(plugin, System.currentTimeMillis()));
        mob.setMetadata("peldetec_rarity", new FixedMetadataValue(plugin, peldetec.getRarity().name()));
        mob.setMetadata("conveyor_id", new FixedMetadataValue(plugin, track.id));
        // The stand also carries the track id, so removeConveyorEntities can find stands by track.
        infoStand.setMetadata("conveyor_id", new FixedMetadataValue(plugin, track.id));

        if (peldetec.getMutation() != null) {
            mob.setMetadata("mutation", new FixedMetadataValue(plugin, peldetec.getMutation().name()));
        }
        if (peldetec.getTrait() != null) {
            mob.setMetadata("trait", new FixedMetadataValue(plugin, peldetec.getTrait().name()));
        }

        // The four maps share one key. Every removal path clears all four together; forgetPeldetec
        // and fadeOutAndRemove do the same.
        spawnedBrainrots.put(mob.getUniqueId(), peldetec);
        conveyorProgress.put(mob.getUniqueId(), 0.0);
        entityConveyors.put(mob.getUniqueId(), track.id);
        // Clears any failure count left under this UUID.
        movementFailures.remove(mob.getUniqueId());
        confirmAndAnnounceSpawn(track.id, mob.getUniqueId(), peldetec);
        spawnParticleSafely(
            spawnLoc.getWorld(),
            Particle.HAPPY_VILLAGER,
            spawnLoc.clone().add(0, 1, 0),
            16,
            0.35,
            0.35,
            0.35,
            0.02
        );
        
        // The despawn timer is fixed at spawn time. For a 20-block track, ceil(20 / 0.08) = 250
        // ticks of travel, plus 120, gives 370 ticks, about 18.5 seconds. If the mob is already
        // gone by then, isValid is false and nothing happens.
        double conveyorLength = getConveyorLength2D(track);
        long travelTime = (long) Math.ceil(conveyorLength / MOVE_SPEED);
        long despawnTime = travelTime + DESPAWN_MARGIN_TICKS;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (mob.isValid()) {
                fadeOutAndRemove(mob);
            }
        }, despawnTime);
        return true;
    }

    /**
     * Starts one block above the track's start block. Tries offsets 0 to 4 blocks higher and picks
     * the first spot where both the feet block and the head block are passable. If none qualifies,
     * it falls back to the base point. On its first move the mob is teleported back to track
     * height, because getConveyorPoint always uses getConveyorY.
     */
    private Location getConveyorSpawnLocation(ConveyorTrack track) {
        Location base = getConveyorPoint(track, 0.0);
        if (base == null || base.getWorld() == null) {
            return null;
        }

        for (int yOffset = 0; yOffset <= 4; yOffset++) {
            Location candidate = base.clone().add(0, yOffset, 0);
            if (candidate.getBlock().isPassable() && candidate.clone().add(0, 1, 0).getBlock().isPassable()) {
                return candidate;
            }
        }

        return base;
    }

    /**
     * Checks the mob 5 ticks after spawning. If it was already forgotten, nothing happens. If its
     * track was removed, the mob is only forgotten, and the periodic sweep later removes the
     * entity through its metadata. If the entity is gone, it is dropped from the maps and a
     * warning is logged. If it is off the track, a warning is logged and it is kept but not
     * announced. Otherwise rare spawns are announced.
     */
    private void confirmAndAnnounceSpawn(String conveyorId, UUID entityId, Peldetec peldetec) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!spawnedBrainrots.containsKey(entityId)) {
                return;
            }

            ConveyorTrack track = conveyors.get(conveyorId);
            if (track == null) {
                forgetPeldetec(entityId);
                return;
            }

            Entity entity = Bukkit.getEntity(entityId);
            if (entity == null || !entity.isValid()) {
                spawnedBrainrots.remove(entityId);
                conveyorProgress.remove(entityId);
                movementFailures.remove(entityId);
                entityConveyors.remove(entityId);
                plugin.getLogger().warning("Peldetec da esteira sumiu logo apos spawnar: " + peldetec.getDisplayName() + ". Verifique chunks/carregamento da esteira.");
                return;
            }

            if (!isOnActiveConveyor(entity.getLocation(), track)) {
                plugin.getLogger().warning("Peldetec da esteira spawnou fora do trilho: " + peldetec.getDisplayName() + " em " + formatLocation(entity.getLocation()) + ".");
                return;
            }

            if (shouldAnnounceSpawn(peldetec)) {
                announceRarePeldetec(peldetec);
            }
        }, 5L);
    }

    /**
     * Announces every LEGENDARY, MYTHIC, PELDETEC_GOD or SECRET spawn, and a spawn of any other
     * rarity only if it has a mutation or a trait.
     */
    private boolean shouldAnnounceSpawn(Peldetec peldetec) {
        return switch (peldetec.getRarity()) {
            case LEGENDARY, MYTHIC, PELDETEC_GOD, SECRET -> true;
            default -> peldetec.getMutation() != null || peldetec.getTrait() != null;
        };
    }
    
    /**
     * Only the four top rarities have a banner block. For other rarities the switch matches
     * nothing, so only the mutation and trait lines below are sent.
     */
    private void announceRarePeldetec(Peldetec peldetec) {
        switch (peldetec.getRarity()) {
            case LEGENDARY -> {
                broadcastToPluginWorlds("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                broadcastToPluginWorlds("§6§l⚡ LEGENDARY PELDETEC SPAWNOU! ⚡");
                broadcastToPluginWorlds(peldetec.getDisplayName());
                broadcastToPluginWorlds("§eRenda: §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s");
                broadcastToPluginWorlds("§6§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }
            case MYTHIC -> {
                broadcastToPluginWorlds("§d§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                broadcastToPluginWorlds("§d§l✦ MYTHIC PELDETEC SPAWNOU! ✦");
                broadcastToPluginWorlds(peldetec.getDisplayName());
                broadcastToPluginWorlds("§eRenda: §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s");
                broadcastToPluginWorlds("§d§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            }
            case PELDETEC_GOD -> {
                broadcastToPluginWorlds("§c§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                broadcastToPluginWorlds("§c§l⚡ PELDETEC GOD SPAWNOU! ⚡");
                broadcastToPluginWorlds("§c§l🔥 ULTRA RARO! 🔥");
                broadcastToPluginWorlds(peldetec.getDisplayName());
                broadcastToPluginWorlds("§eRenda: §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s");
                broadcastToPluginWorlds("§c§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                
                // The sound plays at each player's own location, so every player in a plugin world
                // hears it at full volume.
                for (Player player : getPluginWorldPlayers()) {
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
                }
            }
            case SECRET -> {
                broadcastToPluginWorlds("§b§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                broadcastToPluginWorlds("§b§l✦ SECRET PELDETEC SPAWNOU! ✦");
                broadcastToPluginWorlds("§b§l⭐ EXTREMAMENTE RARO! ⭐");
                broadcastToPluginWorlds(peldetec.getDisplayName());
                broadcastToPluginWorlds("§eRenda: §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s");
                broadcastToPluginWorlds("§b§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                
                for (Player player : getPluginWorldPlayers()) {
                    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                    player.sendTitle("§b§l⭐ SECRET! ⭐", peldetec.getDisplayName(), 10, 60, 20);
                }
            }
        }
        
        // Mutation and trait lines follow the rarity banner for any rarity.
        if (peldetec.getMutation() != null) {
            broadcastToPluginWorlds("§6§l✨ MUTAÇÃO: " + peldetec.getMutation().getPrefix() + " §6§l(x" + peldetec.getMutation().getMultiplier() + ")");
        }
        
        if (peldetec.getTrait() != null) {
            broadcastToPluginWorlds("§d§l✨ TRAIT: " + peldetec.getTrait().name() + " §d§l(x" + peldetec.getTrait().getMultiplier() + ")");
        }
    }
    
    /**
     * Online players who are in one of the plugin's worlds.
     */
    private List<Player> getPluginWorldPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.isPluginWorld(player)) {
                players.add(player);
            }
        }
        return players;
    }
    
    /**
     * Each player receives the message translated with LanguageManager.translateCurrent.
     */
    private void broadcastToPluginWorlds(String message) {
        for (Player player : getPluginWorldPlayers()) {
            player.sendMessage(LanguageManager.translateCurrent(message));
        }
    }
    
    /**
     * Effects last Integer.MAX_VALUE ticks, with ambient off and particles hidden. Amplifiers
     * start at zero, so SECRET's speed amplifier of 5 is Speed VI. Rarities without a case, such
     * as COMMON, get no effects.
     */
    private void applyRarityEffects(LivingEntity mob, Peldetec peldetec) {
        mob.setInvulnerable(true);
        
        switch (peldetec.getRarity()) {
            case LEGENDARY -> {
                mob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 2, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
                mob.setGlowing(true);
            }
            case MYTHIC -> {
                mob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 3, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, Integer.MAX_VALUE, 0, false, false));
                mob.setGlowing(true);
            }
            case PELDETEC_GOD -> {
                mob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 4, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, Integer.MAX_VALUE, 1, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));
                mob.setGlowing(true);
                mob.setVisualFire(true);
            }
            case SECRET -> {
                mob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 5, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, Integer.MAX_VALUE, 2, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, Integer.MAX_VALUE, 0, false, false));
                mob.setGlowing(true);
                mob.setVisualFire(true);
            }
            case RARE -> mob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 0, false, false));
            case EPIC -> {
                mob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 1, false, false));
                mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
            }
        }
    }
    
    /**
     * Picks one of ten fixed types, each equally likely.
     */
    public EntityType getRandomMobType() {
        EntityType[] types = {
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER,
            EntityType.WITCH, EntityType.BLAZE, EntityType.PIGLIN,
            EntityType.VILLAGER, EntityType.COW, EntityType.PIG, EntityType.SHEEP
        };
        return types[random.nextInt(types.length)];
    }
    
    /**
     * Moves each tracked mob one step. Removed, or dropped from the maps, are: a dead or
     * non-living entity, a mob on a missing or invalid track, one that fails shouldForceRemove,
     * and one whose next step reaches the track's length. Otherwise the mob is teleported to its
     * next point, and its progress is saved only if the teleport check passes.
     */
    private void moveBrainrots() {
        if (conveyors.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Iterates over a snapshot, because forgetPeldetec and fadeOutAndRemove change
        // spawnedBrainrots during the loop.
        for (UUID entityId : new ArrayList<>(spawnedBrainrots.keySet())) {
            Entity entity = Bukkit.getEntity(entityId);
            if (!(entity instanceof LivingEntity livingEntity) || !entity.isValid()) {
                forgetPeldetec(entityId);
                continue;
            }

            ConveyorTrack track = getTrackForEntity(entity);
            if (track == null || !isValidConveyor(track)) {
                fadeOutAndRemove(livingEntity);
                continue;
            }

            double totalDistance = getConveyorLength2D(track);
            double directionX = getConveyorDirectionX(track, totalDistance);
            double directionZ = getConveyorDirectionZ(track, totalDistance);
            // The age limit uses the same formula as the despawn timer, converted at 50 ms per
            // tick. A 20-block track gives 370 × 50 = 18500 ms.
            long maxAgeMillis = (((long) Math.ceil(totalDistance / MOVE_SPEED)) + DESPAWN_MARGIN_TICKS) * 50L;
            Location loc = entity.getLocation();

            if (shouldForceRemove(entity, track, now, maxAgeMillis)) {
                fadeOutAndRemove(livingEntity);
                continue;
            }

            // Stored progress wins. Without it, the entity's position is projected onto the track
            // instead.
            double currentProgress = conveyorProgress.getOrDefault(entityId, getProgressAlongConveyor(track, loc, directionX, directionZ));
            double nextProgress = currentProgress + MOVE_SPEED;
            // The step is not clamped, so reaching or passing the end removes the mob instead of
            // parking it at the end.
            if (nextProgress >= totalDistance) {
                fadeOutAndRemove(livingEntity);
                continue;
            }

            Location newLoc = getConveyorPoint(track, nextProgress);
            if (newLoc == null || newLoc.getWorld() == null) {
                fadeOutAndRemove(livingEntity);
                continue;
            }

            // Faces the direction of travel. For a track running toward +X, atan2(0, 1) is 0
            // degrees, so the yaw is -90.
            newLoc.setYaw((float) (Math.atan2(directionZ, directionX) * 180.0 / Math.PI) - 90.0f);
            newLoc.setPitch(0);

            // On failure the progress stays the same, so the same step is retried next tick.
            // Meanwhile moveConveyorEntity counts the failures.
            if (!moveConveyorEntity(entity, newLoc)) {
                continue;
            }

            conveyorProgress.put(entityId, nextProgress);
            movementFailures.remove(entityId);

            // The stand follows 2.3 blocks above the new point. An unparseable stand id is
            // ignored.
            if (entity.hasMetadata("info_stand")) {
                String standId = entity.getMetadata("info_stand").get(0).asString();
                try {
                    UUID standUUID = UUID.fromString(standId);
                    Entity stand = Bukkit.getEntity(standUUID);
                    if (stand != null && stand.isValid()) {
                        stand.teleport(newLoc.clone().add(0, 2.3, 0));
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Pass one removes mobs recorded under this track id in entityConveyors. Pass two scans every
     * world's entities by conveyor_id metadata, which also catches mobs missing from the maps and
     * their info stands.
     */
    private void removeConveyorEntities(String conveyorId) {
        for (UUID entityId : new ArrayList<>(entityConveyors.keySet())) {
            if (!conveyorId.equals(entityConveyors.get(entityId))) {
                continue;
            }
            Entity entity = Bukkit.getEntity(entityId);
            if (entity instanceof LivingEntity livingEntity && entity.isValid()) {
                fadeOutAndRemove(livingEntity);
            } else {
                forgetPeldetec(entityId);
            }
        }

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (!hasConveyorId(entity, conveyorId)) {
                    continue;
                }
                // Mobs go through fadeOutAndRemove, which also removes their linked stand. A stand
                // found on its own is removed directly.
                if (entity instanceof LivingEntity livingEntity && entity.hasMetadata("peldetec_id")) {
                    fadeOutAndRemove(livingEntity);
                } else if (entity.hasMetadata("peldetec_info")) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * Visits only entities in spawnedBrainrots. Valid living ones fade out, and the rest are only
     * forgotten.
     */
    private void removeAllConveyorEntities() {
        for (UUID entityId : new ArrayList<>(spawnedBrainrots.keySet())) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity instanceof LivingEntity livingEntity && entity.isValid()) {
                fadeOutAndRemove(livingEntity);
            } else {
                forgetPeldetec(entityId);
            }
        }
    }
    
    /**
     * Removes a mob in this order: a cloud and smoke puff, its linked info stand, its entries in
     * the four maps, then the entity itself. If the world is null, the particles and the stand
     * removal are skipped.
     */
    private void fadeOutAndRemove(LivingEntity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) {
            spawnedBrainrots.remove(entity.getUniqueId());
            conveyorProgress.remove(entity.getUniqueId());
            movementFailures.remove(entity.getUniqueId());
            entityConveyors.remove(entity.getUniqueId());
            entity.remove();
            return;
        }
        
        // loc.add changes loc itself, so the smoke below also spawns one block up.
        spawnParticleSafely(world, Particle.CLOUD, loc.add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
        spawnParticleSafely(world, Particle.SMOKE, loc, 10, 0.2, 0.3, 0.2, 0.01);
        
        if (entity.hasMetadata("info_stand")) {
            String standId = entity.getMetadata("info_stand").get(0).asString();
            try {
                UUID standUUID = UUID.fromString(standId);
                Entity stand = Bukkit.getEntity(standUUID);
                if (stand != null && stand.isValid()) {
                    stand.remove();
                }
            } catch (Exception ignored) {
            }
        }
        
        spawnedBrainrots.remove(entity.getUniqueId());
        conveyorProgress.remove(entity.getUniqueId());
        movementFailures.remove(entity.getUniqueId());
        entityConveyors.remove(entity.getUniqueId());
        entity.remove();
    }
    
    /**
     * Without continuous spawning, or for an invalid track, the limit is the configured value with
     * a minimum of 1. With it, the limit rises to the number of mobs needed to fill the track at
     * the minimum gap, but never above the continuous limit. Example: a 20-block track with a
     * 2-block gap needs ceil(10) + 2 = 12. With a configured value of 5 and a continuous limit of
     * 64, the result is min(max(5, 12), 64) = 12.
     */
    private int getMaxActiveBrainrots(ConveyorTrack track) {
        int configured = Math.max(1, plugin.getConfig().getInt("conveyor.max-active-brainrots", 64));
        if (!isContinuousSpawningEnabled() || !isValidConveyor(track)) {
            return configured;
        }

        double minimumGap = getMinimumSpawnGapBlocks();
        int neededToFillConveyor = (int) Math.ceil(getConveyorLength2D(track) / minimumGap) + 2;
        int continuousLimit = Math.max(configured, plugin.getConfig().getInt("conveyor.continuous-max-active-brainrots", 64));
        return Math.min(Math.max(configured, neededToFillConveyor), continuousLimit);
    }

    /**
     * Seconds are converted at 20 ticks per second with a minimum of 1 tick. 1.0 gives 20.
     */
    private long getInitialSpawnDelayTicks() {
        double seconds = plugin.getConfig().getDouble("conveyor.initial-spawn-delay-seconds", 1.0);
        return Math.max(1L, Math.round(seconds * 20.0));
    }

    /**
     * There is a floor of 100 ticks, so any value under 5 seconds behaves as 5. 7.5 seconds gives
     * 150 ticks.
     */
    private long getSpawnIntervalTicks() {
        double seconds = plugin.getConfig().getDouble("conveyor.spawn-interval-seconds", 5.0);
        return Math.max(100L, Math.round(seconds * 20.0));
    }

    private boolean isContinuousSpawningEnabled() {
        return plugin.getConfig().getBoolean("conveyor.continuous-spawn", false);
    }

    private double getMinimumSpawnGapBlocks() {
        // Never below 0.75 blocks, whatever the config says.
        return Math.max(0.75, plugin.getConfig().getDouble("conveyor.minimum-spawn-gap-blocks", 2.0));
    }

    /**
     * Both the active count and the spacing must allow a spawn. With no mobs on the track, the
     * closest progress is infinite, so the gap check passes.
     */
    private boolean canSpawnNextPeldetec(ConveyorTrack track) {
        if (countActiveBrainrots(track) >= getMaxActiveBrainrots(track)) {
            return false;
        }
        return getClosestPeldetecProgressFromStart(track) >= getMinimumSpawnGapBlocks();
    }

    /**
     * Counts this track's entries in entityConveyors, including entries whose entities may have
     * died since the last prune.
     */
    private int countActiveBrainrots(ConveyorTrack track) {
        int count = 0;
        for (String conveyorId : entityConveyors.values()) {
            if (track.id.equals(conveyorId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns how far the rearmost live mob of this track is from the start, or positive infinity
     * if there is none. Negative projections are clamped to 0, so a mob slightly behind the start
     * point counts as sitting on it and blocks the next spawn.
     */
    private double getClosestPeldetecProgressFromStart(ConveyorTrack track) {
        if (track.start == null || track.start.getWorld() == null) {
            return Double.POSITIVE_INFINITY;
        }

        double totalDistance = getConveyorLength2D(track);
        double directionX = getConveyorDirectionX(track, totalDistance);
        double directionZ = getConveyorDirectionZ(track, totalDistance);
        double closestProgress = Double.POSITIVE_INFINITY;

        for (Map.Entry<UUID, String> entry : entityConveyors.entrySet()) {
            if (!track.id.equals(entry.getValue())) {
                continue;
            }
            UUID entityId = entry.getKey();
            Entity entity = Bukkit.getEntity(entityId);
            // Mobs in another world, and tracked ids whose entity is missing or invalid, are
            // skipped.
            if (entity == null || !entity.isValid() || !entity.getWorld().equals(track.start.getWorld())) {
                continue;
            }
            double progress = getProgressAlongConveyor(track, entity.getLocation(), directionX, directionZ);
            // The stored progress overrides the projected position whenever it is present.
            progress = conveyorProgress.getOrDefault(entityId, progress);
            closestProgress = Math.min(closestProgress, Math.max(0.0, progress));
        }

        return closestProgress;
    }

    /**
     * Returns true if the mob is too old, in the wrong world, or far from the track, in addition
     * to the untracked case.
     */
    private boolean shouldForceRemove(Entity entity, ConveyorTrack track, long now, long maxAgeMillis) {
        // Untracked entities are always force-removed. This is how cleanupOrphanedEntities removes
        // peldetec mobs left over from a previous run.
        if (!spawnedBrainrots.containsKey(entity.getUniqueId())) {
            return true;
        }

        // The age is measured from the spawn_time metadata in wall-clock milliseconds. A mob
        // without it skips the age check.
        if (entity.hasMetadata("spawn_time")) {
            long spawnTime = entity.getMetadata("spawn_time").get(0).asLong();
            if (now - spawnTime > maxAgeMillis) {
                return true;
            }
        }

        Location loc = entity.getLocation();
        if (loc.getWorld() == null || !loc.getWorld().equals(track.start.getWorld())) {
            return true;
        }

        // Uses 3D distance, so height counts too. The mob must be more than length + 8 from the
        // start and also more than 8 from the end. On a 20-block track that means over 28 blocks
        // from the start and over 8 from the end.
        double maxDistance = getConveyorLength2D(track) + 8.0;
        Location trackStart = getConveyorPoint(track, 0);
        Location trackEnd = getConveyorPoint(track, getConveyorLength2D(track));
        if (trackStart == null || trackEnd == null) {
            return true;
        }

        return loc.distance(trackStart) > maxDistance && loc.distance(trackEnd) > 8.0;
    }
    
    /**
     * Every 5 ticks, gives rare conveyor mobs particles, a throttled sound, and a particle for
     * their trait. Only mobs with peldetec_id and peldetec_rarity qualify, and they must also be
     * tracked or carry conveyor_id.
     */
    private void spawnParticles() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof LivingEntity livingEntity)
                    || !entity.hasMetadata("peldetec_id")
                    || (!spawnedBrainrots.containsKey(entity.getUniqueId()) && !entity.hasMetadata("conveyor_id"))
                    || !entity.hasMetadata("peldetec_rarity")) {
                    continue;
                }

                Location loc = entity.getLocation().add(0, 1, 0);
                String rarityName = entity.getMetadata("peldetec_rarity").get(0).asString();

                switch (rarityName) {
                    case "LEGENDARY" -> {
                        spawnParticleSafely(world, Particle.FLAME, loc, 8, 0.35, 0.35, 0.35, 0.01);
                        spawnParticleSafely(world, Particle.ENCHANT, loc, 5, 0.35, 0.45, 0.35, 0);
                    }
                    case "MYTHIC" -> {
                        spawnParticleSafely(world, Particle.END_ROD, loc, 10, 0.4, 0.5, 0.4, 0.01);
                        spawnParticleSafely(world, Particle.WITCH, loc, 6, 0.35, 0.35, 0.35, 0.02);
                    }
                    case "PELDETEC_GOD" -> {
                        spawnParticleSafely(world, Particle.DRAGON_BREATH, loc, 12, 0.45, 0.55, 0.45, 0.01);
                        spawnParticleSafely(world, Particle.SOUL_FIRE_FLAME, loc, 8, 0.45, 0.45, 0.45, 0.01);
                        spawnParticleSafely(world, Particle.END_ROD, loc, 6, 0.45, 0.45, 0.45, 0);
                    }
                    case "SECRET" -> {
                        spawnParticleSafely(world, Particle.TOTEM_OF_UNDYING, loc, 16, 0.55, 0.65, 0.55, 0.03);
                        spawnParticleSafely(world, Particle.DRAGON_BREATH, loc, 10, 0.55, 0.55, 0.55, 0.01);
                        spawnParticleSafely(world, Particle.END_ROD, loc, 10, 0.55, 0.55, 0.55, 0);
                    }
                    // This continue applies to the entity loop, so mobs of other rarities get no
                    // sound and no trait particle either.
                    default -> {
                        continue;
                    }
                }

                playRareConveyorSound(livingEntity, rarityName, loc);

                // An unknown trait name makes Trait.valueOf throw, and that mob's trait particle
                // is skipped.
                if (entity.hasMetadata("trait")) {
                    String traitName = entity.getMetadata("trait").get(0).asString();
                    try {
                        Particle traitParticle = Trait.valueOf(traitName).getParticle();
                        spawnParticleSafely(world, traitParticle, loc, 5, 0.4, 0.4, 0.4, 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * A move counts only if the teleport succeeds and the entity ends up in the same world within
     * 2.5 blocks of the target. Each failure adds one to the mob's count. At 20 consecutive
     * failures the mob is removed with a warning. Returns false on any failure, so the caller
     * keeps the old progress.
     */
    private boolean moveConveyorEntity(Entity entity, Location newLoc) {
        boolean moved = entity.teleport(newLoc);
        if (moved) {
            Location actual = entity.getLocation();
            moved = actual.getWorld() != null
                && actual.getWorld().equals(newLoc.getWorld())
                && actual.distanceSquared(newLoc) <= MAX_TRACK_DRIFT_SQUARED;
        }

        if (moved) {
            return true;
        }

        // merge starts the count at 1 and then adds 1 per failure. The caller clears it on
        // success, so only consecutive failures add up.
        int failures = movementFailures.merge(entity.getUniqueId(), 1, Integer::sum);
        if (failures >= MAX_MOVEMENT_FAILURE_TICKS && entity instanceof LivingEntity livingEntity) {
            plugin.getLogger().warning("Peldetec da esteira travou e foi removido para liberar o fluxo: " + entity.getType() + " em " + formatLocation(entity.getLocation()) + ".");
            fadeOutAndRemove(livingEntity);
        }
        return false;
    }

    /**
     * Handles particles by data type. Void particles spawn with no data. Float particles get extra
     * as their data, with a minimum of 0.01. Particles of any other data type spawn nothing. An
     * IllegalArgumentException from the world is swallowed.
     */
    private void spawnParticleSafely(World world, Particle particle, Location loc, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        try {
            Class<?> dataType = particle.getDataType();
            if (dataType == Void.class) {
                world.spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra);
                return;
            }
            if (dataType == Float.class) {
                float data = (float) Math.max(0.01D, extra);
                world.spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra, data);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Limits the sound to one per mob every 2500 ms, timed through metadata. The particle pass
     * runs every 250 ms, so each rare mob plays its sound on about one run in ten.
     */
    private void playRareConveyorSound(LivingEntity entity, String rarityName, Location loc) {
        long now = System.currentTimeMillis();
        if (entity.hasMetadata("last_rare_sound")) {
            long lastSound = entity.getMetadata("last_rare_sound").get(0).asLong();
            if (now - lastSound < 2500L) {
                return;
            }
        }

        Sound sound;
        float volume;
        float pitch;
        switch (rarityName) {
            case "LEGENDARY" -> {
                sound = Sound.BLOCK_AMETHYST_BLOCK_CHIME;
                volume = 0.55f;
                pitch = 1.35f;
            }
            case "MYTHIC" -> {
                sound = Sound.ENTITY_ILLUSIONER_CAST_SPELL;
                volume = 0.65f;
                pitch = 1.15f;
            }
            case "PELDETEC_GOD" -> {
                sound = Sound.ENTITY_WITHER_AMBIENT;
                volume = 0.75f;
                pitch = 0.75f;
            }
            case "SECRET" -> {
                sound = Sound.UI_TOAST_CHALLENGE_COMPLETE;
                volume = 0.8f;
                pitch = 1.0f;
            }
            default -> {
                return;
            }
        }

        // The time is stamped before the sound plays. Rarities without a sound have already
        // returned above and are never stamped.
        entity.setMetadata("last_rare_sound", new FixedMetadataValue(plugin, now));
        loc.getWorld().playSound(loc, sound, volume, pitch);
    }

    /**
     * A track is valid when both ends exist in the same world and the horizontal distance between
     * block centers is over 1. Adjacent blocks are exactly 1.0 apart and so invalid. Diagonal
     * neighbours are about 1.41 apart and valid. Height is ignored.
     */
    private boolean isValidConveyor(ConveyorTrack track) {
        return track != null
            && track.start != null
            && track.end != null
            && track.start.getWorld() != null
            && track.start.getWorld().equals(track.end.getWorld())
            && getConveyorLength2D(track) > 1.0;
    }

    /**
     * Allows 1.5 blocks of overshoot past either end along the track, and 5 blocks of height
     * difference from track height. Sideways distance from the line is not checked.
     */
    private boolean isOnActiveConveyor(Location loc, ConveyorTrack track) {
        if (loc == null || loc.getWorld() == null || !isValidConveyor(track) || !loc.getWorld().equals(track.start.getWorld())) {
            return false;
        }

        double totalDistance = getConveyorLength2D(track);
        double progress = getProgressAlongConveyor(track, loc, getConveyorDirectionX(track, totalDistance), getConveyorDirectionZ(track, totalDistance));
        return progress >= -1.5
            && progress <= totalDistance + 1.5
            && Math.abs(loc.getY() - getConveyorY(track)) <= 5.0;
    }

    /**
     * Uses block-center X and Z only, so positions inside a block and the Y values do not affect
     * the length.
     */
    private double getConveyorLength2D(ConveyorTrack track) {
        if (track == null || track.start == null || track.end == null) {
            return 0.0;
        }
        double dx = getConveyorEndX(track) - getConveyorStartX(track);
        double dz = getConveyorEndZ(track) - getConveyorStartZ(track);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Projects the location onto the track direction with a dot product. Example: with the start
     * center at x = 0.5 and the track running toward +X, a location at x = 3.5 gives a progress of
     * 3.0.
     */
    private double getProgressAlongConveyor(ConveyorTrack track, Location loc, double directionX, double directionZ) {
        double fromStartX = loc.getX() - getConveyorStartX(track);
        double fromStartZ = loc.getZ() - getConveyorStartZ(track);
        return (fromStartX * directionX) + (fromStartZ * directionZ);
    }

    /**
     * Clamps progress to between 0 and the track length and places the point at track height.
     * Returns null for an incomplete track or one of zero length.
     */
    private Location getConveyorPoint(ConveyorTrack track, double progress) {
        if (track == null || track.start == null || track.end == null || track.start.getWorld() == null) {
            return null;
        }

        double totalDistance = getConveyorLength2D(track);
        if (totalDistance <= 0.0) {
            return null;
        }

        double boundedProgress = Math.max(0.0, Math.min(progress, totalDistance));
        double directionX = getConveyorDirectionX(track, totalDistance);
        double directionZ = getConveyorDirectionZ(track, totalDistance);
        return new Location(
            track.start.getWorld(),
            getConveyorStartX(track) + (directionX * boundedProgress),
            getConveyorY(track),
            getConveyorStartZ(track) + (directionZ * boundedProgress)
        );
    }

    /**
     * One component of the unit direction vector. It is 0 for a zero-length track, so callers
     * never divide by zero.
     */
    private double getConveyorDirectionX(ConveyorTrack track, double totalDistance) {
        if (totalDistance <= 0.0) {
            return 0.0;
        }
        return (getConveyorEndX(track) - getConveyorStartX(track)) / totalDistance;
    }

    private double getConveyorDirectionZ(ConveyorTrack track, double totalDistance) {
        if (totalDistance <= 0.0) {
            return 0.0;
        }
        return (getConveyorEndZ(track) - getConveyorStartZ(track)) / totalDistance;
    }

    /**
     * Track ends are snapped to block centers by adding 0.5 to the block coordinate.
     */
    private double getConveyorStartX(ConveyorTrack track) {
        return track.start.getBlockX() + 0.5;
    }

    private double getConveyorStartZ(ConveyorTrack track) {
        return track.start.getBlockZ() + 0.5;
    }

    private double getConveyorEndX(ConveyorTrack track) {
        return track.end.getBlockX() + 0.5;
    }

    private double getConveyorEndZ(ConveyorTrack track) {
        return track.end.getBlockZ() + 0.5;
    }

    /**
     * Track height is one above the start block. The end's Y is never used.
     */
    private double getConveyorY(ConveyorTrack track) {
        return track.start.getBlockY() + 1.0;
    }

    /**
     * Releases every ticket, then adds one for each chunk in each valid track's bounding box,
     * widened by one chunk on all sides. Example: block X values 10 and 40 are chunks 0 and 2, so
     * chunks -1 through 3 are covered.
     */
    private void refreshConveyorChunkTickets() {
        releaseConveyorChunkTickets();

        for (ConveyorTrack track : conveyors.values()) {
            if (!isValidConveyor(track)) {
                continue;
            }

            World world = track.start.getWorld();
            // The shift by 4 turns a block coordinate into its chunk coordinate, rounding down, so
            // block -1 falls in chunk -1.
            int minChunkX = Math.min(track.start.getBlockX() >> 4, track.end.getBlockX() >> 4) - 1;
            int maxChunkX = Math.max(track.start.getBlockX() >> 4, track.end.getBlockX() >> 4) + 1;
            int minChunkZ = Math.min(track.start.getBlockZ() >> 4, track.end.getBlockZ() >> 4) - 1;
            int maxChunkZ = Math.max(track.start.getBlockZ() >> 4, track.end.getBlockZ() >> 4) + 1;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    keepChunkLoaded(world, chunkX, chunkZ);
                }
            }
        }
    }

    private void keepChunkLoaded(Chunk chunk) {
        if (chunk == null) {
            return;
        }
        keepChunkLoaded(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    private void keepChunkLoaded(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return;
        }

        ConveyorChunkTicket ticket = new ConveyorChunkTicket(world.getName(), chunkX, chunkZ);
        // The world ticket is added only when the chunk is new to the set, so each chunk holds at
        // most one ticket from this manager.
        if (conveyorChunkTickets.add(ticket)) {
            world.addPluginChunkTicket(chunkX, chunkZ, plugin);
        }
    }

    /**
     * Tickets in worlds that are not loaded cannot be removed through the world, but they are
     * still dropped from the set.
     */
    private void releaseConveyorChunkTickets() {
        for (ConveyorChunkTicket ticket : new HashSet<>(conveyorChunkTickets)) {
            World world = Bukkit.getWorld(ticket.worldName);
            if (world != null) {
                world.removePluginChunkTicket(ticket.chunkX, ticket.chunkZ, plugin);
            }
        }
        conveyorChunkTickets.clear();
    }

    /**
     * Scans every world. A peldetec mob is removed if its track is missing or invalid, or if
     * shouldForceRemove holds, which always includes mobs missing from the maps. An info stand is
     * removed if its linked mob is gone or its link cannot be parsed. Dead tracked ids are pruned
     * before and after the scan.
     */
    private void cleanupOrphanedEntities() {
        cleanupInvalidTrackedBrainrots();
        long now = System.currentTimeMillis();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (entity instanceof LivingEntity livingEntity && entity.hasMetadata("peldetec_id")) {
                    ConveyorTrack track = getTrackForEntity(entity);
                    if (track == null || !isValidConveyor(track)) {
                        fadeOutAndRemove(livingEntity);
                    } else {
                        long maxAgeMillis = (((long) Math.ceil(getConveyorLength2D(track) / MOVE_SPEED)) + DESPAWN_MARGIN_TICKS) * 50L;
                        if (shouldForceRemove(entity, track, now, maxAgeMillis)) {
                            fadeOutAndRemove(livingEntity);
                        }
                    }
                    continue;
                }

                // Stands whose linked mob is still valid are left alone.
                if (entity instanceof ArmorStand && entity.hasMetadata("peldetec_info")) {
                    String mobId = entity.getMetadata("peldetec_info").get(0).asString();
                    try {
                        UUID mobUUID = UUID.fromString(mobId);
                        Entity mob = Bukkit.getEntity(mobUUID);
                        if (mob == null || !mob.isValid()) {
                            entity.remove();
                        }
                    } catch (Exception ignored) {
                        entity.remove();
                    }
                }
            }
        }

        cleanupInvalidTrackedBrainrots();
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException while the other three
     * maps are cleared for the same id.
     */
    private void cleanupInvalidTrackedBrainrots() {
        Iterator<UUID> iterator = spawnedBrainrots.keySet().iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Entity entity = Bukkit.getEntity(uuid);
            if (entity == null || !entity.isValid()) {
                iterator.remove();
                conveyorProgress.remove(uuid);
                movementFailures.remove(uuid);
                entityConveyors.remove(uuid);
            }
        }
    }
    
    /**
     * Does the same full teardown as clearConveyors.
     */
    public void stopSpawning() {
        stopTasks();
        removeAllConveyorEntities();
        conveyors.clear();
        spawnedBrainrots.clear();
        conveyorProgress.clear();
        movementFailures.clear();
        entityConveyors.clear();
        releaseConveyorChunkTickets();
    }

    /**
     * Each task is cancelled only if it is scheduled, and its id is reset to -1 so startSpawning
     * can schedule it again.
     */
    private void stopTasks() {
        if (spawnTaskId != -1) {
            Bukkit.getScheduler().cancelTask(spawnTaskId);
            spawnTaskId = -1;
        }
        if (moveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(moveTaskId);
            moveTaskId = -1;
        }
        if (particleTaskId != -1) {
            Bukkit.getScheduler().cancelTask(particleTaskId);
            particleTaskId = -1;
        }
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }
    }
    
    /**
     * Returns null for entities that are not tracked.
     */
    public Peldetec getPeldetec(UUID entityId) {
        return spawnedBrainrots.get(entityId);
    }

    /**
     * Drops the id from all four maps but leaves the entity in the world.
     */
    public void forgetPeldetec(UUID entityId) {
        spawnedBrainrots.remove(entityId);
        conveyorProgress.remove(entityId);
        movementFailures.remove(entityId);
        entityConveyors.remove(entityId);
    }
    
    /**
     * Returns the earliest-added track's start, even if that track is invalid. Returns null when
     * there are no tracks.
     */
    public Location getConveyorStart() {
        ConveyorTrack track = getFirstConveyor();
        return track == null ? null : track.start;
    }
    
    public Location getConveyorEnd() {
        ConveyorTrack track = getFirstConveyor();
        return track == null ? null : track.end;
    }

    public Location getConveyorStart(String rawId) {
        ConveyorTrack track = conveyors.get(normalizeConveyorId(rawId));
        return track == null ? null : track.start;
    }

    public Location getConveyorEnd(String rawId) {
        ConveyorTrack track = conveyors.get(normalizeConveyorId(rawId));
        return track == null ? null : track.end;
    }

    /**
     * Lowercases the id, turns each character outside a to z, 0 to 9, underscore and hyphen into a
     * hyphen, collapses runs of hyphens, and trims them from both ends. "Main Belt!" becomes
     * "main-belt". "!!!" becomes empty and falls back to the default id.
     */
    public String normalizeConveyorId(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return DEFAULT_CONVEYOR_ID;
        }
        String normalized = rawId.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_-]", "-")
            .replaceAll("-+", "-")
            .replaceAll("^-|-$", "");
        return normalized.isBlank() ? DEFAULT_CONVEYOR_ID : normalized;
    }

    private ConveyorTrack getFirstConveyor() {
        return conveyors.values().stream().findFirst().orElse(null);
    }

    private ConveyorTrack getFirstValidConveyor() {
        for (ConveyorTrack track : conveyors.values()) {
            if (isValidConveyor(track)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Looks the entity up in entityConveyors first, then falls back to its conveyor_id metadata.
     * The fallback is cached only for tracked entities. Returns null when neither source exists or
     * the id no longer names a track.
     */
    private ConveyorTrack getTrackForEntity(Entity entity) {
        if (entity == null) {
            return null;
        }

        UUID entityId = entity.getUniqueId();
        String conveyorId = entityConveyors.get(entityId);
        if (conveyorId == null && entity.hasMetadata("conveyor_id")) {
            conveyorId = normalizeConveyorId(entity.getMetadata("conveyor_id").get(0).asString());
            if (spawnedBrainrots.containsKey(entityId)) {
                entityConveyors.put(entityId, conveyorId);
            }
        }
        return conveyorId == null ? null : conveyors.get(conveyorId);
    }

    /**
     * The metadata id is normalized before it is compared, matching how track ids are stored.
     */
    private boolean hasConveyorId(Entity entity, String conveyorId) {
        return entity != null
            && entity.hasMetadata("conveyor_id")
            && conveyorId.equals(normalizeConveyorId(entity.getMetadata("conveyor_id").get(0).asString()));
    }

    private String formatLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return "local invalido";
        }
        return loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /**
     * id, start and end are fixed. The two tick counters are changed by the spawner task on every
     * tick.
     */
    private static class ConveyorTrack {
        private final String id;
        private final Location start;
        private final Location end;
        private long initialDelayTicks;
        private long intervalCooldownTicks;

        private ConveyorTrack(String id, Location start, Location end, long initialDelayTicks) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.initialDelayTicks = initialDelayTicks;
            this.intervalCooldownTicks = 0;
        }
    }

    /**
     * Equality by value, with matching hashCode, is what lets conveyorChunkTickets spot a chunk
     * that already has a ticket.
     */
    private static class ConveyorChunkTicket {
        private final String worldName;
        private final int chunkX;
        private final int chunkZ;

        private ConveyorChunkTicket(String worldName, int chunkX, int chunkZ) {
            this.worldName = worldName;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConveyorChunkTicket other)) {
                return false;
            }
            return chunkX == other.chunkX && chunkZ == other.chunkZ && Objects.equals(worldName, other.worldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldName, chunkX, chunkZ);
        }
    }
}
