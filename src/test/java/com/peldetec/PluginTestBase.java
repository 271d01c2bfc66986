package com.peldetec;

import com.peldetec.player.PlayerData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** What every plug-in test shares: a temp dir holding the data folder, the server and its stop. */
public abstract class PluginTestBase {
    @TempDir
    protected Path dir;
    protected StandinServer server;
    protected StealPeldetecPlugin plugin;

    @AfterEach
    void stopServer() {
        // The server is null if a test failed before starting, and already stopped in tests that
        // stop it themselves.
        if (server != null && !server.isStopped()) server.stop();
    }

    /** The plug-in's data folder, dir/DKPeldetec. */
    protected File dataFolder() {
        // Each test gets its own temp dir, so data files are never shared between tests.
        return new File(dir.toFile(), "DKPeldetec");
    }

    /** Writes `config` as the data folder's config.yml (before a start) and returns the folder. */
    protected File writeConfig(CharSequence config) throws IOException {
        File folder = dataFolder();
        // The folder must exist before config.yml can be written into it. An existing folder
        // causes no error.
        Files.createDirectories(folder.toPath());
        Files.writeString(folder.toPath().resolve("config.yml"), config);
        return folder;
    }

    /** Starts the server on the data folder, with the Vault stand-in if `vault`; returns the plug-in. */
    protected StealPeldetecPlugin start(boolean vault) {
        server = StandinServer.start(dataFolder(), vault);
        // The cast requires the plug-in loaded by the server to be StealPeldetecPlugin.
        plugin = (StealPeldetecPlugin) server.plugin();
        return plugin;
    }

    /** start(vault), then Adm joins and is made op. */
    protected void startWithAdm(boolean vault) {
        start(vault);
        server.run("join Adm");
        server.run("op Adm");
    }

    protected PlayerData data(String name) {
        return plugin.getPlayerDataManager().getPlayerData(server.player(name).getUniqueId());
    }

    /** Title of Adm's open menu (first line of "inv Adm"). */
    protected String title() {
        // The title is empty when "inv Adm" prints nothing.
        return server.run("inv Adm").lines().findFirst().orElse("");
    }
}
