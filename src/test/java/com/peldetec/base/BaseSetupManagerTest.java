/*
 * Drives BaseSetupManager end to end. Each test starts the plugin and builds the template with
 * BaseFixtures, then sends /setup commands, chat answers and block clicks as an op. Results are
 * checked through BaseManager state and through the block-data strings that the block and world
 * helpers read from the world named "world". The tests cover template capture, rotated installs
 * and undo, previews bounded by a pos1/pos2 area, and listing, editing, refreshing and deleting
 * bases. They also cover moving an owner's hologram and refusing bad names, unknown or copied
 * templates, bad rotations and a sixth base in the FREE edition.
 */
package com.peldetec.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;

import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

/**
 * The admin jobs of BaseSetupManager, run as the stand-in server runs them: an op admin types
 * /setup commands and chat and clicks blocks. The template (BaseFixtures) has six 5x2x4 parts at
 * x 10.., z 10..13; part 1 holds oak_stairs[facing=north] at (11,65,10) and gold at (13,65,10).
 */
class BaseSetupManagerTest extends PluginTestBase {
    /**
     * Returns the full block-data string, states included, so a check like
     * contains("oak_stairs[facing=east") can test both material and orientation.
     */
    private String block(int x, int y, int z) {
        return world().getBlockAt(x, y, z).getBlockData().getAsString();
    }

    private World world() {
        return server.getWorld("world");
    }

    @Test
    void wizardCreatesTemplateWithSixPartsAndSnapshots() {
        // The false flag is the one that anaWithVaultBalance in RebirthCommandTest sets to true to
        // start with Vault.
        start(false);
        BaseFixtures.buildTemplate(server, "Ana", "molde", 10, 10);

        BaseData base = plugin.getBaseManager().getBase("molde");
        // The server output is the failure message, so a wizard that stopped early shows what the
        // plugin answered.
        assertNotNull(base, String.join("\n", server.output()));
        // A captured template has no template name of its own; copies carry the name of the
        // template they came from.
        assertNull(base.getTemplateName());
        assertTrue(base.isPlayerAssignable());
        for (int n = 1; n <= 6; n++) {
            BasePart part = base.getPart(n);
            // Parts start 6 blocks apart along x (5 wide plus a 1-block gap), so part n starts at
            // 10 + (n - 1) * 6; for example, part 3 starts at x 22.
            assertEquals(10 + (n - 1) * 6, part.getPos1().getBlockX());
            // 40 is the full 5x2x4 volume of one part, so every position of each part has a
            // snapshot.
            assertEquals(40, base.getPartSnapshots(n).size(), "part " + n);
            // The fixture gives odd parts 8 farm slots each and even parts none.
            assertEquals(n % 2 == 1 ? 8 : 0, part.getFarmSlots().size(), "part " + n);
            // Part 1 is the only part without an upgrade plate, which leaves the 5 upgrade
            // locations checked next.
            assertEquals(n > 1, part.getUpgradePlateLocation() != null);
        }
        assertEquals(5, base.getUpgradeLocations().size());
        assertTrue(base.getPartSnapshots(1).stream().anyMatch(s -> s.getBlockData().contains("oak_stairs[facing=north")));
        assertTrue(base.getPartSnapshots(3).stream().anyMatch(s -> s.getBlockData().contains("oak_planks")));
        assertNotNull(base.getLeverLocation());
        assertNotNull(base.getBarrierPos2());
        assertEquals(67, base.getHeadHologramLocation().getBlockY());
        assertNotNull(base.getSpawnLocation());
        // Once the last wizard step is done, the session for Ana is gone.
        assertFalse(plugin.getBaseSetupManager().hasActiveSession(server.player("Ana").getUniqueId()));
    }

