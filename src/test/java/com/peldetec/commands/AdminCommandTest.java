/*
 * Runs the /roube admin subcommands as an op (Adm) against an ordinary player (Ana), reading both
 * players' chat lines, each prefixed with the sender's name in brackets. It checks the effects
 * through the economy, player data, potion effects, velocity, open inventories, world entities and
 * config.yml. The tests cover permission and player-only checks, setmoney and setslots ranges,
 * answers to bad arguments, giving peldetecs until the base is full, the effect commands, license
 * status in the FREE edition, and language switching.
 */
package com.peldetec.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** The /roube admin jobs as an op (Adm) types them against a player (Ana). */
class AdminCommandTest extends PluginTestBase {
    private void start() {
        // After startWithAdm, Ana joins as a second player, without the rights Adm has, as the
        // permission check below relies on.
        startWithAdm(false);
        server.run("join Ana");
    }

    private StandinPlayer ana() {
        // The cast gives access to hasOpenInventory, which the tests use to see whether a menu is
        // open.
        return (StandinPlayer) server.player("Ana");
    }

    @Test
    void helpNeedsThePermissionAndMenusNeedAPlayer() {
        start();
        String help = server.run("Adm /roube");
        assertTrue(help.contains("[Adm] /roube license [check] - Status/checagem da licenca"), help);
        assertTrue(help.contains("[Adm] /roube nightvision <player>"), help);
        // An unknown subcommand answers with the same help list.
        assertTrue(server.run("Adm /roube nada").contains("[Adm] /roube gui - Abrir GUI admin"));

        assertTrue(server.run("Ana /roube gui").contains("[Ana] Você não tem permissão!"));
        assertFalse(ana().hasOpenInventory());
        // A line with no sender runs from the console, which cannot open a menu.
        assertTrue(server.run("/roube gui").contains("Apenas jogadores podem abrir o GUI."));
    }

    @Test
    void setmoneySetsTheBalance() {
        start();
        String out = server.run("Adm /roube setmoney Ana 500");
        assertTrue(out.contains("[Adm] Você definiu o dinheiro de Ana para $500"), out);
        assertTrue(out.contains("[Ana] Seu dinheiro foi definido para $500 por um admin!"), out);
        assertEquals(500, plugin.getEconomyManager().getBalance(ana()));

        server.run("Adm /roube setmoney Ana -20");
        // A negative amount leaves the balance at 0, not below it.
        assertEquals(0, plugin.getEconomyManager().getBalance(ana()));
    }

    @Test
    void setslotsAnswersWithinItsRange() {
        start();
        String out = server.run("Adm /roube setslots Ana 20");
        assertTrue(out.contains("[Adm] Você definiu os slots de Ana para 20"), out);
        assertTrue(out.contains("[Ana] Seus slots de base foram definidos para 20 por um admin!"), out);
        // Both 0 and 101 are refused, so the accepted range is 1 to 100 inclusive.
        assertTrue(server.run("Adm /roube setslots Ana 0").contains("Quantidade deve ser entre 1 e 100!"));
        assertTrue(server.run("Adm /roube setslots Ana 101").contains("Quantidade deve ser entre 1 e 100!"));
    }

    @Test
    void badArgumentsAreAnsweredWithoutEffect() {
        start();
        assertTrue(server.run("Adm /roube setmoney Ana").contains("Uso: /roube setmoney <player> <quantia>"));
        assertTrue(server.run("Adm /roube setmoney Ana muito").contains("Quantia inválida!"));
        assertTrue(server.run("Adm /roube setslots Ana x").contains("Quantidade inválida!"));
        assertTrue(server.run("Adm /roube give Ana").contains("Uso: /roube give <player> <peldetec>"));
        assertTrue(server.run("Adm /roube give Ana dragao").contains("Peldetec inválido!"));
        assertTrue(server.run("Adm /roube rocket").contains("Uso: /roube rocket <player>"));
        // Bob never joined, so each player-targeted subcommand answers that the player was not
        // found.
        for (String sub : new String[] { "setmoney Bob 5", "setslots Bob 5", "give Bob tomatini", "rocket Bob",
                "ragdoll Bob", "balloon Bob", "inverse Bob", "nightvision Bob" }) {
            assertTrue(server.run("Adm /roube " + sub).contains("[Adm] Jogador não encontrado!"), sub);
        }
        // None of the bad commands changed Ana's balance.
        assertEquals(0, plugin.getEconomyManager().getBalance(ana()));
    }

