package com.peldetec.entity;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Mutation;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;
import com.peldetec.model.Trait;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Rolls the peldetecs that spawn on conveyors and builds their item form.
 */
public class PeldetecEntityManager {

    /**
     * Chance of any mutation / any trait before the balance multipliers (0.35 by default gives
     * about 10% and 5%). Which one is picked is weighted by 1 / its income multiplier, so the
     * stronger ones are rarer.
     */
    private static final double BASE_MUTATION_CHANCE = 0.30;
    private static final double BASE_TRAIT_CHANCE = 0.15;

    private final StealPeldetecPlugin plugin;
    private final Random random = new Random();

    public PeldetecEntityManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    public Peldetec generateRandomPeldetec() {
        // Only enabled rarities that still have an enabled type take part, weighted by their
        // configured spawn chance (already scaled by balance.rarity-spawn-multipliers).
        Map<Rarity, List<PeldetecType>> pool = new EnumMap<>(Rarity.class);
        // EnumMap keeps rarities in declaration order, so the cumulative roll below always walks
        // them the same way.
        for (PeldetecType type : PeldetecType.values()) {
            Rarity rarity = type.getRarity();
            if (type.isEnabled() && rarity.isEnabled()) {
                pool.computeIfAbsent(rarity, r -> new ArrayList<>()).add(type);
            }
        }
        if (pool.isEmpty()) {
            // Nothing enabled: ConveyorManager refuses a disabled type, so this spawn just fails.
            return new Peldetec(PeldetecType.values()[0]);
        }

        double total = 0;
        for (Rarity rarity : pool.keySet()) total += Math.max(0, rarity.getSpawnChance());
        Rarity chosen = null;
        if (total > 0) {
            // Cumulative pick: with weights 60, 30 and 10 and a roll of 75, subtracting 60 leaves
            // 15, and subtracting 30 drops below zero, so the second rarity wins. Rarities without
            // a positive weight are never picked here. Since total > 0, at least one weight is
            // positive, so chosen is never null.
            double roll = random.nextDouble() * total;
            for (Rarity rarity : pool.keySet()) {
                double weight = Math.max(0, rarity.getSpawnChance());
                if (weight <= 0) continue;
                chosen = rarity;
                roll -= weight;
                if (roll <= 0) break;
            }
        } else {
            // No positive weight at all: every enabled rarity gets the same odds.
            List<Rarity> rarities = new ArrayList<>(pool.keySet());
            chosen = rarities.get(random.nextInt(rarities.size()));
        }

        List<PeldetecType> types = pool.get(chosen);
        // Every list in the pool got at least one type, so nextInt never sees zero.
        Peldetec peldetec = new Peldetec(types.get(random.nextInt(types.size())));

        // A multiplier of 1.0 gives 30%. A product at or above 1 always mutates, and one at or
        // below 0 never does.
        double mutationChance = BASE_MUTATION_CHANCE * plugin.getConfig().getDouble("balance.mutation-chance-multiplier", 0.35);
        if (random.nextDouble() < mutationChance) {
            peldetec.setMutation(pickByInverseMultiplier(Mutation.values(), Mutation::getMultiplier));
        }
        double traitChance = BASE_TRAIT_CHANCE * plugin.getConfig().getDouble("balance.trait-chance-multiplier", 0.35);
        if (random.nextDouble() < traitChance) {
            peldetec.setTrait(pickByInverseMultiplier(Trait.values(), Trait::getMultiplier));
        }
        return peldetec;
    }

    /**
     * Each weight is 1 / multiplier: multipliers 2 and 4 give weights 0.5 and 0.25, picked two
     * thirds and one third of the time. values must not be empty.
     */
    private <T> T pickByInverseMultiplier(T[] values, java.util.function.ToDoubleFunction<T> multiplier) {
        double total = 0;
        for (T value : values) total += 1.0 / multiplier.applyAsDouble(value);
        double roll = random.nextDouble() * total;
        for (T value : values) {
            roll -= 1.0 / multiplier.applyAsDouble(value);
            if (roll <= 0) return value;
        }
        // Reached only when rounding leaves roll slightly above zero after the last value.
        return values[values.length - 1];
    }

    public ItemStack createPeldetecItem(Peldetec peldetec) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LanguageManager.translateCurrent(peldetec.getRarity().getColor() + peldetec.getDisplayName()));
        List<String> lore = new ArrayList<>();
        lore.add("§7Raridade: " + peldetec.getRarity().getColoredName());
        lore.add("§7Renda: §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s");
        if (peldetec.getMutation() != null) lore.add("§7Mutacao: " + peldetec.getMutation().getPrefix());
        if (peldetec.getTrait() != null) lore.add("§7Trait: §e" + peldetec.getTrait().name());
        meta.setLore(LanguageManager.translateCurrent(lore));
        item.setItemMeta(meta);
        return item;
    }
}
