/*
 * Drives BaseManager through the test server with text commands (join, quit, tp, use, hit, click,
 * break) and checks the results in BaseManager, PlayerData, the entities of "world" and the saved
 * YAML files. The helpers build on one another: start, then oneBase, then twoBases, so every test
 * begins from a known layout. Mobs are found by their metadata tags: base_peldetec,
 * delivery_peldetec, carried_peldetec and peldetec_id. Time passes only through server.tick, so
 * every wait is counted in ticks. Most tests check Portuguese texts, which is why the local start
 * switches the language to pt-BR.
 */
package com.peldetec.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;
import com.peldetec.model.PeldetecType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.Test;

/**
 * The jobs of BaseManager as the stand-in server runs them. The template "molde" (BaseFixtures) has
 * part 1 at x 10..14, z 10..13 (farm slots on y 64, spawn 12.5 65 11.5, barrier at z 9, lever at
 * 14 65 11); the copy "copia" is installed at 10 64 40. Players that join first get "molde".
 */
class BaseManagerTest extends PluginTestBase {
    /**
     * Overloads the inherited start(boolean) and always starts without Vault, then runs /roube
     * language pt-BR with no player name in front, so the Portuguese message checks below can
     * match.
     */
    private void start() {
        start(false);
        server.run("/roube language pt-BR");
        // Lets the start-up restore of online players pass before any base exists.
        server.tick(41);
    }

    /**
     * Builds "molde" at origin 10,10 through the wizard, which takes about 10 s of real sleeps. If
     * the base was not registered, the check fails with the whole server output as its message, so
     * a broken wizard shows its chat log.
     */
    private void oneBase() {
        start();
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        assertNotNull(plugin.getBaseManager().getBase("molde"), String.join("\n", server.output()));
    }

    /**
     * Installs the copy at 10 64 40 with rotation 0, which puts it 30 blocks further along z than
     * the template at 10 64 10. Bob's teleport to z 41.5 below relies on that offset.
     */
    private void twoBases() {
        oneBase();
        BaseFixtures.installCopy(server, "Adm", "molde", "copia", 10, 64, 40, 0);
        assertNotNull(plugin.getBaseManager().getBase("copia"), String.join("\n", server.output()));
    }

    /**
     * Keeps only valid entities that carry the tag. Each tagged entity must be a LivingEntity, or
     * the cast throws.
     */
    private List<LivingEntity> mobs(String tag) {
        return server.getWorld("world").getEntities().stream()
                .filter(e -> e.isValid() && e.hasMetadata(tag))
                .map(LivingEntity.class::cast).toList();
    }

    /**
     * Reads the balance as EconomyManager reports it, to compare with amounts set by /roube
     * setmoney and prices charged by /buy.
     */
    private long money(String name) {
        return plugin.getEconomyManager().getBalance(server.player(name));
    }

    /** Ana joins (gets "molde") and receives a Tomatini from the admin; returns its base mob. */
    private LivingEntity anaWithTomatini() {
        // Adm built the base but holds none, so Ana, as the first player to join after him, is
        // given "molde".
        server.run("join Ana");
        server.run("Adm /roube give Ana TOMATINI");
        // The 21 ticks let the given Tomatini's base mob appear. The helper then demands exactly
        // one base_peldetec mob, so it must run before any other Peldetec is placed.
        server.tick(21);
        List<LivingEntity> onBase = mobs("base_peldetec");
        assertEquals(1, onBase.size(), String.join("\n", server.output()));
        return onBase.get(0);
    }

