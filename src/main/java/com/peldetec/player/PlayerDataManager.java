/*
 * Keeps the PlayerData for every player id in memory, creating it on first access, and runs two
 * repeating server tasks started in the constructor. The income task credits each online player in
 * the plugin world with whole units of money every 20 ticks, carrying the fraction in PlayerData,
 * and redraws their action bar. The balance watch task redraws the bar only when the displayed
 * balance has changed since it was last drawn, using lastDisplayBalances, which sendMoneyBar fills
 * and clearMoneyBar empties. shutdown cancels both tasks; base creation and locking read spacing
 * and cooldown from the plugin config.
 */
package com.peldetec.player;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    private final StealPeldetecPlugin plugin;
    private final Map<UUID, PlayerData> playerDataMap;
    /**
     * Last balance shown in each player's action bar, used to detect balance changes.
     */
    private final Map<UUID, Double> lastDisplayBalances;
    /**
     * -1 means no task is scheduled.
     */
    private int incomeTaskId = -1;
    private int vaultBalanceTaskId = -1;

    public PlayerDataManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.playerDataMap = new HashMap<UUID, PlayerData>();
        this.lastDisplayBalances = new HashMap<UUID, Double>();
        startIncomeTask();
        startVaultBalanceWatchTask();
    }

    
    public PlayerData getPlayerData(UUID playerId) {
        // Never returns null; an unknown id gets a new PlayerData that stays in the map.
        return playerDataMap.computeIfAbsent(playerId, id -> new PlayerData(id));
    }

    public PlayerData getPlayerData(Player player) {
        return getPlayerData(player.getUniqueId());
    }

    
    public void createBase(Player player) {
        PlayerData data = getPlayerData(player);
        // Only the first call gives a base, so calling again keeps the existing location.
        if (data.getBaseLocation() == null) {
            int spacing = plugin.getConfig().getInt("base.base-spacing", 100);
            // The index is taken after getPlayerData has already added this player, so the size is
            // at least 1. Bases go round rings of eight, one eighth of a turn apart, each ring one
            // spacing further out. Example: 9 entries with spacing 100 give x = 141, z = 141.
            int index = playerDataMap.size();
            
            double angle = 2 * Math.PI * (index % 8) / 8;
            int x = (int) (Math.cos(angle) * spacing * (index / 8 + 1));
            int z = (int) (Math.sin(angle) * spacing * (index / 8 + 1));
            
            // Every base is placed at height 100 in the player's current world and starts
            // unlocked.
            Location location = new Location(player.getWorld(), x, 100, z);
            data.setBaseLocation(location);
            data.setBaseLocked(false); 
            data.setLockEndTime(0);
        }
    }

    public void lockBase(Player player) {
        PlayerData data = getPlayerData(player);
        long now = System.currentTimeMillis();
        // Config value is in seconds, default 300. The cooldown counts from the start of the last
        // lock, because lastLockTime is set when locking.
        long cooldownMs = plugin.getConfig().getLong("base.lock-cooldown", 300) * 1000L;
        
        if (now - data.getLastLockTime() < cooldownMs) {
            // Whole seconds left, rounded down. Example: cooldown 300000 ms and 120000 ms elapsed
            // give 180.
            long remaining = (cooldownMs - (now - data.getLastLockTime())) / 1000;
            player.sendMessage(LanguageManager.translateCurrent("\u00a7cVoc\u00ea deve esperar " + remaining + " segundos para trancar novamente!"));
            return;
        }

        int duration = data.getLockDuration();
        data.setBaseLocked(true);
        // The lock lasts getLockDuration seconds from now; isBaseLocked clears it after that time.
        data.setLockEndTime(now + (duration * 1000L));
        data.setLastLockTime(now);
        player.sendMessage(LanguageManager.translateCurrent("\u00a7aBase trancada por " + duration + " segundos!"));
    }

    private void startIncomeTask() {
        // Task que roda a cada segundo para adicionar dinheiro baseado nos brainrots
        incomeTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin,
            () -> {
                for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
                    Player player = Bukkit.getPlayer(entry.getKey());
                    // Offline players and players outside the plugin world are skipped, so no
                    // income accrues and their remainder is unchanged.
                    if (player != null && player.isOnline() && plugin.isPluginWorld(player)) {
                        PlayerData data = entry.getValue();
                        double incomePerSecond = getIncomePerSecond(data);

                        if (incomePerSecond > 0) {
                            double incomeWithRemainder = data.getIncomeRemainder() + incomePerSecond;
                            // The whole part is paid and the fraction is kept. Example: remainder
                            // 0.7 plus 1.5 income gives 2.2, so 2 is paid and 0.2 carries over.
                            long wholeIncome = (long) incomeWithRemainder;
                            data.setIncomeRemainder(incomeWithRemainder - wholeIncome);

                            if (wholeIncome > 0) {
                                plugin.getEconomyManager().addMoney(player, wholeIncome);
                            }
                        }

                        // The bar is sent even when income is 0, so it stays visible.
                        sendMoneyBar(player, data, incomePerSecond);
                    }
                }
            },
            20L,
            20L
        );
    }

    private void startVaultBalanceWatchTask() {
        // Ticks between checks from config, default 5, and never below 1.
        long period = Math.max(1L, plugin.getConfig().getLong("economy.vault-balance-refresh-ticks", 5L));
        vaultBalanceTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin,
            () -> {
                // Only runs when money is shared between worlds and Vault is available.
                if (!plugin.isPeldetecMoneySharedBetweenWorlds()) return;
                if (!plugin.getEconomyManager().isVaultAvailable()) return;

                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!plugin.isPluginWorld(player)) continue;

                    double currentBalance = plugin.getEconomyManager().getDisplayBalance(player);
                    // NaN marks a player with no recorded balance, so the bar is always drawn for
                    // them.
                    double lastBalance = lastDisplayBalances.getOrDefault(player.getUniqueId(), Double.NaN);

                    // Só atualiza a barra quando o saldo mudou
                    if (!Double.isNaN(lastBalance) && !(Math.abs(currentBalance - lastBalance) >= 0.01)) {
                        continue;
                    }

                    sendMoneyBar(player, getPlayerData(player), getIncomePerSecond(getPlayerData(player)));
                }
            },
            period,
            period
        );
    }

    private double getIncomePerSecond(PlayerData data) {
        // The event multiplier stacks on top of the rebirth multiplier that PlayerData already
        // applied. Example: total 6.0 with event multiplier 2 gives 12.0.
        double multiplier = plugin.getEventManager() == null ? 1.0 : plugin.getEventManager().getIncomeMultiplier();
        return data.getTotalIncomePerSecond() * multiplier;
    }

    public void showMoneyBar(Player player) {
        if (player == null || !player.isOnline()) return;
        // Outside the plugin world the bar is cleared instead of drawn.
        if (!plugin.isPluginWorld(player)) {
            clearMoneyBar(player);
            return;
        }

        PlayerData data = getPlayerData(player);
        sendMoneyBar(player, data, getIncomePerSecond(data));
    }

    public void showMoneyBarSoon(Player player) {
        if (player == null || !player.isOnline()) return;
        showMoneyBar(player);
        // Scheduling needs an enabled plugin, so the redraws below are skipped once it is
        // disabled.
        if (!plugin.isEnabled()) return;

        // Draws the bar again 1 tick and 5 ticks after the immediate draw.
        Bukkit.getScheduler().runTaskLater(plugin, () -> showMoneyBar(player), 1L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> showMoneyBar(player), 5L);
    }

    public void clearMoneyBar(Player player) {
        if (player == null || !player.isOnline()) return;
        player.sendActionBar(LanguageManager.translateCurrent(""));
        // Removing the entry means the balance watch task draws the bar again on its next pass if
        // the player is in the plugin world.
        lastDisplayBalances.remove(player.getUniqueId());
    }

    private void sendMoneyBar(Player player, PlayerData data, double incomePerSecond) {
        double balance = plugin.getEconomyManager().getDisplayBalance(player);
        // Records the shown balance so the balance watch task can compare against it.
        lastDisplayBalances.put(player.getUniqueId(), balance);
        player.sendActionBar(LanguageManager.translateCurrent("\u00a7eDinheiro: \u00a7a$" + EconomyManager.formatMoneyWithCents(balance) +
            " \u00a77| \u00a7a+$" + EconomyManager.formatMoneyWithCents(incomePerSecond) + "/s"));
    }

    public void shutdown() {
        // Resetting to -1 means a second call cancels nothing.
        if (incomeTaskId != -1) {
            Bukkit.getScheduler().cancelTask(incomeTaskId);
            incomeTaskId = -1;
        }
        if (vaultBalanceTaskId != -1) {
            Bukkit.getScheduler().cancelTask(vaultBalanceTaskId);
            vaultBalanceTaskId = -1;
        }
    }

    
    public Map<UUID, PlayerData> getAllPlayerData() {
        // The map is a new HashMap, but its PlayerData values are the same objects the manager
        // keeps.
        return new HashMap<UUID, PlayerData>(playerDataMap);
    }
}
