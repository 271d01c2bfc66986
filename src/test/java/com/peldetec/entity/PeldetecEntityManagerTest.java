/*
 * Checks that the conveyor spawns only peldetec types that are both enabled and of an enabled
 * rarity. A brainrots.yml is written before start that enables only the RARE rarity and only two
 * types by name, and the types of all live mobs are gathered over several spawn intervals. The
 * test needs at least one mob and every type seen to be among the two enabled.
 */
package com.peldetec.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class PeldetecEntityManagerTest extends PluginTestBase {
    @Test
    void conveyorSpawnsOnlyEnabledTypesOfEnabledRarities() throws Exception {
        // Catalogue: only RARE is enabled, and of it only Lasagnator and Pizza Samurai.
        Set<String> enabled = Set.of("LASAGNATOR", "PIZZA_SAMURAI");
        StringBuilder yml = new StringBuilder("rarities:\n");
        for (Rarity rarity : Rarity.values()) {
            // Every rarity gets an entry, true only for RARE.
            yml.append("  ").append(rarity.name()).append(": {enabled: ").append(rarity == Rarity.RARE).append("}\n");
        }
        yml.append("brainrots:\n");
        for (PeldetecType type : PeldetecType.values()) {
            // Every type gets an entry, true only for the two names in the set.
            yml.append("  ").append(type.name()).append(": {enabled: ").append(enabled.contains(type.name())).append("}\n");
        }
        // The data folder is made before the file is written, since the plug-in has not started
        // yet.
        dataFolder().mkdirs();
        Files.writeString(new File(dataFolder(), "brainrots.yml").toPath(), yml);

        start(false);
        server.run("join Ana");
        server.run("op Ana");
        server.run("Ana /setup conveyor");
        server.run("Ana left 0 63 5");
        // A 20-block track, from x 0 to x 20 on row 5.
        server.run("Ana right 20 63 5");
        server.run("Ana sneak");
        server.run("Ana right 20 63 5");

        Set<String> spawned = new TreeSet<>();
        // Eight samples 100 ticks apart, 800 ticks in all, collecting the type of each live mob.
        for (int i = 0; i < 8; i++) {
            server.tick(100);
            for (Entity entity : server.getWorld("world").getEntities()) {
                if (entity.isValid() && entity.hasMetadata("peldetec_type")) {
                    spawned.add(entity.getMetadata("peldetec_type").get(0).asString());
                }
            }
        }
        assertFalse(spawned.isEmpty(), String.join("\n", server.output()));
        assertTrue(enabled.containsAll(spawned), spawned.toString());
    }
}
