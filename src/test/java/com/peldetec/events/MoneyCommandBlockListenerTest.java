package com.peldetec.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import org.junit.jupiter.api.Test;

class MoneyCommandBlockListenerTest extends PluginTestBase {
    private static final String BLOCKED = "Esse comando de dinheiro esta bloqueado neste mundo.";

    @Test
    void otherMoneyCommandsAreBlockedOnlyInPluginWorldsWhileMoneyIsIsolated() {
        start(false);
        server.run("join Ana");
        // The plug-in answers /bal itself, so the server never reports it as unknown.
        String out = server.run("Ana /bal");
        assertTrue(out.contains(BLOCKED) && out.contains("dinheiro e o do DK Peldetec"), out);
        assertFalse(out.contains("Unknown command"), out);

        // A world outside the plug-in's worlds: the command goes on (here: nobody knows it).
        plugin.togglePluginWorld("world");
        server.run("world lobby");
        server.run("tp Ana 0 64 0 lobby");
        out = server.run("Ana /money");
        assertTrue(out.contains("Unknown command") && !out.contains(BLOCKED), out);

        // Money shared between worlds: nothing is blocked in the plug-in's world either.
        server.run("tp Ana 0 64 0 world");
        plugin.setPeldetecMoneySharedBetweenWorlds(true);
        // Bob is not online; only whether the command is blocked matters here.
        out = server.run("Ana /pay Bob 10");
        assertTrue(out.contains("Unknown command") && !out.contains(BLOCKED), out);
    }
}
