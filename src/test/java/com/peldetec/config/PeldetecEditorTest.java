/*
 * Tests the peldetec and rarity editors opened from /roube brainrots. Adm clicks a field in the
 * open editor, answers in chat, and the value is saved to brainrots.yml and applied to the loaded
 * enum. The edit helper clears the output, clicks, answers and ticks, so each check sees only that
 * round. The tests show that a comma can be a decimal mark and a dot a thousands separator, and
 * that bad answers or a cancel leave the file byte for byte unchanged. They also show that the
 * stored income, price and chance are scaled when loaded, and that the reload button re-reads the
 * file.
 */
package com.peldetec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The peldetec and rarity editors of /roube brainrots, answered in chat, and the brainrots.yml reload. */
class PeldetecEditorTest extends PluginTestBase {
    @BeforeEach
    void start() {
        // Every test begins with the brainrots config menu open for Adm.
        startWithAdm(false);
        server.run("Adm /roube brainrots");
    }

    private YamlConfiguration file() {
        return YamlConfiguration.loadConfiguration(dir.resolve("DKPeldetec/brainrots.yml").toFile());
    }

    /** Clicks a field of the open editor, answers in chat and returns what both printed. */
    private String edit(int slot, String answer) {
        server.clearOutput();
        server.run("Adm click " + slot);
        server.run("Adm chat " + answer);
        // One tick lets the chat answer be handled before the output is read.
        server.tick(1);
        return String.join("\n", server.output());
    }

    @Test
    void peldetecEditorChangesNameIncomePriceRarityAndEnabled() {
        // Clicks 11 and 9 reach the peldetec list, and click 0 opens its first entry,
        // NOOBINI_PIZZANINI.
        server.run("Adm click 11");
        server.run("Adm click 9");
        assertEquals("EDITAR BRAINROTS", title());
        server.run("Adm click 0");
        assertEquals("EDITAR PELDETEC", title());

        String out = edit(19, "Noob Supremo");
        assertTrue(out.contains("[Adm] Digite no chat o novo valor para Peldetec NOOBINI_PIZZANINI (display-name)."), out);
        assertTrue(out.contains("[Adm] Configuracao salva em plugins/DKPeldetec/brainrots.yml."), out);
        assertEquals("EDITAR PELDETEC", title());
        // "2,5" is read as 2.5, and "1.000" is read as 1000.
        edit(21, "2,5");
        edit(22, "1.000");
        edit(20, "peldetec god");

        PeldetecType noob = PeldetecType.NOOBINI_PIZZANINI;
        assertEquals("Noob Supremo", file().getString("brainrots.NOOBINI_PIZZANINI.display-name"));
        // The file keeps the name as typed, while the loaded name, with colour codes stripped, is
        // shown in small-caps letters.
        assertEquals("ɴᴏᴏʙ ꜱᴜᴘʀᴇᴍᴏ", ChatColor.stripColor(noob.getDisplayName()));
        // The stored income of 2.5 is loaded multiplied by 0.35, and the stored price of 1000 is
        // loaded as 6000.
        assertEquals(2.5 * 0.35, noob.getBaseIncome(), 1e-9);
        assertEquals(6000, noob.getPrice());
        assertEquals(Rarity.PELDETEC_GOD, noob.getRarity());

        // Clicking the enabled field toggles it off, which turns its icon into GRAY_DYE and saves
        // false to the file.
        assertTrue(server.run("Adm click 23").contains("[Adm] Peldetec desativado."));
        assertTrue(server.run("inv Adm").contains("slot 23: GRAY_DYE"));
        assertFalse(noob.isEnabled());
        assertFalse(file().getBoolean("brainrots.NOOBINI_PIZZANINI.enabled"));
    }

    @Test
    void badAnswersAndCancelLeaveTheFileAsItWas() throws Exception {
        server.run("Adm click 11");
        server.run("Adm click 9");
        server.run("Adm click 0");
        // The file is read before the edits so it can be compared byte for byte afterwards.
        String before = Files.readString(dir.resolve("DKPeldetec/brainrots.yml"));
        assertTrue(edit(22, "caro").contains("[Adm] Digite um numero inteiro valido para preco."));
        assertTrue(edit(21, "-1").contains("[Adm] O valor de renda nao pode ser negativo."));
        assertTrue(edit(20, "ultra").contains("[Adm] Raridade invalida."));
        assertTrue(edit(19, "cancelar").contains("[Adm] Edicao cancelada."));
        assertEquals("EDITAR PELDETEC", title());
        assertEquals(before, Files.readString(dir.resolve("DKPeldetec/brainrots.yml")));

        // After a cancel, chat is no longer taken as an editor answer, so nothing is saved.
        String chat = server.run("Adm chat oi");
        server.tick(1);
        assertFalse(chat.contains("Configuracao salva"), chat);
    }

    @Test
    void rarityEditorChangesNameColourChanceAndEnabled() {
        server.run("Adm click 13");
        assertEquals("EDITAR RARIDADES", title());
        server.run("Adm click 10");
        assertEquals("EDITAR RARIDADE", title());

        edit(10, "Raro");
        // "bold" names a format, not a colour, so it is refused.
        assertTrue(edit(11, "bold").contains("[Adm] Cor invalida."));
        edit(11, "dark_red");
        edit(12, "0,4");
        assertEquals("Raro", Rarity.RARE.getDisplayName());
        assertEquals(ChatColor.DARK_RED, Rarity.RARE.getColor());
        // The chance of 0.4 is loaded multiplied by 0.75.
        assertEquals(0.4 * 0.75, Rarity.RARE.getSpawnChance(), 1e-9);

        assertTrue(server.run("Adm click 13").contains("[Adm] Raridade desativada."));
        assertFalse(Rarity.RARE.isEnabled());
        server.run("Adm /roube gui");
        // Slot 20 of /roube gui opens the conveyor menu, whose items are listed with "inv".
        server.run("Adm click 20");
        assertFalse(server.run("inv Adm").contains("BLUE_WOOL"), "a disabled rarity is not offered for the conveyor");
    }

    @Test
    void reloadReadsBrainrotsYmlAgain() throws Exception {
        Path yml = dir.resolve("DKPeldetec/brainrots.yml");
        YamlConfiguration config = file();
        config.set("brainrots.TOMATINI.price", 10);
        config.save(yml.toFile());
        // Editing the file alone does not change the loaded price.
        assertEquals(450, PeldetecType.TOMATINI.getPrice());

        assertTrue(server.run("Adm click 15").contains("[Adm] Arquivo brainrots.yml recarregado."));
        // After the reload, the stored price of 10 loads as 60, with the same factor of 6 seen at
        // 631.
        assertEquals(60, PeldetecType.TOMATINI.getPrice());
        assertEquals("CONFIG BRAINROTS", title());
    }
}
