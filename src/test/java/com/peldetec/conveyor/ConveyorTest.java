package com.peldetec.conveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

/**
 * Conveyors made with the tool of /setup conveyor: the track runs from block 0 63 Z to 10 63 Z, so
 * its mobs walk along x from 0.5 to 10.5 (10 blocks at 0.08 a tick).
 */
class ConveyorTest extends PluginTestBase {
    private void start() {
        startWithAdm(false);
        server.tick(41); // past the start-up reload of setup.yml, which clears and reloads conveyors
    }

    /**
     * Builds the track from x 0 to x 10 at y 63 on row z and returns the output of the confirming
     * click, so callers can check a refusal. Sneak is sent a second time after that click, leaving
     * the admin as before the confirmation.
     */
    private String conveyor(int z) {
        server.run("Adm /setup conveyor");
        server.run("Adm left 0 63 " + z);
        server.run("Adm right 10 63 " + z);
        server.run("Adm sneak");
        String out = server.run("Adm right 10 63 " + z);
        server.run("Adm sneak");
        return out;
    }

    /**
     * Only valid entities count, so a mob removed at the track's end drops out of the list at
     * once.
     */
    private List<Entity> mobs() {
        return server.getWorld("world").getEntities().stream()
                .filter(e -> e.isValid() && e.hasMetadata("peldetec_id")).toList();
    }

    @Test
    void toolMakesAConveyorWhosePeldetecsWalkToTheEnd() throws Exception {
        start();
        assertTrue(server.run("Adm /setup conveyor").contains("[Adm] Nome da esteira: esteira1"));
        assertTrue(server.run("Adm left 0 63 5").contains("[Adm] Início da esteira definido: 0, 63, 5"));
        assertTrue(server.run("Adm right 10 63 5").contains("[Adm] Fim da esteira definido: 10, 63, 5"));
        server.run("Adm sneak");
        String out = server.run("Adm right 10 63 5");
        assertTrue(out.contains("[Adm] ✦ ESTEIRA CRIADA E ATIVADA! ✦"), out);
        // The middle block of the track, 5 63 5, shows the track was laid as light blue concrete.
        assertTrue(server.run("block 5 63 5").contains("light_blue_concrete"));
        // The new conveyor is written to setup.yml as soon as it is created.
        assertTrue(Files.readString(dir.resolve("DKPeldetec/setup.yml")).contains("esteira1"));

        // The first mob has spawned within 21 ticks of creation.
        server.tick(21);
        assertEquals(1, mobs().size());
        Entity first = mobs().get(0);
        double x0 = first.getLocation().getX();
        // Spawned at the start, near x 0.5, before it has walked a full block.
        assertTrue(x0 < 1.0, "spawned at the start: " + x0);
        server.tick(50);
        // 50 ticks at 0.08 blocks a tick is 4.0 blocks, within 0.2.
        assertEquals(x0 + 4.0, first.getLocation().getX(), 0.2);
        // It stays centred on row 5, so z is exactly 5.5.
        assertEquals(5.5, first.getLocation().getZ(), 1e-9);
        // 80 more ticks make 130 in all, 10.4 blocks from the start, which is past the 10-block
        // track, so the mob is gone while the next one has spawned.
        server.tick(80);
        assertFalse(first.isValid(), "removed at the end");
        assertFalse(mobs().isEmpty(), "the next one spawned after the interval");
    }

    @Test
    void toolRefusesIncompleteOrTooShortTracks() {
        start();
        server.run("Adm /setup conveyor");
        // Only the end is set, so confirming is refused for want of a start.
        server.run("Adm right 1 63 5");
        server.run("Adm sneak");
        assertTrue(server.run("Adm right 1 63 5").contains("[Adm] Defina o início e fim da esteira primeiro!"));
        server.run("Adm left 0 63 5");
        // Start at x 0 and end at x 1 give a one-block track, which is refused and registers
        // nothing.
        String out = server.run("Adm right 1 63 5");
        assertTrue(out.contains("[Adm] Esteira inválida!"), out);
        assertTrue(plugin.getConveyorManager().getConveyorIds().isEmpty());
    }

