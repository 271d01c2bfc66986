/*
 * Tests the plugin-worlds menu opened with /roube mundos. Clicking a world turns on the filter and
 * toggles that world in or out of the active list, and slot 45 turns the filter off so every world
 * counts. Slot 49 switches where the plug-in's money lives: shared through Vault, where setting
 * money changes the Vault balance, or kept in the plug-in, where it does not; without Vault the
 * switch still turns on but warns.
 */
package com.peldetec.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The plugin-worlds menu (/roube mundos): world filter and where the money lives. */
class WorldMenuTest extends PluginTestBase {
    /**
     * The flag is passed to startWithAdm; the tests use true for the Vault case and false for the
     * warning without Vault.
     */
    private void openMenu(boolean vault) {
        startWithAdm(vault);
        server.run("Adm /roube mundos");
    }

    @Test
    void enablingAWorldRestrictsThePluginToIt() {
        openMenu(false);
        // A new world, listed once the menu is opened again.
        server.run("world arena");
        server.run("Adm /roube mundos");
        String menu = server.run("inv Adm");
        // With no filter every world is shown as active, in lime.
        assertTrue(menu.contains("slot 0: LIME_CONCRETE x1 \"world\""), menu);
        assertTrue(menu.contains("slot 1: LIME_CONCRETE x1 \"arena\""), menu);

        // Slot 1 enables arena, which makes it the only active world, so world shows red and
        // refuses /base.
        String out = server.run("Adm click 1");
        assertTrue(out.contains("[Adm] Mundo arena ativado para o DK Peldetec."), out);
        assertTrue(out.contains("[Adm] Active worlds: arena"), out);
        assertTrue(server.run("inv Adm").contains("slot 0: RED_CONCRETE x1 \"world\""));
        assertFalse(plugin.isPluginWorld(server.getWorld("world")));
        assertTrue(server.run("Adm /base").contains("[Adm] DK Peldetec is disabled in this world."));

        server.run("Adm /roube mundos");
        assertTrue(server.run("Adm click 1").contains("[Adm] Active worlds: arena"));
        assertTrue(server.run("Adm click 0").contains("[Adm] Active worlds: arena, world"));
        assertTrue(server.run("Adm click 1").contains("[Adm] Mundo arena desativado para o DK Peldetec."));
        assertFalse(plugin.isPluginWorld(server.getWorld("arena")));

        // Slot 45 turns the world filter off, so arena counts again.
        out = server.run("Adm click 45");
        assertTrue(out.contains("[Adm] Filtro por mundo desativado. DK Peldetec funciona em todos os mundos."), out);
        assertTrue(plugin.isPluginWorld(server.getWorld("arena")));
        assertEquals("todos os mundos", plugin.describePluginWorlds());
    }

    @Test
    void sharedMoneyMovesThroughVault() {
        openMenu(true);
        server.run("join Ana");
        Player ana = server.player("Ana");
        assertTrue(server.run("inv Adm").contains("slot 49: GOLD_INGOT x1 \"Dinheiro por mundo\""));

        String out = server.run("Adm click 49");
        assertTrue(out.contains("[Adm] Dinheiro do DK Peldetec agora e compartilhado entre todos os mundos via Vault."), out);
        assertFalse(out.contains("Vault nao foi detectado"), out);
        assertTrue(server.run("inv Adm").contains("slot 49: EMERALD x1 \"Dinheiro compartilhado\""));
        // While shared, setting money writes through to the Vault balance, which the plug-in then
        // reports.
        server.run("Adm /roube setmoney Ana 500");
        assertEquals(500.0, server.economy().getBalance(ana));
        assertEquals(500, plugin.getEconomyManager().getBalance(ana));

        assertTrue(server.run("Adm click 49").contains("[Adm] Dinheiro do DK Peldetec agora fica somente nos mundos ativos da config."));
        // Back to per-world money, setting 200 leaves Vault at 500.
        server.run("Adm /roube setmoney Ana 200");
        assertEquals(500.0, server.economy().getBalance(ana));
        assertEquals(200, plugin.getEconomyManager().getBalance(ana));
    }

    @Test
    void sharingWithoutVaultWarns() {
        openMenu(false);
        String out = server.run("Adm click 49");
        assertTrue(out.contains("[Adm] Vault nao foi detectado; o modo compartilhado so funciona quando uma economia Vault estiver ativa."), out);
        // The shared mode is on even though Vault is missing.
        assertTrue(plugin.isPeldetecMoneySharedBetweenWorlds());
    }
}
