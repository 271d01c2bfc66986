/*
 * Translates outgoing player text into the configured language using YAML language files. The
 * constructor makes itself the process-wide active instance behind the static translateCurrent
 * calls, writes a default "language" key if none is set, and loads the files. reload copies the
 * bundled en and pt-BR files into the data folder when absent, then layers the bundled copy of the
 * selected language under the on-disk copy to build an exact-match table and a list of substring
 * replacements. translate normalises encoding and '&' colour codes, returns an exact match when
 * one exists, and otherwise applies every replacement in turn.
 */
package com.peldetec.i18n;

import com.peldetec.StealPeldetecPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {

    public static final String ENGLISH = "en";
    public static final String PORTUGUESE_BRAZIL = "pt-BR";

    /**
     * Volatile so static callers see the latest instance; the last constructed instance wins, and
     * before any exists translateCurrent only fixes encoding and colours.
     */
    private static volatile LanguageManager active;

    private final StealPeldetecPlugin plugin;
    /**
     * Keys are stored already colour-translated and encoding-normalised, so they match input after
     * translate has processed it the same way.
     */
    private final Map<String, String> exactTranslations = new LinkedHashMap<>();
    private final List<Map.Entry<String, String>> replacements = new ArrayList<>();
    private String language = ENGLISH;

    public LanguageManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        active = this;

        if (!plugin.getConfig().isSet("language")) {
            plugin.getConfig().set("language", ENGLISH);
            plugin.saveConfig();
        }

        reload();
    }

    public void reload() {
        saveBundledLanguage(ENGLISH);
        saveBundledLanguage(PORTUGUESE_BRAZIL);

        language = normalizeLanguage(plugin.getConfig().getString("language", ENGLISH));
        File file = new File(plugin.getDataFolder(), "languages/" + language + ".yml");
        YamlConfiguration bundled = loadBundledConfiguration(language);
        YamlConfiguration custom = YamlConfiguration.loadConfiguration(file);

        // Custom entries are loaded after bundled ones, so a file in the data folder overrides any
        // shipped key it repeats.
        exactTranslations.clear();
        loadExactEntries(bundled.getMapList("exact"));
        loadExactEntries(custom.getMapList("exact"));

        // Merge order is auto-replace before replace, bundled before custom in each, and a later
        // entry with the same key replaces the earlier value.
        Map<String, String> mergedReplacements = new LinkedHashMap<>();
        loadReplacementEntries(mergedReplacements, bundled.getMapList("auto-replace"));
        loadReplacementEntries(mergedReplacements, custom.getMapList("auto-replace"));
        loadReplacementEntries(mergedReplacements, bundled.getMapList("replace"));
        loadReplacementEntries(mergedReplacements, custom.getMapList("replace"));

        replacements.clear();
        replacements.addAll(mergedReplacements.entrySet());
        // Longest keys come first, so a key like "ab" is replaced before "a" can break it apart;
        // List.sort is stable, so equal-length keys keep their merge order.
        replacements.sort(Comparator.<Map.Entry<String, String>>comparingInt(
                entry -> entry.getKey().length()).reversed());

        plugin.getLogger().info("Language loaded: " + language);
    }

    public boolean setLanguage(String requested, CommandSender sender) {
        String normalized = normalizeLanguage(requested);
        // Validation uses the raw request, because normalizeLanguage maps any unknown value to
        // English and could not reveal an invalid one.
        if (!isSupported(requested)) {
            sender.sendMessage(translateCurrent("&cUnsupported language. Use &een &cor &ept-BR&c."));
            return false;
        }

        // The choice is saved, plugin inventories are closed, and only then is the language
        // reloaded.
        plugin.getConfig().set("language", normalized);
        plugin.saveConfig();
        plugin.closePluginInventoriesForLanguageChange();
        reload();

        // Sent after reload, so this confirmation is translated into the new language, while the
        // error above uses the old one.
        sender.sendMessage(translateCurrent("&aLanguage changed to &f" + normalized + "&a."));
        return true;
    }

    public String getLanguage() {
        return language;
    }

    public static boolean isSupported(String value) {
        if (value == null) {
            return false;
        }

        // Input is trimmed, lower-cased and has underscores turned into hyphens, so "PT_BR" and "
        // pt-br " are both accepted.
        String lower = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return lower.equals("en") || lower.equals("english")
                || lower.equals("pt") || lower.equals("pt-br")
                || lower.equals("portugues") || lower.equals("portuguese");
    }

    public static String normalizeLanguage(String value) {
        if (value == null) {
            return ENGLISH;
        }

        // Any value that is not a recognised Portuguese spelling, including unsupported ones,
        // becomes English.
        String lower = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (lower.equals("pt") || lower.equals("pt-br")
                || lower.equals("portugues") || lower.equals("portuguese")) {
            return PORTUGUESE_BRAZIL;
        }
        return ENGLISH;
    }

    public static String translateCurrent(String message) {
        // The volatile field is read once so the null check and the call use the same instance.
        LanguageManager manager = active;
        return manager == null ? color(normalizeEncoding(message)) : manager.translate(message);
    }

    public static List<String> translateCurrent(List<String> lines) {
        if (lines == null) {
            return null;
        }

        List<String> translated = new ArrayList<>(lines.size());
        // A null element stays null, because both translation paths pass null through.
        for (String line : lines) {
            translated.add(translateCurrent(line));
        }
        return translated;
    }

    public String translate(String input) {
        if (input == null) {
            return null;
        }

        String message = color(normalizeEncoding(input));

        // An exact hit is returned as stored and skips the replacements entirely.
        String exact = exactTranslations.get(message);
        if (exact != null) {
            return exact;
        }

        // Each replacement works on the output of the previous one, so text produced by a longer
        // key can still be matched by a later, shorter key.
        for (Map.Entry<String, String> replacement : replacements) {
            message = message.replace(replacement.getKey(), replacement.getValue());
        }

        return message;
    }

    private void loadExactEntries(List<Map<?, ?>> entries) {
        for (Map<?, ?> entry : entries) {
            // Entries missing either "from" or "to" are skipped silently; only "from" is
            // encoding-normalised, while "to" just gets its colour codes translated.
            Object from = entry.get("from");
            Object to = entry.get("to");
            if (from == null || to == null) {
                continue;
            }

            exactTranslations.put(
                    color(normalizeEncoding(String.valueOf(from))),
                    color(String.valueOf(to))
            );
        }
    }

    private void loadReplacementEntries(Map<String, String> target, List<Map<?, ?>> entries) {
        for (Map<?, ?> entry : entries) {
            Object from = entry.get("from");
            Object to = entry.get("to");
            if (from == null || to == null) {
                continue;
            }

            target.put(
                    color(normalizeEncoding(String.valueOf(from))),
                    color(String.valueOf(to))
            );
        }
    }

    private YamlConfiguration loadBundledConfiguration(String code) {
        // The bundled file is read from the plugin jar as UTF-8; if it is missing or fails to
        // load, an empty configuration is used, so that layer adds nothing.
        try (InputStream input = plugin.getResource("languages/" + code + ".yml")) {
            if (input == null) {
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8)
            );
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not load bundled language " + code + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    private void saveBundledLanguage(String code) {
        File file = new File(plugin.getDataFolder(), "languages/" + code + ".yml");
        // An existing file is never overwritten, so edits in the data folder survive restarts.
        if (file.exists()) {
            return;
        }

        file.getParentFile().mkdirs();
        plugin.saveResource("languages/" + code + ".yml", false);
    }

    private static String color(String input) {
        // Turns '&' colour codes into the section-sign codes used by chat.
        return input == null ? null : ChatColor.translateAlternateColorCodes('&', input);
    }

    private static String normalizeEncoding(String input) {
        // Text without any of these three characters is returned unchanged without re-encoding.
        if (input == null
                || (!input.contains("\u00C2")
                && !input.contains("\u00C3")
                && !input.contains("\u00E2"))) {
            return input;
        }

        String result = input;
        // At most two rounds re-encode the characters as ISO-8859-1 bytes and decode them as
        // UTF-8, undoing text that was UTF-8 read as Latin-1 once or twice.
        for (int i = 0; i < 2; i++) {
            String decoded = new String(result.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // The loop stops when decoding yields U+FFFD (the bytes were not valid UTF-8), keeping
            // the last good result, or when nothing changes.
            if (decoded.indexOf('\uFFFD') >= 0 || decoded.equals(result)) {
                break;
            }
            result = decoded;
        }
        return result;
    }
}
