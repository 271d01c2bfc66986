/*
 * Tests the elevator: an admin sets the elevator block type, jumping while standing over such a
 * block teleports to the next one above, and the chosen type survives a server restart.
 * findElevator returns null unless another block of that type lies in the searched direction with
 * free room above it, and searches up or down by its flag.
 */
package com.peldetec.elevator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ElevatorManagerTest extends PluginTestBase {
    @Test
    void setBlockThenJumpGoesToTheNextOneUpAndTheBlockSurvivesARestart() {
        start(false);
        server.run("join Ana");
        // Ana is made op before she sets the elevator block type.
        server.run("op Ana");
        server.run("Ana /elevador set gold_block");
        server.run("setblock 5 64 5 gold_block");
        server.run("setblock 5 70 5 gold_block");
        // Standing on the gold block at y 64, so her feet are at y 65.
        server.run("tp Ana 5.5 65 5.5");
        server.run("Ana jump");
        Player ana = server.player("Ana");
        Location at = ana.getLocation();
        // She lands at y 71, just above the gold block at y 70; the whole server output is shown
        // if not.
        assertEquals("5.5 71.0 5.5", at.getX() + " " + at.getY() + " " + at.getZ(), String.join("\n", server.output()));

        // Stopping and starting again checks that the chosen type was saved.
        server.stop();
        start(false);
        server.run("join Ana");
        String info = server.run("Ana /elevador");
        assertTrue(info.contains("GOLD_BLOCK"), info);
    }

    @Test
    void findElevatorIsNullWithoutAnElevatorBlockWithRoomAbove() {
        ElevatorManager elevators = start(false).getElevatorManager();
        server.run("setblock 5 64 5 diamond_block");
        Location from = new Location(server.getWorld("world"), 5, 64, 5);
        // With a single diamond block there is nothing to go to.
        assertNull(elevators.findElevator(from, true));

        server.run("setblock 5 70 5 diamond_block");
        // Stone at y 72 takes the room above the block at y 70, so it is not a target until the
        // stone is cleared.
        server.run("setblock 5 72 5 stone");
        assertNull(elevators.findElevator(from, true));
        server.run("setblock 5 72 5 air");
        assertEquals(70, elevators.findElevator(from, true).getBlockY());
        // Searching down from y 70 finds the block at y 64.
        assertEquals(64, elevators.findElevator(new Location(from.getWorld(), 5, 70, 5), false).getBlockY());
    }
}
