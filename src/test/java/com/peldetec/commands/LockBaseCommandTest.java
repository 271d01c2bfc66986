package com.peldetec.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

class LockBaseCommandTest {
    @TempDir
    File dataFolder;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null && !server.isStopped()) server.stop();
    }

    @Test
    void lockbaseIsRegisteredAndPointsToTheLever() {
        server = StandinServer.start(dataFolder, false);
        server.run("join Ana");
        String out = server.run("Ana /lockbase");
        assertTrue(out.contains("O comando /lockbase foi desativado.")
                && out.contains("use a alavanca configurada na própria base"), out);
    }
}
