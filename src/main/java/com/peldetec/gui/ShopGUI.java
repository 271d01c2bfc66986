/*
 * Builds the shop screens as 54-slot chest inventories and opens them for a player. openMainShop
 * shows one icon per enabled rarity plus a summary of the player's money, used slots and rebirths.
 * openRarityShop lists the enabled types of one rarity with their income and price, plus a back
 * arrow. Inventories are created without a holder and only opened here; no click handling appears
 * in this class. All visible text passes through LanguageManager.translateCurrent, so it follows
 * the active language.
 */
package com.peldetec.gui;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;
import com.peldetec.player.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopGUI {

    private final StealPeldetecPlugin plugin;

    public ShopGUI(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Icons sit in slots 10–16 and 28–34, two rows with one empty slot between each, and slot 49
     * is the middle of the bottom row (45 + 4).
     */
    public void openMainShop(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, 
            LanguageManager.translateCurrent("§6§lLOJA DE BRAINROTS"));

        // A disabled rarity leaves its slot empty rather than shifting the other icons.
        setCategoryIfEnabled(inv, 10, Material.GRAY_WOOL, Rarity.COMMON);
        setCategoryIfEnabled(inv, 12, Material.BLUE_WOOL, Rarity.RARE);
        setCategoryIfEnabled(inv, 14, Material.PURPLE_WOOL, Rarity.EPIC);
        setCategoryIfEnabled(inv, 16, Material.GOLD_BLOCK, Rarity.LEGENDARY);
        setCategoryIfEnabled(inv, 28, Material.PINK_WOOL, Rarity.MYTHIC);
        setCategoryIfEnabled(inv, 30, Material.RED_WOOL, Rarity.PELDETEC_GOD);
        setCategoryIfEnabled(inv, 32, Material.CYAN_WOOL, Rarity.SECRET);
        setCategoryIfEnabled(inv, 34, Material.NETHERITE_BLOCK, Rarity.OG);

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        ItemStack info = new ItemStack(Material.EMERALD);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(LanguageManager.translateCurrent("§a§lSEU DINHEIRO"));
        List<String> infoLore = new ArrayList<>();
        // Lore lines are built untranslated and then translated together when set on the meta.
        infoLore.add("§7Dinheiro: §e$" + EconomyManager.formatMoney(
                plugin.getEconomyManager().getDisplayBalance(player)));
        // Shows placed count against capacity, for example 3 placed of 10 available gives "3/10".
        infoLore.add("§7Slots: §a" + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots());
        infoLore.add("§7Rebirths: §6" + data.getRebirths());
        infoMeta.setLore(LanguageManager.translateCurrent(infoLore));
        info.setItemMeta(infoMeta);
        inv.setItem(49, info);

        player.openInventory(inv);
    }

    private void setCategoryIfEnabled(Inventory inv, int slot, Material material, Rarity rarity) {
        if (rarity.isEnabled()) {
            inv.setItem(slot, createCategoryItem(material, rarity));
        }
    }

    /**
     * The lore shows the raw enum constant name alongside the coloured display name used as the
     * title.
     */
    private ItemStack createCategoryItem(Material material, Rarity rarity) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LanguageManager.translateCurrent(rarity.getColor() + rarity.getDisplayName()));
        List<String> lore = new ArrayList<>();
        lore.add("§8Raridade: " + rarity.name());
        lore.add("§7Clique para ver Brainrots");
        lore.add("§7desta raridade!");
        meta.setLore(LanguageManager.translateCurrent(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The title includes the rarity's colour and display name, so each rarity page has its own
     * title.
     */
    public void openRarityShop(Player player, Rarity rarity) {
        Inventory inv = Bukkit.createInventory(null, 54, 
            LanguageManager.translateCurrent(rarity.getColor() + rarity.getDisplayName() + " BRAINROTS"));

        // Types are collected in enum declaration order, so the page lists them in that order.
        List<PeldetecType> types = new ArrayList<>();
        for (PeldetecType type : PeldetecType.values()) {
            if (type.isEnabled() && type.getRarity() == rarity) {
                types.add(type);
            }
        }

        int slot = 0;
        for (PeldetecType type : types) {
            // Only slots 0–44 (the top five rows) hold types, so beyond 45 enabled types the rest
            // are not shown and the bottom row stays free for the back arrow at 49.
            if (slot >= 45) break;
            inv.setItem(slot, createPeldetecItem(type));
            slot++;
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(49, back);

        player.openInventory(inv);
    }

    private ItemStack createPeldetecItem(PeldetecType type) {
        // No skull owner is set, so every entry shows the same plain head.
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LanguageManager.translateCurrent(type.getRarity().getColor() + type.getDisplayName()));
        
        List<String> lore = new ArrayList<>();
        lore.add("§8Tipo: " + type.name());
        lore.add("§7Raridade: " + type.getRarity().getColoredName());
        lore.add("§eRenda: §a$" + EconomyManager.formatIncome(type.getBaseIncome()) + "/s");
        lore.add("§6Preco: §e$" + EconomyManager.formatMoney(type.getPrice()));
        // The empty line separates the stats from the click hint.
        lore.add("");
        lore.add("§aClique para comprar!");
        meta.setLore(LanguageManager.translateCurrent(lore));
        item.setItemMeta(meta);
        return item;
    }
}
