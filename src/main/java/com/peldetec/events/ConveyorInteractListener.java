/*
 * Turns right-clicks and hits on tagged conveyor mobs in plugin worlds into purchases, and blocks
 * all damage to those mobs. Both interaction handlers check the "peldetec_id" tag and that both
 * player and mob are in plugin worlds. They then cancel the event and hand off to
 * purchasePeldetec. That method checks base capacity, then balance, and charges the price. It
 * takes or rebuilds the Peldetec and asks the base manager to start carrying it. Only if that
 * succeeds does it remove the mob and its info stand, drop the conveyor entry and save player
 * data.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Mutation;
import com.peldetec.model.Trait;
import com.peldetec.player.PlayerData;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class ConveyorInteractListener implements Listener {
    private final StealPeldetecPlugin plugin;
    
    public ConveyorInteractListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // EntityDamageByEntityEvent is a subclass of EntityDamageEvent, so player hits on tagged
        // mobs are also cancelled here, besides reaching onEntityDamageByEntity.
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity mob = (LivingEntity) event.getEntity();
        // The world check uses the mob's location, so tagged mobs outside plugin worlds still take
        // damage.
        if (!plugin.isPluginWorld(mob.getLocation())) return;
        
        // Any damage to a mob tagged with "peldetec_id" is cancelled, so conveyor mobs cannot be
        // killed in plugin worlds.
        if (mob.hasMetadata("peldetec_id")) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof LivingEntity)) return;
        LivingEntity mob = (LivingEntity) event.getRightClicked();
        // The cheap tag check runs before the world checks. The player is checked through the
        // player overload and the mob through its location.
        if (!mob.hasMetadata("peldetec_id")) return;
        if (!plugin.isPluginWorld(event.getPlayer()) || !plugin.isPluginWorld(mob.getLocation())) return;
        
        // Cancelling keeps the normal right-click interaction with the mob from running alongside
        // the purchase.
        event.setCancelled(true);
        purchasePeldetec(event.getPlayer(), mob);
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;

        LivingEntity mob = (LivingEntity) event.getEntity();
        if (!mob.hasMetadata("peldetec_id")) return;
        if (!plugin.isPluginWorld((Player) event.getDamager()) || !plugin.isPluginWorld(mob.getLocation())) return;

        // Hitting a peldetec buys it, like a right-click; cancelling here keeps the hit from doing
        // damage as well.
        event.setCancelled(true);
        purchasePeldetec((Player) event.getDamager(), mob);
    }
    
    private void purchasePeldetec(Player player, LivingEntity mob) {
        // Fetched once up front; the slot counts in both the full-base and the success messages
        // come from this object.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // Capacity is decided by the base manager. The message shows placed against available
        // slots, for example 5/5 when full.
        if (!plugin.getBaseManager().canReceivePeldetec(player.getUniqueId())) {
            player.sendMessage(LanguageManager.translateCurrent("§cSua base está cheia! Slots: " + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots()));
            player.sendActionBar(LanguageManager.translateCurrent("§c§l✖ Base cheia! §e" + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots() + " slots"));
            return;
        }
        
        // Reads the first "peldetec_price" value; a mob tagged with "peldetec_id" is expected to
        // carry this key too.
        long price = mob.getMetadata("peldetec_price").get(0).asLong();
        
        // Affordability is checked before any id or type metadata is parsed, so a player who
        // cannot pay never reaches the conversions below.
        if (!plugin.getEconomyManager().canAfford(player, price)) {
            long balance = plugin.getEconomyManager().getBalance(player);
            player.sendMessage(LanguageManager.translateCurrent("§7Saldo lido pelo plugin: §e$" + EconomyManager.formatMoney(balance)));
            player.sendMessage(LanguageManager.translateCurrent("§cDinheiro insuficiente! Necessário: §e$" + price));
            player.sendActionBar(LanguageManager.translateCurrent("§c§l✖ Dinheiro insuficiente! §7Necessário: §e$" + price));
            return;
        }
        
        // Payment comes first. If startPurchasedPeldetecCarry later returns false, the same amount
        // is added back, so a refused carry leaves the balance as it was.
        plugin.getEconomyManager().removeMoney(player, price);
        
        String peldetecIdStr = mob.getMetadata("peldetec_id").get(0).asString();
        String peldetecTypeName = mob.getMetadata("peldetec_type").get(0).asString();
        
        // UUID.fromString and valueOf throw IllegalArgumentException if the tags do not hold a
        // valid UUID or constant name.
        UUID peldetecId = UUID.fromString(peldetecIdStr);
        PeldetecType type = PeldetecType.valueOf(peldetecTypeName);
        
        // Uses the conveyor's stored Peldetec when it has one. Otherwise it rebuilds one from
        // metadata, and mutation and trait are set only if tagged.
        Peldetec peldetec = plugin.getConveyorManager().getPeldetec(mob.getUniqueId());
        if (peldetec == null) {
            // The id and type read from metadata are only used on this fallback path; a stored
            // Peldetec keeps its own.
            peldetec = new Peldetec(peldetecId, type, null, null);
            
            if (mob.hasMetadata("mutation")) {
                String mutationName = mob.getMetadata("mutation").get(0).asString();
                peldetec.setMutation(Mutation.valueOf(mutationName));
            }
            if (mob.hasMetadata("trait")) {
                String traitName = mob.getMetadata("trait").get(0).asString();
                peldetec.setTrait(Trait.valueOf(traitName));
            }
        }
        
        // Mob type and price are set on either path, overwriting whatever a stored Peldetec held.
        peldetec.setMobType(mob.getType());
        peldetec.setPurchasePrice(price);
        
        // The carry starts before the mob is removed. If it is refused, the mob stays on the
        // conveyor and the player is refunded.
        if (!plugin.getBaseManager().startPurchasedPeldetecCarry(player, peldetec)) {
            plugin.getEconomyManager().addMoney(player, price);
            return;
        }

        if (mob.hasMetadata("info_stand")) {
            // The info stand is found by a UUID kept as a string. Any exception from parsing or
            // lookup is swallowed, so a bad id does not stop the purchase.
            String standId = mob.getMetadata("info_stand").get(0).asString();
            try {
                UUID standUUID = UUID.fromString(standId);
                Entity stand = Bukkit.getEntity(standUUID);
                if (stand != null && stand.isValid()) {
                    stand.remove();
                }
            } catch (Exception e) {
            }
        }

        mob.remove();
        // The conveyor entry is keyed by the mob's own UUID, not the peldetec id.
        plugin.getConveyorManager().forgetPeldetec(mob.getUniqueId());

        plugin.getDataManager().savePlayerData(player.getUniqueId());
        
        player.sendMessage(LanguageManager.translateCurrent("§a§l✦ PELDETEC COMPRADO! ✦"));
        player.sendMessage(LanguageManager.translateCurrent("§eVocê comprou: " + peldetec.getDisplayName()));
        // Income is the Peldetec's per-second value, passed through formatIncome.
        player.sendMessage(LanguageManager.translateCurrent("§eRenda: §a+$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s"));
        // Slot count is read from data fetched before the purchase; the carried peldetec is not
        // placed yet.
        player.sendMessage(LanguageManager.translateCurrent("§7Slots: §a" + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots()));
        player.sendMessage(LanguageManager.translateCurrent("§aO Peldetec ficou na sua cabeca. Leve ate sua base!"));
        player.sendActionBar(LanguageManager.translateCurrent("§a§l✦ " + peldetec.getDisplayName() + " §a§lna sua cabeca. Leve ate sua base!"));
    }
}
