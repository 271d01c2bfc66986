/*
 * Tests the admin main menu opened with /roube gui and clicked by the op Adm. Each main button
 * opens its menu and its back slot returns; one button toggles what deleting a base does to player
 * data, one closes the menu, and the /roube menu button asks for a base name in chat. The conveyor
 * button hands out the named tool only within the FREE limit, and the forced-spawn menu puts the
 * chosen type on the conveyor once one exists.
 */
package com.peldetec.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import java.util.List;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** The admin main menu (/roube gui) and its buttons, clicked by the op Adm. */
class AdminMenuTest extends PluginTestBase {
    /**
     * Each test starts with the server and the op Adm ready.
     */
    @BeforeEach
    void start() {
        startWithAdm(false);
    }

    private String click(int slot) {
        return server.run("Adm click " + slot);
    }

    /**
     * Same track as elsewhere: x 0 to 10 at y 63 on row 5, then confirmed.
     */
    private void conveyor() {
        server.run("Adm /setup conveyor");
        server.run("Adm left 0 63 5");
        server.run("Adm right 10 63 5");
        server.run("Adm sneak");
        server.run("Adm right 10 63 5");
        server.run("Adm sneak");
    }

    @Test
    void mainMenuButtonsOpenTheirMenus() {
        server.run("Adm /roube gui");
        assertEquals("SETUP - MENU PRINCIPAL", title());
        // Each pair is a button slot and the back slot of the menu it opens; the worlds menu is
        // larger, so its back is slot 53.
        int[][] buttonAndBack = { { 12, 26 }, { 16, 26 }, { 20, 26 }, { 24, 53 }, { 26, 26 } };
        String[] titles = { "BASES CRIADAS", "BASES E DONOS", "ESTEIRA ADMIN", "MUNDOS DO PLUGIN", "CONFIG BRAINROTS" };
        for (int i = 0; i < titles.length; i++) {
            click(buttonAndBack[i][0]);
            assertEquals(titles[i], title());
            click(buttonAndBack[i][1]);
            assertEquals("SETUP - MENU PRINCIPAL", title());
        }

        // Slot 18 flips between keeping and resetting player data, and its icon shows the current
        // choice.
        assertTrue(click(18).contains("[Adm] Ao deletar base, os dados do player serao mantidos."));
        assertTrue(server.run("inv Adm").contains("slot 18: EMERALD_BLOCK x1 \"DADOS AO DELETAR BASE\""));
        assertTrue(click(18).contains("[Adm] Ao deletar base, tudo do player sera resetado."));

        // Slot 22 closes the menu.
        click(22);
        assertFalse(((StandinPlayer) server.player("Adm")).hasOpenInventory());

        server.run("Adm /roube menu");
        assertTrue(click(10).contains("[Adm] Digite o nome da base no chat:"));
        assertFalse(((StandinPlayer) server.player("Adm")).hasOpenInventory());
    }

    @Test
    void conveyorButtonGivesTheNamedToolWithinTheFreeLimit() {
        server.run("Adm /roube gui");
        // Slot 14 gives the stick named for the next free conveyor name.
        String out = click(14);
        assertTrue(out.contains("[Adm] Nome da esteira: esteira1"), out);
        assertTrue(server.run("inv Adm").contains("STICK x1 \"FERRAMENTA DE ESTEIRA\" lore=[Nome: esteira1"));
        server.run("Adm left 0 63 5");
        server.run("Adm right 10 63 5");
        server.run("Adm sneak");
        assertTrue(server.run("Adm right 10 63 5").contains("[Adm] ✦ ESTEIRA CRIADA E ATIVADA! ✦"));

        server.run("Adm /roube gui");
        out = click(14);
        assertTrue(out.contains("[Adm] A edicao FREE permite no maximo 1 esteira."), out);
        assertFalse(out.contains("Você recebeu a Ferramenta de Esteira!"), out);
        // Splitting on STICK counts the sticks: there is still only the first one.
        assertEquals(1, server.run("inv Adm").split("STICK").length - 1);
    }

    @Test
    void forcedSpawnPutsTheChosenPeldetecOnTheConveyor() {
        server.run("Adm /roube gui");
        // Slot 20 and then slot 10 lead to the conveyor spawn menu.
        click(20);
        click(10);
        assertEquals("SPAWN ESTEIRA", title());
        // With no conveyor the spawn fails and the menu stays open.
        assertTrue(click(5).contains("[Adm] Nao foi possivel spawnar na esteira."));
        assertEquals("SPAWN ESTEIRA", title());

        conveyor();
        server.run("Adm /roube gui");
        click(20);
        click(10);
        // Slot 5 spawns TOMATINI, as the metadata check below confirms, and closes the menu.
        assertTrue(click(5).contains("[Adm] Spawnado agora na esteira: ᴛᴏᴍᴀᴛɪɴɪ"));
        assertFalse(((StandinPlayer) server.player("Adm")).hasOpenInventory());
        List<Entity> mobs = server.getWorld("world").getEntities().stream()
                .filter(e -> e.hasMetadata("peldetec_type")).toList();
        assertEquals(1, mobs.size());
        assertEquals("TOMATINI", mobs.get(0).getMetadata("peldetec_type").get(0).asString());
    }
}
