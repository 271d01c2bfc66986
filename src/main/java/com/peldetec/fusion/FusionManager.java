/*
 * Fuses a fixed-size group of creatures into one new creature of a higher enabled rarity, with a
 * chance of failure. fuseBrainrots first checks the count through canFuse, then finds the highest
 * rarity among the inputs and rolls against that rarity's configured success rate. On success it
 * picks a random enabled type at the next enabled rarity and may copy one mutation and one trait
 * from the inputs. Every outcome is reported to the player in chat, and null is returned when
 * nothing is produced; the input list itself is not modified here.
 */
package com.peldetec.fusion;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.entity.Player;

public class FusionManager {

    private final StealPeldetecPlugin plugin;
    /**
     * One generator serves the success roll, the type pick and the mutation and trait rolls.
     */
    private final Random random;

    public FusionManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
    }

    /**
     * The size must equal the configured value exactly (default 4), so five inputs are rejected
     * just like three.
     */
    public boolean canFuse(List<Peldetec> brainrots) {
        int required = plugin.getConfig().getInt("fusion.required-brainrots", 4);
        return brainrots.size() == required;
    }

    public Peldetec fuseBrainrots(Player player, List<Peldetec> brainrots) {
        if (!canFuse(brainrots)) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê precisa de " + 
                plugin.getConfig().getInt("fusion.required-brainrots", 4) + " Brainrots para fusão!"));
            return null;
        }

        // Rank is taken from enum ordinal, so declaration order in Rarity defines which input
        // counts as highest.
        Rarity highestRarity = Rarity.COMMON;
        for (Peldetec b : brainrots) {
            if (b.getRarity().ordinal() > highestRarity.ordinal()) {
                highestRarity = b.getRarity();
            }
        }

        double successRate = getSuccessRate(highestRarity);
        
        // nextDouble is in [0,1), so a rate of 0.5 succeeds about half the time and a rate of 1.0
        // never fails.
        if (random.nextDouble() > successRate) {
            player.sendMessage(LanguageManager.translateCurrent("§c§lFUSÃO FALHOU!"));
            return null;
        }

        // If no enabled rarity lies above the highest input, the result stays at that same rarity.
        Rarity targetRarity = getNextRarity(highestRarity);
        
        PeldetecType resultType = getRandomTypeOfRarity(targetRarity);
        Peldetec result = new Peldetec(resultType);

        // Inputs are tried in list order with an independent 30% roll each, and the first hit
        // wins, so earlier entries are more likely to pass their mutation on and none may pass at
        // all.
        for (Peldetec b : brainrots) {
            if (b.getMutation() != null && random.nextDouble() < 0.3) {
                result.setMutation(b.getMutation());
                break;
            }
        }

        // Traits get their own 20% rolls, independent of whether a mutation was inherited.
        for (Peldetec b : brainrots) {
            if (b.getTrait() != null && random.nextDouble() < 0.2) {
                result.setTrait(b.getTrait());
                break;
            }
        }

        player.sendMessage(LanguageManager.translateCurrent("§a§l✦ FUSÃO SUCESSO! ✦"));
        player.sendMessage(LanguageManager.translateCurrent("§eVocê obteve: " + result.getDisplayName()));
        player.sendMessage(LanguageManager.translateCurrent("§eRenda: §a$" + 
            EconomyManager.formatIncome(result.getIncomePerSecond()) + "/s"));

        return result;
    }

    private double getSuccessRate(Rarity rarity) {
        // The config key uses the lowercase enum name, so PELDETEC_GOD is read from
        // "fusion.success-rates.peldetec_god".
        String path = "fusion.success-rates." + rarity.name().toLowerCase();
        return plugin.getConfig().getDouble(path, 0.5);
    }

    /**
     * Disabled rarities are skipped, so when the next ordinal is disabled and the one after it is
     * enabled, the one after it is returned.
     */
    private Rarity getNextRarity(Rarity current) {
        Rarity[] rarities = Rarity.values();
        int currentIndex = current.ordinal();
        for (int i = currentIndex + 1; i < rarities.length; i++) {
            if (rarities[i].isEnabled()) {
                return rarities[i];
            }
        }
        return current;
    }

    private PeldetecType getRandomTypeOfRarity(Rarity rarity) {
        List<PeldetecType> types = new ArrayList<>();
        for (PeldetecType type : PeldetecType.values()) {
            if (type.isEnabled() && type.getRarity() == rarity) {
                types.add(type);
            }
        }
        // The fallback type is returned whatever its own rarity is, so the result may not match
        // the requested rarity.
        if (types.isEmpty()) {
            return PeldetecType.NOOBINI_PIZZANINI;
        }
        return types.get(random.nextInt(types.size()));
    }
}
