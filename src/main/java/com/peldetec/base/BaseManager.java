/*
 * Keeps the installed bases in memory, reading them from bases.yml and writing them back, and
 * hands them to players who enter the plugin world. It also drives the spawned mobs and
 * armor-stand holograms that show each owner's placed peldetecs, owner head and income. A
 * repeating task runs every 2 ticks: it moves delivery mobs toward their farm slot and stores a
 * carried peldetec once its carrier stands at their own base. A second, optional task spins the
 * owner-head holograms. A steal goes through the plugin's steal manager; the thief then carries
 * the mob on their head until they reach their base, the owner takes it back, another player grabs
 * it, or the thief quits. The visuals, holograms, carries and deliveries maps hold live entities
 * only, and shutdown empties all of them.
 */
package com.peldetec.base;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.player.PlayerData;
import com.peldetec.player.PlayerDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Runtime owner of the installed bases: who owns which base, the peldetec mobs on the farm slots,
 * the base holograms, the barrier state and the carry / delivery / steal flow. Bases are stored in
 * bases.yml; owners and barriers are runtime state and are cleared on shutdown.
 */
public class BaseManager {
    /** Blocks a delivery mob moves per run of the 2-tick task. */
    private static final double DELIVERY_STEP = 0.5D;
    /** A delivery that has not arrived after 60 s (in task runs) is placed anyway. */
    private static final int DELIVERY_MAX_RUNS = 600;

    private final StealPeldetecPlugin plugin;
    private final File basesFile;
    /**
     * Keyed by base name. Insertion order is both the order in which assignBaseToPlayer scans for
     * a free base and the order in which saveBases writes entries.
     */
    private final Map<String, BaseData> bases = new LinkedHashMap<>();
    /** bases.yml entries not loaded (world not loaded, unreadable), written back unchanged. */
    private final Map<String, ConfigurationSection> unreadBases = new LinkedHashMap<>();
    /** Base mob entity id -> what it shows. */
    private final Map<UUID, Visual> visuals = new HashMap<>();
    /** Base name -> owner / money / head holograms. */
    private final Map<String, Holograms> holograms = new HashMap<>();
    /** Carrier id -> the peldetec on their head. */
    private final Map<UUID, Carry> carries = new HashMap<>();
    /** Delivery mob entity id -> delivery. */
    private final Map<UUID, Delivery> deliveries = new LinkedHashMap<>();
    /**
     * -1 means no task is scheduled; shutdown cancels a task only when its id is not -1.
     */
    private int flowTaskId = -1;
    /**
     * Stays -1 when head spinning is disabled in the config or its speed is zero.
     */
    private int headTaskId = -1;
    /**
     * One angle shared by every head hologram, so all heads face the same way; it is wrapped with
     * modulo 360 on each update.
     */
    private float headYaw = 0F;

    /**
     * Links a spawned base mob to its owner and peldetec, so interactBasePeldetec and
     * refreshAllBasePeldetecDisplays can find them from the entity id.
     */
    private record Visual(UUID owner, Peldetec peldetec, LivingEntity mob) { }

    /**
     * Any of the three stands may be null when its configured location is missing or the spawn did
     * not produce an armor stand.
     */
    private record Holograms(ArmorStand owner, ArmorStand money, ArmorStand head) { }

    /**
     * For a purchased carry, carrier and owner are the same player; for a stolen carry they
     * differ. mob is null when the head mob could not be spawned.
     */
    private record Carry(UUID carrier, UUID owner, Peldetec peldetec, LivingEntity mob) { }

    /**
     * Mutable so that runs can count task runs against DELIVERY_MAX_RUNS; target is fixed when the
     * delivery starts.
     */
    private static final class Delivery {
        private final UUID buyer;
        private final Peldetec peldetec;
        private final LivingEntity mob;
        private final Location target;
        private int runs;

        private Delivery(UUID buyer, Peldetec peldetec, LivingEntity mob, Location target) {
            this.buyer = buyer;
            this.peldetec = peldetec;
            this.mob = mob;
            this.target = target;
        }
    }

