/*
 * Stores the per-type and per-rarity settings in brainrots.yml in the plugin's data folder. Every
 * load or reload fills in missing keys from enum defaults and writes the file back. Getters read
 * the file values; income, price and spawn chance are also scaled by multipliers from the main
 * plugin config and clamped at zero. Admin editing takes two steps: a waitFor call stores a
 * pending edit under the player's UUID and closes their inventory. The next chat line passed to
 * handleChatInput is then parsed, validated and saved, and the matching edit menu is reopened.
 */
package com.peldetec.config;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;
import com.peldetec.util.TextStyles;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PeldetecConfigManager {
    private final StealPeldetecPlugin plugin;
    private final File file;
    private YamlConfiguration config;
    /**
     * Holds at most one pending edit per player, because a later waitFor call replaces the earlier
     * one. The entry lives only in memory, and handleChatInput removes it on the player's first
     * message, whether that message is valid or not.
     */
    private final Map<UUID, PendingEdit> pendingEdits = new HashMap<>();

    public PeldetecConfigManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "brainrots.yml");
        load();
    }

    public void load() {
        // The folder must exist before save can write the file. When the file is absent,
        // loadConfiguration gives an empty configuration, which ensureDefaults then fills
        // completely.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        this.config = YamlConfiguration.loadConfiguration(file);
        ensureDefaults();
        // Saving right after filling defaults writes every rarity and type key to disk, so the
        // file shows all editable settings even on first start.
        save();
    }

    public void reload() {
        // Clearing the map ends any edit in progress. After a reload, that player's next chat line
        // is no longer taken as a value.
        pendingEdits.clear();
        this.config = YamlConfiguration.loadConfiguration(file);
        ensureDefaults();
        save();
    }

    private void ensureDefaults() {
        for (Rarity rarity : Rarity.values()) {
            String key = rarity.name();
            String spawnRateKey = rarity.name().toLowerCase(Locale.ROOT).replace('_', '-');
            setDefault("rarities." + key + ".display-name", rarity.getDefaultDisplayName());
            setDefault("rarities." + key + ".color", rarity.getDefaultColor().name());
            // The first time a rarity is written, its spawn-chance seed comes from the main
            // config's spawn-rates section, keyed like "peldetec-god" for PELDETEC_GOD. After
            // that, the brainrots.yml value wins and the main config is no longer consulted for
            // it.
            setDefault("rarities." + key + ".spawn-chance", plugin.getConfig().getDouble("spawn-rates." + spawnRateKey, rarity.getDefaultSpawnChance()));
            // OG starts disabled, and every other rarity starts enabled. Like all defaults, this
            // only applies when the key is absent.
            setDefault("rarities." + key + ".enabled", rarity != Rarity.OG);
        }

        for (PeldetecType type : PeldetecType.values()) {
            String key = type.name();
            ensurePeldetecDisplayNameDefault(type);
            setDefault("brainrots." + key + ".rarity", type.getDefaultRarity().name());
            setDefault("brainrots." + key + ".base-income", type.getDefaultBaseIncome());
            setDefault("brainrots." + key + ".price", type.getDefaultPrice());
            setDefault("brainrots." + key + ".enabled", true);
        }
    }

    // Missing or outdated display names are replaced with the current default.
    private void ensurePeldetecDisplayNameDefault(PeldetecType type) {
        String path = "brainrots." + type.name() + ".display-name";
        if (!config.contains(path)) {
            config.set(path, type.getDefaultDisplayName());
            return;
        }

        String current = config.getString(path);
        // A display name that is present but matches one of the type's older default names is
        // overwritten. Any other custom name is kept.
        if (isLegacyPeldetecName(current, type)) {
            config.set(path, type.getDefaultDisplayName());
        }
    }

    private boolean isLegacyPeldetecName(String value, PeldetecType type) {
        // A null value counts as outdated, so it is replaced with the default.
        if (value == null) return true;
        // The & codes are translated before stripColor, so "&6Name" and "§6Name" both compare as
        // "Name". The comparison is exact and case-sensitive.
        String plain = ChatColor.stripColor(color(value));
        return plain != null && (plain.equals(type.getLegacyDisplayName())
                || plain.equals(type.getPreviousUnicodeDisplayName())
                || plain.equals(type.getPreviousStyledUnicodeDisplayName()));
    }

    private void setDefault(String path, Object value) {
        // Existing values are never overwritten, even when they are invalid. Invalid values are
        // handled when they are read, through the getters' fallbacks.
        if (!config.contains(path)) config.set(path, value);
    }

    public void save() {
        // A failed write is only logged. The in-memory configuration keeps the changes, so getters
        // still return the new values until a reload rereads the file.
        try { config.save(file); } catch (IOException e) {
            plugin.getLogger().severe("Nao foi possivel salvar brainrots.yml");
            e.printStackTrace();
        }
    }

    public String getPeldetecDisplayName(PeldetecType type) {
        // The stored name has its & codes translated first and is then passed through the
        // small-caps conversion. A missing key falls back to the type's default name.
        return TextStyles.toSmallCaps(color(config.getString("brainrots." + type.name() + ".display-name", type.getDefaultDisplayName())));
    }

    public Rarity getPeldetecRarity(PeldetecType type) {
        String value = config.getString("brainrots." + type.name() + ".rarity", type.getDefaultRarity().name());
        // A stored value that names no rarity falls back to the type's default rarity instead of
        // failing.
        return parseRarity(value, type.getDefaultRarity());
    }

    public double getPeldetecBaseIncome(PeldetecType type) {
        double income = config.getDouble("brainrots." + type.name() + ".base-income", type.getDefaultBaseIncome());
        double multiplier = plugin.getConfig().getDouble("balance.peldetec-income-multiplier", 0.35D);
        // Example: base-income 100 with the default multiplier 0.35 gives 35.0. A negative
        // product, such as one from a negative multiplier, is clamped to 0.
        return Math.max(0.0D, income * multiplier);
    }

    public long getPeldetecPrice(PeldetecType type) {
        long price = config.getLong("brainrots." + type.name() + ".price", type.getDefaultPrice());
        double multiplier = plugin.getConfig().getDouble("balance.peldetec-price-multiplier", 6.0D);
        // Example: price 1000 × 6.0 gives 6000. Fractional products are rounded to the nearest
        // whole number with Math.round, and negative results become 0.
        return Math.max(0L, Math.round(price * multiplier));
    }

    public boolean isPeldetecEnabled(PeldetecType type) {
        return config.getBoolean("brainrots." + type.name() + ".enabled", true);
    }

    public String getRarityDisplayName(Rarity rarity) {
        return color(config.getString("rarities." + rarity.name() + ".display-name", rarity.getDefaultDisplayName()));
    }

    public ChatColor getRarityColor(Rarity rarity) {
        String value = config.getString("rarities." + rarity.name() + ".color", rarity.getDefaultColor().name());
        return parseColor(value, rarity.getDefaultColor());
    }

    public double getRaritySpawnChance(Rarity rarity) {
        // The main config's multiplier key is the lowercase hyphenated rarity name. Example:
        // COMMON with chance 50 and the default multiplier 1.35 gives 67.5.
        double chance = config.getDouble("rarities." + rarity.name() + ".spawn-chance", rarity.getDefaultSpawnChance());
        String key = rarity.name().toLowerCase(Locale.ROOT).replace('_', '-');
        double multiplier = plugin.getConfig().getDouble("balance.rarity-spawn-multipliers." + key, defaultSpawnMultiplier(rarity));
        return Math.max(0.0D, chance * multiplier);
    }

    private double defaultSpawnMultiplier(Rarity rarity) {
        // These defaults apply only when the main config has no multiplier for the rarity. OG's
        // default of 0 makes its chance 0 unless a multiplier is set there.
        return switch (rarity) {
            case COMMON -> 1.35D;
            case RARE -> 0.75D;
            case EPIC -> 0.45D;
            case LEGENDARY -> 0.25D;
            case MYTHIC -> 0.12D;
            case PELDETEC_GOD -> 0.04D;
            case SECRET -> 0.01D;
            case OG -> 0.0D;
        };
    }

    public boolean isRarityEnabled(Rarity rarity) {
        // An absent key reads as enabled. ensureDefaults still writes OG as false, so OG is only
        // enabled when the file says so.
        return config.getBoolean("rarities." + rarity.name() + ".enabled", true);
    }

    public void togglePeldetecEnabled(PeldetecType type) {
        // The current value is read, inverted and saved at once. Toggling twice restores the
        // original state.
        config.set("brainrots." + type.name() + ".enabled", !isPeldetecEnabled(type));
        save();
    }

    public void toggleRarityEnabled(Rarity rarity) {
        config.set("rarities." + rarity.name() + ".enabled", !isRarityEnabled(rarity));
        save();
    }

    public void waitForPeldetecEdit(Player player, PeldetecType type, String field) {
        // The field name is not checked here. An unknown field is rejected only when the player's
        // answer arrives, in applyPeldetecEdit.
        pendingEdits.put(player.getUniqueId(), new PendingEdit(EditTarget.PELDETEC, type.name(), field));
        prompt(player, "Peldetec " + type.name(), field);
    }

    public void waitForRarityEdit(Player player, Rarity rarity, String field) {
        pendingEdits.put(player.getUniqueId(), new PendingEdit(EditTarget.RARITY, rarity.name(), field));
        prompt(player, "Raridade " + rarity.name(), field);
    }

    private void prompt(Player player, String target, String field) {
        // The inventory is closed so the player can type the value in chat.
        player.closeInventory();
        player.sendMessage(LanguageManager.translateCurrent("§eDigite no chat o novo valor para §f" + target + " §7(" + field + ")§e."));
        player.sendMessage(LanguageManager.translateCurrent("§7Use §ccancelar §7para sair sem alterar."));
    }

    public boolean hasPendingEdit(UUID playerId) { return pendingEdits.containsKey(playerId); }

    public void handleChatInput(Player player, String message) {
        // Removing the entry before validation means any message ends the edit. After a parse
        // error, the player has to start the edit again from the menu.
        PendingEdit edit = pendingEdits.remove(player.getUniqueId());
        if (edit == null) return;

        // Both the Portuguese and the English cancel word are accepted, ignoring case.
        if (message.equalsIgnoreCase("cancelar") || message.equalsIgnoreCase("cancel")) {
            player.sendMessage(LanguageManager.translateCurrent("§cEdicao cancelada."));
            reopen(player, edit);
            return;
        }

        boolean saved = edit.target == EditTarget.PELDETEC
                ? applyPeldetecEdit(player, edit, message)
                : applyRarityEdit(player, edit, message);

        // The file is written only on success. On failure the apply method has already told the
        // player why, and the menu is reopened either way.
        if (saved) {
            save();
            player.sendMessage(LanguageManager.translateCurrent("§aConfiguracao salva em §fplugins/" + plugin.getName() + "/brainrots.yml§a."));
        }
        reopen(player, edit);
    }

    private boolean applyPeldetecEdit(Player player, PendingEdit edit, String value) {
        PeldetecType type;
        // The stored id is an enum name. If no constant has that name, valueOf throws and the edit
        // is refused.
        try { type = PeldetecType.valueOf(edit.id); } catch (IllegalArgumentException e) {
            player.sendMessage(LanguageManager.translateCurrent("§cTipo de Peldetec invalido."));
            return false;
        }

        String path = "brainrots." + type.name() + "." + edit.field;
        switch (edit.field) {
            // Display names are stored exactly as typed, including & codes. Colour translation
            // happens only when the name is read.
            case "display-name" -> config.set(path, value);
            case "base-income" -> {
                Double parsed = parseDouble(player, value, "renda");
                if (parsed == null) return false;
                config.set(path, parsed);
            }
            case "price" -> {
                Long parsed = parseLong(player, value, "preco");
                if (parsed == null) return false;
                config.set(path, parsed);
            }
            case "rarity" -> {
                // A null fallback lets invalid input come back as null, so it can be reported
                // instead of silently replaced.
                Rarity rarity = parseRarity(value, null);
                if (rarity == null) {
                    player.sendMessage(LanguageManager.translateCurrent("§cRaridade invalida. Use COMMON, RARE, EPIC, LEGENDARY, MYTHIC, PELDETEC_GOD, SECRET ou OG."));
                    return false;
                }
                config.set(path, rarity.name());
            }
            default -> {
                player.sendMessage(LanguageManager.translateCurrent("§cCampo invalido."));
                return false;
            }
        }
        return true;
    }

    private boolean applyRarityEdit(Player player, PendingEdit edit, String value) {
        Rarity rarity;
        try { rarity = Rarity.valueOf(edit.id); } catch (IllegalArgumentException e) {
            player.sendMessage(LanguageManager.translateCurrent("§cRaridade invalida."));
            return false;
        }

        String path = "rarities." + rarity.name() + "." + edit.field;
        switch (edit.field) {
            case "display-name" -> config.set(path, value);
            case "color" -> {
                ChatColor color = parseColor(value, null);
                // isColor excludes formatting entries such as BOLD or RESET, so only real colours
                // can be stored.
                if (color == null || !color.isColor()) {
                    player.sendMessage(LanguageManager.translateCurrent("§cCor invalida. Exemplo: GRAY, BLUE, DARK_PURPLE, GOLD, RED, AQUA."));
                    return false;
                }
                config.set(path, color.name());
            }
            case "spawn-chance" -> {
                Double parsed = parseDouble(player, value, "chance");
                if (parsed == null) return false;
                config.set(path, parsed);
            }
            default -> {
                player.sendMessage(LanguageManager.translateCurrent("§cCampo invalido."));
                return false;
            }
        }
        return true;
    }

    private Double parseDouble(Player player, String value, String label) {
        try {
            // A comma is treated as a decimal separator, so "2,5" becomes 2.5. A value with both
            // separators, such as "1.500,5", fails to parse and is reported.
            double parsed = Double.parseDouble(value.replace(',', '.'));
            if (parsed < 0) {
                player.sendMessage(LanguageManager.translateCurrent("§cO valor de " + label + " nao pode ser negativo."));
                return null;
            }
            return parsed;
        } catch (NumberFormatException e) {
            player.sendMessage(LanguageManager.translateCurrent("§cDigite um numero valido para " + label + "."));
            return null;
        }
    }

    private Long parseLong(Player player, String value, String label) {
        try {
            // Dots and commas are stripped as thousands separators, so "1.500" and "1,500" both
            // give 1500. A decimal such as "2.5" groups no thousands and is rejected.
            long parsed = Long.parseLong(value.matches("-?\\d{1,3}([.,]\\d{3})+") ? value.replaceAll("[.,]", "") : value);
            // The sign is kept through separator stripping, so "-1.500" becomes -1500 and is
            // rejected here as negative.
            if (parsed < 0) {
                player.sendMessage(LanguageManager.translateCurrent("§cO valor de " + label + " nao pode ser negativo."));
                return null;
            }
            return parsed;
        } catch (NumberFormatException e) {
            player.sendMessage(LanguageManager.translateCurrent("§cDigite um numero inteiro valido para " + label + "."));
            return null;
        }
    }

    private Rarity parseRarity(String value, Rarity fallback) {
        if (value == null) return fallback;
        // Input is trimmed, uppercased and has hyphens and spaces turned into underscores, so
        // "peldetec god" and "peldetec-god" both resolve to PELDETEC_GOD.
        try { return Rarity.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_')); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    private ChatColor parseColor(String value, ChatColor fallback) {
        if (value == null) return fallback;
        // Colour names are normalised the same way as rarities, so "dark purple" and "dark-purple"
        // both give DARK_PURPLE.
        try { return ChatColor.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_')); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * A null value becomes an empty string, so callers never pass null to the colour-code
     * translation.
     */
    private String color(String value) { return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value); }

    private void reopen(Player player, PendingEdit edit) {
        if (edit.target == EditTarget.PELDETEC) {
            // If the stored id no longer names a type, the general config menu opens instead of
            // the type's edit menu.
            try { plugin.getAdminSetupGUI().openPeldetecEditMenu(player, PeldetecType.valueOf(edit.id)); }
            catch (IllegalArgumentException ignored) { plugin.getAdminSetupGUI().openPeldetecConfigMenu(player); }
        } else {
            try { plugin.getAdminSetupGUI().openRarityEditMenu(player, Rarity.valueOf(edit.id)); }
            catch (IllegalArgumentException ignored) { plugin.getAdminSetupGUI().openPeldetecConfigMenu(player); }
        }
    }

    private enum EditTarget { PELDETEC, RARITY }
    /**
     * The id is the enum constant's name and field is the YAML key under it, such as "price" or
     * "color". The two are joined to build the path that gets written.
     */
    private record PendingEdit(EditTarget target, String id, String field) {}
}
