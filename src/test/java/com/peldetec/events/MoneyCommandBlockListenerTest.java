package com.peldetec.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.StealPeldetecPlugin;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

class MoneyCommandBlockListenerTest {
    private static final String BLOCKED = "Esse comando de dinheiro esta bloqueado neste mundo.";

    @TempDir
    File dataFolder;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null && !server.isStopped()) server.stop();
    }

    @Test
    void otherMoneyCommandsAreBlockedOnlyInPluginWorldsWhileMoneyIsIsolated() {
        server = StandinServer.start(dataFolder, false);
        StealPeldetecPlugin plugin = (StealPeldetecPlugin) server.plugin();
        server.run("join Ana");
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
        out = server.run("Ana /pay Bob 10");
        assertTrue(out.contains("Unknown command") && !out.contains(BLOCKED), out);
    }
}