    /**
     * Bases are loaded before the flow task is scheduled, so the first run already sees them. The
     * task starts after 2 ticks and repeats every 2 ticks.
     */
    public BaseManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.basesFile = new File(plugin.getDataFolder(), "bases.yml");
        loadBases();
        flowTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::runFlow, 2L, 2L);
        startHeadSpin();
    }

    // ===== Bases =====

    public BaseData getBase(String baseName) {
        // A null name gives null, so callers can pass the result of a failed assignment or an
        // unset base name straight in.
        return baseName == null ? null : bases.get(baseName);
    }

    /**
     * Returns the map's live values view, not a copy, so later registrations show up in it.
     */
    public Collection<BaseData> getAllBases() {
        return bases.values();
    }

    /**
     * When a different object replaces an existing entry, the old holograms are removed. The owner
     * and barrier end time carry over only if the new base has no owner of its own, so
     * reinstalling a base keeps its occupant.
     */
    public void registerBase(BaseData base) {
        BaseData old = bases.put(base.getBaseName(), base);
        if (old != null && old != base) {
            removeHolograms(old.getBaseName());
            if (base.getCurrentOwner() == null) {
                base.setCurrentOwner(old.getCurrentOwner());
                base.setBarrierEndTime(old.getBarrierEndTime());
            }
        }
        // With an owner, holograms are rebuilt at the new base's locations. spawnPlayerBrainrots
        // only despawns and stops when the owner is offline or outside the plugin world.
        if (base.getCurrentOwner() != null) {
            refreshHolograms(base);
            spawnPlayerBrainrots(base.getCurrentOwner());
        }
        saveBases();
    }

    /**
     * Despawns the owner's base mobs and clears the owner only when the base was owned. The
     * barrier and holograms are reset in every case before the file is saved.
     */
    public void unregisterBase(String baseName) {
        BaseData base = bases.remove(baseName);
        if (base == null) return;
        if (base.getCurrentOwner() != null) {
            clearPlayerBasePeldetecVisuals(base.getCurrentOwner());
            base.setCurrentOwner(null);
        }
        base.setBarrierEndTime(0L);
        removeHolograms(baseName);
        saveBases();
    }

    /**
     * An already owned base is returned unchanged. Otherwise the base named in the player's data
     * wins if it is available, else the first available base in map order. Example: the data names
     * b2, which another player holds, so the scan over b1, b2, b3 picks the first one whose
     * isAvailable is true. Returns null when none is free.
     */
    public String assignBaseToPlayer(UUID playerId) {
        String owned = getPlayerBaseName(playerId);
        if (owned != null) return owned;

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        BaseData chosen = getBase(data.getBaseName());
        if (chosen == null || !chosen.isAvailable()) {
            chosen = null;
            for (BaseData base : bases.values()) {
                if (base.isAvailable()) {
                    chosen = base;
                    break;
                }
            }
        }
        if (chosen == null) return null;

        // The barrier end time follows the player's saved lock, so a player who locked before
        // leaving gets the barrier back until the lock ends.
        chosen.setCurrentOwner(playerId);
        // The lever sets lock and barrier together; a returning owner's lock raises the barrier again.
        chosen.setBarrierEndTime(data.isBaseLocked() ? data.getLockEndTime() : 0L);
        // Brings the base to the player's saved part number; the comparison skips applyActivePart
        // when they already match.
        if (chosen.getCurrentActivePart() != data.getCurrentBasePart()) {
            chosen.applyActivePart(data.getCurrentBasePart());
        }
        // Only the holograms are built here. The base mobs are spawned by the caller,
        // handlePluginWorldSessionEnter.
        refreshHolograms(chosen);
        return chosen.getBaseName();
    }

    public String getPlayerBaseName(UUID playerId) {
        BaseData base = getOwnedBase(playerId);
        return base == null ? null : base.getBaseName();
    }

    /**
     * Linear scan that returns the first base whose current owner equals the id; unowned bases
     * never match.
     */
    private BaseData getOwnedBase(UUID playerId) {
        if (playerId == null) return null;
        for (BaseData base : bases.values()) {
            if (playerId.equals(base.getCurrentOwner())) return base;
        }
        return null;
    }

    /**
     * For an offline player without an owned base, the base named in their data is used instead,
     * so capacity can still be checked. An online player without a base gets false. An active
     * carry counts as one used slot because it will need one. Example: 5 usable slots, 4 placed,
     * one carried → 5 < 5 is false.
     */
    public boolean canReceivePeldetec(UUID playerId) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        BaseData base = getOwnedBase(playerId);
        if (base == null && Bukkit.getPlayer(playerId) == null) {
            base = getBase(data.getBaseName());
        }
        if (base == null) return false;
        int used = data.getPlacedBrainrots().size() + (carries.containsKey(playerId) ? 1 : 0);
        return used < usableSlots(base, data).size();
    }

    /**
     * Takes the active farm slots for the unlocked parts 3 and 5, then cuts the list to the
     * player's available slot count. Example: 12 active and 8 available → the first 8 slots; 6
     * active and 8 available → all 6.
     */
    private List<Location> usableSlots(BaseData base, PlayerData data) {
        List<Location> slots = base.getActiveFarmSlots(data.isPart3Unlocked(), data.isPart5Unlocked());
        return slots.subList(0, Math.min(slots.size(), data.getAvailableSlots()));
    }

    /**
     * Base mobs and delivery mobs are removed even when the player owns no base. Player data is
     * left alone, so the saved base name is still there for the next assignment.
     */
    public void releasePlayerBase(UUID playerId) {
        clearPlayerBasePeldetecVisuals(playerId);
        removeDeliveries(playerId);
        BaseData base = getOwnedBase(playerId);
        if (base == null) return;
        base.setCurrentOwner(null);
        base.setBarrierEndTime(0L);
        removeHolograms(base.getBaseName());
    }

    /**
     * When assignment fails, baseName is null and getBase(null) returns null, which leads to the
     * "no base" messages.
     */
    public void handlePluginWorldSessionEnter(Player player) {
        String baseName = assignBaseToPlayer(player.getUniqueId());
        BaseData base = getBase(baseName);
        if (base == null) {
            player.sendMessage(LanguageManager.translateCurrent("§c§lNENHUMA BASE DISPONÍVEL!"));
            player.sendMessage(LanguageManager.translateCurrent("§cTodas as bases estão ocupadas."));
            return;
        }
        // The base name, base location and teleport apply only when the spawn location has a
        // world. The confirmation message and the mob spawn happen in either case.
        Location spawn = base.getSpawnLocation();
        if (spawn != null && spawn.getWorld() != null) {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            data.setBaseName(baseName);
            data.setBaseLocation(spawn);
            player.teleport(spawn);
        }
        player.sendMessage(LanguageManager.translateCurrent("§aBase atribuída: §e" + baseName));
        spawnPlayerBrainrots(player.getUniqueId());
    }

    /**
     * The carry and deliveries are resolved before the base is released, so a carried peldetec
     * goes into player data instead of disappearing with its despawned mob.
     */
    public void handlePluginWorldSessionExit(Player player) {
        handleCarriedPeldetecQuit(player);
        releasePlayerBase(player.getUniqueId());
    }

    /**
     * Player files are loaded but plugin.getDataManager() is still null here, so nothing is saved.
     */
    public void reconcilePlayerDataAssignments() {
        // Reads base-assignments.yml as player UUID keys mapped to base names, and builds a base
        // name → UUID map from it. putIfAbsent keeps the first key in file order for each base,
        // and keys that are not valid UUIDs are skipped.
        PlayerDataManager players = plugin.getPlayerDataManager();
        Map<String, UUID> recorded = new HashMap<>();
        File file = new File(plugin.getDataFolder(), "base-assignments.yml");
        if (file.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                try {
                    recorded.putIfAbsent(config.getString(key), UUID.fromString(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Claims are taken in the order player data is iterated: the first claimant of a base
        // holds it unless a later claimant is the recorded holder. Example: A then B both name b1
        // and the file records B → A's base name is cleared and b1 now maps to B.
        Map<String, UUID> claims = new HashMap<>();
        for (PlayerData data : players.getAllPlayerData().values()) {
            data.removeInvalidSlotAssignments();
            String name = data.getBaseName();
            if (name == null) continue;
            // A base name that no longer exists in bases is cleared.
            if (!bases.containsKey(name)) {
                data.setBaseName(null);
                continue;
            }
            UUID other = claims.putIfAbsent(name, data.getPlayerId());
            if (other == null) continue;
            // Two players claim one base: the one recorded in base-assignments.yml keeps it.
            boolean keepNew = data.getPlayerId().equals(recorded.get(name));
            players.getPlayerData(keepNew ? other : data.getPlayerId()).setBaseName(null);
            if (keepNew) claims.put(name, data.getPlayerId());
        }
    }

    /**
     * Returns false for a null id or while the data manager is not yet available. An online
     * player's carry is resolved first, so a peldetec stolen from someone else goes back to its
     * owner.
     */
    public boolean resetPlayerPeldetecData(UUID playerId, boolean resetMoney) {
        if (playerId == null || plugin.getDataManager() == null) return false;
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            handleCarriedPeldetecQuit(online);
        }
        // The base is looked up before release because release clears its owner; it is then put
        // back to part 1.
        BaseData base = getOwnedBase(playerId);
        releasePlayerBase(playerId);
        if (base != null) {
            base.applyActivePart(1);
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        // The balance is read before resetProgress and written back when resetMoney is false, so
        // only the flag decides whether the money survives.
        long money = data.getMoney();
        data.resetProgress(8);
        if (resetMoney) {
            plugin.getEconomyManager().resetMoney(playerId);
        } else {
            data.setMoney(money);
        }
        plugin.getDataManager().savePlayerData(playerId);
        plugin.getLogger().info("Dados DK Peldetec resetados para " + playerId + (resetMoney ? " (com dinheiro)." : "."));
        return true;
    }

    // ===== Barrier =====

    public boolean isActiveBarrierLocation(Location location) {
        // Checks only bases whose barrier is active, against the exact barrier box with no margin,
        // in block coordinates with inclusive bounds.
        if (location == null || location.getWorld() == null) return false;
        for (BaseData base : bases.values()) {
            if (base.isBarrierActive() && isInBox(location, base.getBarrierPos1(), base.getBarrierPos2(), 0, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares block coordinates, so the order of pos1 and pos2 does not matter. margin widens
     * every side and above raises only the top. Example: pos1 (0,64,0), pos2 (10,70,10), margin 1,
     * above 3 → x -1..11, y 63..74, z -1..11. Null inputs or a different world give false.
     */
    private boolean isInBox(Location loc, Location pos1, Location pos2, int margin, int above) {
        if (loc == null || pos1 == null || pos2 == null || loc.getWorld() == null
                || !loc.getWorld().equals(pos1.getWorld())) {
            return false;
        }
        return inRange(loc.getBlockX(), pos1.getBlockX(), pos2.getBlockX(), margin, margin)
                && inRange(loc.getBlockY(), pos1.getBlockY(), pos2.getBlockY(), margin, margin + above)
                && inRange(loc.getBlockZ(), pos1.getBlockZ(), pos2.getBlockZ(), margin, margin);
    }

    /**
     * Inclusive on both ends after extending the lower bound by below and the upper bound by over.
     */
    private boolean inRange(int value, int a, int b, int below, int over) {
        return value >= Math.min(a, b) - below && value <= Math.max(a, b) + over;
    }

    // ===== Base peldetecs =====

    public void spawnPlayerBrainrots(UUID playerId) {
        // Clearing first means repeated calls never stack mobs. An early return after the clear
        // therefore acts as a despawn for owners who are offline, outside the plugin world or
        // without a base.
        clearPlayerBasePeldetecVisuals(playerId);
        Player player = Bukkit.getPlayer(playerId);
        BaseData base = getOwnedBase(playerId);
        if (player == null || !player.isOnline() || !plugin.isPluginWorld(player) || base == null) {
            return;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        List<Location> slots = usableSlots(base, data);
        data.removeInvalidSlotAssignments();
        List<Peldetec> placed = new ArrayList<>(data.getPlacedBrainrots().values());
        // Sorting by assigned slot, with unassigned peldetecs last, lets the holders of valid
        // slots claim them before duplicates and unassigned ones are moved.
        placed.sort(Comparator.comparing(p -> {
            Integer slot = data.getPlacedPeldetecSlot(p.getId());
            return slot == null ? Integer.MAX_VALUE : slot;
        }));

        // Keeps valid, distinct slots and moves the others into the lowest free ones.
        Set<Integer> used = new HashSet<>();
        List<Peldetec> moved = new ArrayList<>();
        for (Peldetec peldetec : placed) {
            Integer slot = data.getPlacedPeldetecSlot(peldetec.getId());
            if (slot == null || slot >= slots.size() || !used.add(slot)) moved.add(peldetec);
        }
        for (Peldetec peldetec : moved) {
            int free = 0;
            while (used.contains(free)) free++;
            // The lowest free index only grows, so once it reaches the slot count no later
            // peldetec can fit; those keep their old slot and are skipped below.
            if (free >= slots.size()) break;
            data.setPlacedPeldetecSlot(peldetec.getId(), free);
            used.add(free);
        }

        for (Peldetec peldetec : placed) {
            Integer slot = data.getPlacedPeldetecSlot(peldetec.getId());
            // Peldetecs still on their way in a delivery are skipped, so the delivery mob and a
            // base mob never show the same peldetec at once.
            if (slot == null || slot >= slots.size() || isDelivering(peldetec)) continue;
            LivingEntity mob = spawnMob(standingSpot(slots.get(slot)), peldetec, "base_peldetec", playerId);
            if (mob == null) continue;
            mob.setCustomName(LanguageManager.translateCurrent(basePeldetecName(peldetec)));
            visuals.put(mob.getUniqueId(), new Visual(playerId, peldetec, mob));
        }
        // Placements may have changed, so the income hologram is redrawn from the player's current
        // total.
        updateMoneyHologram(base);
    }

    public void clearPlayerBasePeldetecVisuals(UUID playerId) {
        // Uses the iterator's remove so entries can be dropped while the map is being walked.
        Iterator<Visual> iterator = visuals.values().iterator();
        while (iterator.hasNext()) {
            Visual visual = iterator.next();
            if (visual.owner().equals(playerId)) {
                visual.mob().remove();
                iterator.remove();
            }
        }
    }

    /**
     * Renames the existing mobs and money holograms with the current translation and income
     * multiplier, without respawning anything.
     */
    public void refreshAllBasePeldetecDisplays() {
        for (Visual visual : visuals.values()) {
            visual.mob().setCustomName(LanguageManager.translateCurrent(basePeldetecName(visual.peldetec())));
        }
        for (BaseData base : bases.values()) {
            updateMoneyHologram(base);
        }
    }

    /**
     * The income shown is the base rate times the event multiplier. Example: 10/s with a
     * multiplier of 2 is formatted from 20.
     */
    private String basePeldetecName(Peldetec peldetec) {
        return peldetec.getRarity().getColor() + "§l" + peldetec.getDisplayName()
                + " §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond() * incomeMultiplier()) + "/s";
    }

    private double incomeMultiplier() {
        // With no event manager the multiplier is 1.0.
        return plugin.getEventManager() == null ? 1.0 : plugin.getEventManager().getIncomeMultiplier();
    }

    /**
     * Matches by peldetec id rather than object identity, scanning every in-flight delivery.
     */
    private boolean isDelivering(Peldetec peldetec) {
        for (Delivery delivery : deliveries.values()) {
            if (delivery.peldetec.getId().equals(peldetec.getId())) return true;
        }
        return false;
    }

    /**
     * Centers on the slot block and stands one block above it. Example: slot (10.7, 64, -3.1) →
     * block (10, 64, -4) → (10.5, 65.0, -3.5).
     */
    private Location standingSpot(Location slot) {
        return new Location(slot.getWorld(), slot.getBlockX() + 0.5, slot.getBlockY() + 1.0, slot.getBlockZ() + 0.5);
    }

    private LivingEntity spawnMob(Location at, Peldetec peldetec, String tag, UUID owner) {
        if (at == null || at.getWorld() == null) return null;
        // A peldetec without a mob type gets a random one stored on it, so later spawns of the
        // same peldetec reuse that type.
        if (peldetec.getMobType() == null) {
            peldetec.setMobType(plugin.getConveyorManager().getRandomMobType());
        }
        Entity entity;
        try {
            entity = plugin.spawnPeldetecEntity(at, peldetec.getMobType());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Nao foi possivel criar o mob de " + peldetec.getId() + ": " + e.getMessage());
            return null;
        }
        // A spawn that gives no entity, a non-living entity or an invalid mob yields null, and any
        // spawned entity is removed.
        if (!(entity instanceof LivingEntity mob) || !mob.isValid()) {
            if (entity != null) entity.remove();
            return null;
        }
        // The mob is frozen in place, cannot be hurt or pushed and is not saved with the world. It
        // is kept from despawning at distance so it stays while tracked here.
        mob.setAI(false);
        mob.setGravity(false);
        mob.setInvulnerable(true);
        mob.setSilent(true);
        mob.setCollidable(false);
        mob.setPersistent(false);
        mob.setRemoveWhenFarAway(false);
        mob.setCustomNameVisible(true);
        // The metadata key names the mob's role (base, carried or delivery) and holds the owner's
        // UUID as text.
        mob.setMetadata(tag, new FixedMetadataValue(plugin, owner.toString()));
        return mob;
    }

    // ===== Holograms =====

    private void refreshHolograms(BaseData base) {
        // Old stands are always removed first, so a base never has two sets. Nothing is spawned
        // without an owner.
        removeHolograms(base.getBaseName());
        UUID ownerId = base.getCurrentOwner();
        if (ownerId == null) return;
        OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerId);
        // When the server has no name for the owner, the first 8 characters of the UUID are shown
        // instead.
        String name = owner.getName() == null ? ownerId.toString().substring(0, 8) : owner.getName();
        ArmorStand ownerStand = spawnHologram(base.getOwnerHologramLocation(), "§e§lBase de §a§l" + name);
        ArmorStand moneyStand = spawnHologram(base.getMoneyHologramLocation(), moneyText(ownerId));
        // The head stand has no text; it only wears the owner's skull as a helmet.
        ArmorStand head = spawnHologram(base.getHeadHologramLocation(), null);
        if (head != null) {
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            if (skull.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(owner);
                skull.setItemMeta(meta);
            }
            head.getEquipment().setHelmet(skull);
        }
        holograms.put(base.getBaseName(), new Holograms(ownerStand, moneyStand, head));
    }

    private void updateMoneyHologram(BaseData base) {
        Holograms stands = holograms.get(base.getBaseName());
        // Changes only the money stand's text in place, and does nothing when the base has no
        // holograms or no owner.
        if (stands != null && stands.money() != null && base.getCurrentOwner() != null) {
            stands.money().setCustomName(LanguageManager.translateCurrent(moneyText(base.getCurrentOwner())));
        }
    }

    private String moneyText(UUID ownerId) {
        // Income is the owner's total per-second income from player data times the event
        // multiplier.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(ownerId);
        return "§aRenda: §e$" + EconomyManager.formatIncome(data.getTotalIncomePerSecond() * incomeMultiplier()) + "/s";
    }

    private ArmorStand spawnHologram(Location location, String text) {
        if (location == null || location.getWorld() == null) return null;
        Entity entity = plugin.spawnPeldetecEntity(location, EntityType.ARMOR_STAND);
        if (!(entity instanceof ArmorStand stand)) return null;
        // An invisible, marker-sized, gravity-free, non-persistent stand; with null text its name
        // is left hidden.
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.setInvulnerable(true);
        stand.setPersistent(false);
        if (text != null) {
            stand.setCustomName(LanguageManager.translateCurrent(text));
            stand.setCustomNameVisible(true);
        }
        return stand;
    }

    private void removeHolograms(String baseName) {
        // The entry is taken out of the map first, then each non-null stand is removed.
        Holograms stands = holograms.remove(baseName);
        if (stands == null) return;
        for (ArmorStand stand : new ArmorStand[] {stands.owner(), stands.money(), stands.head()}) {
            if (stand != null) stand.remove();
        }
    }

    private void startHeadSpin() {
        // The config is read once, when the manager is built. The interval is at least 1 tick.
        boolean enabled = plugin.getConfig().getBoolean("base.holograms.head-spin-enabled", true);
        double degreesPerTick = plugin.getConfig().getDouble("base.holograms.head-spin-degrees-per-tick", 4.0);
        long interval = Math.max(1L, plugin.getConfig().getLong("base.holograms.head-rotation-update-ticks", 1L));
        if (!enabled || degreesPerTick == 0.0) return;
        headTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // Each run advances the angle by degreesPerTick × interval, so the speed per tick does
            // not depend on the interval. Example: 4°/tick every 5 ticks → 20° per run.
            headYaw = (float) ((headYaw + degreesPerTick * interval) % 360.0);
            for (Holograms stands : holograms.values()) {
                if (stands.head() != null) stands.head().setRotation(headYaw, 0F);
            }
        }, interval, interval);
    }

    // ===== Stealing and carrying =====

    public void interactBasePeldetec(Player player, LivingEntity mob) {
        // Only mobs registered as base visuals react.
        Visual visual = visuals.get(mob.getUniqueId());
        if (visual == null) return;
        Peldetec peldetec = visual.peldetec();
        // The owner only sees the peldetec's income.
        if (visual.owner().equals(player.getUniqueId())) {
            player.sendMessage(LanguageManager.translateCurrent("§e" + peldetec.getDisplayName() + " §7| §aRenda: $"
                    + EconomyManager.formatIncome(peldetec.getIncomePerSecond() * incomeMultiplier()) + "/s"));
            return;
        }
        Player victim = Bukkit.getPlayer(visual.owner());
        // A steal needs the victim online and the steal manager's approval, and the thief must
        // have room at their own base.
        if (victim == null || !plugin.getStealManager().canStealFrom(player, victim)) return;
        if (!canReceivePeldetec(player.getUniqueId())) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê precisa de uma base com slot livre para guardar o Peldetec roubado!"));
            return;
        }

        plugin.getStealManager().stealPeldetec(player, victim, peldetec.getId());
        // The steal counts as done only when the thief's stolen slot now holds this exact object;
        // anything else leaves the mob and data as they are.
        if (plugin.getPlayerDataManager().getPlayerData(player).getStolenPeldetec() != peldetec) return;
        startCarry(player, visual.owner(), peldetec);
        // The victim's mobs are respawned so their base shows their data after the steal.
        spawnPlayerBrainrots(visual.owner());
    }

    public boolean startPurchasedPeldetecCarry(Player player, Peldetec peldetec) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // Either an active carry or a set stolen slot blocks a new carry.
        if (carries.containsKey(player.getUniqueId()) || data.getStolenPeldetec() != null) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê já está carregando um Peldetec! Leve-o até sua base primeiro."));
            return false;
        }
        if (getOwnedBase(player.getUniqueId()) == null) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê não tem uma base ativa. Use /base."));
            return false;
        }
        // startCarry registers the carry even when the mob spawn fails, so that case undoes both
        // the carry entry and the stolen slot.
        if (!startCarry(player, player.getUniqueId(), peldetec)) {
            carries.remove(player.getUniqueId());
            data.setStolenPeldetec(null);
            player.sendMessage(LanguageManager.translateCurrent("§cNao foi possivel carregar o Peldetec agora."));
            return false;
        }
        return true;
    }

    /**
     * Registers the carry in PlayerData (the stolen slot) and puts the mob on the carrier's head;
     * false when the mob could not be spawned (the carry still stands).
     */
    private boolean startCarry(Player carrier, UUID owner, Peldetec peldetec) {
        // The stolen slot is set before the mob spawns. The mob appears 2 blocks above the carrier
        // and rides them as a passenger. The carry is recorded even when the mob is null.
        plugin.getPlayerDataManager().getPlayerData(carrier).setStolenPeldetec(peldetec);
        LivingEntity mob = spawnMob(carrier.getLocation().clone().add(0, 2, 0), peldetec, "carried_peldetec", carrier.getUniqueId());
        if (mob != null) {
            mob.setCustomName(LanguageManager.translateCurrent(peldetec.getRarity().getColor() + "§l" + peldetec.getDisplayName()));
            carrier.addPassenger(mob);
        }
        carries.put(carrier.getUniqueId(), new Carry(carrier.getUniqueId(), owner, peldetec, mob));
        return mob != null;
    }

    private Carry findCarry(LivingEntity mob) {
        // Linear scan by mob id; carries without a mob can never be found this way.
        for (Carry carry : carries.values()) {
            if (carry.mob() != null && carry.mob().getUniqueId().equals(mob.getUniqueId())) return carry;
        }
        return null;
    }

    public void captureCarriedPeldetec(Player player, LivingEntity mob) {
        Carry carry = findCarry(mob);
        // A carrier touching their own carry does nothing; the owner touching it takes it back.
        if (carry == null || carry.carrier().equals(player.getUniqueId())) return;
        if (carry.owner().equals(player.getUniqueId())) {
            recoverCarry(carry, player);
            return;
        }
        if (!canTakeCarry(player)) return;

        // The old carrier is looked up before endCarry so they can still be told who took it.
        Player oldCarrier = Bukkit.getPlayer(carry.carrier());
        endCarry(carry);
        // The owner stays the same, so a purchased carry grabbed by someone else becomes a stolen
        // carry from the buyer.
        startCarry(player, carry.owner(), carry.peldetec());
        applyStealEffects(player);
        player.sendMessage(LanguageManager.translateCurrent("§6Você pegou " + carry.peldetec().getDisplayName() + "!"));
        player.sendMessage(LanguageManager.translateCurrent("§cVolte para sua base para guardar!"));
        if (oldCarrier != null) {
            oldCarrier.sendMessage(LanguageManager.translateCurrent("§c§l⚠ " + player.getName() + " pegou o Peldetec que você carregava!"));
        }
    }

    public boolean recoverCarriedPeldetecFromCarrier(Player owner, Player carrier) {
        Carry carry = carries.get(carrier.getUniqueId());
        // Needs an active carry on the carrier, two different players, and the recovering player
        // as the carry's owner.
        if (carry == null || owner.equals(carrier) || !carry.owner().equals(owner.getUniqueId())) return false;
        recoverCarry(carry, owner);
        return true;
    }

    private void recoverCarry(Carry carry, Player owner) {
        Player carrier = Bukkit.getPlayer(carry.carrier());
        boolean placed = returnToOwner(carry);
        // The owner's data is saved whether the peldetec was placed or refunded; on a refund
        // placeOrRefund has already sent the message.
        plugin.getDataManager().savePlayerData(owner.getUniqueId());
        if (placed) {
            owner.sendMessage(LanguageManager.translateCurrent("§a§lRECUPERADO! §a" + carry.peldetec().getDisplayName() + " §avoltou para sua base."));
        }
        if (carrier != null) {
            carrier.sendMessage(LanguageManager.translateCurrent("§c" + owner.getName() + " recuperou " + carry.peldetec().getDisplayName() + "!"));
        }
    }

    private boolean canTakeCarry(Player player) {
        // Refuses a player who already carries something, or who has no base with a free slot.
        if (carries.containsKey(player.getUniqueId())
                || plugin.getPlayerDataManager().getPlayerData(player).getStolenPeldetec() != null) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê já está carregando um Peldetec roubado!"));
            return false;
        }
        if (!canReceivePeldetec(player.getUniqueId())) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê precisa de uma base com slot livre para guardar o Peldetec roubado!"));
            return false;
        }
        return true;
    }

    /** Same effects as StealManager.stealPeldetec gives a thief. */
    private void applyStealEffects(Player player) {
        int slownessLevel = plugin.getConfig().getInt("steal.slowness-level", 2);
        // Config level 2 gives amplifier 1. Duration Integer.MAX_VALUE ticks keeps the effect
        // until endCarry removes it, and both flags false turn off ambient and particles.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, slownessLevel - 1, false, false));
        if (plugin.getConfig().getBoolean("steal.glow-enabled", true)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
        }
    }

    /** Removes the carry, its mob, the carrier's stolen slot and (for a stolen one) the effects. */
    private void endCarry(Carry carry) {
        carries.remove(carry.carrier());
        if (carry.mob() != null) carry.mob().remove();
        plugin.getPlayerDataManager().getPlayerData(carry.carrier()).setStolenPeldetec(null);
        Player carrier = Bukkit.getPlayer(carry.carrier());
        // Effects are stripped only when carrier and owner differ, that is, only for a stolen
        // carry.
        if (carrier != null && !carry.owner().equals(carry.carrier())) {
            carrier.removePotionEffect(PotionEffectType.SLOWNESS);
            carrier.removePotionEffect(PotionEffectType.GLOWING);
        }
    }

    private boolean returnToOwner(Carry carry) {
        endCarry(carry);
        boolean placed = placeOrRefund(carry.owner(), carry.peldetec());
        // The owner's mobs are respawned only when the peldetec was placed rather than refunded.
        if (placed) spawnPlayerBrainrots(carry.owner());
        return placed;
    }

    /** Puts the peldetec in the owner's data, or refunds it when the base is full. */
    private boolean placeOrRefund(UUID ownerId, Peldetec peldetec) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(ownerId);
        // Room here is the placed count against the player's available slot count. When full, the
        // economy manager refunds it and the amount is shown to the owner if online.
        if (data.getPlacedBrainrots().size() < data.getAvailableSlots()) {
            data.addPlacedPeldetec(peldetec);
            return true;
        }
        long refund = plugin.getEconomyManager().refundPeldetec(ownerId, peldetec);
        Player owner = Bukkit.getPlayer(ownerId);
        if (owner != null) {
            owner.sendMessage(LanguageManager.translateCurrent("§cSua base está cheia! " + peldetec.getDisplayName()
                    + " §cfoi reembolsado: §e$" + EconomyManager.formatMoney(refund)));
        }
        return false;
    }

    /** The carrier reached their own base: StealManager.returnToBase places (or drops) it. */
    private void placeCarried(Player carrier, Carry carry) {
        // The stolen slot is not cleared here, unlike endCarry, because returnToBase places the
        // peldetec from it.
        carries.remove(carry.carrier());
        if (carry.mob() != null) carry.mob().remove();
        plugin.getStealManager().returnToBase(carrier);
        spawnPlayerBrainrots(carrier.getUniqueId());
        if (plugin.getDataManager() != null) {
            plugin.getDataManager().savePlayerData(carrier.getUniqueId());
        }
    }

    public void handleCarriedPeldetecQuit(Player player) {
        // In-flight deliveries are dropped; their peldetecs are already in the buyer's data.
        removeDeliveries(player.getUniqueId());
        Carry carry = carries.get(player.getUniqueId());
        if (carry != null) resolveCarry(carry, true);
    }

    /**
     * A purchased carry goes into the buyer's data, a stolen one back to its owner; either is
     * refunded when the base is full. Returns the player whose data received it.
     */
    private UUID resolveCarry(Carry carry, boolean saveOwner) {
        // A stolen carry goes back to its owner, whose data is saved when asked. Shutdown passes
        // false and saves everyone afterwards.
        if (!carry.owner().equals(carry.carrier())) {
            returnToOwner(carry);
            if (saveOwner && plugin.getDataManager() != null) {
                plugin.getDataManager().savePlayerData(carry.owner());
            }
            return carry.owner();
        }
        // A purchased carry goes into the carrier's own data, or is refunded when full.
        endCarry(carry);
        placeOrRefund(carry.owner(), carry.peldetec());
        return carry.owner();
    }

    // ===== Delivery =====

    public boolean startPeldetecDelivery(Player player, Peldetec peldetec, Location from) {
        BaseData base = getOwnedBase(player.getUniqueId());
        // Requires an owned base with a free slot; one message covers both failures.
        if (base == null || !canReceivePeldetec(player.getUniqueId())) {
            player.sendMessage(LanguageManager.translateCurrent("§cNao foi possivel entregar: sua base nao tem slot livre."));
            return false;
        }
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // The peldetec is reserved in the data at once; the mob is only its visual on the way.
        data.addPlacedPeldetec(peldetec);
        LivingEntity mob = spawnMob(from, peldetec, "delivery_peldetec", player.getUniqueId());
        if (mob == null) {
            data.removePlacedPeldetec(peldetec.getId());
            player.sendMessage(LanguageManager.translateCurrent("§cNao foi possivel criar a entrega do Peldetec."));
            return false;
        }
        mob.setCustomName(LanguageManager.translateCurrent(peldetec.getRarity().getColor() + "§l" + peldetec.getDisplayName() + " §7(entregando...)"));

        List<Location> slots = usableSlots(base, data);
        Integer slot = data.getPlacedPeldetecSlot(peldetec.getId());
        // The target is the assigned slot's standing spot when that slot is within the usable
        // slots, otherwise the base spawn.
        Location target = slot != null && slot < slots.size() ? standingSpot(slots.get(slot)) : base.getSpawnLocation();
        deliveries.put(mob.getUniqueId(), new Delivery(player.getUniqueId(), peldetec, mob, target));
        return true;
    }

    public void captureDeliveryPeldetec(Player player, LivingEntity mob) {
        Delivery delivery = deliveries.get(mob.getUniqueId());
        if (delivery == null) return;
        // The buyer touching their own delivery completes it at once.
        if (delivery.buyer.equals(player.getUniqueId())) {
            finishDelivery(delivery);
            return;
        }
        Player buyer = Bukkit.getPlayer(delivery.buyer);
        // A thief needs the buyer online and must pass the same checks as for taking a carry.
        if (buyer == null || !canTakeCarry(player)) return;

        // The delivery ends before the steal. If the steal does not happen, the peldetec stays in
        // the buyer's data and shows at their base on the next respawn, since it is no longer
        // delivering.
        deliveries.remove(mob.getUniqueId());
        mob.remove();
        plugin.getStealManager().stealPeldetec(player, buyer, delivery.peldetec.getId());
        if (plugin.getPlayerDataManager().getPlayerData(player).getStolenPeldetec() == delivery.peldetec) {
            startCarry(player, delivery.buyer, delivery.peldetec);
        }
    }

    private void finishDelivery(Delivery delivery) {
        deliveries.remove(delivery.mob.getUniqueId());
        delivery.mob.remove();
        // With the buyer offline the delivery is only removed; their mobs are spawned again when
        // they return.
        Player buyer = Bukkit.getPlayer(delivery.buyer);
        if (buyer == null) return;
        spawnPlayerBrainrots(delivery.buyer);
        buyer.sendMessage(LanguageManager.translateCurrent("§a" + delivery.peldetec.getDisplayName() + " §achegou na sua base!"));
    }

    /**
     * Removes only the in-flight mobs; the reserved peldetecs stay in player data.
     */
    private void removeDeliveries(UUID buyer) {
        Iterator<Delivery> iterator = deliveries.values().iterator();
        while (iterator.hasNext()) {
            Delivery delivery = iterator.next();
            if (delivery.buyer.equals(buyer)) {
                delivery.mob.remove();
                iterator.remove();
            }
        }
    }

    private void moveDelivery(Delivery delivery) {
        Location at = delivery.mob.getLocation();
        Location target = delivery.target;
        // The delivery ends early when its mob is gone, its target has no world or lies in another
        // world, or the pre-increment pushes runs past the limit (the 601st run finishes it).
        if (!delivery.mob.isValid() || target == null || target.getWorld() == null
                || !target.getWorld().equals(at.getWorld()) || ++delivery.runs > DELIVERY_MAX_RUNS) {
            finishDelivery(delivery);
            return;
        }
        double distance = at.distance(target);
        if (distance <= DELIVERY_STEP) {
            finishDelivery(delivery);
            return;
        }
        // Teleports straight toward the target by DELIVERY_STEP blocks. Example: 5 blocks away →
        // factor 0.1, and it arrives on about the 10th run, roughly 1 s.
        double factor = DELIVERY_STEP / distance;
        delivery.mob.teleport(at.clone().add((target.getX() - at.getX()) * factor,
                (target.getY() - at.getY()) * factor, (target.getZ() - at.getZ()) * factor));
    }

    /** Every 2 ticks: deliveries move, carriers at their own base store the peldetec. */
    private void runFlow() {
        // Iterates over copies because finishDelivery and placeCarried remove entries from these
        // maps.
        for (Delivery delivery : new ArrayList<>(deliveries.values())) {
            moveDelivery(delivery);
        }
        for (Carry carry : new ArrayList<>(carries.values())) {
            Player carrier = Bukkit.getPlayer(carry.carrier());
            BaseData base = getOwnedBase(carry.carrier());
            if (carrier != null && base != null && isAtBase(carrier.getLocation(), base)) {
                placeCarried(carrier, carry);
            }
        }
    }

    private boolean isAtBase(Location location, BaseData base) {
        // At the base means inside part 1's box widened by 1 block on every side and 3 more blocks
        // above, or within 4 blocks of the spawn (16 is 4 squared).
        BasePart origin = base.getPart(1);
        if (isInBox(location, origin.getPos1(), origin.getPos2(), 1, 3)) return true;
        Location spawn = base.getSpawnLocation();
        return spawn != null && spawn.getWorld() != null && spawn.getWorld().equals(location.getWorld())
                && spawn.distanceSquared(location) <= 16.0;
    }

    // ===== Shutdown =====

    /**
     * Runs after DataManager.saveAll, so the player files changed by resolving carries are saved
     * here.
     */
    public void shutdown() {
        // Tasks are cancelled first, so no flow run can touch state that is being torn down.
        if (flowTaskId != -1) Bukkit.getScheduler().cancelTask(flowTaskId);
        if (headTaskId != -1) Bukkit.getScheduler().cancelTask(headTaskId);
        flowTaskId = -1;
        headTaskId = -1;

        // Delivery mobs are removed without finishing; their peldetecs are already in the buyer's
        // data.
        for (Delivery delivery : deliveries.values()) {
            delivery.mob.remove();
        }
        deliveries.clear();
        Set<UUID> changed = new LinkedHashSet<>();
        // Each carry is resolved without saving; the ids of players whose data received one are
        // collected and saved once at the end.
        for (Carry carry : new ArrayList<>(carries.values())) {
            changed.add(resolveCarry(carry, false));
        }
        for (Visual visual : visuals.values()) {
            visual.mob().remove();
        }
        visuals.clear();
        for (String baseName : new ArrayList<>(holograms.keySet())) {
            removeHolograms(baseName);
        }
        // Every owner and barrier is cleared before bases.yml is written.
        for (BaseData base : bases.values()) {
            base.setCurrentOwner(null);
            base.setBarrierEndTime(0L);
        }
        if (plugin.getDataManager() != null) {
            for (UUID playerId : changed) {
                plugin.getDataManager().savePlayerData(playerId);
            }
        }
        saveBases();
    }

    // ===== bases.yml =====

    public void saveBases() {
        // The file is rebuilt from scratch on every call. A dot in a base name becomes an
        // underscore in the key because dots separate YAML paths; the real name is kept under
        // name.
        YamlConfiguration config = new YamlConfiguration();
        for (BaseData base : bases.values()) {
            String path = "bases." + base.getBaseName().replace('.', '_') + ".";
            config.set(path + "name", base.getBaseName());
            config.set(path + "template", base.getTemplateName());
            config.set(path + "player-assignable", base.isPlayerAssignable());
            config.set(path + "rotation", base.getInstallRotationDegrees());
            config.set(path + "active-part", base.getCurrentActivePart());
            config.set(path + "spawn", writeLocation(base.getSpawnLocation()));
            config.set(path + "upgrade-plate", writeLocation(base.getUpgradePlateLocation()));
            config.set(path + "upgrades", writeLocations(base.getUpgradeLocations()));
            config.set(path + "barrier.pos1", writeLocation(base.getBarrierPos1()));
            config.set(path + "barrier.pos2", writeLocation(base.getBarrierPos2()));
            config.set(path + "lever", writeLocation(base.getLeverLocation()));
            config.set(path + "reset-region.pos1", writeLocation(base.getResetRegionPos1()));
            config.set(path + "reset-region.pos2", writeLocation(base.getResetRegionPos2()));
            config.set(path + "holograms.owner", writeLocation(base.getOwnerHologramLocation()));
            config.set(path + "holograms.money", writeLocation(base.getMoneyHologramLocation()));
            config.set(path + "holograms.head", writeLocation(base.getHeadHologramLocation()));
            for (BasePart part : base.getParts()) {
                String partPath = path + "parts." + part.getPartNumber() + ".";
                config.set(partPath + "pos1", writeLocation(part.getPos1()));
                config.set(partPath + "pos2", writeLocation(part.getPos2()));
                config.set(partPath + "elevator", writeLocation(part.getElevatorLocation()));
                config.set(partPath + "upgrade-plate", writeLocation(part.getUpgradePlateLocation()));
                config.set(partPath + "farm-slots", writeLocations(part.getFarmSlots()));
                List<String> snapshot = new ArrayList<>();
                for (BaseData.BlockSnapshot block : base.getPartSnapshots(part.getPartNumber())) {
                    // Each snapshot line is x,y,z,blockData, with the block data last so it may
                    // contain commas.
                    snapshot.add(block.getOffsetX() + "," + block.getOffsetY() + "," + block.getOffsetZ() + "," + block.getBlockData());
                }
                config.set(partPath + "snapshot", snapshot);
            }
        }
        // Bases that were not loaded are written back from their raw sections unless a loaded base
        // already uses that key. Only leaf values are copied from the deep value map, because
        // section nodes are recreated by setting their full paths.
        for (Map.Entry<String, ConfigurationSection> unread : unreadBases.entrySet()) {
            if (config.contains("bases." + unread.getKey())) continue;
            for (Map.Entry<String, Object> value : unread.getValue().getValues(true).entrySet()) {
                if (!(value.getValue() instanceof ConfigurationSection)) config.set("bases." + unread.getKey() + "." + value.getKey(), value.getValue());
            }
        }
        try {
            config.save(basesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Falha ao salvar bases.yml: " + e.getMessage());
        }
    }

    /**
     * Any RuntimeException while reading one base (unloaded world, bad number, missing field)
     * keeps its raw section so saveBases does not lose it, and the other bases still load.
     */
    private void loadBases() {
        if (!basesFile.exists()) return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(basesFile).getConfigurationSection("bases");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) continue;
            try {
                BaseData base = readBase(s, key);
                bases.put(base.getBaseName(), base);
            } catch (RuntimeException e) {
                unreadBases.put(key, s);
                plugin.getLogger().warning("Base invalida em bases.yml: " + key + " (" + e.getMessage() + ")");
            }
        }
        plugin.getLogger().info(bases.size() + " base(s) carregada(s) de bases.yml.");
    }

    private BaseData readBase(ConfigurationSection s, String key) {
        // The name defaults to the section key. Parts are the ones BaseData itself returns from
        // getParts, filled in by part number.
        BaseData base = new BaseData(s.getString("name", key));
        base.setTemplateName(s.getString("template"));
        base.setPlayerAssignable(s.getBoolean("player-assignable", false));
        base.setInstallRotationDegrees(s.getInt("rotation", 0));
        base.setSpawnLocation(readLocation(s.getString("spawn")));
        for (Location upgrade : readLocations(s.getStringList("upgrades"))) {
            base.addUpgradeLocation(upgrade);
        }
        base.setUpgradePlateLocation(readLocation(s.getString("upgrade-plate")));
        base.setBarrierPos1(readLocation(s.getString("barrier.pos1")));
        base.setBarrierPos2(readLocation(s.getString("barrier.pos2")));
        base.setLeverLocation(readLocation(s.getString("lever")));
        base.setResetRegionPos1(readLocation(s.getString("reset-region.pos1")));
        base.setResetRegionPos2(readLocation(s.getString("reset-region.pos2")));
        base.setOwnerHologramLocation(readLocation(s.getString("holograms.owner")));
        base.setMoneyHologramLocation(readLocation(s.getString("holograms.money")));
        base.setHeadHologramLocation(readLocation(s.getString("holograms.head")));
        for (BasePart part : base.getParts()) {
            String partPath = "parts." + part.getPartNumber() + ".";
            part.setPos1(readLocation(s.getString(partPath + "pos1")));
            part.setPos2(readLocation(s.getString(partPath + "pos2")));
            part.setElevatorLocation(readLocation(s.getString(partPath + "elevator")));
            part.setUpgradePlateLocation(readLocation(s.getString(partPath + "upgrade-plate")));
            for (Location slot : readLocations(s.getStringList(partPath + "farm-slots"))) {
                part.addFarmSlot(slot);
            }
            List<BaseData.BlockSnapshot> snapshot = new ArrayList<>();
            for (String line : s.getStringList(partPath + "snapshot")) {
                // Split limit 4 keeps commas inside the block data. A line with fewer fields
                // throws, which sets the whole base aside as unread.
                String[] f = line.split(",", 4);
                snapshot.add(new BaseData.BlockSnapshot(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]));
            }
            base.setPartSnapshots(part.getPartNumber(), snapshot);
        }
        // The saved active part is applied last, after every part's locations and snapshots are
        // set, and only when it differs from the current one.
        int activePart = s.getInt("active-part", 1);
        if (activePart != base.getCurrentActivePart()) {
            base.applyActivePart(activePart);
        }
        return base;
    }

    /**
     * Written as world;x;y;z;yaw;pitch, with an empty world field when there is no world. Example:
     * "w;1.5;64.0;-2.0;90.0;0.0".
     */
    private String writeLocation(Location location) {
        if (location == null) return null;
        String world = location.getWorld() == null ? "" : location.getWorld().getName();
        return world + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ()
                + ";" + location.getYaw() + ";" + location.getPitch();
    }

    /**
     * Null entries are skipped, so the list can be shorter than its input.
     */
    private List<String> writeLocations(List<Location> locations) {
        List<String> lines = new ArrayList<>();
        for (Location location : locations) {
            if (location != null) lines.add(writeLocation(location));
        }
        return lines;
    }

    /**
     * An empty world field gives a location with no world. A named world that is not loaded
     * throws, and so do fewer than six fields or a bad number; loadBases catches these.
     */
    private Location readLocation(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] f = text.split(";");
        World world = f[0].isEmpty() ? null : Bukkit.getWorld(f[0]);
        if (world == null && !f[0].isEmpty()) {
            throw new IllegalArgumentException("mundo '" + f[0] + "' nao esta carregado");
        }
        return new Location(world, Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                Float.parseFloat(f[4]), Float.parseFloat(f[5]));
    }

    /**
     * Only null or empty lines are dropped; any other bad line throws from readLocation.
     */
    private List<Location> readLocations(List<String> lines) {
        List<Location> locations = new ArrayList<>();
        for (String line : lines) {
            Location location = readLocation(line);
            if (location != null) locations.add(location);
        }
        return locations;
    }
}
