/*
 * Handles inventory clicks and drags in the plugin's menus, and tells the menus apart only by the
 * view title, compared with the translated title strings. Shop menus lead from a rarity button to
 * that rarity's shop, and from there to a purchase through the economy manager. Admin menus map
 * the clicked material and lore values such as "Dono", "Raridade", "Tipo", "Campo", "Acao" and
 * "Mundo" to opening the next menu or to a change made through the plugin's managers, after which
 * a menu is usually opened again. Context such as the owner UUID or the rarity travels from menu
 * to menu on the items' lore, and every parse helper returns null when it is missing or malformed,
 * so the click is then ignored.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;
import com.peldetec.player.PlayerData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no per-player state of its own. Every action reads the clicked item and the view title,
 * then delegates to managers and GUIs reached through the plugin.
 */
public class GUIListener implements Listener {
    
    /**
     * Shared entry point to the shop GUI, the admin GUI, the economy, base, data and conveyor
     * managers. Every handler below reaches them through it.
     */
    private final StealPeldetecPlugin plugin;
    
    public GUIListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players get handled, which lets the cast below go ahead without a further check.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // The admin check runs before the shop checks because several admin titles in their
        // untranslated form, such as the config and edit menus for Brainrots, also contain
        // "BRAINROTS". Checking the shop first would send those clicks to the rarity shop handler.
        if (isAdminInventory(title)) {
            // Cancelling before dispatch means no item moves in an admin menu, even when the
            // handler returns early without doing anything.
            event.setCancelled(true);
            handleAdminSetupClick(player, event);
            return;
        }