    @Test
    void listAndDeleteConveyors() {
        start();
        assertTrue(server.run("Adm /setup conveyor listar").contains("[Adm] Nenhuma esteira configurada."));
        conveyor(5);
        assertTrue(server.run("Adm /setup conveyor listar").contains("[Adm] esteira1 - 0, 63, 5 -> 10, 63, 5"));
        server.tick(21);
        assertEquals(1, mobs().size());

        // Without a name, deletar only prints its usage.
        assertTrue(server.run("Adm /setup conveyor deletar").contains("/setup conveyor deletar"));
        assertTrue(server.run("Adm /setup conveyor deletar outra").contains("nao encontrada"));
        assertTrue(server.run("Adm /setup conveyor deletar esteira1").contains("[Adm] Esteira esteira1 removida."));
        // Deleting removes the track blocks, leaving air.
        assertTrue(server.run("block 5 63 5").contains("minecraft:air"));
        // 40 ticks later no conveyor mob is left.
        server.tick(40);
        assertTrue(mobs().isEmpty());
        assertTrue(server.run("Adm /setup conveyor listar").contains("[Adm] Nenhuma esteira configurada."));

        conveyor(5);
        // With manter the conveyor is deleted but its blocks stay.
        server.run("Adm /setup conveyor deletar esteira1 manter");
        assertTrue(server.run("block 5 63 5").contains("light_blue_concrete"));
    }

    @Test
    void freeEditionRefusesASecondConveyor() {
        start();
        conveyor(5);
        // With one conveyor already made, both asking for a new tool and confirming a second track
        // at z 20 are refused.
        assertTrue(server.run("Adm /setup conveyor nova").contains("[Adm] A edicao FREE permite no maximo 1 esteira."));
        String out = conveyor(20);
        assertTrue(out.contains("[Adm] A edicao FREE permite no maximo 1 esteira."), out);
        assertEquals(List.of("esteira1"), List.copyOf(plugin.getConveyorManager().getConveyorIds()));

        // Naming the existing conveyor loads it into the tool, so confirming the new points moves
        // it to row 20 instead of adding one.
        assertTrue(server.run("Adm /setup conveyor esteira1").contains("[Adm] Nome da esteira: esteira1"));
        server.run("Adm left 0 63 20");
        server.run("Adm right 10 63 20");
        server.run("Adm sneak");
        assertTrue(server.run("Adm right 10 63 20").contains("[Adm] A esteira existente foi atualizada."));
        assertTrue(server.run("Adm /setup conveyor listar").contains("[Adm] esteira1 - 0, 63, 20 -> 10, 63, 20"));
    }

    @Test
    void aPeldetecOnTheConveyorIsBoughtByAClick() {
        start(false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        server.tick(41);
        conveyor(30);
        server.tick(21);
        Entity mob = mobs().get(0);
        // The mob's price is read from its peldetec_price metadata.
        long price = mob.getMetadata("peldetec_price").get(0).asLong();

        // use with the entity id is Ana's click on that mob; with no money the purchase is refused
        // and the mob stays.
        String out = server.run("Ana use " + mob.getEntityId());
        assertTrue(out.contains("[Ana] Dinheiro insuficiente! Necessário: $"), out);
        assertTrue(mob.isValid());

        // Price plus 100, so exactly 100 is left after the purchase.
        server.run("Adm /roube setmoney Ana " + (price + 100));
        out = server.run("Ana use " + mob.getEntityId());
        assertTrue(out.contains("[Ana] ✦ PELDETEC COMPRADO! ✦"), out);
        assertFalse(mob.isValid());
        assertEquals(100, plugin.getEconomyManager().getBalance(server.player("Ana")));
    }

    @Test
    void aRefusedPurchaseKeepsThePriceLabel() {
        start(false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        server.tick(41);
        conveyor(30);
        server.run("Adm /roube setmoney Ana 1000000000");
        // Ana is placed beside the track on row 30, at z 32.
        server.run("tp Ana 5 64 32");
        server.tick(21);
        // With a billion the first purchase succeeds; the loop then waits in 20-tick steps for the
        // next mob.
        server.run("Ana use " + mobs().get(0).getEntityId());
        while (mobs().isEmpty()) server.tick(20);
        Entity second = mobs().get(0);

        // The second purchase is refused because she is still carrying the first one.
        String out = server.run("Ana use " + second.getEntityId());
        assertTrue(out.contains("carregando um Peldetec"), out);
        // info_stand holds the UUID of the mob's price label, which must survive the refused
        // purchase.
        UUID stand = UUID.fromString(second.getMetadata("info_stand").get(0).asString());
        assertTrue(server.getEntity(stand).isValid());
    }
}
