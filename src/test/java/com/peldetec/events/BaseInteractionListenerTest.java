/*
 * Tests the base's lever, barrier and upgrade plates through the "molde" template owned by Ana.
 * Her lever raises the barrier, which pushes a stranger back and refuses him the lever, and a
 * second pull during the cooldown changes nothing. Stepping on the next part's plate upgrades an
 * owner who can pay and rebuilds the base, refuses one who cannot, and an edited plate position
 * replaces the recorded one. anaOwnsMolde must run first; it fills the base and player data fields
 * the tests read.
 */
package com.peldetec.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;
import com.peldetec.base.BaseData;
import com.peldetec.player.PlayerData;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/**
 * Template "molde" (BaseFixtures) at 10,10: lever at 14 65 11, barrier wall at z 9 (x 10..14),
 * upgrade plate of part 2 recorded at 20 64 13. Ana joins after it is built, so she owns it.
 */
class BaseInteractionListenerTest extends PluginTestBase {
    /**
     * Both fields are set by anaOwnsMolde and shared by the test's steps.
     */
    private BaseData base;
    private PlayerData ana;

    private void anaOwnsMolde() {
        start(false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        base = plugin.getBaseManager().getBase("molde");
        ana = data("Ana");
        // Ana joined after the template was built, so she must be its owner.
        assertEquals(server.player("Ana").getUniqueId(), base.getCurrentOwner(), String.join("\n", server.output()));
        // The lever and plate blocks are placed where the template records them, so clicks and
        // steps land on them.
        server.run("setblock 14 65 11 lever");
        server.run("setblock 20 64 13 stone_pressure_plate");
    }

    @Test
    void ownersLeverRaisesTheBarrierThatPushesAStrangerBack() {
        anaOwnsMolde();
        server.run("join Bob");
        // A stranger's click on the lever is refused and the barrier stays down.
        String refused = server.run("Bob right 14 65 11");
        assertTrue(refused.contains("Somente o dono desta base pode usar esta alavanca!"), refused);
        assertFalse(base.isBarrierActive());

        server.run("Ana right 14 65 11");
        assertTrue(ana.isBaseLocked());
        assertTrue(base.isBarrierActive());
        // The barrier lasts exactly as long as Ana's lock.
        assertEquals(ana.getLockEndTime(), base.getBarrierEndTime());

        // Bob starts outside at z 7, then tries to enter the barrier row at z 9 and is put back on
        // z 7.
        server.run("tp Bob 12.5 64 7.5");
        String pushed = server.run("tp Bob 12.5 64 9.5");
        assertTrue(pushed.contains("Esta base está protegida pela barreira!"), pushed);
        assertEquals(7, server.player("Bob").getLocation().getBlockZ());
    }

    @Test
    void leverDuringTheCooldownChangesNothing() {
        anaOwnsMolde();
        server.run("Ana right 14 65 11");
        long end = base.getBarrierEndTime();
        String again = server.run("Ana right 14 65 11");
        assertTrue(again.contains("You must wait") && again.contains("before locking again!"), again);
        // The barrier's end time is unchanged by the refused pull.
        assertEquals(end, base.getBarrierEndTime());
    }

    @Test
    void nextPartsPlateUpgradesAnOwnerWhoCanPay() throws Exception {
        anaOwnsMolde();
        // 6000 pays for part 2 and leaves 1000, as checked below.
        server.run("/roube setmoney Ana 6000");
        String out = server.run("tp Ana 20.5 64 13.5");
        assertTrue(out.contains("Sua base agora esta na parte 2/6"), out);
        assertEquals(2, ana.getCurrentBasePart());
        assertEquals(1000, plugin.getEconomyManager().getBalance(server.player("Ana")));
        // Part 2 (cobblestone floor) now stands where part 1 was built.
        assertEquals(2, base.getCurrentActivePart());
        assertEquals(Material.COBBLESTONE, server.getWorld("world").getBlockAt(10, 64, 10).getType());
        // The new part is saved in Ana's player data file, named by her UUID.
        File saved = new File(dataFolder(), "playerdata/" + server.player("Ana").getUniqueId() + ".yml");
        assertTrue(Files.readString(saved.toPath()).contains("current-base-part: 2"));
    }

    @Test
    void plateRefusesAnOwnerWithoutTheMoney() {
        anaOwnsMolde();
        String out = server.run("tp Ana 20.5 64 13.5");
        assertTrue(out.contains("Dinheiro insuficiente!"), out);
        assertEquals(1, ana.getCurrentBasePart());
        assertEquals(1, base.getCurrentActivePart());
        // The floor at 10 64 10 stays stone, the part 1 block.
        assertEquals(Material.STONE, server.getWorld("world").getBlockAt(10, 64, 10).getType());
    }

    @Test
    void editedUpgradePlateIsTheOneThatBuysPartTwo() {
        anaOwnsMolde();
        // Moves the upgrade plate of part 2 to 16 64 13; stepping on the old spot then upgrades
        // nothing.
        server.run("Adm /setup editar molde upgrade 16 64 13");
        server.run("setblock 16 64 13 stone_pressure_plate");
        server.run("/roube setmoney Ana 6000");
        String old = server.run("tp Ana 20.5 64 13.5");
        assertFalse(old.contains("Sua base agora esta na parte"), old);
        String out = server.run("tp Ana 16.5 64 13.5");
        assertTrue(out.contains("Sua base agora esta na parte 2/6"), out);
    }
}
