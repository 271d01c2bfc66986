/*
 * Defines seven mutations, each pairing a label and chat colour with a fixed income multiplier
 * ranging from 1.25 for GOLD up to 10.0 for RAINBOW. Peldetec puts the coloured label at the front
 * of its display name.
 */
package com.peldetec.model;

import org.bukkit.ChatColor;

/**
 * Multipliers are fixed here, not read from config, and are applied to income in
 * Peldetec.getIncomePerSecond.
 */
public enum Mutation {
    GOLD("Gold", ChatColor.GOLD, 1.25),
    DIAMOND("Diamond", ChatColor.AQUA, 1.5),
    LAVA("Lava", ChatColor.RED, 6.0),
    RAINBOW("Rainbow", ChatColor.LIGHT_PURPLE, 10.0),
    BLOODROT("Bloodrot", ChatColor.DARK_RED, 2.0),
    CELESTIAL("Celestial", ChatColor.YELLOW, 4.0),
    CANDY("Candy", ChatColor.LIGHT_PURPLE, 4.0);

    private final String prefix;
    private final ChatColor color;
    private final double multiplier;

    Mutation(String prefix, ChatColor color, double multiplier) {
        this.prefix = prefix;
        this.color = color;
        this.multiplier = multiplier;
    }

    /**
     * ChatColor's string form is its formatting code, so the label comes out already coloured;
     * CANDY and RAINBOW share LIGHT_PURPLE.
     */
    public String getPrefix() { return color + prefix; }
    public ChatColor getColor() { return color; }
    public double getMultiplier() { return multiplier; }
}
