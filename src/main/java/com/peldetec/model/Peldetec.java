/*
 * Represents one owned creature: a unique id, a fixed PeldetecType, an optional Mutation and
 * Trait, and a purchase price. Income, name and rarity are recomputed on every call from the
 * type's current values, which may come from config, combined with the mutation and trait. Changes
 * to config or to the mutation or trait therefore show up without rebuilding the object.
 */
package com.peldetec.model;

import java.util.UUID;

import org.bukkit.entity.EntityType;

public class Peldetec {

    private final UUID id;
    private final PeldetecType type;
    private Mutation mutation;
    private Trait trait;
    private final double baseIncome;
    private EntityType mobType;
    private long purchasePrice;

    public Peldetec(PeldetecType type) {
        this.id = UUID.randomUUID();
        this.type = type;
        this.baseIncome = type.getBaseIncome();
        this.mutation = null;
        this.trait = null;
        // Starts at -1, so hasRecordedPurchasePrice is false until setPurchasePrice is called.
        this.purchasePrice = -1;
        this.mobType = null;
    }

    /**
     * Rebuilds an instance with a known id, mutation and trait; the purchase price still starts
     * unrecorded and the mob type unset, both left for the setters.
     */
    public Peldetec(UUID id, PeldetecType type, Mutation mutation, Trait trait) {
        this.id = id;
        this.type = type;
        this.baseIncome = type.getBaseIncome();
        this.mutation = mutation;
        this.trait = trait;
        this.mobType = null;
        this.purchasePrice = -1;
    }

    public UUID getId() { return id; }
    public PeldetecType getType() { return type; }
    public Mutation getMutation() { return mutation; }
    public void setMutation(Mutation mutation) { this.mutation = mutation; }
    public Trait getTrait() { return trait; }
    public void setTrait(Trait trait) { this.trait = trait; }
    public double getBaseIncome() { return type.getBaseIncome(); }
    public EntityType getMobType() { return mobType; }
    public void setMobType(EntityType mobType) { this.mobType = mobType; }

    public long getPurchasePrice() { return purchasePrice; }
    /**
     * Negative input is clamped to 0, so after any call the price counts as recorded; only the
     * constructors produce the -1 value.
     */
    public void setPurchasePrice(long purchasePrice) { this.purchasePrice = Math.max(0, purchasePrice); }
    public boolean hasRecordedPurchasePrice() { return purchasePrice >= 0; }

    /**
     * Returns the recorded purchase price, or the type's current price
     * when no purchase price was recorded.
     */
    public long getRefundPrice() {
        return hasRecordedPurchasePrice() ? purchasePrice : type.getPrice();
    }

    /**
     * Multipliers stack: base 0.02 with LAVA (6.0) and NYAN (6.0) gives 0.02 × 6 × 6 = 0.72 per
     * second. A null mutation or trait is skipped, acting as ×1.
     */
    public double getIncomePerSecond() {
        double income = getBaseIncome();
        if (mutation != null) income *= mutation.getMultiplier();
        if (trait != null) income *= trait.getMultiplier();
        return income;
    }

    /**
     * Joins the coloured mutation prefix and a space, the type's current display name, then the
     * trait's enum name in brackets, e.g. "... [NYAN]". Absent parts are left out entirely.
     */
    public String getDisplayName() {
        StringBuilder name = new StringBuilder();
        if (mutation != null) {
            name.append(mutation.getPrefix()).append(" ");
        }
        name.append(type.getDisplayName());
        if (trait != null) {
            name.append(" [").append(trait.name()).append("]");
        }
        return name.toString();
    }

    public Rarity getRarity() {
        return type.getRarity();
    }
}
