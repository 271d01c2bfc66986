// Stand-in for the Paper/Bukkit server API (not the real server): the particles the plug-in spawns (1.21 names) and
// the data type each one takes (Void = none).
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public enum Particle {
    ASH, CAMPFIRE_COSY_SMOKE, CLOUD, COMPOSTER, CRIMSON_SPORE, DRAGON_BREATH, ENCHANT, END_ROD, EXPLOSION, FIREWORK,
    FLAME, GLOW, HAPPY_VILLAGER, HEART, ITEM(ItemStack.class), LAVA, PORTAL, RAIN, REVERSE_PORTAL, SMOKE, SNOWFLAKE,
    SOUL_FIRE_FLAME, SPLASH, TOTEM_OF_UNDYING, WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }
}