    @Test
    void giveFillsTheBaseUpToItsSlots() {
        start(false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        // Ana joins after the template exists, so she is given the base that give fills.
        server.run("join Ana");

        String out = server.run("Adm /roube give Ana tomatini");
        assertTrue(out.contains("[Adm] Você deu ᴛᴏᴍᴀᴛɪɴɪ para Ana"), out);
        assertTrue(out.contains("[Ana] Você recebeu ᴛᴏᴍᴀᴛɪɴɪ de um admin!"), out);
        // The ticks let the given peldetec appear as an entity carrying the base_peldetec
        // metadata.
        server.tick(2);
        assertTrue(server.getWorld("world").getEntities().stream()
                .anyMatch(e -> e.isValid() && e.hasMetadata("base_peldetec")), server.run("entities"));

        // One give plus seven more makes 8 placed; the ninth is refused because no visible slot is
        // left.
        for (int i = 0; i < 7; i++) server.run("Adm /roube give Ana tomatini");
        out = server.run("Adm /roube give Ana tomatini");
        assertTrue(out.contains("[Adm] Ana nao tem slot visivel livre na base."), out);
        assertEquals(8, plugin.getPlayerDataManager().getPlayerData(ana()).getPlacedBrainrots().size());
    }

    @Test
    void funEffectsReachTheTarget() {
        start();
        Player ana = ana();
        assertTrue(server.run("Adm /roube rocket Ana").contains("[Ana] 🚀 ROCKET!"));
        // rocket sets Ana's upward velocity to exactly 3.0.
        assertEquals(3.0, ana.getVelocity().getY());

        assertTrue(server.run("Adm /roube ragdoll Ana").contains("[Ana] Você foi ragdollado!"));
        // ragdoll only has to lift her by at least 1.0.
        assertTrue(ana.getVelocity().getY() >= 1.0);

        assertTrue(server.run("Adm /roube balloon Ana").contains("[Adm] Ana está flutuando como um balão!"));
        assertEquals(1, ana.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier());

        assertTrue(server.run("Adm /roube inverse Ana").contains("[Ana] ⚠ Seus controles foram invertidos!"));
        assertEquals(400, ana.getPotionEffect(PotionEffectType.NAUSEA).getDuration());

        assertTrue(server.run("Adm /roube nightvision Ana").contains("[Ana] Night vision ativado!"));
        // nightvision is a toggle: the first call adds the effect, and the second removes it.
        assertTrue(ana.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        assertTrue(server.run("Adm /roube nightvision Ana").contains("[Adm] Night vision removido de Ana"));
        assertFalse(ana.hasPotionEffect(PotionEffectType.NIGHT_VISION));

        assertTrue(server.run("Adm /roube ban Ana").contains("Comando ban não implementado - use o ban padrão do servidor"));
        assertTrue(server.run("Adm /roube kick Ana").contains("Comando kick não implementado - use o kick padrão do servidor"));
        // ban and kick only reply, so Ana stays online.
        assertTrue(ana.isOnline());
    }

    @Test
    void licenseOnTheFreeBuildShowsStatusWithoutRemoteCheck() {
        start();
        String status = server.run("Adm /roube license");
        assertTrue(status.contains("[Adm] Edicao: FREE"), status);
        // The FREE limits reported here are the same five bases that BaseSetupManagerTest
        // enforces.
        assertTrue(status.contains("[Adm] Limites FREE: 5 bases e 1 esteira."), status);

        String check = server.run("Adm /roube license check");
        assertTrue(check.contains("[Adm] A edicao FREE nao usa licenca remota."), check);
        assertTrue(check.contains("[Adm] Edicao: FREE"), check);
    }

    @Test
    void languageSwitchesTranslationsAndClosesMenus() throws Exception {
        start();
        // The language starts as en, as Ana's English reply shows.
        assertTrue(server.run("Adm /roube language").contains("/roube language <en|pt-BR> - Current: en"));
        assertTrue(server.run("Ana /base").contains("[Ana] No installed base is free right now."));

        // A menu is opened first so the test can show that switching the language closes it.
        server.run("Adm /roube gui");
        String out = server.run("Adm /roube language pt-BR");
        assertTrue(out.contains("[Adm] Language changed to pt-BR."), out);
        assertFalse(((StandinPlayer) server.player("Adm")).hasOpenInventory());
        assertTrue(server.run("Ana /base").contains("[Ana] Nenhuma base instalada esta livre agora."));
        assertTrue(Files.readString(dir.resolve("DKPeldetec/config.yml")).contains("language: pt-BR"));

        // An unsupported code leaves pt-BR in place, and the "lang" alias with "english" switches
        // back to en.
        assertTrue(server.run("Adm /roube language fr").contains("[Adm] Unsupported language. Use en or pt-BR."));
        assertEquals("pt-BR", plugin.getLanguageManager().getLanguage());
        assertTrue(server.run("Adm /roube lang english").contains("Language changed to en."));
        assertTrue(server.run("Ana /base").contains("[Ana] No installed base is free right now."));
    }
}
