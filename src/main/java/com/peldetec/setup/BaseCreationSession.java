/*
 * Holds the data a base-setup session collects: a name, two corner positions, two door positions
 * and up to ten farm slots. The enum records which stage the session is in. Callers advance it
 * through setCurrentStep and use isComplete to check that everything has been gathered.
 */
package com.peldetec.setup;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class BaseCreationSession {

    /**
     * The class only stores the current stage and never advances it itself.
     */
    public enum Step {
        WAITING_NAME,
        WAITING_POS1,
        WAITING_POS2,
        WAITING_DOOR_POS1,
        WAITING_DOOR_POS2,
        WAITING_FARM_SLOTS
    }

    private String baseName;
    private Location pos1;
    private Location pos2;
    private Location doorPos1;
    private Location doorPos2;
    /**
     * Through addFarmSlot it grows to at most ten entries, and duplicate locations are kept.
     */
    private final List<Location> farmSlots = new ArrayList<>();
    /**
     * A new session begins by waiting for the base name.
     */
    private Step currentStep = Step.WAITING_NAME;

    // ── Getters / Setters ──────────────────────────────────────────────────────

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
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

    public Location getDoorPos1() {
        return doorPos1;
    }

    public void setDoorPos1(Location doorPos1) {
        this.doorPos1 = doorPos1;
    }

    public Location getDoorPos2() {
        return doorPos2;
    }

    public void setDoorPos2(Location doorPos2) {
        this.doorPos2 = doorPos2;
    }

    public List<Location> getFarmSlots() {
        return farmSlots;
    }

    public void addFarmSlot(Location location) {
        // Calls past the tenth are silently ignored, so an eleventh slot leaves the size at 10.
        if (farmSlots.size() < 10) {
            farmSlots.add(location);
        }
    }

    public Step getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(Step currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * Returns true if all required data has been provided.
     */
    public boolean isComplete() {
        // The farm slot count must be exactly ten; with nine slots this returns false even when
        // every position is set.
        return baseName != null
                && pos1 != null
                && pos2 != null
                && doorPos1 != null
                && doorPos2 != null
                && farmSlots.size() == 10;
    }
}
