/*
 * /lockbase is still registered, but it only answers that it is disabled and points the player to
 * the base's own lever.
 */
package com.peldetec.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import org.junit.jupiter.api.Test;

class LockBaseCommandTest extends PluginTestBase {
    @Test
    void lockbaseIsRegisteredAndPointsToTheLever() {
        start(false);
        server.run("join Ana");
        String out = server.run("Ana /lockbase");
        assertTrue(out.contains("O comando /lockbase foi desativado.")
                && out.contains("use a alavanca configurada na própria base"), out);
    }
}
