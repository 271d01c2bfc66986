// Stand-in for the Paper/Bukkit server API (not the real server): potion effect types as static constants (1.21 names).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bukkit defines every vanilla effect type and can look one up by key; this stub holds only these
 * nine constants and offers no lookup.
 */
public abstract class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType NAUSEA = register("nausea");
    public static final PotionEffectType REGENERATION = register("regeneration");
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = register("water_breathing");
    public static final PotionEffectType NIGHT_VISION = register("night_vision");
    public static final PotionEffectType GLOWING = register("glowing");
    public static final PotionEffectType LEVITATION = register("levitation");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name) {
        };
        BY_NAME.put(name, type);
        return type;
    }

    /** The key name, e.g. "slowness". */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }
}
