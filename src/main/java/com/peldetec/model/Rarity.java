/*
 * Ranks Peldetec types into eight tiers, each with a built-in chat colour and spawn chance. Every
 * public getter first asks the plugin's config manager and uses the constructor value when the
 * plugin instance or manager is null. The getDefault* methods always return the constructor
 * values.
 */
package com.peldetec.model;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.config.PeldetecConfigManager;

import org.bukkit.ChatColor;

public enum Rarity {
    /**
     * Built-in spawn chances sum to exactly 1.0: 0.50 + 0.25 + 0.15 + 0.07 + 0.025 + 0.004 + 0.001
     * + 0.
     */
    COMMON(ChatColor.GRAY, 0.50),
    RARE(ChatColor.BLUE, 0.25),
    EPIC(ChatColor.DARK_PURPLE, 0.15),
    LEGENDARY(ChatColor.GOLD, 0.07),
    MYTHIC(ChatColor.LIGHT_PURPLE, 0.025),
    PELDETEC_GOD(ChatColor.RED, 0.004),
    SECRET(ChatColor.AQUA, 0.001),
    /**
     * No PeldetecType constant uses OG, and its built-in spawn chance is zero.
     */
    OG(ChatColor.DARK_RED, 0.000);

    private final ChatColor color;
    private final double spawnChance;

    Rarity(ChatColor color, double spawnChance) {
        this.color = color;
        this.spawnChance = spawnChance;
    }

    public ChatColor getColor() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? color : config.getRarityColor(this);
    }

    public double getSpawnChance() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? spawnChance : config.getRaritySpawnChance(this);
    }

    public String getDisplayName() {
        PeldetecConfigManager config = getConfigManager();
        return config == null ? name() : config.getRarityDisplayName(this);
    }

    /**
     * With no config manager, every rarity counts as enabled.
     */
    public boolean isEnabled() {
        PeldetecConfigManager config = getConfigManager();
        return config == null || config.isRarityEnabled(this);
    }

    /**
     * Looks up config twice, once for the colour and once for the name; the colour's string form
     * is its formatting code, so the result is the coloured name.
     */
    public String getColoredName() {
        return getColor() + getDisplayName();
    }

    public ChatColor getDefaultColor() { return color; }
    public double getDefaultSpawnChance() { return spawnChance; }
    public String getDefaultDisplayName() { return name(); }

    private PeldetecConfigManager getConfigManager() {
        StealPeldetecPlugin plugin = StealPeldetecPlugin.getInstance();
        return plugin == null ? null : plugin.getPeldetecConfigManager();
    }
}
