// Stand-in for the Paper/Bukkit server API (not the real server): a plug-in's logger; each record becomes one output
// line "[LEVEL] [PluginName] message" (through standin.StandinServer.out), a thrown exception's trace goes to stderr.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import standin.StandinServer;

public class PluginLogger extends Logger {
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();
    private final String prefix;

    public PluginLogger(Plugin context) {
        // No parent logger here, unlike Bukkit, which passes records to the server logger.
        super(context.getClass().getCanonicalName(), null);
        this.prefix = "[" + context.getDescription().getName() + "] ";
        setUseParentHandlers(false);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        String line = "[" + record.getLevel().getName() + "] " + prefix + FORMATTER.formatMessage(record);
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            line += ": " + thrown;
        }
        StandinServer.out(line);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }
}
