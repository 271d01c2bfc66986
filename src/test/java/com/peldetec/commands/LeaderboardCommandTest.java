/*
 * Checks the /leaderboard money and rebirth rankings by cutting the output into the numbered lines
 * under each header. The same helper reads both console and player output, so the rankings can be
 * compared across the two. One test builds a ranking with a rebirth, and the other shows that only
 * the top ten are listed.
 */
package com.peldetec.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /leaderboard from a player and from the console. */
class LeaderboardCommandTest extends PluginTestBase {
    /** The lines of one ranking block, without the "[SENDER] " prefix. */
    private static List<String> block(String out, String header) {
        // Everything up to and including the first "] " is dropped, so "[CONSOLE] 1. Bia $7K"
        // becomes "1. Bia $7K".
        List<String> lines = Arrays.stream(out.split("\n")).map(l -> l.substring(l.indexOf("] ") + 2)).toList();
        // If the header is missing, indexOf returns -1 and the block is read from the first line.
        int start = lines.indexOf(header) + 1;
        int end = start;
        while (end < lines.size() && lines.get(end).matches("\\d+\\. .*")) end++;
        // The block ends at the first line that does not start with a number followed by ". ".
        return lines.subList(start, end);
    }

    @Test
    void ranksByMoneyAndByRebirthsForPlayersAndConsole() {
        start(false);
        for (String name : List.of("Ana", "Bia", "Caio")) server.run("join " + name);
        // Ana gets enough money to rebirth once; the rebirth resets her money, and she is then set
        // to 300.
        server.run("/roube setmoney Ana 1000000");
        server.run("Ana /rebirth confirm");
        server.run("/roube setmoney Ana 300");
        server.run("/roube setmoney Bia 7000");
        server.run("/roube setmoney Caio 50");

        String console = server.run("/leaderboard");
        // 7000 is shown as $7K, and the three players are ranked by balance, highest first.
        assertEquals(List.of("1. Bia $7K", "2. Ana $300", "3. Caio $50"), block(console, "TOP 10 - MONEY:"), console);
        assertEquals("1. Ana 1 rebirths", block(console, "TOP 10 - REBIRTHS:").get(0), console);

        String player = server.run("Caio /leaderboard");
        assertTrue(player.contains("[Caio] 1. Bia $7K") && player.contains("[Caio] 1. Ana 1 rebirths"), player);
    }

    @Test
    void listsOnlyTheTopTen() {
        start(false);
        // Eleven players hold 100 to 1100, so P1 with 100 is the one left out of the top ten.
        for (int i = 1; i <= 11; i++) {
            server.run("join P" + i);
            server.run("/roube setmoney P" + i + " " + i * 100);
        }

        String out = server.run("/leaderboard");
        List<String> money = block(out, "TOP 10 - MONEY:");
        assertEquals(10, money.size(), out);
        // 1100 is shown as $1.1K.
        assertEquals("1. P11 $1.1K", money.get(0), out);
        assertEquals("10. P2 $200", money.get(9), out);
        // The rebirth ranking is also capped at ten, even though every player has zero rebirths.
        assertEquals(10, block(out, "TOP 10 - REBIRTHS:").size(), out);
    }
}
