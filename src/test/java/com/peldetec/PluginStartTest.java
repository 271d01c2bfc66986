package com.peldetec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinServer;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest {
    @TempDir
    File dataFolder;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void loadsFromPluginYmlEnablesFreeAndAnswersBase() {
        server = StandinServer.start(dataFolder, false);
        assertTrue(String.join("\n", server.output()).contains("DK Peldetec FREE ativo"));

        server.run("join Ana");
        String answer = server.run("Ana /base");
        assertTrue(answer.contains("[Ana]"), answer);
    }
}
