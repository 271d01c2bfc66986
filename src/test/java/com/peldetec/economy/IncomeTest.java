package com.peldetec.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldetec.BaseFixtures;
import com.peldetec.StealPeldetecPlugin;
import com.peldetec.player.PlayerData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Income paid every second by the placed peldetecs (Tiramisu Phantom: 4.5 x 0.35 = 1.575/s) times
 * the rebirth multiplier, shown in the action bar.
 */
class IncomeTest {
    @TempDir
    Path dir;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null && !server.isStopped()) server.stop();
    }

    private void startWithBase(String config) throws Exception {
        File folder = new File(dir.toFile(), "DKPeldetec");
        Files.createDirectories(folder.toPath());
        Files.writeString(folder.toPath().resolve("config.yml"), config);
        server = StandinServer.start(folder, false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
    }

    private PlayerData ana() {
        StealPeldetecPlugin plugin = (StealPeldetecPlugin) server.plugin();
        return plugin.getPlayerDataManager().getPlayerData(server.player("Ana").getUniqueId());
    }

    /** Text of Ana's last action bar in the output, or null. */
    private static String lastBar(String out) {
        String bar = null;
        for (String line : out.split("\n")) {
            if (line.startsWith("[Ana] (actionbar)")) bar = line.substring("[Ana] (actionbar)".length()).trim();
        }
        return bar;
    }

    @Test
    void placedPeldetecsPayEverySecondTimesTheRebirthMultiplier() throws Exception {
        startWithBase("");
        server.run("/roube setmoney Ana 1000000");
        server.run("Ana /rebirth confirm");
        server.run("/roube give Ana TIRAMISU_PHANTOM");

        String out = server.run("wait 100");

        // 5 seconds x 1.575 x 1.1 = 8.6625: 8 paid, 0.6625 carried over.
        assertEquals(8, ana().getMoney());
        assertEquals(0.6625, ana().getIncomeRemainder(), 1e-9);
        assertEquals("Dinheiro: $8.66 | +$1.73/s", lastBar(out), out);
    }

    @Test
    void outsideThePluginWorldsNothingIsPaidAndTheBarIsCleared() throws Exception {
        startWithBase("world:\n  restrict-enabled-worlds: true\n  enabled-worlds: [world]\n");
        server.run("/roube give Ana TIRAMISU_PHANTOM");
        server.run("world outro");

        String left = server.run("tp Ana 0 64 0 outro");
        assertEquals("", lastBar(left), left);
        String away = server.run("wait 100");
        assertEquals(null, lastBar(away), away);
        assertEquals(0, ana().getMoney());

        server.run("tp Ana 12 65 11 world");
        server.run("wait 20");
        assertEquals(1, ana().getMoney());
    }
}
