/*
 * Keeps player money for the plugin and formats amounts for chat. Each operation goes either to
 * the Vault economy provider or to the internal PlayerData balance. Vault-write mode needs a
 * provider found at construction, the use-vault setting, money shared between worlds, and a plugin
 * that is enabled and not shutting down. Outside that mode, reads may still take the larger of the
 * internal and Vault balances when accept-vault-balance is set. A failing Vault call falls back to
 * the internal balance and logs at most one warning until reloadSettings. Purchases and rebirths
 * check funds, charge through removeMoney, then change PlayerData and base state and save.
 */
package com.peldetec.economy;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.player.PlayerData;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyManager {

    private final StealPeldetecPlugin plugin;
    /**
     * Set only in setupVault at construction. It stays null when Vault or its economy registration
     * is absent, and that turns off every Vault path below.
     */
    private Economy vaultEconomy = null;
    /**
     * Stays false unless a provider was found at construction or reloadSettings reads the setting
     * again.
     */
    private boolean useVault = false;
    /**
     * Lets logVaultWarning report only the first failure until reloadSettings clears it.
     */
    private boolean vaultWarningLogged = false;

    public EconomyManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        // The provider is looked up only here, so a provider registered later is never picked up,
        // even by reloadSettings.
        setupVault();
    }

    /**
     * Rereads only the use-vault flag and re-arms the warning; it does not look up the Vault
     * provider again.
     */
    public void reloadSettings() {
        useVault = plugin.getConfig().getBoolean("economy.use-vault", false);
        vaultWarningLogged = false;
    }

    private void setupVault() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> rsp = plugin.getServer()
                .getServicesManager().getRegistration(Economy.class);
            if (rsp != null) {
                vaultEconomy = rsp.getProvider();
                useVault = plugin.getConfig().getBoolean("economy.use-vault", false);
                if (isPeldetecMoneyIsolated()) {
                    plugin.getLogger().info("Vault detectado. Economia interna isolada ativa; dinheiro do Peldetec nao sera enviado ao Vault.");
                } else if (useVault) {
                    plugin.getLogger().info("Vault detectado! Usando economia do Vault.");
                } else if (plugin.getConfig().getBoolean("economy.accept-vault-balance", false)) {
                    plugin.getLogger().info("Vault detectado. Economia interna ativa, mas saldos do Vault tambem serao aceitos.");
                } else {
                    plugin.getLogger().info("Vault detectado. Economia interna ativa e separada do Vault.");
                }
            }
        } else {
            plugin.getLogger().info("Vault não encontrado. Usando economia interna.");
        }
    }

    // ===== Money Operations =====

    public boolean canAfford(Player player, long amount) {
        // In Vault-write mode only the Vault balance counts. Otherwise one balance alone must
        // cover the amount, and the two are never added: internal 300 and Vault 500 fail an amount
        // of 700.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (shouldWriteVault(player)) {
            return getVaultBalanceExact(player) >= amount;
        }
        return data.getMoney() >= amount || getVaultBalanceExact(player) >= amount;
    }

    public long getBalance(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // The cast truncates the Vault balance. Outside write mode the larger balance wins:
        // internal 300 and Vault 450.75 return 450.
        if (shouldWriteVault(player)) {
            return (long) getVaultBalanceExact(player);
        }
        return (long) Math.max(data.getMoney(), getVaultBalanceExact(player));
    }

    public double getDisplayBalance(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        if (shouldWriteVault(player)) {
            return getVaultBalanceExact(player);
        }
        // Adds the fractional income remainder, so money 12 with a remainder of 0.4 shows as 12.4
        // before it is compared with Vault.
        double internalBalance = data.getMoney() + data.getIncomeRemainder();
        return Math.max(internalBalance, getVaultBalanceExact(player));
    }

    public void addMoney(Player player, long amount) {
        // When the Vault deposit throws, the amount is credited internally instead, so the money
        // still lands somewhere.
        if (shouldWriteVault(player)) {
            try {
                vaultEconomy.depositPlayer(player, amount);
            } catch (RuntimeException e) {
                logVaultWarning(e);
                plugin.getPlayerDataManager().getPlayerData(player).addMoney(amount);
            }
        } else {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            data.addMoney(amount);
        }
        refreshMoneyBar(player);
    }

    public void addMoney(UUID playerId, long amount) {
        // Null ids and non-positive amounts are ignored. Online players go through the Player
        // overload, so their money bar refreshes. Offline players get a Vault deposit in write
        // mode, or the id-loaded PlayerData otherwise or when Vault throws.
        if (playerId == null || amount <= 0) return;
        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            addMoney(onlinePlayer, amount);
            return;
        }

        if (shouldWriteVaultOffline()) {
            try {
                vaultEconomy.depositPlayer(Bukkit.getOfflinePlayer(playerId), amount);
                return;
            } catch (RuntimeException e) {
                logVaultWarning(e);
            }
        }

        plugin.getPlayerDataManager().getPlayerData(playerId).addMoney(amount);
    }

    public long refundPeldetec(UUID playerId, Peldetec peldetec) {
        if (peldetec == null) return 0;
        // Returns the amount actually credited, or 0 when there is nothing to refund.
        long refund = peldetec.getRefundPrice();
        if (refund <= 0) return 0;
        addMoney(playerId, refund);
        return refund;
    }

    public long refundBrainrots(UUID playerId, Collection<Peldetec> brainrots) {
        // Sums refund prices while skipping nulls and counting negatives as 0, then credits once.
        // Refunds of 100, -20 and 50 give 150.
        if (brainrots == null || brainrots.isEmpty()) return 0;
        long total = 0;
        for (Peldetec peldetec : brainrots) {
            if (peldetec == null) continue;
            total += Math.max(0, peldetec.getRefundPrice());
        }
        if (total > 0) addMoney(playerId, total);
        return total;
    }

    public void removeMoney(Player player, long amount) {
        // Vault is only charged when its balance covers the full amount, in Vault-write mode or
        // when the internal balance alone does not (an accepted Vault balance paid). Otherwise, or
        // if the Vault call throws, the internal PlayerData balance is charged instead.
        if ((shouldWriteVault(player) || plugin.getPlayerDataManager().getPlayerData(player).getMoney() < amount)
                && getVaultBalanceExact(player) >= amount) {
            try {
                vaultEconomy.withdrawPlayer(player, amount);
            } catch (RuntimeException e) {
                logVaultWarning(e);
                plugin.getPlayerDataManager().getPlayerData(player).removeMoney(amount);
            }
        } else {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            data.removeMoney(amount);
        }
        // Runs on both the Vault and the internal path, so the bar shows the charge.
        refreshMoneyBar(player);
    }

    public void setMoney(Player player, long amount) {
        // Vault has no set call, so the balance moves by the difference. A current 250 and a
        // target 100 withdraw 150, and equal values do nothing. If Vault throws, the internal
        // balance is set instead.
        if (shouldWriteVault(player)) {
            try {
                double current = vaultEconomy.getBalance(player);
                if (current > amount) {
                    vaultEconomy.withdrawPlayer(player, current - amount);
                } else if (current < amount) {
                    vaultEconomy.depositPlayer(player, amount - current);
                }
            } catch (RuntimeException e) {
                logVaultWarning(e);
                plugin.getPlayerDataManager().getPlayerData(player).setMoney(amount);
            }
        } else {
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
            data.setMoney(amount);
        }
        refreshMoneyBar(player);
    }

    public void resetMoney(UUID playerId) {
        // The internal money and income remainder are always zeroed first. Vault is only drained
        // in write mode. refreshMoneyBar accepts the null returned for an offline player.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(playerId);
        data.setMoney(0);
        data.setIncomeRemainder(0);

        if (!shouldWriteVaultOffline()) {
            refreshMoneyBar(Bukkit.getPlayer(playerId));
            return;
        }

        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
            double current = vaultEconomy.getBalance(player);
            // Brings the Vault balance to exactly zero: a balance of -40 gets a deposit of 40.
            if (current > 0) {
                vaultEconomy.withdrawPlayer(player, current);
            } else if (current < 0) {
                vaultEconomy.depositPlayer(player, -current);
            }
        } catch (RuntimeException e) {
            logVaultWarning(e);
        }

        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null) {
            refreshMoneyBar(onlinePlayer);
        }
    }

    // ===== Purchase =====

    public boolean purchasePeldetec(Player player, PeldetecType type) {
        // Checks world, enabled state, funds and base capacity before any money moves. The charge
        // happens before delivery, and a delivery that cannot start returns the price and skips
        // the save.
        if (!plugin.isPluginWorld(player)) {
            plugin.sendDisabledWorldMessage(player);
            return false;
        }

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);

        if (!type.isEnabled() || !type.getRarity().isEnabled()) {
            player.sendMessage(LanguageManager.translateCurrent("§cEsse Peldetec esta desativado."));
            return false;
        }

        long price = type.getPrice();

        if (!canAfford(player, price)) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê não tem dinheiro suficiente! Necessário: $" + formatMoney(price)));
            return false;
        }

        if (!plugin.getBaseManager().canReceivePeldetec(player.getUniqueId())) {
            player.sendMessage(LanguageManager.translateCurrent("§cSua base está cheia! Slots: " +
                data.getPlacedBrainrots().size() + "/" + data.getBaseSlots()));
            return false;
        }

        removeMoney(player, price);

        // Create peldetec and start its delivery; refund if delivery cannot start
        Peldetec peldetec = new Peldetec(type);
        peldetec.setPurchasePrice(price);
        if (!plugin.getBaseManager().startPeldetecDelivery(player, peldetec, player.getLocation())) {
            addMoney(player, price);
            return false;
        }
        plugin.getDataManager().savePlayerData(player.getUniqueId());

        player.sendMessage(LanguageManager.translateCurrent("§aVocê comprou " + peldetec.getDisplayName() + " por $" + formatMoney(price) + "!"));
        player.sendMessage(LanguageManager.translateCurrent("§eRenda: $" + formatIncome(peldetec.getIncomePerSecond()) + "/s"));

        return true;
    }

    // ===== Rebirth =====

    public boolean canRebirth(Player player) {
        // Uses getBalance, so outside write mode an accepted Vault balance can qualify a rebirth
        // on its own.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        int nextRebirth = data.getRebirths() + 1;
        long required = getRebirthRequirement(nextRebirth);
        return getBalance(player) >= required;
    }

    public long getRebirthRequirement(int rebirthLevel) {
        // With no configured key the requirement is one million per level, so level 3 needs
        // 3,000,000.
        return plugin.getConfig().getLong("rebirth.requirements." + rebirthLevel,
            1000000L * rebirthLevel);
    }

    public void performRebirth(Player player) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        int nextRebirth = data.getRebirths() + 1;
        // Computed before the check so the failure message can show the amount.
        long required = getRebirthRequirement(nextRebirth);
        if (!canRebirth(player)) {
            player.sendMessage(LanguageManager.translateCurrent("§cVocê precisa de $" + formatMoney(required) + " para fazer rebirth!"));
            return;
        }

        // Reset progress. A rebirth that qualified on an accepted Vault balance alone takes the
        // requirement from Vault, as setMoney resets only the internal balance outside Vault-write
        // mode.
        if (!shouldWriteVault(player) && data.getMoney() < required) removeMoney(player, required);
        setMoney(player, 0);
        data.clearPlacedBrainrots();

        // Increment rebirth
        data.incrementRebirths();
        double multiplierBonus = plugin.getConfig().getDouble("rebirth.multiplier-bonus", 0.1);
        // The multiplier is rebuilt from the new rebirth count instead of stacked. With the
        // default 0.1, the third rebirth gives 1.3.
        data.setRebirthMultiplier(1.0 + data.getRebirths() * multiplierBonus);

        // Add slot rewards
        if (nextRebirth == 2) {
            int slotsToAdd = plugin.getConfig().getInt("rebirth.slot-rewards.2", 8);
            data.addBaseSlots(slotsToAdd);
            player.sendMessage(LanguageManager.translateCurrent("§a+" + slotsToAdd + " slots de base!"));
        } else if (nextRebirth == 10) {
            int slotsToAdd = plugin.getConfig().getInt("rebirth.slot-rewards.10", 7);
            data.addBaseSlots(slotsToAdd);
            player.sendMessage(LanguageManager.translateCurrent("§a+" + slotsToAdd + " slots de base!"));
        }
        plugin.getBaseManager().spawnPlayerBrainrots(player.getUniqueId());
        plugin.getDataManager().savePlayerData(player.getUniqueId());

        player.sendMessage(LanguageManager.translateCurrent("§6§l✦ REBIRTH " + data.getRebirths() + " ✦"));
        player.sendMessage(LanguageManager.translateCurrent("§eMultiplicador: §ax" + String.format("%.1f", data.getRebirthMultiplier())));
        player.sendMessage(LanguageManager.translateCurrent("§eTempo de lock: §a" + data.getLockDuration() + "s"));
        player.sendMessage(LanguageManager.translateCurrent("§eSlots totais: §a" + data.getBaseSlots()));
    }

    /**
     * Reports Vault-write mode, not merely that a provider exists.
     */
    public boolean isUsingVault() { return shouldWriteVaultOffline(); }
    /**
     * Ignores the economy settings; it needs only a provider and a plugin that is enabled and not
     * shutting down.
     */
    public boolean isVaultAvailable() { return vaultEconomy != null && canReadVaultNow(); }

    private double getVaultBalanceExact(Player player) {
        // Every case that turns Vault off reads as a balance of 0, as does a failing call: no
        // provider, shutdown, isolated money, a null player, or neither use-vault nor
        // accept-vault-balance. Callers therefore treat Vault as empty rather than handling
        // errors.
        if (vaultEconomy == null) return 0;
        if (!canReadVaultNow()) return 0;
        if (isPeldetecMoneyIsolated() || player == null) return 0;
        if (!useVault && !plugin.getConfig().getBoolean("economy.accept-vault-balance", false)) return 0;
        try {
            return vaultEconomy.getBalance(player);
        } catch (RuntimeException e) {
            logVaultWarning(e);
            return 0;
        }
    }

    private boolean shouldWriteVault(Player player) {
        // A null player never writes to Vault, even when offline write mode is active.
        return shouldWriteVaultOffline() && player != null;
    }

    private boolean shouldWriteVaultOffline() {
        if (!canReadVaultNow()) return false;
        // Isolated money overrides use-vault, so Vault is never written while money is separate
        // per world.
        return vaultEconomy != null && useVault && !isPeldetecMoneyIsolated();
    }

    private boolean isPeldetecMoneyIsolated() {
        return !plugin.isPeldetecMoneySharedBetweenWorlds();
    }

    private boolean canReadVaultNow() {
        return !plugin.isShuttingDown() && plugin.isEnabled();
    }

    private void logVaultWarning(RuntimeException e) {
        // The flag stays set until reloadSettings, so repeated failures log once.
        if (vaultWarningLogged) return;
        vaultWarningLogged = true;
        plugin.getLogger().warning(
            "Vault/Essentials indisponivel agora; usando saldo interno ate a economia voltar. Detalhe: "
                + e.getMessage());
    }

    private void refreshMoneyBar(Player player) {
        // Offline or null players are skipped, so callers can pass whatever Bukkit.getPlayer
        // returned.
        if (player != null && player.isOnline()) {
            plugin.getPlayerDataManager().showMoneyBar(player);
        }
    }

    // ===== Money Formatting =====

    public static String formatMoney(long amount) {
        // Widens to double so both overloads share the same thresholds and rounding.
        return formatMoney((double) amount);
    }

    public static String formatMoney(double amount) {
        // Picks the largest suffix whose threshold is reached. 1,234,567 scales to 1.234567 and
        // prints "1.23M". Values below 1000, negatives included, print with up to two decimals, so
        // 45.50 gives "45.5".
        if (amount >= 1e12) {
            return compact(amount / 1e12, "T");
        } else if (amount >= 1e9) {
            return compact(amount / 1e9, "B");
        } else if (amount >= 1e6) {
            return compact(amount / 1e6, "M");
        } else if (amount >= 1000) {
            return compact(amount / 1000.0, "K");
        }
        return moneyNumber(amount);
    }

    public static String formatMoneyWithCents(double amount) {
        // Negatives become 0 and two decimals are always kept, so 3.1 prints "3.10".
        return String.format(Locale.US, "%.2f", Math.max(0, amount));
    }

    public static String formatIncome(double income) {
        // Same thresholds as formatMoney, but small values keep three decimals, so 0.125 prints
        // "0.125" instead of being rounded to cents.
        if (income >= 1e12) {
            return compact(income / 1e12, "T");
        } else if (income >= 1e9) {
            return compact(income / 1e9, "B");
        } else if (income >= 1e6) {
            return compact(income / 1e6, "M");
        } else if (income >= 1000) {
            return compact(income / 1000.0, "K");
        }
        return smallNumber(income);
    }

    private static String moneyNumber(double amount) {
        return trimZeros(String.format(Locale.US, "%.2f", amount));
    }

    private static String smallNumber(double amount) {
        return trimZeros(String.format(Locale.US, "%.3f", amount));
    }

    private static String compact(double amount, String suffix) {
        // Precision drops as the scaled value grows: two decimals below 10, one below 100, none
        // above. 12.345 gives "12.3" and 250.6 gives "251".
        if (amount >= 100) {
            return String.format(Locale.US, "%.0f%s", amount, suffix);
        } else if (amount >= 10) {
            return trimZeros(String.format(Locale.US, "%.1f", amount)) + suffix;
        }
        return trimZeros(String.format(Locale.US, "%.2f", amount)) + suffix;
    }

    private static String trimZeros(String value) {
        // Zeros are stripped only when a decimal point exists, so "100" keeps its zeros while
        // "2.50" becomes "2.5".
        while (value.contains(".") && value.endsWith("0")) {
            value = value.substring(0, value.length() - 1);
        }
        // Drops a dangling point, so "3.00" ends as "3".
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    @Deprecated
    public static String formatMoneyOld(long amount) {
        // Always shows two decimals before the suffix, so 1500 gives "1.50K". It uses the default
        // locale, so the decimal separator can differ from the other formatters.
        if (amount >= 1_000_000_000_000L) {
            return String.format("%.2fT", amount / 1_000_000_000_000.0);
        } else if (amount >= 1_000_000_000) {
            return String.format("%.2fB", amount / 1_000_000_000.0);
        } else if (amount >= 1_000_000) {
            return String.format("%.2fM", amount / 1_000_000.0);
        } else if (amount >= 1000) {
            return String.format("%.2fK", amount / 1000.0);
        }
        return String.valueOf(amount);
    }
}