        // Loja principal
        if (title.equals(LanguageManager.translateCurrent("§6§lLOJA DE BRAINROTS"))) {
            event.setCancelled(true);
            handleMainShopClick(player, event);
        }
        // Loja de raridade
        else if (title.contains(LanguageManager.translateCurrent("BRAINROTS"))) {
            event.setCancelled(true);
            handleRarityShopClick(player, event);
        // Setup Admin
        } else if (title.contains(LanguageManager.translateCurrent("SETUP"))
                || title.contains(LanguageManager.translateCurrent("BASES CRIADAS"))
                || title.contains(LanguageManager.translateCurrent("BASES E DONOS"))
                || title.contains(LanguageManager.translateCurrent("DETALHES DA BASE"))
                || title.contains(LanguageManager.translateCurrent("EDITAR BASE"))) {

            event.setCancelled(true);
            handleAdminSetupClick(player, event);
        }
    }

    /**
     * Decides whether a title belongs to an admin menu. A few titles match by substring and the
     * rest must equal the translated title exactly, so a title that differs only in color codes
     * from an exact entry is not treated as an admin menu.
     */
    private boolean isAdminInventory(String title) {
        return title.contains(LanguageManager.translateCurrent("SETUP"))
                || title.contains(LanguageManager.translateCurrent("BASES CRIADAS"))
                || title.contains(LanguageManager.translateCurrent("BASES E DONOS"))
                || title.contains(LanguageManager.translateCurrent("DETALHES DA BASE"))
                || title.contains(LanguageManager.translateCurrent("EDITAR BASE"))
                || title.equals(LanguageManager.translateCurrent("§a§lADD ADMIN"))
                || title.equals(LanguageManager.translateCurrent("§a§lADD ADMIN TIPO"))
                || title.equals(LanguageManager.translateCurrent("§6§lESTEIRA ADMIN"))
                || title.equals(LanguageManager.translateCurrent("§6§lSPAWN ESTEIRA"))
                || title.equals(LanguageManager.translateCurrent("§3§lMUNDOS DO PLUGIN"))
                || title.equals(LanguageManager.translateCurrent("§5§lCONFIG BRAINROTS"))
                || title.equals(LanguageManager.translateCurrent("§5§lBRAINROTS POR RARIDADE"))
                || title.equals(LanguageManager.translateCurrent("§5§lEDITAR BRAINROTS"))
                || title.equals(LanguageManager.translateCurrent("§5§lEDITAR PELDETEC"))
                || title.equals(LanguageManager.translateCurrent("§5§lEDITAR RARIDADES"))
                || title.equals(LanguageManager.translateCurrent("§5§lEDITAR RARIDADE"))
                || title.equals(LanguageManager.translateCurrent("§c§lRESETAR DINHEIRO?"));
    }

    /**
     * Finds the base name on a base edit button's lore. The first line whose color-stripped text
     * starts with the literal "Base: " wins, so a lore line "§7Base: Alpha" gives "Alpha". Returns
     * null when the item has no meta, no lore or no such line, and the value is not trimmed.
     */
    private String getBaseNameFromLore(ItemStack item) {
        // hasItemMeta is checked first, so getItemMeta is only read on items that carry meta, and
        // a null lore list ends the search.
        if (!item.hasItemMeta() || item.getItemMeta().getLore() == null) return null;

        for (String line : item.getItemMeta().getLore()) {
            String cleaned = ChatColor.stripColor(line);
            if (cleaned != null && cleaned.startsWith("Base: ")) {
                return cleaned.substring("Base: ".length());
            }
        }

        return null;
    }

    /**
     * Reads the base edit field name from the line starting with the translated "Campo: " prefix.
     * Unlike getLoreValue, the rest of the line is returned untrimmed.
     */
    private String getFieldFromLore(ItemStack item) {
        if (!item.hasItemMeta() || item.getItemMeta().getLore() == null) return null;

        // The prefix is color-stripped as well, because each lore line is compared only after its
        // own colors are removed. If the translation yields null, no line can match.
        String prefix = ChatColor.stripColor(LanguageManager.translateCurrent("Campo: "));
        for (String line : item.getItemMeta().getLore()) {
            String cleaned = ChatColor.stripColor(line);
            if (cleaned != null && prefix != null && cleaned.startsWith(prefix)) {
                return cleaned.substring(prefix.length());
            }
        }

        return null;
    }

    /**
     * Shared lore lookup for most handlers. The label plus ": " is translated to the current
     * language and stripped of colors, and the first lore line starting with it gives the trimmed
     * remainder. For example, a line "§7Campo: enabled " with the untranslated label "Campo" gives
     * "enabled". Returns null when nothing matches.
     */
    private String getLoreValue(ItemStack item, String label) {
        if (!item.hasItemMeta() || item.getItemMeta().getLore() == null) return null;

        String prefix = ChatColor.stripColor(LanguageManager.translateCurrent(label + ": "));
        for (String line : item.getItemMeta().getLore()) {
            String cleaned = ChatColor.stripColor(line);
            if (cleaned != null && prefix != null && cleaned.startsWith(prefix)) {
                return cleaned.substring(prefix.length()).trim();
            }
        }

        return null;
    }

    /**
     * Turns a lore value into a UUID. A missing line gives null, and so does a malformed value,
     * because UUID.fromString throws IllegalArgumentException and it is caught here. Callers
     * therefore only need a null check.
     */
    private UUID getUuidFromLore(ItemStack item, String label) {
        String value = getLoreValue(item, label);
        if (value == null) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Drags raise their own event, separate from clicks, so cancelling clicks alone would still
     * let items be dragged across the menu slots. Unlike the click handler, this one does not
     * check whether the dragger is a player.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        
        // Admin menus are matched first, with the same title test the click handler uses.
        if (isAdminInventory(title)) {
            event.setCancelled(true);
            return;
        }

        // Shop titles, and the admin substrings repeated here, are blocked from drags as well.
        // Titles matching none of them are left alone, so normal inventories keep working.
        if (title.equals(LanguageManager.translateCurrent("§6§lLOJA DE BRAINROTS")) || 
            title.contains(LanguageManager.translateCurrent("BRAINROTS")) ||
            title.contains(LanguageManager.translateCurrent("SETUP")) ||
            title.contains(LanguageManager.translateCurrent("BASES CRIADAS")) ||
            title.contains(LanguageManager.translateCurrent("BASES E DONOS")) ||
            title.contains(LanguageManager.translateCurrent("DETALHES DA BASE")) ||
            title.contains(LanguageManager.translateCurrent("EDITAR BASE"))) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Handles clicks on the main shop
     */
    private void handleMainShopClick(Player player, InventoryClickEvent event) {
        // Opens a rarity shop from the main shop. A "Raridade" lore value takes priority. Failing
        // that, the material picks the rarity, so GOLD_BLOCK opens LEGENDARY and NETHERITE_BLOCK
        // opens OG, and any other material does nothing.
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR) return;

        // Items built with a "Raridade" lore line go straight to that rarity, whatever their
        // material.
        Rarity configuredRarity = parseRarity(item);
        if (configuredRarity != null) {
            plugin.getShopGUI().openRarityShop(player, configuredRarity);
            return;
        }
        
        // The material switch is the fallback for buttons without the lore line. Materials not
        // listed fall through the switch without effect.
        switch (item.getType()) {
            case GRAY_WOOL:
                plugin.getShopGUI().openRarityShop(player, Rarity.COMMON);
                break;
            case BLUE_WOOL:
                plugin.getShopGUI().openRarityShop(player, Rarity.RARE);
                break;
            case PURPLE_WOOL:
                plugin.getShopGUI().openRarityShop(player, Rarity.EPIC);
                break;
            case GOLD_BLOCK:
                plugin.getShopGUI().openRarityShop(player, Rarity.LEGENDARY);
                break;
            case PINK_WOOL:
                plugin.getShopGUI().openRarityShop(player, Rarity.MYTHIC);
                break;
            case RED_WOOL:
                plugin.getShopGUI().openRarityShop(player, Rarity.PELDETEC_GOD);
                break;
            case CYAN_WOOL:
                plugin.getShopGUI().openRarityShop(player, Rarity.SECRET);
                break;
            case NETHERITE_BLOCK:
                plugin.getShopGUI().openRarityShop(player, Rarity.OG);
                break;
        }
    }
    
    /**
     * Handles clicks on the rarity shop
     */
    private void handleRarityShopClick(Player player, InventoryClickEvent event) {
        // Handles the shop for a single rarity. An ARROW goes back to the main shop, and a
        // PLAYER_HEAD is a purchase.
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR) return;
        
        if (item.getType() == Material.ARROW) {
            plugin.getShopGUI().openMainShop(player);
            return;
        }
        
        // hasItemMeta is required because both the lore lookup and the display name fallback read
        // the meta.
        if (item.getType() == Material.PLAYER_HEAD && item.hasItemMeta()) {
            PeldetecType configuredType = parsePeldetecType(item);
            if (configuredType != null) {
                boolean success = plugin.getEconomyManager().purchasePeldetec(player, configuredType);
                // The inventory stays open on a failed purchase, so the player can try another
                // item. Any message about the failure comes from purchasePeldetec.
                if (success) {
                    player.closeInventory();
                }
                return;
            }

            // When the head has no usable "Tipo" lore, the type is found by comparing the display
            // name exactly with the rarity color followed by the type's display name. The first
            // matching constant in PeldetecType.values() order is bought.
            String displayName = item.getItemMeta().getDisplayName();
            // Procura o tipo de Peldetec pelo nome de exibição
            for (PeldetecType type : PeldetecType.values()) {
                String typeName = type.getRarity().getColor() + type.getDisplayName();
                if (displayName.equals(typeName)) {
                    boolean success = plugin.getEconomyManager().purchasePeldetec(player, type);
                    if (success) {
                        player.closeInventory();
                    }
                    return;
                }
            }
        }
    }

    private void handleAdminSetupClick(Player player, InventoryClickEvent event) {
        // Dispatches clicks across every admin menu by exact title. Each branch maps the clicked
        // material, and often a lore value, to the next menu or an action.
        ItemStack item = event.getCurrentItem();
        // Only the menu's own slots are buttons; items in the player's inventory below are not.
        if (item == null || item.getType() == Material.AIR
                || event.getClickedInventory() != event.getView().getTopInventory()) return;

        // The title is read again because each admin menu is matched with equals below, not with
        // the substring tests used to route here.
        String title = event.getView().getTitle();

        // Main admin menu. Buttons that continue in the world (base setup, conveyor tool) close
        // the inventory first, and the others open submenus.
        if (title.equals(LanguageManager.translateCurrent("§c§lSETUP - MENU PRINCIPAL"))) {
            if (item.getType() == Material.GRASS_BLOCK) {
                player.closeInventory();
                plugin.getBaseSetupManager().startBaseSetup(player);
            } else if (item.getType() == Material.BOOK) {
                plugin.getAdminSetupGUI().openBaseListMenu(player);
            } else if (item.getType() == Material.RAIL) {
                player.closeInventory();
                plugin.getSetupManager().giveConveyorTool(player);
            } else if (item.getType() == Material.MINECART) {
                plugin.getAdminSetupGUI().openConveyorRarityMenu(player);
            } else if (item.getType() == Material.COMPASS) {
                plugin.getAdminSetupGUI().openWorldSelectMenu(player);
            } else if (item.getType() == Material.NAME_TAG) {
                plugin.getAdminSetupGUI().openPeldetecConfigMenu(player);
            } else if (item.getType() == Material.PLAYER_HEAD) {
                plugin.getAdminSetupGUI().openBaseOwnersMenu(player);
            } else if (item.getType() == Material.REDSTONE_BLOCK || item.getType() == Material.EMERALD_BLOCK) {
                boolean keepPlayerData = plugin.getBaseSetupManager().toggleKeepPlayerDataOnBaseDelete();
                player.sendMessage(LanguageManager.translateCurrent(keepPlayerData
                    ? "§aAo deletar base, os dados do player serao mantidos."
                    : "§cAo deletar base, tudo do player sera resetado."
                ));
                plugin.getAdminSetupGUI().openMainMenu(player);
            } else if (item.getType() == Material.BARRIER) {
                player.closeInventory();
            }
        }
        // Base list
        else if (title.equals(LanguageManager.translateCurrent("§e§lBASES CRIADAS"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openMainMenu(player);
            } else if (item.getType() == Material.CHEST) {
                // The base name is the display name with its first two characters dropped. A name
                // of "§eAlpha" gives "Alpha".
                String baseName = item.getItemMeta().getDisplayName().substring(2);

                // A left click opens the editor and a right click deletes the base at once. Other
                // click kinds, such as a middle click, do nothing.
                if (event.isLeftClick()) {
                    plugin.getAdminSetupGUI().openBaseEditMenu(player, baseName);
                } else if (event.isRightClick()) {
                    // The setting is read before removal so the second message matches the setting
                    // that applied to this deletion.
                    boolean keepPlayerData = plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete();
                    plugin.getBaseSetupManager().removeBase(baseName, true);
                    player.sendMessage(LanguageManager.translateCurrent("§cBase §e" + baseName + " §cremovida!"));
                    player.sendMessage(LanguageManager.translateCurrent(keepPlayerData
                        ? "§eDados do dono foram mantidos pela config da GUI."
                        : "§cDados do dono foram resetados pela config da GUI."
                    ));
                    plugin.getAdminSetupGUI().openBaseListMenu(player);
                }
            }
        }
        // Admin: bases existentes e Brainrots colocados
        else if (title.equals(LanguageManager.translateCurrent("§b§lBASES E DONOS"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openMainMenu(player);
            } else if (item.getType() == Material.PLAYER_HEAD && item.hasItemMeta()) {
                UUID ownerId = getUuidFromLore(item, "Dono");
                if (ownerId != null) {
                    plugin.getAdminSetupGUI().openOwnerDetailsMenu(player, ownerId);
                }
            }
        }
        // Admin: detalhes dos Brainrots de uma base
        else if (title.equals(LanguageManager.translateCurrent("§b§lDETALHES DA BASE"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openBaseOwnersMenu(player);
            } else if (item.getType() == Material.EMERALD_BLOCK) {
                UUID ownerId = getUuidFromLore(item, "Dono");
                if (ownerId != null) {
                    plugin.getAdminSetupGUI().openAddPeldetecRarityMenu(player, ownerId);
                }
            } else if (item.getType() == Material.TNT) {
                UUID ownerId = getUuidFromLore(item, "Dono");
                if (ownerId != null) {
                    removeAllBrainrotsFromPlayer(player, ownerId);
                }
            } else if (item.getType() == Material.REDSTONE_BLOCK) {
                UUID ownerId = getUuidFromLore(item, "Dono");
                if (ownerId != null) {
                    // A plain click only sends the hint. Shift is required before the money reset
                    // question opens, which guards against a stray click.
                    if (!event.isShiftClick()) {
                        player.sendMessage(LanguageManager.translateCurrent("§eUse Shift + clique para escolher se o dinheiro tambem deve resetar."));
                        return;
                    }
                    plugin.getAdminSetupGUI().openResetMoneyQuestionMenu(player, ownerId);
                }
            } else if (item.getType() == Material.PLAYER_HEAD) {
                // Removing a single Peldetec needs both the owner UUID and the Peldetec UUID from
                // the lore. If either is missing, nothing happens.
                UUID ownerId = getUuidFromLore(item, "Dono");
                UUID peldetecId = getUuidFromLore(item, "Peldetec");
                if (ownerId != null && peldetecId != null) {
                    removePeldetecFromPlayer(player, ownerId, peldetecId);
                }
            }
        }
        // Admin: escolher raridade para adicionar Peldetec
        else if (title.equals(LanguageManager.translateCurrent("§a§lADD ADMIN"))) {
            if (item.getType() == Material.ARROW) {
                UUID ownerId = getUuidFromLore(item, "Dono");
                if (ownerId != null) {
                    plugin.getAdminSetupGUI().openOwnerDetailsMenu(player, ownerId);
                }
                return;
            }

            // A rarity button needs both lore values. Without the owner or a valid rarity name,
            // the click is ignored.
            UUID ownerId = getUuidFromLore(item, "Dono");
            Rarity rarity = parseRarity(item);
            if (ownerId != null && rarity != null) {
                plugin.getAdminSetupGUI().openAddPeldetecTypeMenu(player, ownerId, rarity);
            }
        }
        // Admin: escolher tipo de Peldetec para adicionar
        else if (title.equals(LanguageManager.translateCurrent("§a§lADD ADMIN TIPO"))) {
            if (item.getType() == Material.ARROW) {
                UUID ownerId = getUuidFromLore(item, "Dono");
                if (ownerId != null) {
                    plugin.getAdminSetupGUI().openAddPeldetecRarityMenu(player, ownerId);
                }
                return;
            }

            UUID ownerId = getUuidFromLore(item, "Dono");
            PeldetecType type = parsePeldetecType(item);
            if (ownerId != null && type != null) {
                addPeldetecToPlayer(player, ownerId, type);
            }
        }
        // Admin: escolher raridade para spawnar na esteira
        else if (title.equals(LanguageManager.translateCurrent("§6§lESTEIRA ADMIN"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openMainMenu(player);
                return;
            }

            Rarity rarity = parseRarity(item);
            if (rarity != null) {
                plugin.getAdminSetupGUI().openConveyorTypeMenu(player, rarity);
            }
        }
        // Admin: escolher Peldetec para spawnar na esteira
        else if (title.equals(LanguageManager.translateCurrent("§6§lSPAWN ESTEIRA"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openConveyorRarityMenu(player);
                return;
            }

            PeldetecType type = parsePeldetecType(item);
            if (type != null) {
                spawnPeldetecOnConveyor(player, type);
            }
        }
        // Admin: escolher mundos ativos para DK Peldetec
        else if (title.equals(LanguageManager.translateCurrent("§3§lMUNDOS DO PLUGIN"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openMainMenu(player);
                return;
            }

            // A GOLD_INGOT or EMERALD whose "Acao" lore is not "money-scope" falls through to the
            // checks below instead of being ignored.
            if (item.getType() == Material.GOLD_INGOT || item.getType() == Material.EMERALD) {
                String action = getLoreValue(item, "Acao");
                if ("money-scope".equals(action)) {
                    boolean shared = plugin.togglePeldetecMoneySharing();
                    player.sendMessage(LanguageManager.translateCurrent(shared
                        ? "§aDinheiro do DK Peldetec agora e compartilhado entre todos os mundos via Vault."
                        : "§eDinheiro do DK Peldetec agora fica somente nos mundos ativos da config."
                    ));
                    // The toggle still takes effect without Vault. The admin only gets a warning
                    // that shared mode needs an active Vault economy.
                    if (shared && !plugin.getEconomyManager().isVaultAvailable()) {
                        player.sendMessage(LanguageManager.translateCurrent("§cVault nao foi detectado; o modo compartilhado so funciona quando uma economia Vault estiver ativa."));
                    }
                    player.sendMessage(LanguageManager.translateCurrent("§7Modo atual: §f" + plugin.describePeldetecMoneySharing()));
                    plugin.getAdminSetupGUI().openWorldSelectMenu(player);
                    return;
                }
            }

            if (item.getType() == Material.NETHER_STAR) {
                plugin.disableWorldFilter();
                player.sendMessage(LanguageManager.translateCurrent("§aFiltro por mundo desativado. DK Peldetec funciona em todos os mundos."));
                plugin.getAdminSetupGUI().openWorldSelectMenu(player);
                return;
            }

            // Any remaining item with a "Mundo" lore line toggles that world, and the reply reads
            // the new state returned by togglePluginWorld.
            String worldName = getLoreValue(item, "Mundo");
            if (worldName != null) {
                boolean enabled = plugin.togglePluginWorld(worldName);
                player.sendMessage(LanguageManager.translateCurrent(enabled
                    ? "§aMundo §e" + worldName + " §aativado para o DK Peldetec."
                    : "§cMundo §e" + worldName + " §cdesativado para o DK Peldetec."
                ));
                player.sendMessage(LanguageManager.translateCurrent("§7Mundos ativos: §e" + plugin.describePluginWorlds()));
                plugin.getAdminSetupGUI().openWorldSelectMenu(player);
            }
        }
        // Admin: configuracao central de Brainrots e raridades
        else if (title.equals(LanguageManager.translateCurrent("§5§lCONFIG BRAINROTS"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openMainMenu(player);
            } else if (item.getType() == Material.PLAYER_HEAD) {
                plugin.getAdminSetupGUI().openPeldetecConfigRarityMenu(player);
            } else if (item.getType() == Material.AMETHYST_SHARD) {
                plugin.getAdminSetupGUI().openRarityConfigListMenu(player);
            } else if (item.getType() == Material.LIME_DYE) {
                // The config file is reloaded before the menu is opened again, so the rebuilt menu
                // shows the reloaded values.
                plugin.getPeldetecConfigManager().reload();
                player.sendMessage(LanguageManager.translateCurrent("§aArquivo brainrots.yml recarregado."));
                plugin.getAdminSetupGUI().openPeldetecConfigMenu(player);
            }
        }
        // Admin: escolher raridade para editar Brainrots
        else if (title.equals(LanguageManager.translateCurrent("§5§lBRAINROTS POR RARIDADE"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openPeldetecConfigMenu(player);
                return;
            }

            Rarity rarity = parseRarity(item);
            if (rarity != null) {
                plugin.getAdminSetupGUI().openPeldetecConfigListMenu(player, rarity);
            }
        }
        // Admin: escolher Peldetec para editar
        else if (title.equals(LanguageManager.translateCurrent("§5§lEDITAR BRAINROTS"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openPeldetecConfigRarityMenu(player);
                return;
            }

            PeldetecType type = parsePeldetecType(item);
            if (type != null) {
                plugin.getAdminSetupGUI().openPeldetecEditMenu(player, type);
            }
        }
        // Admin: editar campo de Peldetec
        else if (title.equals(LanguageManager.translateCurrent("§5§lEDITAR PELDETEC"))) {
            // The back ARROW may carry the rarity. When it does, the admin returns to that
            // rarity's list, and otherwise to the rarity chooser.
            if (item.getType() == Material.ARROW) {
                Rarity rarity = parseRarity(item);
                if (rarity != null) {
                    plugin.getAdminSetupGUI().openPeldetecConfigListMenu(player, rarity);
                } else {
                    plugin.getAdminSetupGUI().openPeldetecConfigRarityMenu(player);
                }
                return;
            }

            PeldetecType type = parsePeldetecType(item);
            String field = getLoreValue(item, "Campo");

            // Both the type and the field name must come from the lore, so a button missing either
            // does nothing.
            if (type == null || field == null) return;

            // The "enabled" field is toggled on the spot and the message reads the new state.
            // Every other field is handed off to waitForPeldetecEdit, which collects the value
            // outside this menu.
            if (field.equals("enabled")) {
                plugin.getPeldetecConfigManager().togglePeldetecEnabled(type);
                player.sendMessage(LanguageManager.translateCurrent(type.isEnabled()
                    ? "§aPeldetec ativado."
                    : "§cPeldetec desativado."
                ));
                plugin.getAdminSetupGUI().openPeldetecEditMenu(player, type);
                return;
            }

            // The menu is left open here. Whatever happens next is up to waitForPeldetecEdit.
            plugin.getPeldetecConfigManager().waitForPeldetecEdit(player, type, field);
        }
        // Admin: escolher raridade para editar dados gerais
        else if (title.equals(LanguageManager.translateCurrent("§5§lEDITAR RARIDADES"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openPeldetecConfigMenu(player);
                return;
            }

            Rarity rarity = parseRarity(item);
            if (rarity != null) {
                plugin.getAdminSetupGUI().openRarityEditMenu(player, rarity);
            }
        }
        // Admin: editar campo da raridade
        else if (title.equals(LanguageManager.translateCurrent("§5§lEDITAR RARIDADE"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openRarityConfigListMenu(player);
                return;
            }

            Rarity rarity = parseRarity(item);
            String field = getLoreValue(item, "Campo");

            if (rarity == null || field == null) return;

            // Same split as the Peldetec editor. "enabled" toggles at once, and any other field
            // goes through waitForRarityEdit.
            if (field.equals("enabled")) {
                plugin.getPeldetecConfigManager().toggleRarityEnabled(rarity);
                player.sendMessage(LanguageManager.translateCurrent(rarity.isEnabled()
                    ? "§aRaridade ativada."
                    : "§cRaridade desativada."
                ));
                plugin.getAdminSetupGUI().openRarityEditMenu(player, rarity);
                return;
            }

            plugin.getPeldetecConfigManager().waitForRarityEdit(player, rarity, field);
        }
        // Admin: confirmar se o reset dos dados inclui o dinheiro
        else if (title.equals(LanguageManager.translateCurrent("§c§lRESETAR DINHEIRO?"))) {
            // Every button here, the back ARROW included, needs the owner UUID, so a button
            // without it does nothing at all.
            UUID ownerId = getUuidFromLore(item, "Dono");
            if (ownerId == null) return;

            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openOwnerDetailsMenu(player, ownerId);
                return;
            }

            // REDSTONE_BLOCK resets the data together with the money, and EMERALD_BLOCK resets it
            // but keeps the money. Other materials are ignored.
            if (item.getType() == Material.REDSTONE_BLOCK) {
                resetPlayerPeldetecData(player, ownerId, true);
            } else if (item.getType() == Material.EMERALD_BLOCK) {
                resetPlayerPeldetecData(player, ownerId, false);
            }
        }
        // Edit menu
        else if (title.equals(LanguageManager.translateCurrent("§d§lEDITAR BASE"))) {
            if (item.getType() == Material.ARROW) {
                plugin.getAdminSetupGUI().openBaseListMenu(player);
                return;
            }

            String baseName = getBaseNameFromLore(item);
            String action = getLoreValue(item, "Acao");
            // The structure refresh is checked before the field lookup, so a refresh button needs
            // only the base name and no "Campo" line.
            if ("refresh-structure".equals(action)) {
                if (baseName == null) return;
                player.closeInventory();
                plugin.getBaseSetupManager().refreshTemplateAndCopies(player, baseName);
                return;
            }

            String field = getFieldFromLore(item);
            if (baseName == null || field == null) return;

            // The inventory is closed before the edit selection starts, because the selection goes
            // on outside the menu.
            player.closeInventory();
            plugin.getBaseSetupManager().startEditSelection(player, baseName, field);
        }
    }

    /**
     * Reads the "Raridade" lore and maps it with Rarity.valueOf, so only the exact constant name
     * works. "EPIC" gives EPIC, while "epic" or "Epic" gives null, and a null result makes the
     * caller ignore the click.
     */
    private Rarity parseRarity(ItemStack item) {
        String value = getLoreValue(item, "Raridade");
        if (value == null) return null;
        try {
            return Rarity.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same rule as parseRarity: the "Tipo" lore must hold the exact PeldetecType constant name.
     * Otherwise the result is null and the click is ignored.
     */
    private PeldetecType parsePeldetecType(ItemStack item) {
        String value = getLoreValue(item, "Tipo");
        if (value == null) return null;
        try {
            return PeldetecType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Gives an owner a Peldetec at no cost. It is added to the placed data, saved, and then the
     * base visuals are respawned so the world shows it, before the owner's details menu reopens.
     */
    private void addPeldetecToPlayer(Player admin, UUID ownerId, PeldetecType type) {
        // This is checked before creating anything, so a player without a free slot or active base
        // is never given a Peldetec.
        if (!plugin.getBaseManager().canReceivePeldetec(ownerId)) {
            admin.sendMessage(LanguageManager.translateCurrent("§cEsse jogador nao tem slot livre ou base ativa para receber Peldetec."));
            return;
        }

        Peldetec peldetec = new Peldetec(type);
        // A zero purchase price marks the Peldetec as an admin gift. Any refund computed from the
        // purchase price later is therefore zero.
        peldetec.setPurchasePrice(0L);

        plugin.getPlayerDataManager().getPlayerData(ownerId).addPlacedPeldetec(peldetec);
        plugin.getDataManager().savePlayerData(ownerId);
        plugin.getBaseManager().spawnPlayerBrainrots(ownerId);
        admin.sendMessage(LanguageManager.translateCurrent("§aAdicionado §f" + peldetec.getDisplayName() + " §aao jogador."));
        plugin.getAdminSetupGUI().openOwnerDetailsMenu(admin, ownerId);
    }

    /**
     * Removes one placed Peldetec by its UUID. The refund is computed, the entry removed, the data
     * saved and the base visuals respawned from the saved state.
     */
    private void removePeldetecFromPlayer(Player admin, UUID ownerId, UUID peldetecId) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(ownerId);
        // A Peldetec may already have been removed since the menu opened. In that case the menu is
        // refreshed instead of acting on stale data.
        Peldetec peldetec = data.getPlacedBrainrots().get(peldetecId);
        if (peldetec == null) {
            admin.sendMessage(LanguageManager.translateCurrent("§cEsse Peldetec nao esta mais nos dados do jogador."));
            plugin.getAdminSetupGUI().openOwnerDetailsMenu(admin, ownerId);
            return;
        }

        // The refund is computed while the Peldetec is still in the data, before removal. A total
        // of 0 suppresses the refund message.
        long refundTotal = plugin.getEconomyManager().refundPeldetec(ownerId, peldetec);
        // Removal happens after the refund, which still needed the Peldetec object read above.
        data.removePlacedPeldetec(peldetecId);
        plugin.getDataManager().savePlayerData(ownerId);
        // The owner's Brainrots are respawned after saving, so the removed one no longer appears
        // at the base.
        plugin.getBaseManager().spawnPlayerBrainrots(ownerId);
        admin.sendMessage(LanguageManager.translateCurrent("§cRemovido §f" + peldetec.getDisplayName() + " §cdo jogador."));
        if (refundTotal > 0) {
            admin.sendMessage(LanguageManager.translateCurrent("§aReembolso para o jogador: §e$" + EconomyManager.formatMoney(refundTotal)));
        }
        plugin.getAdminSetupGUI().openOwnerDetailsMenu(admin, ownerId);
    }

    /**
     * Clears every placed Peldetec from the owner after refunding them all at once, then reports
     * the count and any total refund.
     */
    private void removeAllBrainrotsFromPlayer(Player admin, UUID ownerId) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(ownerId);
        int removed = data.getPlacedBrainrots().size();
        // The values are copied into a new list before clearing, so the refund still sees every
        // Peldetec after clearPlacedBrainrots runs. The count is captured first for the same
        // reason.
        Collection<Peldetec> removedBrainrots = new ArrayList<>(data.getPlacedBrainrots().values());
        long refundTotal = plugin.getEconomyManager().refundBrainrots(ownerId, removedBrainrots);
        // Base visuals are cleared both before and after the data is cleared and saved.
        plugin.getBaseManager().clearPlayerBasePeldetecVisuals(ownerId);
        data.clearPlacedBrainrots();
        plugin.getDataManager().savePlayerData(ownerId);
        plugin.getBaseManager().clearPlayerBasePeldetecVisuals(ownerId);
        admin.sendMessage(LanguageManager.translateCurrent("§cRemovidos " + removed + " Brainrots do jogador."));
        if (refundTotal > 0) {
            admin.sendMessage(LanguageManager.translateCurrent("§aReembolso total para o jogador: §e$" + EconomyManager.formatMoney(refundTotal)));
        }
        plugin.getAdminSetupGUI().openOwnerDetailsMenu(admin, ownerId);
    }

    /**
     * Delegates the reset to the base manager. On failure only an error is sent and the current
     * menu stays open. On success the admin goes back to the base owners list rather than this
     * owner's details.
     */
    private void resetPlayerPeldetecData(Player admin, UUID ownerId, boolean resetMoney) {
        boolean reset = plugin.getBaseManager().resetPlayerPeldetecData(ownerId, resetMoney);
        if (!reset) {
            admin.sendMessage(LanguageManager.translateCurrent("§cNao foi possivel resetar os dados desse jogador."));
            return;
        }

        admin.sendMessage(LanguageManager.translateCurrent(resetMoney
            ? "§cDados DK Peldetec do jogador resetados, incluindo dinheiro."
            : "§eDados DK Peldetec do jogador resetados mantendo o dinheiro."
        ));
        plugin.getAdminSetupGUI().openBaseOwnersMenu(admin);
    }

    /**
     * Asks the conveyor to spawn the type right away. Only a successful spawn closes the menu, so
     * after a failure the admin can pick again.
     */
    private void spawnPeldetecOnConveyor(Player admin, PeldetecType type) {
        if (plugin.getConveyorManager().spawnPeldetecNow(type)) {
            admin.sendMessage(LanguageManager.translateCurrent("§aSpawnado agora na esteira: §f" + type.getDisplayName()));
            admin.closeInventory();
        } else {
            admin.sendMessage(LanguageManager.translateCurrent("§cNao foi possivel spawnar na esteira. Verifique se ela esta configurada e livre."));
        }
    }
}
