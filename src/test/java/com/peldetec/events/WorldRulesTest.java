/*
 * Tests the world rules: only peldetec mobs may spawn unless that option is off, the placed base
 * mob neither burns nor takes damage, base blocks in the barrier box resist everyone but the
 * owner, and with the world filter on, a world outside the list refuses the plug-in's commands and
 * lets other mobs spawn. The start overload writes the given config before starting, and zombie
 * spawns a mob through the world to test the spawn rule.
 */
package com.peldetec.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityCombustEvent;
import org.junit.jupiter.api.Test;

/** World rules: mob spawns, peldetec mobs, base blocks and the world filter. */
class WorldRulesTest extends PluginTestBase {
    /**
     * Writes the config before start, so the rules given are read on load.
     */
    private void start(String config) throws Exception {
        writeConfig(config);
        start(false);
    }

    /** A zombie spawned by the world (not the plug-in) at 0 65 0 of `world`. */
    private Entity zombie(String world) {
        World w = server.getWorld(world);
        // Spawned through the world itself, so the spawn rule applies to it.
        return w.spawnEntity(new Location(w, 0, 65, 0), EntityType.ZOMBIE);
    }

    @Test
    void onlyPeldetecMobsSpawnAndTheyNeitherBurnNorTakeDamage() throws Exception {
        start("");
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        server.run("join Bia");
        server.run("/roube give Ana TIRAMISU_PHANTOM");

        // With the default config a world spawn is removed at once.
        assertFalse(zombie("world").isValid());
        // The mob standing for Ana's placed Tiramisu Phantom on her base.
        LivingEntity mob = (LivingEntity) server.getWorld("world").getEntities().stream()
                .filter(e -> e.isValid() && e.hasMetadata("base_peldetec")).findFirst().orElseThrow();

        double health = mob.getHealth();
        // Three kinds of harm in turn: a player hit, 50 direct damage and an 8-second combustion
        // event.
        server.run("Bia hit " + mob.getEntityId());
        mob.damage(50);
        EntityCombustEvent sun = new EntityCombustEvent(mob, 8);
        Bukkit.getPluginManager().callEvent(sun);

        assertTrue(mob.isValid());
        assertEquals(health, mob.getHealth());
        assertTrue(sun.isCancelled());
    }

    @Test
    void onlyPeldetecMobsOffLetsOtherMobsSpawn() throws Exception {
        start("world:\n  only-peldetec-mobs: false\n");
        assertTrue(zombie("world").isValid());
    }

    @Test
    void baseBlocksResistOthersButNotTheOwner() throws Exception {
        start("");
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        server.run("join Bia");
        // The barrier box of "molde" is 10 64 9 .. 14 66 9; Ana owns the base.
        server.run("setblock 12 64 9 stone");

        // Bia is refused both breaking and placing, and neither block changes.
        String out = server.run("Bia break 12 64 9") + server.run("Bia place 13 64 9 dirt");
        assertTrue(out.contains("[Bia] Voce nao pode quebrar blocos nesta base!"), out);
        assertTrue(out.contains("[Bia] Voce nao pode colocar blocos nesta base!"), out);
        assertTrue(server.run("block 12 64 9").contains("minecraft:stone"));
        assertTrue(server.run("block 13 64 9").contains("minecraft:air"));

        // The owner may break the same block.
        server.run("Ana break 12 64 9");
        assertTrue(server.run("block 12 64 9").contains("minecraft:air"));
    }

    @Test
    void withTheWorldFilterAnotherWorldIsToldThePluginIsOff() throws Exception {
        // With the filter on, only world is a plugin world, so outro is outside it.
        start("world:\n  restrict-enabled-worlds: true\n  enabled-worlds: [world]\n");
        server.run("world outro");
        server.run("join Ana");
        server.run("tp Ana 0 64 0 outro");

        // Each command gets the off message and the list of active worlds.
        for (String command : new String[] { "/rebirth", "/buy TOMATINI" }) {
            String out = server.run("Ana " + command);
            assertTrue(out.contains("[Ana] DK Peldetec is disabled in this world."), out);
            assertTrue(out.contains("[Ana] Active worlds: world"), out);
        }
        // The spawn rule applies only in the active world.
        assertTrue(zombie("outro").isValid());
        assertFalse(zombie("world").isValid());
    }
}
