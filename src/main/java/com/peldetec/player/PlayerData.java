/*
 * Holds one player's game state in memory: money, rebirth progress, base position and lock timers,
 * placed peldetecs with their slot indices, a held stolen peldetec, unlocked item keys and base
 * part progress. The two placed maps share keys and are changed together by the add, remove and
 * clear methods, which keep stored slot indices at 0 or more. The slot capacity that getBaseSlots
 * reports comes from currentBasePart and the part 3 and part 5 flags. A lock expires only when
 * isBaseLocked is read, and resetProgress returns every field to its starting value using the slot
 * count passed in.
 */
package com.peldetec.player;

import com.peldetec.model.Peldetec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public class PlayerData {

    private final UUID playerId;
    private long money;              
    private int rebirths;            
    private double rebirthMultiplier; 
    private Location baseLocation;   
    private String baseName;         
    private boolean baseLocked;      
    /**
     * Epoch milliseconds when the current lock ends; 0 means no lock end is set.
     */
    private long lockEndTime;        
    /**
     * Epoch milliseconds of the last successful lock, used for the lock cooldown.
     */
    private long lastLockTime;       
    private int baseSlots;           
    /**
     * Fraction of a money unit carried between income ticks so fractional income is not lost;
     * never stored below 0.
     */
    private double incomeRemainder;  
    /**
     * Keyed by peldetec id; the same ids key placedPeldetecSlots.
     */
    private final Map<UUID, Peldetec> placedBrainrots; 
    private final Map<UUID, Integer> placedPeldetecSlots;
    private Peldetec stolenPeldetec; 
    private final Set<String> unlockedItems; 
    private boolean part3Unlocked;  // Monuments Part 3
    private boolean part5Unlocked;  // Monuments Part 5 (+8 slots)
    /**
     * Kept within 1 to 6 by setCurrentBasePart; part 3 and part 5 raise the slot capacity.
     */
    private int currentBasePart;    // Parte atual da base (1-6)

    public PlayerData(UUID playerId) {
        this.playerId = playerId;
        this.money = 0;
        this.rebirths = 0;
        this.rebirthMultiplier = 1.0;
        // A new player starts locked with no end time, so the first isBaseLocked call clears it.
        this.baseLocked = true; 
        this.lockEndTime = 0;
        this.lastLockTime = 0;
        this.baseSlots = 8;
        this.incomeRemainder = 0.0;
        this.placedBrainrots = new HashMap<UUID, Peldetec>();
        this.placedPeldetecSlots = new HashMap<UUID, Integer>();
        this.stolenPeldetec = null;
        this.unlockedItems = new HashSet<String>();
        this.part3Unlocked = false;
        this.part5Unlocked = false;
        this.currentBasePart = 1;
    }

    
    public UUID getPlayerId() {
        return playerId;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        // Negative values are stored as 0.
        this.money = Math.max(0, money);
    }

    public void addMoney(long amount) {
        // Unlike setMoney, the sum is not clamped.
        this.money += amount;
    }

    public boolean removeMoney(long amount) {
        // When the balance is too small, nothing changes and false is returned. Example: 50 with
        // amount 80 stays 50.
        if (money >= amount) {
            money -= amount;
            return true;
        }
        return false;
    }

    public int getRebirths() {
        return rebirths;
    }

    public void setRebirths(int rebirths) {
        this.rebirths = rebirths;
    }

    public void incrementRebirths() {
        this.rebirths++;
    }

    public double getRebirthMultiplier() {
        return rebirthMultiplier;
    }

    public void setRebirthMultiplier(double multiplier) {
        this.rebirthMultiplier = multiplier;
    }

    public Location getBaseLocation() {
        return baseLocation;
    }

    public void setBaseLocation(Location location) {
        this.baseLocation = location;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public boolean isBaseLocked() {
        // Sem tempo de fim definido ou tempo expirado: a base fica destrancada
        if (baseLocked && (lockEndTime <= 0 || System.currentTimeMillis() >= lockEndTime)) {
            // Clearing here means a lock set through setBaseLocked(true) only holds while
            // lockEndTime is positive and in the future.
            baseLocked = false;
            lockEndTime = 0;
        }
        return baseLocked;
    }

    public void setBaseLocked(boolean locked) {
        this.baseLocked = locked;
    }

    public long getLockEndTime() {
        return lockEndTime;
    }

    public void setLockEndTime(long time) {
        this.lockEndTime = time;
    }

    public long getLastLockTime() {
        return lastLockTime;
    }

    public void setLastLockTime(long time) {
        this.lastLockTime = time;
    }

    public int getBaseSlots() {
        return getAvailableSlots(); // Retorna slots baseado no monument atual
    }

    public void setBaseSlots(int slots) {
        this.baseSlots = slots;
    }

    public void addBaseSlots(int amount) {
        this.baseSlots += amount;
    }

    public double getIncomeRemainder() {
        return incomeRemainder;
    }

    public void setIncomeRemainder(double incomeRemainder) {
        this.incomeRemainder = Math.max(0.0, incomeRemainder);
    }

    /**
     * Returns the live map, so a caller that removes entries directly must also update the slot
     * map, for example through removeInvalidSlotAssignments.
     */
    public Map<UUID, Peldetec> getPlacedBrainrots() {
        return placedBrainrots;
    }

    public Map<UUID, Integer> getPlacedPeldetecSlots() {
        return placedPeldetecSlots;
    }

    /**
     * Picks the lowest slot index not held by any placed peldetec. Example: with slots {0, 1, 3}
     * taken it picks 2.
     */
    public void addPlacedPeldetec(Peldetec peldetec) {
        addPlacedPeldetec(peldetec, findFirstFreeStoredSlot());
    }

    public void addPlacedPeldetec(Peldetec peldetec, int slotIndex) {
        // Re-adding an existing id overwrites its peldetec and slot. Two ids can share a slot,
        // since the index is not checked for use here.
        placedBrainrots.put(peldetec.getId(), peldetec);
        placedPeldetecSlots.put(peldetec.getId(), Math.max(0, slotIndex));
    }

    /**
     * An unknown id leaves both maps unchanged.
     */
    public void removePlacedPeldetec(UUID peldetecId) {
        placedBrainrots.remove(peldetecId);
        placedPeldetecSlots.remove(peldetecId);
    }

    public void clearPlacedBrainrots() {
        placedBrainrots.clear();
        placedPeldetecSlots.clear();
    }

    public Integer getPlacedPeldetecSlot(UUID peldetecId) {
        return placedPeldetecSlots.get(peldetecId);
    }

    public void setPlacedPeldetecSlot(UUID peldetecId, int slotIndex) {
        // Ids that are not placed are ignored, so no slot entry is created without a peldetec.
        // Negative indices become 0.
        if (!placedBrainrots.containsKey(peldetecId)) return;
        placedPeldetecSlots.put(peldetecId, Math.max(0, slotIndex));
    }

    /**
     * Drops slot entries whose peldetec is no longer placed, keeping both maps on the same key
     * set.
     */
    public void removeInvalidSlotAssignments() {
        placedPeldetecSlots.keySet().removeIf(id -> !placedBrainrots.containsKey(id));
    }

    /**
     * Each step checks every stored slot value, so the search grows with the number of placed
     * peldetecs; with no placed peldetecs it returns 0.
     */
    private int findFirstFreeStoredSlot() {
        int slot = 0;
        while (placedPeldetecSlots.containsValue(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Clears the maps and the item set in place because those fields are final and shared with
     * anyone holding the returned collections.
     */
    public void resetProgress(int initialSlots) {
        this.money = 0;
        this.rebirths = 0;
        this.rebirthMultiplier = 1.0;
        this.baseLocation = null;
        this.baseName = null;
        this.baseLocked = true;
        this.lockEndTime = 0;
        this.lastLockTime = 0;
        this.baseSlots = initialSlots;
        this.incomeRemainder = 0.0;
        this.placedBrainrots.clear();
        this.placedPeldetecSlots.clear();
        this.stolenPeldetec = null;
        this.unlockedItems.clear();
        this.part3Unlocked = false;
        this.part5Unlocked = false;
        this.currentBasePart = 1;
    }

    public Peldetec getStolenPeldetec() {
        return stolenPeldetec;
    }

    public void setStolenPeldetec(Peldetec peldetec) {
        this.stolenPeldetec = peldetec;
    }

    public Set<String> getUnlockedItems() {
        return unlockedItems;
    }

    public void unlockItem(String item) {
        unlockedItems.add(item);
    }

    public boolean hasUnlockedItem(String item) {
        return unlockedItems.contains(item);
    }

    public int getLockDuration() {
        // Seconds a lock lasts, 10 seconds longer for each rebirth. Example: 2 rebirths give 30 +
        // 20 = 50 seconds.
        return 30 + (rebirths * 10);
    }

    /**
     * Adds the income of every placed peldetec, then applies the rebirth multiplier once. Example:
     * incomes 2.0 and 3.0 with multiplier 1.5 give 7.5; an empty base gives 0.
     */
    public double getTotalIncomePerSecond() {
        double total = 0.0;
        for (Peldetec peldetec : placedBrainrots.values()) {
            total += peldetec.getIncomePerSecond();
        }
        return total * rebirthMultiplier;
    }

    public boolean isPart3Unlocked() {
        // True once the flag is set or the base part reaches 3, even if the flag is false.
        return part3Unlocked || currentBasePart >= 3;
    }

    public void setPart3Unlocked(boolean unlocked) {
        this.part3Unlocked = unlocked;
        if (unlocked) {
            // Quando desbloqueia part 3, também desbloqueia 16 slots
            this.baseSlots = 16;
        }
    }

    public boolean isPart5Unlocked() {
        return part5Unlocked || currentBasePart >= 5;
    }

    public void setPart5Unlocked(boolean unlocked) {
        this.part5Unlocked = unlocked;
        if (unlocked) {
            // Quando desbloqueia part 5, expande de 16 para 24 slots
            this.baseSlots = 24;
        }
    }

    public int getAvailableSlots() {
        // Sistema de slots baseado em currentBasePart
        if (currentBasePart >= 5 || part5Unlocked) {
            // Part 5 is checked first so a player with both unlocks gets 24 and not 16.
            return 24; // 8 da base inicial + 8 part 3 + 8 part 5
        } else if (currentBasePart >= 3 || part3Unlocked) {
            return 16; // 8 da base inicial + 8 part 3
        }
        return 8; // Base inicial
    }

    public int getCurrentBasePart() {
        return currentBasePart;
    }

    public void setCurrentBasePart(int part) {
        // Clamps into 1 to 6. Example: 7 becomes 6 and sets both flags; 0 becomes 1.
        this.currentBasePart = Math.max(1, Math.min(6, part));
        // Atualizar flags de unlock baseado na part atual
        if (currentBasePart >= 3) {
            // The flags are only ever set here, never cleared, so lowering the part later keeps
            // earlier unlocks.
            this.part3Unlocked = true;
        }
        if (currentBasePart >= 5) {
            this.part5Unlocked = true;
        }
    }
}
