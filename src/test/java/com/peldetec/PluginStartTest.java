/*
 * Starts the plug-in without Vault and checks the server output for the FREE start-up line, then
 * checks that a joining player's /base reply shows their name.
 */
package com.peldetec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest extends PluginTestBase {
    @Test
    void loadsFromPluginYmlEnablesFreeAndAnswersBase() {
        start(false);
        assertTrue(String.join("\n", server.output()).contains("DK Peldetec FREE ativo"));

        server.run("join Ana");
        String answer = server.run("Ana /base");
        assertTrue(answer.contains("[Ana]"), answer);
    }
}
