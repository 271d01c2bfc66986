// Stand-in for the Paper/Bukkit server API (not the real server): entity kinds and the interface each one implements.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND(ArmorStand.class), PLAYER(Player.class), ITEM(Item.class), LIGHTNING_BOLT(LightningStrike.class),
    ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, BLAZE, PIGLIN, ZOMBIFIED_PIGLIN, HUSK, DROWNED, STRAY, WITHER_SKELETON, SLIME,
    MAGMA_CUBE, GHAST, IRON_GOLEM, SNOW_GOLEM, VILLAGER, WANDERING_TRADER, PILLAGER, EVOKER, VINDICATOR, COW, MOOSHROOM, PIG, SHEEP,
    CHICKEN, RABBIT, WOLF, CAT, FOX, HORSE, DONKEY, LLAMA, PANDA, POLAR_BEAR, BEE, PARROT, TURTLE, AXOLOTL, FROG, GOAT, ALLAY, CAMEL,
    SNIFFER, WARDEN;

    private final Class<? extends Entity> entityClass;

    /**
     * Mobs get LivingEntity.class, unlike Bukkit's own per-mob interfaces.
     */
    EntityType() { this(LivingEntity.class); }
    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }
}
