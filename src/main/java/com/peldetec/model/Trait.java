/*
 * Lists six traits, each pairing a fixed income multiplier with a Bukkit particle.
 * Peldetec.getIncomePerSecond multiplies the trait's multiplier in after any mutation, and
 * Peldetec.getDisplayName shows the constant's name in brackets.
 */
package com.peldetec.model;

import org.bukkit.Particle;

public enum Trait {
    NYAN(6.0, Particle.HEART),
    BOMBARDIRO(4.0, Particle.EXPLOSION),
    ASTEROID(4.0, Particle.FIREWORK),
    TACO_RAIN(3.0, Particle.ITEM),
    WEATHER_RAIN(4.0, Particle.RAIN),
    WEATHER_SNOW(3.0, Particle.SNOWFLAKE);

    private final double multiplier;
    private final Particle particle;

    Trait(double multiplier, Particle particle) {
        this.multiplier = multiplier;
        this.particle = particle;
    }

    public double getMultiplier() { return multiplier; }
    public Particle getParticle() { return particle; }
}
