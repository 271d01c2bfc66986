package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseData;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.player.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * The base's lever locks it (barrier on) and its pressure plates buy the next part.
 */
public class BaseInteractionListener implements Listener {
    /** Cost of each part when config.yml has no base.upgrade-costs entry (index = part). */
    private static final long[] DEFAULT_UPGRADE_COSTS = {0, 0, 5000, 25000, 100000, 500000, 2000000};

    private final StealPeldetecPlugin plugin;
    /**
     * A server fires PHYSICAL every tick while a player stands on a plate; a plate answers again
     * only after the player has been off plates for a second.
     */
    private final Map<UUID, Long> lastPlateContact = new HashMap<>();

    public BaseInteractionListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        if (block == null || plugin.getBaseManager() == null || !plugin.isPluginWorld(player)) return;

        // A right click fires once per hand, so ignoring the off hand keeps one click from running
        // lockBase twice. Cancelling keeps the lever block itself from flipping.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getHand() != EquipmentSlot.OFF_HAND) {
            for (BaseData base : plugin.getBaseManager().getAllBases()) {
                if (sameBlock(base.getLeverLocation(), block)) {
                    event.setCancelled(true);
                    useLever(player, base);
                    return;
                }
            }
        } else if (event.getAction() == Action.PHYSICAL) {
            // Several parts may record their plate on the same block (installed copies); the
            // player's next part wins.
            int next = plugin.getPlayerDataManager().getPlayerData(player).getCurrentBasePart() + 1;
            for (BaseData base : plugin.getBaseManager().getAllBases()) {
                int part = 0;
                // The first matching part is kept unless the player's next part also matches. A
                // plate shared by parts 3 and 4 gives 3, but gives 4 for a player already at part
                // 3.
                for (int n = 2; n <= 6; n++) {
                    if (sameBlock(getUpgradePlate(base, n), block) && (part == 0 || n == next)) part = n;
                }
                if (part == 0) continue;
                long now = System.currentTimeMillis();
                // The time is refreshed on every contact, from owners and others alike and even
                // inside the cooldown, so standing still never triggers again.
                Long last = lastPlateContact.put(player.getUniqueId(), now);
                if ((last == null || now - last >= 1000L) && player.getUniqueId().equals(base.getCurrentOwner())) {
                    upgrade(player, base, part);
                }
                // The first base with a matching plate ends the search, whether or not the player
                // owns it.
                return;
            }
        }
    }

    private void useLever(Player player, BaseData base) {
        if (!player.getUniqueId().equals(base.getCurrentOwner())) {
            player.sendMessage(LanguageManager.translateCurrent("§cSomente o dono desta base pode usar esta alavanca!"));
            return;
        }
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        long lastLock = data.getLastLockTime();
        // lockBase applies the cooldown and sends its own messages; a changed last lock time means
        // the lock went through, and the barrier then lasts exactly as long as the lock.
        plugin.getPlayerDataManager().lockBase(player);
        if (data.getLastLockTime() != lastLock) {
            base.setBarrierEndTime(data.getLockEndTime());
            player.sendActionBar(LanguageManager.translateCurrent("§a§lBarreira ativa!"));
        }
    }

    private void upgrade(Player player, BaseData base, int part) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        int current = data.getCurrentBasePart();
        // Parts are bought strictly in order. A lower plate only reports the part already owned,
        // and a skipped one names the part still due.
        if (part <= current) {
            player.sendMessage(LanguageManager.translateCurrent("§eSua base ja tem a parte " + part + "."));
            return;
        }
        if (part != current + 1) {
            player.sendMessage(LanguageManager.translateCurrent("§cFaca antes o upgrade da parte " + (current + 1) + "."));
            return;
        }

        long cost = getUpgradeCost(part);
        if (!plugin.getEconomyManager().canAfford(player, cost)) {
            player.sendMessage(LanguageManager.translateCurrent("§cDinheiro insuficiente! Necessário: §e$" + EconomyManager.formatMoney(cost)));
            return;
        }
        // Money is taken only after the affordability check. The new part, the base blocks and the
        // save all follow it.
        plugin.getEconomyManager().removeMoney(player, cost);

        data.setCurrentBasePart(part);
        base.applyActivePart(part);
        plugin.getBaseManager().spawnPlayerBrainrots(player.getUniqueId());
        plugin.getDataManager().savePlayerData(player.getUniqueId());

        player.sendMessage(LanguageManager.translateCurrent("§a§lUPGRADE! §7Sua base agora esta na parte §e" + part + "/6"));
        player.sendMessage(LanguageManager.translateCurrent("§7Slots disponíveis: §e" + data.getAvailableSlots()));
    }

    private long getUpgradeCost(int part) {
        // The default array is indexed even when config has an entry, so part must stay within 0
        // to 6. A negative configured cost counts as free.
        return Math.max(0L, plugin.getConfig().getLong("base.upgrade-costs." + part, DEFAULT_UPGRADE_COSTS[part]));
    }

    /**
     * The (part - 1)-th recorded upgrade location (the wizard records plates for parts 2 to 6 only,
     * and the editor's "upgrade" field moves the first), else the plate recorded on the part itself.
     */
    private Location getUpgradePlate(BaseData base, int part) {
        Location plate = base.getUpgradeLocation(part - 1);
        return plate != null ? plate : base.getPart(part).getUpgradePlateLocation();
    }

    private boolean sameBlock(Location location, Block block) {
        // Matches by world and block coordinates, so any point inside the block counts. A location
        // without a world never matches.
        return location != null && location.getWorld() != null
                && location.getWorld().equals(block.getWorld())
                && location.getBlockX() == block.getX()
                && location.getBlockY() == block.getY()
                && location.getBlockZ() == block.getZ();
    }
}