    @Test
    void installedCopyAt90IsTurnedAndUndoPutsBlocksBack() {
        start(false);
        BaseFixtures.buildTemplate(server, "Ana", "molde", 10, 10);
        // Dirt inside the copy's future footprint shows that undo restores what was there before,
        // not just air.
        server.run("setblock 101 64 101 dirt");

        BaseFixtures.installCopy(server, "Ana", "molde", "copia", 100, 64, 100, 90);

        BaseData copy = plugin.getBaseManager().getBase("copia");
        assertNotNull(copy, String.join("\n", server.output()));
        assertEquals("molde", copy.getTemplateName());
        assertEquals(90, copy.getInstallRotationDegrees());
        assertTrue(copy.isPlayerAssignable());
        // Part 1 is 5 (x) by 4 (z): turned clockwise it covers x 100-103, z 100-104.
        assertTrue(block(103, 65, 101).contains("oak_stairs[facing=east"), block(103, 65, 101));
        // Under the 90-degree turn, a template offset (dx, dz) from the part origin lands at (100
        // + 3 - dz, 100 + dx). The gold's offset (3, 0) lands at (103, 103), and the stairs' (1,
        // 0) lands at (103, 101).
        assertEquals("minecraft:gold_block", block(103, 65, 103));
        // The copy's stone floor replaced the dirt placed before the install.
        assertEquals("minecraft:stone", block(101, 64, 101));
        assertEquals("minecraft:stone", block(100, 64, 104));
        // x 104 is outside the turned part, whose 4-block width now runs along x from 100 to 103.
        assertEquals("minecraft:air", block(104, 64, 100));
        Location slot = copy.getPart(1).getFarmSlots().get(0);
        // By the same mapping, slot 0 at (102, 100) comes from template offset (0, 1).
        assertEquals(102, slot.getBlockX());
        assertEquals(100, slot.getBlockZ());
        // Turning the copy keeps all six parts on the same floor height.
        assertEquals(copy.getPart(1).getPos1().getBlockY(), copy.getPart(6).getPos1().getBlockY());
        assertEquals(40, copy.getPartSnapshots(4).size());

        // Undo unregisters the last installed copy and puts back every block it replaced,
        // including the dirt.
        server.run("Ana /setup undo");
        assertNull(plugin.getBaseManager().getBase("copia"));
        assertEquals("minecraft:dirt", block(101, 64, 101));
        assertEquals("minecraft:air", block(103, 65, 101));
        assertEquals("minecraft:air", block(100, 64, 104));
    }

    @Test
    void previewShowsPartsInsideTheAreaAndIsPutBack() {
        start(false);
        BaseFixtures.buildTemplate(server, "Ana", "molde", 10, 10);
        // pos2 is set before pos1 here, so the area corners can be given in either order; the area
        // is 3x3x3, from (100,64,100) to (102,66,102).
        server.run("tp Ana 102 66 102");
        server.run("Ana /setup pos2");
        server.run("tp Ana 100 64 100");
        server.run("Ana /setup pos1");

        // The preview shows only the blocks inside the area: at rotation 0, part 1 would reach x
        // 104, but x 103 stays air.
        server.run("Ana /setup prever molde vista");
        assertEquals("minecraft:stone", block(100, 64, 100));
        assertEquals("minecraft:stone", block(102, 64, 102));
        assertEquals("minecraft:air", block(103, 64, 100));
        // Switching the preview to part 3 replaces what is shown with that part's blocks.
        server.run("Ana /setup parte 3");
        assertEquals("minecraft:oak_planks", block(101, 64, 101));
        // "altura" followed by a chat answer of +1 raises the preview by one block; the ticks let
        // the chat answer be handled.
        server.run("Ana /setup altura");
        server.run("Ana chat +1");
        server.tick(2);
        assertEquals("minecraft:air", block(101, 64, 101));
        assertEquals("minecraft:oak_planks", block(101, 65, 101));
        // Cancelling removes every preview block and registers no base.
        server.run("Ana /setup cancelar");
        assertEquals("minecraft:air", block(101, 65, 101));
        assertEquals("minecraft:air", block(100, 64, 100));
        assertNull(plugin.getBaseManager().getBase("vista"));

        // The area ended with the cancelled preview.
        assertTrue(server.run("Ana /setup prever molde vista").contains("Area sem limite"));
        // Ana is still at (100,64,100) from the earlier teleport, so pos1 lands there again.
        server.run("Ana /setup pos1");
        server.run("tp Ana 102 66 102");
        server.run("Ana /setup pos2");
        // "girar" turns the preview by 90 degrees before "confirmar" installs it as the copy
        // "vista".
        server.run("Ana /setup girar");
        server.run("Ana /setup confirmar");
        BaseData copy = plugin.getBaseManager().getBase("vista");
        assertNotNull(copy, String.join("\n", server.output()));
        assertEquals(90, copy.getInstallRotationDegrees());
        assertEquals("minecraft:stone", block(100, 64, 100));
        assertEquals("minecraft:air", block(103, 64, 100));

        // ... and with the confirmed one.
        server.run("tp Ana 200 64 100");
        // Without area corners, the preview still starts and reports the text checked here;
        // "confirmar" then installs at Ana's spot (200,64,100).
        assertTrue(server.run("Ana /setup prever molde c2").contains("Area sem limite"));
        server.run("Ana /setup confirmar");
        assertEquals("minecraft:stone", block(200, 64, 100));
    }

