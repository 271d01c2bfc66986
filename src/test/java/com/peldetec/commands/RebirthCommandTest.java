/*
 * Drives /rebirth and /rebirth confirm as players type them. The tests check chat, player data,
 * base mobs, the income hologram and the saved player file. Without Vault, the money requirement
 * is read from the player's plugin balance. With Vault, the use-vault and accept-vault-balance
 * keys change which balance is shown and how much of it the rebirth takes. baseMobs counts the
 * valid entities marked base_peldetec.
 */
package com.peldetec.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;
import com.peldetec.player.PlayerData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /rebirth [confirm] as players type it. */
class RebirthCommandTest extends PluginTestBase {
    private long baseMobs() {
        return server.getWorld("world").getEntities().stream()
                .filter(e -> e.isValid() && e.hasMetadata("base_peldetec")).count();
    }

    @Test
    void tooLittleMoneyShowsTheRequirementAndThePanelAloneChangesNothing() {
        start(false);
        server.run("join Ana");

        // Confirming with too little money only prints the requirement, $1M for rebirth 1, against
        // the current balance.
        String poor = server.run("Ana /rebirth confirm");
        assertTrue(poor.contains("[Ana] ⚠ REBIRTH 1"), poor);
        assertTrue(poor.contains("[Ana] You need: $1M") && poor.contains("[Ana] You have: $0"), poor);
        assertEquals(0, data("Ana").getRebirths());

        server.run("/roube setmoney Ana 1500000");
        // The panel without confirm shows the next rebirth but does not perform it; the "✦
        // REBIRTH" banner appears only when a rebirth succeeds.
        String panel = server.run("Ana /rebirth");
        assertTrue(panel.contains("[Ana] REBIRTH 1") && panel.contains("[Ana] Type /rebirth confirm to confirm"), panel);
        assertFalse(panel.contains("✦ REBIRTH"), panel);
        assertEquals(1_500_000, data("Ana").getMoney());

        // The console is refused.
        assertTrue(server.run("/rebirth").contains("[CONSOLE] Only players can use this command!"));
    }

    @Test
    void confirmResetsMoneyAndPeldetecsRaisesTheMultiplierAndClearsTheBase() throws Exception {
        start(false);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        // The console gives Ana one peldetec, which becomes the single base mob counted next.
        server.run("/roube give Ana TIRAMISU_PHANTOM");
        assertEquals(1, baseMobs(), server.run("entities"));
        server.run("/roube setmoney Ana 1500000");

        String out = server.run("Ana /rebirth confirm");

        // The first rebirth raises the multiplier to x1.1 and reports a 40-second lock time.
        assertTrue(out.contains("[Ana] ✦ REBIRTH 1 ✦") && out.contains("[Ana] Multiplier: x1.1"), out);
        assertTrue(out.contains("[Ana] Lock time: 40s"), out);
        PlayerData ana = data("Ana");
        assertEquals(0, ana.getMoney());
        assertEquals(1.1, ana.getRebirthMultiplier(), 1e-9);
        assertTrue(ana.getPlacedBrainrots().isEmpty() && ana.getPlacedPeldetecSlots().isEmpty());
        assertEquals(0, baseMobs(), server.run("entities"));
        // The income hologram drops to $0/s once the base is cleared.
        assertTrue(server.run("entities").contains("\"Renda: $0/s\""), server.run("entities"));

        // The player file is named after the UUID; it must hold rebirths 1 and no "brainrots" key
        // after the reset.
        Path saved = dataFolder().toPath().resolve("playerdata/" + server.player("Ana").getUniqueId() + ".yml");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(saved.toFile());
        assertEquals(1, file.getInt("rebirths"), Files.readString(saved));
        assertFalse(file.contains("brainrots"), Files.readString(saved));
    }

    /** Starts with the Vault stand-in, money shared and `vaultKey` on; Ana joins with `balance` in Vault. */
    private Player anaWithVaultBalance(String vaultKey, double balance) throws Exception {
        // The config is written before start so that it is read on startup, with shared money and
        // the chosen Vault key both on.
        writeConfig("economy:\n  share-money-between-worlds: true\n  " + vaultKey + ": true\n");
        start(true);
        server.run("join Ana");
        Player ana = server.player("Ana");
        // The balance is deposited into the Vault economy, not into the plugin's own balance.
        server.economy().depositPlayer(ana, balance);
        return ana;
    }

    @Test
    void withVaultTheCheckShowsAndResetsTheVaultBalance() throws Exception {
        Player ana = anaWithVaultBalance("use-vault", 2500);

        String poor = server.run("Ana /rebirth confirm");
        // With use-vault, the Vault balance of 2500 is the one shown, as $2.5K.
        assertTrue(poor.contains("[Ana] You have: $2.5K"), poor);

        server.economy().depositPlayer(ana, 1_000_000);
        String out = server.run("Ana /rebirth confirm");
        assertTrue(out.contains("[Ana] ✦ REBIRTH 1 ✦"), out);
        // A rebirth under use-vault empties the whole Vault balance.
        assertEquals(0.0, server.economy().getBalance(ana), 1e-9);
    }

    @Test
    void aRebirthOnAnAcceptedVaultBalanceTakesTheRequirementFromVault() throws Exception {
        Player ana = anaWithVaultBalance("accept-vault-balance", 1_200_000);

        String out = server.run("Ana /rebirth confirm");
        assertTrue(out.contains("[Ana] ✦ REBIRTH 1 ✦"), out);
        // Under accept-vault-balance, only the $1M requirement is withdrawn, so 1,200,000 leaves
        // 200,000.
        assertEquals(200_000, server.economy().getBalance(ana), 1e-9);
    }
}
