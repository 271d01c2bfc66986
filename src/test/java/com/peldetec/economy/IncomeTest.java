/*
 * Tests the income that placed peldetecs pay each second: whole money is added to the balance, the
 * fraction is carried in an income remainder, and the action bar shows the total and the rate.
 * With the world filter on, a player outside the enabled worlds is paid nothing and her bar is
 * cleared, and payment resumes when she returns. startWithBase writes the config, builds the
 * "molde" template and joins Ana; lastBar picks her last action bar line out of the output.
 */
package com.peldetec.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;

import org.junit.jupiter.api.Test;

/**
 * Income paid every second by the placed peldetecs (Tiramisu Phantom: 4.5 x 0.35 = 1.575/s) times
 * the rebirth multiplier, shown in the action bar.
 */
class IncomeTest extends PluginTestBase {
    private void startWithBase(String config) throws Exception {
        // The config is written before start so the plug-in reads it on load.
        writeConfig(config);
        start(false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
    }

    /** Text of Ana's last action bar in the output, or null. */
    private static String lastBar(String out) {
        // Stays null when no action bar line appears, and becomes an empty string when one appears
        // with no text.
        String bar = null;
        for (String line : out.split("\n")) {
            if (line.startsWith("[Ana] (actionbar)")) bar = line.substring("[Ana] (actionbar)".length()).trim();
        }
        return bar;
    }

    @Test
    void placedPeldetecsPayEverySecondTimesTheRebirthMultiplier() throws Exception {
        startWithBase("");
        // Enough money for the rebirth below, which gives the 1.1 multiplier.
        server.run("/roube setmoney Ana 1000000");
        server.run("Ana /rebirth confirm");
        server.run("/roube give Ana TIRAMISU_PHANTOM");

        String out = server.run("wait 100");

        // 5 seconds x 1.575 x 1.1 = 8.6625: 8 paid, 0.6625 carried over.
        assertEquals(8, data("Ana").getMoney());
        assertEquals(0.6625, data("Ana").getIncomeRemainder(), 1e-9);
        // 8.6625 shows as $8.66 and 1.575 x 1.1 = 1.7325 as $1.73 a second.
        assertEquals("Dinheiro: $8.66 | +$1.73/s", lastBar(out), out);
    }

    @Test
    void outsideThePluginWorldsNothingIsPaidAndTheBarIsCleared() throws Exception {
        startWithBase("world:\n  restrict-enabled-worlds: true\n  enabled-worlds: [world]\n");
        server.run("/roube give Ana TIRAMISU_PHANTOM");
        server.run("world outro");

        // Leaving for outro sends an empty action bar.
        String left = server.run("tp Ana 0 64 0 outro");
        assertEquals("", lastBar(left), left);
        String away = server.run("wait 100");
        assertEquals(null, lastBar(away), away);
        assertEquals(0, data("Ana").getMoney());

        // Back on the base in world, one second pays 1.575 with no rebirth, so 1 is paid.
        server.run("tp Ana 12 65 11 world");
        server.run("wait 20");
        assertEquals(1, data("Ana").getMoney());
    }
}
