/*
 * Exercises the licence code in three ways. The free build is started with a key. A PAID build
 * comes from an overlay and has no key. LicenseVerifier is called directly with response bodies
 * built by hand. The server tests check only the lines the server records and the tab completions
 * it returns, while the verifier test checks result codes. Each test writes its config before the
 * server starts.
 */
package com.peldetec.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.PluginTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * The licence. No key pair is made and no host is contacted: a key is configured only together
 * with a plain-http endpoint, which the manager refuses before any connection.
 */
class LicenseTest extends PluginTestBase {
    /**
     * The two-space indent nests this line under the "license:" line it is appended to.
     */
    private static final String OFFLINE_ENDPOINT = "  endpoint: http://127.0.0.1:9/licenses\n";

    @Test
    void theFreeBuildNeverCallsTheLicenceServer() throws Exception {
        writeConfig("license:\n  key: some-key\n" + OFFLINE_ENDPOINT);
        start(false);

        // Had it been called, the check would stamp "Ultima checagem" and end in ENDPOINT_ERROR.
        server.run("/roube license check");
        // The pause and the two-tick wait give a check that runs late time to leave its trace
        // before the status is read, so a call that did happen cannot slip past the assertions.
        Thread.sleep(300);
        server.run("wait 2");
        String status = server.run("/roube license");

        assertTrue(status.contains("[CONSOLE] Status: FREE"), status);
        assertTrue(status.contains("[CONSOLE] Ultima checagem: nunca"), status);
    }

    @Test
    void paidWithoutAKeyStaysBlockedAndOnlyTheLicenceCommandAnswers() throws Exception {
        // edition.properties in the overlay directory, passed as the third start argument, makes
        // the build read as PAID.
        Path overlay = Files.createDirectories(dir.resolve("paid"));
        Files.writeString(overlay.resolve("edition.properties"), "edition=PAID\n");
        server = StandinServer.start(writeConfig("license:\n" + OFFLINE_ENDPOINT), false, overlay);
        // This polls at most 50 times, 100 ms apart with one tick each, so about five seconds. It
        // does not fail on timeout; the later assertions would.
        for (int i = 0; i < 50 && !String.join("\n", server.output()).contains("Licenca MISSING_KEY"); i++) {
            Thread.sleep(100);
            server.tick(1);
        }
        server.run("join Ana");
        server.run("op Ana");
        server.run("join Bia");

        // These cover an op, the non-op Bia and the console (a line with no player name). Every
        // one must get the block notice and the MISSING_KEY status.
        for (String line : List.of("Ana /base", "Ana /rebirth confirm", "Ana /buy TOMATINI", "Ana /setup base",
                "Ana /elevador", "Ana /roube setmoney Ana 5", "Bia /leaderboard", "/leaderboard")) {
            String out = server.run(line);
            assertTrue(out.contains("] O DK Peldetec PAID esta bloqueado ate validar a licenca remota."), line + "\n" + out);
            assertTrue(out.contains("] Status: MISSING_KEY"), out);
        }
        String licence = server.run("Ana /roube license");
        assertTrue(licence.contains("[Ana] Edicao: PAID") && licence.contains("[Ana] Status: MISSING_KEY"), licence);
        assertFalse(String.join("\n", server.output()).contains("(actionbar)"));

        // After "roube ", the op Ana is offered only the two licence aliases, and Bia gets no
        // completions at all.
        assertEquals(List.of("license", "licenca"), server.tabComplete(server.player("Ana"), "roube "));
        assertEquals(List.of(), server.tabComplete(server.player("Bia"), "roube "));
    }

    @Test
    void theVerifierRefusesNonJsonMissingFieldsAndABadSignature() throws Exception {
        writeConfig("");
        start(false);
        LicenseVerifier verifier = new LicenseVerifier(RemoteLicenseManager.PUBLIC_KEY);
        String hash = RemoteLicenseManager.hashKey("some-key");
        // The payload lists one ACTIVE, never-expiring licence for this hash, plugin and any
        // server ("*"), so the signature is the only thing that can fail.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"licenses\":[{\"keyHash\":\""
                + hash + "\",\"plugin\":\"DKPeldetec\",\"status\":\"ACTIVE\",\"expiresAt\":\"never\",\"servers\":[\"*\"]}]}")
                .getBytes(StandardCharsets.UTF_8));
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[64]);

        // Non-JSON text, a signature alone and a payload alone all give INVALID_RESPONSE. The
        // shape of the body is checked before any signature.
        for (String body : List.of("not json", "{\"signature\":\"" + forged + "\"}", "{\"payload\":\"" + payload + "\"}")) {
            LicenseVerifier.VerificationResult result = verifier.verify(body, hash, "srv-1", "DKPeldetec", Instant.now());
            assertFalse(result.allowed(), body);
            assertEquals(LicenseVerifier.ResultCode.INVALID_RESPONSE, result.code(), body);
        }
        // With both fields present, verify reaches the signature check, which the made-up 64-byte
        // signature fails.
        LicenseVerifier.VerificationResult result = verifier.verify(
                "{\"payload\":\"" + payload + "\",\"signature\":\"" + forged + "\"}", hash, "srv-1", "DKPeldetec", Instant.now());
        assertFalse(result.allowed());
        assertEquals(LicenseVerifier.ResultCode.INVALID_SIGNATURE, result.code());
    }
}
