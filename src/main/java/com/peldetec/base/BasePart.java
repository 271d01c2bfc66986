/*
 * Describes one numbered section of a base: two corners, an elevator, an upgrade plate and farm
 * slots. isComplete reports whether the required ones are filled.
 */
package com.peldetec.base;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class BasePart {
    /**
     * Fixed at construction; isComplete uses it to exempt part 1 from needing an upgrade plate.
     */
    private final int partNumber;
    private Location pos1;
    private Location pos2;
    private Location elevatorLocation;
    private Location upgradePlateLocation;
    private final List<Location> farmSlots;

    public BasePart(int partNumber) {
        this.partNumber = partNumber;
        this.farmSlots = new ArrayList<>();
    }

    public int getPartNumber() {
        return partNumber;
    }

    public Location getPos1() {
        return pos1;
    }

    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }

    public Location getElevatorLocation() {
        return elevatorLocation;
    }

    public void setElevatorLocation(Location elevatorLocation) {
        this.elevatorLocation = elevatorLocation;
    }

    public Location getUpgradePlateLocation() {
        return upgradePlateLocation;
    }

    public void setUpgradePlateLocation(Location upgradePlateLocation) {
        this.upgradePlateLocation = upgradePlateLocation;
    }

    /**
     * Returns the stored list itself; BaseData.getActiveFarmSlots copies its entries into a new
     * list.
     */
    public List<Location> getFarmSlots() {
        return farmSlots;
    }

    /**
     * Appends in call order, and the same location may be added more than once.
     */
    public void addFarmSlot(Location location) {
        farmSlots.add(location);
    }

    /**
     * Part 1 may be complete without an upgrade plate, having no upgrade step; every other part
     * needs one. All parts need both corners, an elevator and at least one farm slot.
     */
    public boolean isComplete() {
        return pos1 != null && pos2 != null && elevatorLocation != null && !farmSlots.isEmpty()
                && (partNumber == 1 || upgradePlateLocation != null);
    }
}
