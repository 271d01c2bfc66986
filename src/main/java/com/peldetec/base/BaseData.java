/*
 * Holds the setup and runtime state of one base: six numbered parts, marker locations, owner,
 * barrier timing and a block snapshot per part. A part's cuboid is captured as block-data strings
 * with offsets from that part's minimum corner. applyActivePart then replays the chosen part's
 * snapshot at part 1's minimum corner, so each part's layout is pasted over the same origin
 * region. A part must be captured before it is applied, because a part with no snapshot places
 * nothing. The upgrade plate field and the upgrade location list seed each other: whichever is set
 * first also fills the other.
 */
package com.peldetec.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class BaseData {
    private String baseName;
    private String templateName;
    private boolean playerAssignable;
    private int installRotationDegrees;
    /**
     * Starts at 1 and changes only through applyActivePart, which clamps it to 1..6.
     */
    private int currentActivePart = 1;
    private UUID currentOwner;
    /**
     * Epoch milliseconds; 0 or any past time means the barrier is inactive.
     */
    private long barrierEndTime;
    private Location spawnLocation;
    private Location upgradePlateLocation;
    private Location barrierPos1;
    private Location barrierPos2;
    private Location leverLocation;
    private Location resetRegionPos1;
    private Location resetRegionPos2;

    private Location ownerHologramLocation;
    private Location moneyHologramLocation;
    private Location headHologramLocation;

    /**
     * Keys 1..6 are filled by the constructor and never removed, and insertion order gives
     * getParts its part-number order.
     */
    private final Map<Integer, BasePart> parts = new LinkedHashMap<>();
    /**
     * Read with 1-based indexes by getUpgradeLocation.
     */
    private final List<Location> upgradeLocations = new ArrayList<>();
    /**
     * Lists for parts 1..6 are preset; any other part number gets a list lazily in
     * getPartSnapshots.
     */
    private final Map<Integer, List<BlockSnapshot>> partSnapshots = new LinkedHashMap<>();

    public BaseData(String baseName) {
        this.baseName = baseName;
        // Creating all six parts here means getPart(1..6) never returns null, while any other
        // number does.
        for (int i = 1; i <= 6; i++) {
            parts.put(i, new BasePart(i));
            partSnapshots.put(i, new ArrayList<>());
        }
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public boolean isPlayerAssignable() {
        return playerAssignable;
    }

    public void setPlayerAssignable(boolean playerAssignable) {
        this.playerAssignable = playerAssignable;
    }

    public int getInstallRotationDegrees() {
        return installRotationDegrees;
    }

    public void setInstallRotationDegrees(int installRotationDegrees) {
        this.installRotationDegrees = installRotationDegrees;
    }

    public UUID getCurrentOwner() {
        return currentOwner;
    }

    public void setCurrentOwner(UUID currentOwner) {
        this.currentOwner = currentOwner;
    }

    /**
     * A base is available only if it is marked assignable and has no owner.
     */
    public boolean isAvailable() {
        return playerAssignable && currentOwner == null;
    }

    public int getCurrentActivePart() {
        return currentActivePart;
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location spawnLocation) {
        this.spawnLocation = spawnLocation;
    }

    public Location getUpgradePlateLocation() {
        return upgradePlateLocation;
    }

    public void setUpgradePlateLocation(Location upgradePlateLocation) {
        this.upgradePlateLocation = upgradePlateLocation;
        // The list is seeded only while it is empty, so setting the plate again replaces this
        // field but not list entry 1.
        if (upgradePlateLocation != null && this.upgradeLocations.isEmpty()) {
            this.upgradeLocations.add(upgradePlateLocation);
        }
    }

    /**
     * Returns the stored list itself, so changes made through it change this base.
     */
    public List<Location> getUpgradeLocations() {
        return upgradeLocations;
    }

    /**
     * With two stored locations, index 2 returns get(1). With an empty list, index 1 falls back to
     * upgradePlateLocation. Index 0 or 3 returns null.
     */
    public Location getUpgradeLocation(int index) {
        if (index > 0 && index <= upgradeLocations.size()) {
            return upgradeLocations.get(index - 1);
        }
        return index == 1 ? upgradePlateLocation : null;
    }

    public void addUpgradeLocation(Location location) {
        if (location == null) {
            return;
        }
        upgradeLocations.add(location);
        // The first added location also becomes the plate when none is set yet.
        if (this.upgradePlateLocation == null) {
            this.upgradePlateLocation = location;
        }
    }

    public BasePart getPart(int partNumber) {
        return parts.get(partNumber);
    }

    /**
     * The view is read-only, but the BasePart objects in it can still be changed.
     */
    public Collection<BasePart> getParts() {
        return Collections.unmodifiableCollection(parts.values());
    }

    /**
     * Part 1's slots always come first, then part 3's and part 5's when flagged. Parts 2, 4 and 6
     * never contribute, and repeated locations are kept.
     */
    public List<Location> getActiveFarmSlots(boolean part3Unlocked, boolean part5Unlocked) {
        List<Location> slots = new ArrayList<>();
        addSlots(slots, 1);
        if (part3Unlocked) addSlots(slots, 3);
        if (part5Unlocked) addSlots(slots, 5);
        return slots;
    }

    private void addSlots(List<Location> slots, int partNumber) {
        BasePart part = getPart(partNumber);
        if (part != null) {
            slots.addAll(part.getFarmSlots());
        }
    }

    public Location getBarrierPos1() {
        return barrierPos1;
    }

    public void setBarrierPos1(Location barrierPos1) {
        this.barrierPos1 = barrierPos1;
    }

    public Location getBarrierPos2() {
        return barrierPos2;
    }

    public void setBarrierPos2(Location barrierPos2) {
        this.barrierPos2 = barrierPos2;
    }

    public Location getLeverLocation() {
        return leverLocation;
    }

    public void setLeverLocation(Location leverLocation) {
        this.leverLocation = leverLocation;
    }

    public Location getResetRegionPos1() {
        return resetRegionPos1;
    }

    public void setResetRegionPos1(Location resetRegionPos1) {
        this.resetRegionPos1 = resetRegionPos1;
    }

    public Location getResetRegionPos2() {
        return resetRegionPos2;
    }

    public void setResetRegionPos2(Location resetRegionPos2) {
        this.resetRegionPos2 = resetRegionPos2;
    }

    /**
     * A corner with a null world, or corners in different worlds, counts as no region.
     */
    public boolean hasResetRegion() {
        return resetRegionPos1 != null && resetRegionPos2 != null
                && resetRegionPos1.getWorld() != null
                && resetRegionPos1.getWorld().equals(resetRegionPos2.getWorld());
    }

    public Location getOwnerHologramLocation() {
        return ownerHologramLocation;
    }

    public void setOwnerHologramLocation(Location ownerHologramLocation) {
        this.ownerHologramLocation = ownerHologramLocation;
    }

    public Location getMoneyHologramLocation() {
        return moneyHologramLocation;
    }

    public void setMoneyHologramLocation(Location moneyHologramLocation) {
        this.moneyHologramLocation = moneyHologramLocation;
    }

    public Location getHeadHologramLocation() {
        return headHologramLocation;
    }

    public void setHeadHologramLocation(Location headHologramLocation) {
        this.headHologramLocation = headHologramLocation;
    }

    public long getBarrierEndTime() {
        return barrierEndTime;
    }

    public void setBarrierEndTime(long barrierEndTime) {
        this.barrierEndTime = barrierEndTime;
    }

    /**
     * The comparison is strict, so the barrier is already inactive at the exact end millisecond.
     */
    public boolean isBarrierActive() {
        
        return barrierEndTime > System.currentTimeMillis();
    }

    /**
     * An unknown part number gets an empty list stored and returned. The list returned is the live
     * stored one, not a copy.
     */
    public List<BlockSnapshot> getPartSnapshots(int partNumber) {
        return partSnapshots.computeIfAbsent(partNumber, k -> new ArrayList<>());
    }

    public void setPartSnapshots(int partNumber, List<BlockSnapshot> snapshots) {
        // Stores a fresh copy, so later edits to the caller's list don't reach this base; null
        // stores an empty list.
        partSnapshots.put(partNumber, snapshots == null ? new ArrayList<>() : new ArrayList<>(snapshots));
    }

    public boolean hasPartSnapshot(int partNumber) {
        return !getPartSnapshots(partNumber).isEmpty();
    }

    public void capturePartSnapshot(int partNumber) {
        capturePartSnapshot(partNumber, getPart(partNumber));
    }

    /**
     * Missing corners, a missing part or a null world on pos1 clear the snapshot to empty rather
     * than keep the old one. Blocks are read in x, then y, then z order, from pos1's world. For
     * example, pos1 (10,64,5) and pos2 (8,66,5) give min (8,64,5) and 3*3*1 = 9 entries, and block
     * (9,65,5) is stored at offset (1,1,0).
     */
    public void capturePartSnapshot(int partNumber, BasePart part) {
        List<BlockSnapshot> snapshots = new ArrayList<>();
        if (part == null || part.getPos1() == null || part.getPos2() == null || part.getPos1().getWorld() == null) {
            setPartSnapshots(partNumber, snapshots);
            return;
        }

        int minX = Math.min(part.getPos1().getBlockX(), part.getPos2().getBlockX());
        int minY = Math.min(part.getPos1().getBlockY(), part.getPos2().getBlockY());
        int minZ = Math.min(part.getPos1().getBlockZ(), part.getPos2().getBlockZ());
        int maxX = Math.max(part.getPos1().getBlockX(), part.getPos2().getBlockX());
        int maxY = Math.max(part.getPos1().getBlockY(), part.getPos2().getBlockY());
        int maxZ = Math.max(part.getPos1().getBlockZ(), part.getPos2().getBlockZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location loc = new Location(part.getPos1().getWorld(), x, y, z);
                    snapshots.add(new BlockSnapshot(
                            x - minX,
                            y - minY,
                            z - minZ,
                            loc.getBlock().getBlockData().getAsString()
                    ));
                }
            }
        }
        setPartSnapshots(partNumber, snapshots);
    }

    /**
     * With no limit corners, every block in the part's snapshot is placed.
     */
    public void applyActivePart(int activePart) {
        applyActivePart(activePart, null, null);
    }

    public void applyActivePart(int activePart, Location limitPos1, Location limitPos2) {
        // For example, 0 becomes 1 and 9 becomes 6. The clamped value is recorded even if no
        // blocks end up placed.
        currentActivePart = Math.max(1, Math.min(6, activePart));
        applyPart(currentActivePart, limitPos1, limitPos2);
    }

    /**
     * Placements outside the limit box are skipped. A data string that Bukkit.createBlockData
     * rejects skips only that block. The false argument places blocks without applying physics.
     */
    private void applyPart(int partNumber, Location limitPos1, Location limitPos2) {
        for (BlockPlacement placement : planPartAtBaseOrigin(partNumber)) {
            Location loc = placement.getLocation();
            if (!isInsideLimit(loc, limitPos1, limitPos2)) {
                continue;
            }
            try {
                BlockData data = Bukkit.createBlockData(placement.getBlockData());
                loc.getBlock().setBlockData(data, false);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Shifts the part's stored offsets onto part 1's minimum corner, in pos1's world. For example,
     * part 1 corners (100,60,200) and (90,70,210) give origin (90,60,200), so offset (1,1,0) lands
     * at (91,61,200). Without a part 1 pos1 the plan is empty, and without a pos2 the origin is
     * pos1 itself. Placements are not clipped to part 1's box; only applyPart's optional limit
     * filters them.
     */
    List<BlockPlacement> planPartAtBaseOrigin(int partNumber) {
        BasePart originPart = getPart(1);
        if (originPart == null || originPart.getPos1() == null) {
            return Collections.emptyList();
        }

        int minX = originPart.getPos1().getBlockX();
        int minY = originPart.getPos1().getBlockY();
        int minZ = originPart.getPos1().getBlockZ();
        if (originPart.getPos2() != null) {
            minX = Math.min(minX, originPart.getPos2().getBlockX());
            minY = Math.min(minY, originPart.getPos2().getBlockY());
            minZ = Math.min(minZ, originPart.getPos2().getBlockZ());
        }

        List<BlockPlacement> placements = new ArrayList<>();
        for (BlockSnapshot snapshot : getPartSnapshots(partNumber)) {
            placements.add(new BlockPlacement(
                    new Location(
                            originPart.getPos1().getWorld(),
                            minX + snapshot.getOffsetX(),
                            minY + snapshot.getOffsetY(),
                            minZ + snapshot.getOffsetZ()
                    ),
                    snapshot.getBlockData()
            ));
        }
        return placements;
    }

    /**
     * If either corner is null, nothing is limited. Otherwise loc must share pos1's world and lie
     * within the inclusive block bounds; pos2's world is not compared.
     */
    private boolean isInsideLimit(Location loc, Location pos1, Location pos2) {
        if (pos1 == null || pos2 == null) {
            return true;
        }
        if (loc == null || loc.getWorld() == null || pos1.getWorld() == null
                || !loc.getWorld().equals(pos1.getWorld())) {
            return false;
        }

        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        return loc.getBlockX() >= minX && loc.getBlockX() <= maxX
                && loc.getBlockY() >= minY && loc.getBlockY() <= maxY
                && loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ;
    }

    /**
     * One captured block: its offset from the captured region's minimum corner and its block data
     * as a Bukkit string.
     */
    public static class BlockSnapshot {
        private final int offsetX;
        private final int offsetY;
        private final int offsetZ;
        private final String blockData;

        public BlockSnapshot(int offsetX, int offsetY, int offsetZ, String blockData) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.blockData = blockData;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public int getOffsetZ() {
            return offsetZ;
        }

        public String getBlockData() {
            return blockData;
        }
    }

    /**
     * An absolute world location paired with the data string to place there. The private
     * constructor leaves creation to BaseData.
     */
    static final class BlockPlacement {
        private final Location location;
        private final String blockData;

        private BlockPlacement(Location location, String blockData) {
            this.location = location;
            this.blockData = blockData;
        }

        Location getLocation() {
            return location;
        }

        String getBlockData() {
            return blockData;
        }
    }
}