    @Test
    void joinGivesFreeBaseSendsToSpawnAndShowsPeldetecsWithIncome() {
        oneBase();
        String out = server.run("join Ana");
        assertTrue(out.contains("Base atribuída: molde"), out);
        Player ana = server.player("Ana");
        assertEquals("molde", plugin.getBaseManager().getPlayerBaseName(ana.getUniqueId()));
        // Only block x and z are compared with the base spawn, not y.
        Location spawn = plugin.getBaseManager().getBase("molde").getSpawnLocation();
        assertEquals(spawn.getBlockX(), ana.getLocation().getBlockX());
        assertEquals(spawn.getBlockZ(), ana.getLocation().getBlockZ());

        LivingEntity mob = anaWithTomatini();
        assertTrue(mob.getCustomName().contains(PeldetecType.TOMATINI.getDisplayName())
                && mob.getCustomName().contains("/s"), mob.getCustomName());
        // The farm slots lie on the floor at y 64, so the mob stands one block higher.
        assertEquals(64 + 1, mob.getLocation().getBlockY());
        // The range 10..13 is the span of the part-1 farm slot clicks, x0 + i % 4 with x0 = 10.
        assertTrue(mob.getLocation().getBlockX() >= 10 && mob.getLocation().getBlockX() <= 13);
        // A placed mob carries base_peldetec but not peldetec_id, the tag the conveyor test below
        // waits for.
        assertFalse(mob.hasMetadata("peldetec_id"));

        // The giant head above the base spins by head-spin-degrees-per-tick (4.0) every tick.
        ArmorStand head = server.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof ArmorStand && ((ArmorStand) e).getEquipment().getHelmet() != null
                        && ((ArmorStand) e).getEquipment().getHelmet().getType() == Material.PLAYER_HEAD)
                .map(ArmorStand.class::cast).findFirst().orElseThrow();
        float yaw = head.getLocation().getYaw();
        server.tick(5);
        // Five ticks at 4 degrees each give 20. floorMod to 360 keeps the check right when the yaw
        // wraps around.
        assertEquals(20F, Math.floorMod((int) (head.getLocation().getYaw() - yaw), 360), 0.01F);
    }

    @Test
    void baseCommandAndJoinSayWhenEveryBaseIsTaken() {
        oneBase();
        server.run("join Ana");
        // With the only base held by Ana, Bob's join reports no free base and leaves him without
        // one.
        String joined = server.run("join Bob");
        assertTrue(joined.contains("NENHUMA BASE DISPONÍVEL"), joined);
        String base = server.run("Bob /base");
        assertTrue(base.contains("Nenhuma base instalada esta livre agora."), base);
        assertNull(plugin.getBaseManager().getPlayerBaseName(server.player("Bob").getUniqueId()));

        // Ana's quit frees molde, and Bob's next /base both assigns it to him and teleports him
        // there.
        server.run("quit Ana");
        base = server.run("Bob /base");
        assertTrue(base.contains("Teleportado para sua base!"), base);
        assertEquals("molde", plugin.getBaseManager().getPlayerBaseName(server.player("Bob").getUniqueId()));
    }

    @Test
    void quittingFreesTheBaseRemovesItsMobsAndKeepsTheData() throws Exception {
        oneBase();
        anaWithTomatini();
        // The Player object is taken before the quit, so its UUID can still name the saved file
        // afterwards.
        Player ana = server.player("Ana");
        server.run("quit Ana");

        BaseData molde = plugin.getBaseManager().getBase("molde");
        assertNull(molde.getCurrentOwner());
        assertTrue(molde.isAvailable());
        assertTrue(mobs("base_peldetec").isEmpty());
        // The saved file must still hold the Tomatini and the base name after the base itself was
        // freed.
        File file = new File(dir.toFile(), "DKPeldetec/playerdata/" + ana.getUniqueId() + ".yml");
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains("TOMATINI") && saved.contains("base-name: molde"), saved);
    }

    @Test
    void buyDeliversThePeldetecToTheBuyersBase() {
        oneBase();
        server.run("join Ana");
        server.run("Adm /roube setmoney Ana 1000");
        // The balance check below shows a Tomatini costs 450 here.
        String out = server.run("Ana /buy TOMATINI");
        assertTrue(out.contains("Você comprou"), out);
        // The Peldetec first exists as a delivery mob, while PlayerData already lists it as
        // placed.
        assertEquals(1, mobs("delivery_peldetec").size());
        assertEquals(1, data("Ana").getPlacedBrainrots().size());
        assertEquals(1000 - 450, money("Ana"));

        // Within 100 ticks the delivery mob is replaced by a base mob, and the arrival message is
        // sent.
        server.tick(100);
        assertTrue(mobs("delivery_peldetec").isEmpty());
        assertEquals(1, mobs("base_peldetec").size());
        assertTrue(String.join("\n", server.output()).contains("chegou na sua base!"));
    }

    @Test
    void anAcceptedVaultBalancePaysForTheBuy() throws Exception {
        // With money shared between worlds and the Vault balance accepted, the buy is charged to
        // Vault (1000 - 450 = 550), and the Peldetec money stays 0.
        writeConfig("economy:\n  share-money-between-worlds: true\n  accept-vault-balance: true\n");
        // Calls start(true) directly and skips the local start(), so no pt-BR switch happens; that
        // is why the reply below is checked in English.
        start(true);
        server.tick(41);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        Player ana = server.player("Ana");
        server.economy().depositPlayer(ana, 1000);
        String out = server.run("Ana /buy TOMATINI");
        assertTrue(out.contains("You bought"), out);
        assertEquals(550, server.economy().getBalance(ana), 1e-9);
        assertEquals(0, data("Ana").getMoney());
    }

    @Test
    void conveyorPurchaseRidesOnTheHeadUntilTheBuyerIsHome() {
        oneBase();
        // The conveyor is set up by tool clicks in this order: left at 20 64 30, right at 30 64
        // 30, sneak, then right at the same block again.
        server.run("Adm /setup conveyor");
        server.run("Adm left 20 64 30");
        server.run("Adm right 30 64 30");
        server.run("Adm sneak");
        server.run("Adm right 30 64 30");
        server.run("join Ana");
        // The very large balance lets Ana afford whatever Peldetec the conveyor brings.
        server.run("Adm /roube setmoney Ana 1000000000");
        // Polls up to 60 times, 20 ticks each (1200 ticks at most), and stops at the first
        // conveyor mob. If none appears, get(0) fails.
        for (int i = 0; i < 60 && mobs("peldetec_id").isEmpty(); i++) server.tick(20);
        LivingEntity onConveyor = mobs("peldetec_id").get(0);

        Player ana = server.player("Ana");
        // The point 25 65 32 lies beside the conveyor line at z 30, between its ends at x 20 and x
        // 30.
        server.run("tp Ana 25 65 32");
        String out = server.run("Ana use " + onConveyor.getEntityId());
        assertTrue(out.contains("ficou na sua cabeca"), out);
        assertEquals(1, ana.getPassengers().size());
        assertTrue(ana.getPassengers().get(0).hasMetadata("carried_peldetec"));
        server.tick(4);
        // While Ana is away from her base, the bought mob rides on her head and is not yet in her
        // placed list.
        assertTrue(data("Ana").getPlacedBrainrots().isEmpty());
        // Standing at molde's spawn for 4 ticks is enough to store the carried Peldetec and turn
        // it into a base mob.
        server.run("tp Ana 12.5 65 11.5");
        server.tick(4);
        assertEquals(1, data("Ana").getPlacedBrainrots().size());
        assertTrue(ana.getPassengers().isEmpty());
        assertEquals(1, mobs("base_peldetec").size());
    }

    @Test
    void freeSlotsFollowTheBasePart() {
        oneBase();
        server.run("join Ana");
        // Part 1 has 8 farm slots, so eight gifts fill it and the ninth is refused.
        for (int i = 0; i < 8; i++) server.run("Adm /roube give Ana TOMATINI");
        String ninth = server.run("Adm /roube give Ana TOMATINI");
        assertTrue(ninth.contains("nao tem slot visivel livre na base"), ninth);
        server.run("Adm /roube setmoney Ana 1000");
        String buy = server.run("Ana /buy TOMATINI");
        assertTrue(buy.contains("Sua base está cheia! Slots: 8/8"), buy);
        // A /buy into a full base is refused before any charge, so the balance stays at 1000.
        assertEquals(1000, money("Ana"));

        // Setting the current part to 3 adds part 3's 8 farm slots to part 1's (part 2 has none).
        // Eight more gifts then make 16 mobs and fill the base again.
        data("Ana").setCurrentBasePart(3);
        assertTrue(plugin.getBaseManager().canReceivePeldetec(server.player("Ana").getUniqueId()));
        for (int i = 0; i < 8; i++) server.run("Adm /roube give Ana TOMATINI");
        server.tick(21);
        assertEquals(16, mobs("base_peldetec").size());
        assertFalse(plugin.getBaseManager().canReceivePeldetec(server.player("Ana").getUniqueId()));
    }

    public static class SpawnBlocker implements Listener {
        @EventHandler
        public void onSpawn(CreatureSpawnEvent event) {
            // Armor stands still spawn, which the base head uses; every other creature spawn is
            // cancelled.
            if (!(event.getEntity() instanceof ArmorStand)) event.setCancelled(true);
        }
    }

    @Test
    void failedDeliveryRefundsTheBuyer() {
        oneBase();
        server.run("join Ana");
        server.run("Adm /roube setmoney Ana 1000");
        // Another plug-in (a region protection, say) cancels every mob spawn.
        server.getPluginManager().registerEvents(new SpawnBlocker(), plugin);
        // When the delivery mob cannot spawn, the purchase is rolled back: no success message,
        // money unchanged at 1000 and no placed entry.
        String out = server.run("Ana /buy TOMATINI");
        assertFalse(out.contains("Você comprou"), out);
        assertEquals(1000, money("Ana"));
        assertTrue(data("Ana").getPlacedBrainrots().isEmpty());
    }

    @Test
    void stealingCarriesThePeldetecToTheThiefsBase() {
        twoBases();
        LivingEntity mob = anaWithTomatini();
        server.run("join Bob");
        assertEquals("copia", plugin.getBaseManager().getPlayerBaseName(server.player("Bob").getUniqueId()));
        // The point 12.5 65 8 lies just outside molde's barrier row at z 9.
        server.run("tp Bob 12.5 65 8");
        // Using the mob steals it: it leaves Ana's list and base and rides on Bob as a
        // carried_peldetec passenger.
        String out = server.run("Bob use " + mob.getEntityId());
        assertTrue(out.contains("Você roubou"), out);
        assertTrue(data("Ana").getPlacedBrainrots().isEmpty());
        Player bob = server.player("Bob");
        assertEquals(1, bob.getPassengers().size());
        assertTrue(bob.getPassengers().get(0).hasMetadata("carried_peldetec"));
        assertTrue(mobs("base_peldetec").isEmpty());

        // The value 41.5 is molde's spawn z of 11.5 moved by the copy's +30 offset. Four ticks
        // there store the theft in Bob's base and clear his stolen slot.
        server.run("tp Bob 12.5 65 41.5");
        server.tick(4);
        assertEquals(1, data("Bob").getPlacedBrainrots().size());
        assertNull(data("Bob").getStolenPeldetec());
        assertTrue(bob.getPassengers().isEmpty());
        assertEquals(1, mobs("base_peldetec").size());
        assertTrue(String.join("\n", server.output()).contains("SUCESSO! Você guardou"));
    }

    @Test
    void ownerHittingTheCarrierGetsThePeldetecBack() {
        twoBases();
        LivingEntity mob = anaWithTomatini();
        server.run("join Bob");
        server.run("tp Bob 12.5 65 8");
        server.run("Bob use " + mob.getEntityId());
        assertNotNull(data("Bob").getStolenPeldetec());

        // When the owner hits the carrier, the Peldetec goes back to Ana's base and the carried
        // mob is removed.
        String out = server.run("Ana hit Bob");
        assertTrue(out.contains("RECUPERADO!"), out);
        assertEquals(1, data("Ana").getPlacedBrainrots().size());
        assertNull(data("Bob").getStolenPeldetec());
        assertTrue(server.player("Bob").getPassengers().isEmpty());
        assertTrue(mobs("carried_peldetec").isEmpty());
        assertEquals(1, mobs("base_peldetec").size());
    }

    @Test
    void aFullOwnerIsRefundedWhatTheCarrierGivesBack() {
        twoBases();
        server.run("join Ana");
        for (int i = 0; i < 8; i++) server.run("Adm /roube give Ana TOMATINI");
        server.tick(21);
        server.run("join Bob");
        server.run("tp Bob 12.5 65 8");
        server.run("Bob use " + mobs("base_peldetec").get(0).getEntityId());
        // The refund price is read while Bob still holds the theft, because his stolen slot is
        // cleared afterwards.
        long refund = data("Bob").getStolenPeldetec().getRefundPrice();
        // Bob's theft left Ana 7 of 8 slots; this gift fills her to 8, so the stolen Peldetec
        // cannot be put back.
        server.run("Adm /roube give Ana TOMATINI");

        String out = server.run("Ana hit Bob");
        assertTrue(out.contains("Sua base está cheia!") && !out.contains("RECUPERADO!"), out);
        assertEquals(8, data("Ana").getPlacedBrainrots().size());
        // Ana never received money, so her balance must equal the refund exactly.
        assertEquals(refund, money("Ana"));
        assertNull(data("Bob").getStolenPeldetec());
    }

    @Test
    void leverLockKeepsBarrierAndPlayerLockInStep() {
        oneBase();
        anaWithTomatini();
        // Right-clicking the lever at 14 65 11 locks the base: the barrier and Ana's player lock
        // start together and share one end time.
        server.run("Ana right 14 65 11");
        BaseData molde = plugin.getBaseManager().getBase("molde");
        assertTrue(molde.isBarrierActive());
        assertTrue(data("Ana").isBaseLocked());
        assertEquals(data("Ana").getLockEndTime(), molde.getBarrierEndTime());
        // The block 12 65 9 lies inside the barrier region, x 10..14, y 64..66, z 9.
        assertTrue(plugin.getBaseManager().isActiveBarrierLocation(new Location(server.getWorld("world"), 12, 65, 9)));
        // Adm is op, yet breaking an active barrier block is still refused.
        String out = server.run("Adm break 12 65 9");
        assertTrue(out.contains("A barreira esta ativa"), out);

        // The barrier drops when its owner quits.
        server.run("quit Ana");
        assertFalse(molde.isBarrierActive());
        server.run("join Ana");
        assertTrue(molde.isBarrierActive(), "the player's lock comes back with the base");
    }

    @Test
    void lockedBaseCannotBeStolenFrom() {
        twoBases();
        LivingEntity mob = anaWithTomatini();
        server.run("Ana right 14 65 11");
        server.run("join Bob");
        // With the base locked, the steal is refused and Ana keeps her Peldetec.
        String out = server.run("Bob use " + mob.getEntityId());
        assertTrue(out.contains("Esta base está trancada!"), out);
        assertEquals(1, data("Ana").getPlacedBrainrots().size());
        assertNull(data("Bob").getStolenPeldetec());
    }

    @Test
    void adminResetKeepsMoneyAndFreesTheBase() {
        oneBase();
        anaWithTomatini();
        server.run("Adm /roube setmoney Ana 500");
        // The /roube bases menu is driven by slot numbers: 0, then 47 with shift, then 15. These
        // slots must change if the menu layout changes.
        server.run("Adm /roube bases");
        server.run("Adm click 0");
        server.run("Adm click 47 shift");
        String out = server.run("Adm click 15");
        assertTrue(out.contains("resetados mantendo o dinheiro"), out);

        assertTrue(data("Ana").getPlacedBrainrots().isEmpty());
        assertNull(data("Ana").getBaseName());
        assertEquals(500, data("Ana").getMoney());
        assertNull(plugin.getBaseManager().getBase("molde").getCurrentOwner());
        assertTrue(mobs("base_peldetec").isEmpty());
    }

    @Test
    void basesAndPlacedPeldetecsSurviveARestart() throws Exception {
        oneBase();
        anaWithTomatini();
        // Stopping the server writes bases.yml, which must name molde.
        server.stop();
        assertTrue(Files.readString(dir.resolve("DKPeldetec/bases.yml")).contains("molde"));

        // Restarts on the same temp folder through the local start(), so the 41-tick pause runs
        // before the checks.
        start();
        BaseData molde = plugin.getBaseManager().getBase("molde");
        assertNotNull(molde);
        // After the restart, molde has no owner until Ana joins again.
        assertNull(molde.getCurrentOwner());
        assertEquals(8, molde.getPart(1).getFarmSlots().size());
        // Part 1's region runs from (10,64,10) to (14,65,13), which is 5 x 2 x 4 = 40 blocks,
        // hence 40 snapshot entries.
        assertEquals(40, molde.getPartSnapshots(1).size());
        String out = server.run("join Ana");
        assertTrue(out.contains("Base atribuída: molde"), out);
        server.tick(21);
        assertEquals(1, mobs("base_peldetec").size());
    }

    @Test
    void aPlayerFileKeepsItsGoodEntriesAndItsUnloadedBaseWorld() throws Exception {
        UUID id = UUID.randomUUID();
        java.nio.file.Path file = dataFolder().toPath().resolve("playerdata/" + id + ".yml");
        Files.createDirectories(file.getParent());
        // Writes a player file by hand: its base is in the unloaded world mundo2, it has a SUMIDO
        // entry beside a TOMATINI one, and it has one unlocked item.
        Files.writeString(file, "money: 700\nbase:\n  world: mundo2\n  x: 1.0\n  y: 65.0\n  z: 2.0\nbrainrots:\n"
                + "  '0':\n    id: " + UUID.randomUUID() + "\n    type: SUMIDO\n"
                + "  '1':\n    id: " + UUID.randomUUID() + "\n    type: TOMATINI\n"
                + "unlocked-items:\n  chapeu: true\n");

        // Starting and stopping without any join loads and saves the file. The saved copy must
        // gain rebirths: 0 and keep the world, the TOMATINI entry and the unlocked item.
        start();
        server.stop();
        String saved = Files.readString(file);
        assertTrue(saved.contains("rebirths: 0") && saved.contains("world: mundo2") && saved.contains("TOMATINI")
                && saved.contains("chapeu: true"), saved);
    }

    @Test
    void thiefWithAFullBaseCannotSteal() {
        twoBases();
        LivingEntity mob = anaWithTomatini();
        server.run("join Bob");
        // Eight gifts fill Bob's 8 part-1 slots in copia, leaving him no free slot to carry a
        // stolen Peldetec to.
        for (int i = 0; i < 8; i++) server.run("Adm /roube give Bob TOMATINI");
        String out = server.run("Bob use " + mob.getEntityId());
        assertTrue(out.contains("base com slot livre"), out);
        assertEquals(1, data("Ana").getPlacedBrainrots().size());
        assertNull(data("Bob").getStolenPeldetec());
    }

    @Test
    void aBaseWhoseWorldIsNotLoadedStaysInBasesYml() throws Exception {
        oneBase();
        server.stop();
        java.nio.file.Path file = dir.resolve("DKPeldetec/bases.yml");
        // Replacing "world;" with "mundo2;" points molde's stored locations at a world that is not
        // loaded.
        Files.writeString(file, Files.readString(file).replace("world;", "mundo2;"));

        start();
        // The base is not loaded on start, yet the next save keeps its entry, its world name and
        // its snapshot data.
        assertNull(plugin.getBaseManager().getBase("molde"));
        server.stop();
        String saved = Files.readString(file);
        assertTrue(saved.contains("molde") && saved.contains("mundo2;") && saved.contains("snapshot"), saved);
    }
}