    @Test
    void adminListsEditsTogglesAndDeletesBases() throws Exception {
        start(false);
        BaseFixtures.buildTemplate(server, "Ana", "molde", 10, 10);
        // The copy is installed at rotation 0, so template offsets map straight onto (100,64,100).
        BaseFixtures.installCopy(server, "Ana", "molde", "copia", 100, 64, 100, 0);

        String list = server.run("Ana /setup bases");
        assertTrue(list.contains("molde") && list.contains("copia"), list);
        // baseinfo prints the copy's origin as it was installed.
        assertTrue(server.run("Ana /setup baseinfo copia").contains("100, 64, 100"));

        // Making "copia" not assignable leaves the template as the only base a joining player can
        // get, so Bia is given "molde".
        server.run("Ana /setup molde copia");
        assertFalse(plugin.getBaseManager().getBase("copia").isPlayerAssignable());
        server.run("join Bia");
        java.util.UUID bia = server.player("Bia").getUniqueId();
        assertEquals("molde", plugin.getBaseManager().getPlayerBaseName(bia));
        // Editing a single key takes a dotted path and three coordinates; here the lever moves to
        // y 70.
        server.run("Ana /setup editar molde barrier.lever 1 70 2");
        assertEquals(70, plugin.getBaseManager().getBase("molde").getLeverLocation().getBlockY());
        // editarcopia edits a copy directly, and the decimal x is kept as given.
        server.run("Ana /setup editarcopia copia hologram.money 101.5 67 102.5");
        assertEquals(101.5, plugin.getBaseManager().getBase("copia").getMoneyHologramLocation().getX());
        // EDITAR BASE menu: slot 0 is the spawn, then a click on a block.
        server.run("Ana /setup editar molde");
        server.run("Ana click 0");
        server.run("Ana right 12 64 12");
        // The right-clicked block at z 12 becomes the spawn.
        assertEquals(12, plugin.getBaseManager().getBase("molde").getSpawnLocation().getBlockZ());

        // "atualizar" re-captures the template and rebuilds the copy.
        server.run("setblock 10 65 13 diamond_block");
        server.run("Ana /setup atualizar molde");
        assertEquals("minecraft:diamond_block", block(100, 65, 103));

        // The keep-data toggle starts off; slot 18 of the /roube gui menu flips it, and it is
        // written to config.yml.
        assertFalse(plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete());
        server.run("Ana /roube gui");
        server.run("Ana click 18");
        assertTrue(plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete());
        assertTrue(Files.readString(dir.resolve("DKPeldetec/config.yml")).contains("keep-player-data-on-delete: true"));

        // Deleting without "manter" clears the copy's blocks, including the diamond that the
        // refresh added.
        server.run("Ana /setup deletar copia");
        assertNull(plugin.getBaseManager().getBase("copia"));
        assertEquals("minecraft:air", block(100, 64, 100));
        assertEquals("minecraft:air", block(100, 65, 103));
        // Bia's base goes with "manter" (blocks kept) and, with the toggle on, her data is only unassigned.
        server.run("Ana /setup deletar molde manter");
        assertNull(plugin.getBaseManager().getBase("molde"));
        assertNull(plugin.getBaseManager().getPlayerBaseName(bia));
        assertNull(plugin.getPlayerDataManager().getPlayerData(bia).getBaseName());
        // With "manter", the template's blocks stay in the world.
        assertEquals("minecraft:stone", block(10, 64, 10));
    }

    @Test
    void editingAnOwnedBaseHologramMovesItsStand() {
        start(false);
        BaseFixtures.buildTemplate(server, "Ana", "molde", 10, 10);
        server.run("join Bia");
        // Bia joined and owns "molde", so her name is on an ArmorStand that this edit moves to y
        // 70.
        server.run("Ana /setup editar molde hologram.owner 30.5 70 30.5");
        // A list with exactly one entry shows that the stand was moved, not duplicated; the entity
        // dump is the failure message.
        assertEquals(java.util.List.of(70.0), world().getEntities().stream()
                .filter(e -> e instanceof ArmorStand && e.isValid() && String.valueOf(e.getCustomName()).contains("Bia"))
                .map(e -> e.getLocation().getY()).toList(), server.run("entities"));
    }

    @Test
    void namesTemplatesRotationAndTheFreeLimitAreChecked() {
        start(false);
        BaseFixtures.buildTemplate(server, "Ana", "molde", 10, 10);
        BaseSetupManager setup = plugin.getBaseSetupManager();

        // A name already in use keeps the wizard waiting for a name; "cancelar" ends it.
        server.run("Ana /setup base");
        server.run("Ana chat molde");
        // Chat answers are handled on a later tick, so the test advances the server before reading
        // the output.
        server.tick(2);
        assertTrue(String.join("\n", server.output()).contains("Ja existe uma base chamada molde"));
        java.util.UUID ana = server.player("Ana").getUniqueId();
        assertEquals(BaseSetupSession.Step.WAITING_NAME, setup.getSession(ana).getCurrentStep());
        server.run("Ana chat cancelar");
        server.tick(2);
        assertFalse(setup.hasActiveSession(ana));

        // An unknown template name is refused, and no base is registered.
        assertTrue(BaseFixtures.installCopy(server, "Ana", "nada", "c1", 100, 64, 100, 0).contains("nada nao encontrado"));
        assertNull(plugin.getBaseManager().getBase("c1"));
        // 45 is refused, while 0 and 90 are accepted in the other tests; no block is placed for
        // the refused rotation.
        String bad = BaseFixtures.installCopy(server, "Ana", "molde", "c1", 100, 64, 100, 45);
        assertTrue(bad.contains("Rotação inválida"), bad);
        assertNull(plugin.getBaseManager().getBase("c1"));
        assertEquals("minecraft:air", block(100, 64, 100));
        // A copy named like an existing base is refused, leaving the area empty.
        BaseFixtures.installCopy(server, "Ana", "molde", "molde", 100, 64, 100, 0);
        assertEquals("minecraft:air", block(100, 64, 100));

        // FREE edition: the template and four copies are five bases; a sixth is refused.
        for (int i = 1; i <= 4; i++) {
            BaseFixtures.installCopy(server, "Ana", "molde", "c" + i, 100 + 10 * i, 64, 100, 0);
        }
        // The template plus c1 to c4 make five bases; the refused installs above added none.
        assertEquals(5, plugin.getBaseManager().getAllBases().size());
        // A copy is no template: a refresh of a copy of it would re-capture the copy's stacked stages.
        assertTrue(BaseFixtures.installCopy(server, "Ana", "c1", "c5", 200, 64, 100, 0).contains("c1 e uma copia"));
        // With five bases already registered, a sixth install is refused with the FREE message,
        // and nothing is built.
        assertTrue(BaseFixtures.installCopy(server, "Ana", "molde", "c5", 200, 64, 100, 0).contains("FREE"));
        assertNull(plugin.getBaseManager().getBase("c5"));
        assertEquals("minecraft:air", block(200, 64, 100));
        // At the limit, even the wizard refuses to open a session.
        server.run("Ana /setup base");
        assertFalse(setup.hasActiveSession(ana));
    }
}
