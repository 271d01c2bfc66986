/*
 * Builds the chest-style inventory menus an administrator uses to set up bases, plugin worlds,
 * Peldetec types and rarities, and to inspect or change what each base owner holds. Each public
 * open method creates a new inventory with no holder, fills fixed slots with items, and opens it
 * for the given player. Every item name and lore line goes through
 * LanguageManager.translateCurrent. The plugin reference is the only state kept between calls, so
 * each menu shows the settings and data read at the moment it opens. Identifiers such as base
 * names, field keys, type names and owner UUIDs are written into item lore as plain text. The
 * private helpers at the end build the repeated item shapes, choose a material per rarity, and
 * fall back to a short UUID when a player name is unknown.
 */
package com.peldetec.gui;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseData;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Peldetec;
import com.peldetec.model.PeldetecType;
import com.peldetec.model.Rarity;
import com.peldetec.player.PlayerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Admin setup GUI for configuring bases
 */
public class AdminSetupGUI {
    
    /**
     * The only state this class keeps. Every menu reads managers and settings through it when it
     * opens, and nothing here is tied to one viewer.
     */
    private final StealPeldetecPlugin plugin;
    
    /**
     * Raw menu titles before translation. Only the add and conveyor menus pass these constants
     * directly. The other open methods repeat the same text as literals, for example the world
     * menu at TITLE_WORLD_SELECT. When one of these strings changes, the matching literal must
     * change with it, or the two titles will no longer be the same.
     */
    public static final String TITLE_ADD_RARITY = "§a§lADD ADMIN";
    public static final String TITLE_ADD_TYPE = "§a§lADD ADMIN TIPO";
    public static final String TITLE_CONVEYOR_RARITY = "§6§lESTEIRA ADMIN";
    public static final String TITLE_CONVEYOR_TYPE = "§6§lSPAWN ESTEIRA";
    public static final String TITLE_WORLD_SELECT = "§3§lMUNDOS DO PLUGIN";
    public static final String TITLE_PELDETEC_CONFIG = "§5§lCONFIG BRAINROTS";
    public static final String TITLE_PELDETEC_CONFIG_RARITIES = "§5§lBRAINROTS POR RARIDADE";
    public static final String TITLE_PELDETEC_CONFIG_LIST = "§5§lEDITAR BRAINROTS";
    public static final String TITLE_PELDETEC_EDIT = "§5§lEDITAR PELDETEC";
    public static final String TITLE_RARITY_CONFIG_LIST = "§5§lEDITAR RARIDADES";
    public static final String TITLE_RARITY_EDIT = "§5§lEDITAR RARIDADE";
    public static final String TITLE_RESET_MONEY_QUESTION = "§c§lRESETAR DINHEIRO?";
    
    /**
     * Only stores the plugin. No inventory is built until an open method is called.
     */
    public AdminSetupGUI(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Open main admin menu
     */
    public void openMainMenu(Player player) {
        // Three rows of 9. The buttons use the even slots from 10 to 26, with the close barrier at
        // 22 in the middle of the bottom row, so a new button needs one of the free slots in
        // between.
        Inventory inv = Bukkit.createInventory(null, 27, 
            LanguageManager.translateCurrent("§c§lSETUP - MENU PRINCIPAL"));
        
        // Create base button
        ItemStack createBase = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta createMeta = createBase.getItemMeta();
        createMeta.setDisplayName(LanguageManager.translateCurrent("§a§lCRIAR BASE"));
        List<String> createLore = new ArrayList<>();
        createLore.add("§7Clique para iniciar");
        createLore.add("§7criação de uma nova base");
        createMeta.setLore(LanguageManager.translateCurrent(createLore));
        createBase.setItemMeta(createMeta);
        inv.setItem(10, createBase);
        
        // List bases button
        ItemStack listBases = new ItemStack(Material.BOOK);
        ItemMeta listMeta = listBases.getItemMeta();
        listMeta.setDisplayName(LanguageManager.translateCurrent("§e§lLISTAR BASES"));
        List<String> listLore = new ArrayList<>();
        listLore.add("§7Ver todas as bases criadas");
        listMeta.setLore(LanguageManager.translateCurrent(listLore));
        listBases.setItemMeta(listMeta);
        inv.setItem(12, listBases);
        
        ItemStack conveyor = new ItemStack(Material.RAIL);
        ItemMeta conveyorMeta = conveyor.getItemMeta();
        conveyorMeta.setDisplayName(LanguageManager.translateCurrent("§7§lCONFIGURAR ESTEIRA"));
        List<String> conveyorLore = new ArrayList<>();
        conveyorLore.add("§7Criar esteira de spawn");
        conveyorLore.add("§7de Brainrots");
        conveyorMeta.setLore(LanguageManager.translateCurrent(conveyorLore));
        conveyor.setItemMeta(conveyorMeta);
        inv.setItem(14, conveyor);

        ItemStack owners = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta ownersMeta = owners.getItemMeta();
        ownersMeta.setDisplayName(LanguageManager.translateCurrent("§b§lBASES E DONOS"));
        List<String> ownersLore = new ArrayList<>();
        ownersLore.add("§7Ver bases livres e ocupadas");
        ownersLore.add("§7Clique na cabeca do dono para detalhes");
        ownersMeta.setLore(LanguageManager.translateCurrent(ownersLore));
        owners.setItemMeta(ownersMeta);
        inv.setItem(16, owners);

        // The keep-data setting is read once. Both the block colour (emerald or redstone) and the
        // current-mode lore line come from this value, so after the setting is toggled the menu
        // has to be reopened before it shows the new mode.
        boolean keepData = plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete();
        ItemStack deleteMode = new ItemStack(keepData ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK);
        ItemMeta deleteModeMeta = deleteMode.getItemMeta();
        deleteModeMeta.setDisplayName(LanguageManager.translateCurrent("§6§lDADOS AO DELETAR BASE"));
        List<String> deleteModeLore = new ArrayList<>();
        deleteModeLore.add("§7Modo atual: " + (keepData ? "§aMANTER DADOS" : "§cAPAGAR TUDO"));
        deleteModeLore.add("§7Quando apagar tudo, dinheiro,");
        deleteModeLore.add("§7rebirth, upgrades e Brainrots resetam.");
        deleteModeLore.add("§eClique para alternar");
        deleteModeMeta.setLore(LanguageManager.translateCurrent(deleteModeLore));
        deleteMode.setItemMeta(deleteModeMeta);
        inv.setItem(18, deleteMode);

        ItemStack conveyorAdmin = new ItemStack(Material.MINECART);
        ItemMeta conveyorAdminMeta = conveyorAdmin.getItemMeta();
        conveyorAdminMeta.setDisplayName(LanguageManager.translateCurrent("§6§lGERENCIAR ESTEIRA"));
        List<String> conveyorAdminLore = new ArrayList<>();
        conveyorAdminLore.add("§7Escolher um Peldetec para");
        conveyorAdminLore.add("§7spawnar agora na esteira");
        conveyorAdminMeta.setLore(LanguageManager.translateCurrent(conveyorAdminLore));
        conveyorAdmin.setItemMeta(conveyorAdminMeta);
        inv.setItem(20, conveyorAdmin);
        
        ItemStack worlds = new ItemStack(Material.COMPASS);
        ItemMeta worldsMeta = worlds.getItemMeta();
        worldsMeta.setDisplayName(LanguageManager.translateCurrent("§3§lMUNDOS DO PLUGIN"));
        List<String> worldsLore = new ArrayList<>();
        worldsLore.add("§7Escolher em quais mundos");
        worldsLore.add("§7o DK Peldetec vai funcionar");
        // Both summaries are computed when the menu opens. The lore shows the world list and the
        // money-sharing mode as they were at that moment.
        worldsLore.add("§7Atual: §e" + plugin.describePluginWorlds());
        worldsLore.add("§7Dinheiro: §e" + plugin.describePeldetecMoneySharing());
        worldsLore.add("§eClique para configurar");
        worldsMeta.setLore(LanguageManager.translateCurrent(worldsLore));
        worlds.setItemMeta(worldsMeta);
        inv.setItem(24, worlds);

        ItemStack brainrots = new ItemStack(Material.NAME_TAG);
        ItemMeta brainrotsMeta = brainrots.getItemMeta();
        brainrotsMeta.setDisplayName(LanguageManager.translateCurrent("§5§lCONFIG BRAINROTS"));
        List<String> brainrotsLore = new ArrayList<>();
        brainrotsLore.add("§7Editar nomes, precos, renda");
        brainrotsLore.add("§7raridades, cores e chances");
        brainrotsLore.add("§7Arquivo: §ebrainrots.yml");
        brainrotsLore.add("§eClique para configurar");
        brainrotsMeta.setLore(LanguageManager.translateCurrent(brainrotsLore));
        brainrots.setItemMeta(brainrotsMeta);
        inv.setItem(26, brainrots);
        
        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.setDisplayName(LanguageManager.translateCurrent("§cFechar"));
        close.setItemMeta(closeMeta);
        inv.setItem(22, close);
        
        player.openInventory(inv);
    }
    
    /**
     * Open base list menu
     */
    public void openBaseListMenu(Player player) {
        // Base names appear in the order getAllBaseNames returns them. This list is not sorted,
        // unlike the owners menu.
        List<String> bases = plugin.getBaseSetupManager().getAllBaseNames();
        boolean keepDeleteData = plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete();
        // Rounds the entry count plus the back button up to whole rows of 9 and caps the result at
        // the 54-slot maximum. For example, 27 bases give ((27 + 9) / 9) * 9 = 36 slots. At 54
        // slots only 53 bases are shown, because the last slot is taken by the back button.
        int size = Math.min(54, ((bases.size() + 9) / 9) * 9);
        // Keeps the menu at no fewer than three rows. With 0 to 17 bases the formula gives 9 or 18
        // slots. For example, 5 bases give ((5 + 9) / 9) * 9 = 9, which is then raised to 27.
        if (size < 27) size = 27;
        
        Inventory inv = Bukkit.createInventory(null, size, 
            LanguageManager.translateCurrent("§e§lBASES CRIADAS"));
        
        int slot = 0;
        // Each base becomes a chest named with the base name after a gold colour code. The lore
        // tells the admin that left click edits and right click removes.
        for (String baseName : bases) {
            String deleteDataLore = "§7Dados do dono: " + (keepDeleteData ? "§aMANTER" : "§cAPAGAR TUDO");
            ItemStack item = new ItemStack(Material.CHEST);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(LanguageManager.translateCurrent("§6" + baseName));
            List<String> lore = new ArrayList<>();
            lore.add("§7Clique esquerdo: §aEditar");
            lore.add("§7Clique direito: §cRemover");
            meta.setLore(LanguageManager.translateCurrent(lore));
            item.setItemMeta(meta);
            inv.setItem(slot++, item);
            // Below the 54 cap, the computed size always leaves at least one slot after the last
            // base, so this break only takes effect once the size is capped. For example, 60 bases
            // give 63, which is capped to 54, and the loop stops after 53 entries.
            if (slot == size - 1) break;
        }
        
        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        // The back button always goes in the last slot, which the base entries leave free.
        inv.setItem(size - 1, back);
        
        player.openInventory(inv);
    }

    public void openWorldSelectMenu(Player player) {
        // Always 54 slots. Worlds fill slots 0 to 44. The bottom row holds the all-worlds star at
        // 45, the money-scope toggle at 49 and the back arrow at 53.
        Inventory inv = Bukkit.createInventory(null, 54,
            LanguageManager.translateCurrent("§3§lMUNDOS DO PLUGIN"));

        int slot = 0;
        // The filter flag is read once and written into the lore of every world entry. All entries
        // therefore show the same filter line, whether or not their own world is enabled.
        boolean restricted = plugin.isWorldFilterEnabled();
        // Worlds are listed in the order Bukkit.getWorlds returns them. Any world after the 45th
        // is not shown, because slot 45 and onward belong to the control row.
        for (World world : Bukkit.getWorlds()) {
            if (slot >= 45) break;

            // Enabled is decided by world name. The green or red concrete, the name colour and the
            // status line all follow this one check.
            boolean enabled = plugin.isPluginWorldNameEnabled(world.getName());
            Material material = enabled ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
            List<String> lore = new ArrayList<>();
            lore.add("§8Mundo: " + world.getName());
            lore.add("§7Status: " + (enabled ? "§aATIVO" : "§cDESATIVADO"));
            lore.add(restricted ? "§7Filtro: §eusando lista selecionada" : "§7Filtro: §atodos os mundos ativos");
            lore.add("§eClique para alternar este mundo");

            // The world name is both the coloured display name and the dark-gray lore line. The
            // lore line keeps the name visible without a colour prefix in front of it.
            inv.setItem(slot++, infoItem(material, (enabled ? "§a" : "§c") + world.getName(), lore));
        }

        List<String> allLore = new ArrayList<>();
        allLore.add("§7Desliga o filtro por mundo");
        allLore.add("§7e deixa o plugin funcionar");
        allLore.add("§7em todos os mundos carregados.");
        // Sits directly under the world list at the start of the bottom row. Its lore says that
        // choosing it turns the per-world filter off.
        inv.setItem(45, infoItem(Material.NETHER_STAR, "§aTodos os mundos", allLore));

        boolean sharedMoney = plugin.isPeldetecMoneySharedBetweenWorlds();
        // The null check avoids calling isVaultAvailable when there is no economy manager. In that
        // case the lore reports Vault as not detected.
        boolean vaultAvailable = plugin.getEconomyManager() != null && plugin.getEconomyManager().isVaultAvailable();
        List<String> moneyLore = new ArrayList<>();
        moneyLore.add("§8Acao: money-scope");
        moneyLore.add("§7Atual: " + (sharedMoney ? "§aCOMPARTILHADO" : "§eSOMENTE MUNDOS ATIVOS"));
        moneyLore.add("§7Vault: " + (vaultAvailable ? "§aDISPONIVEL" : "§cNAO DETECTADO"));
        moneyLore.add(sharedMoney ? "§7Dinheiro usa Vault/global." : "§7Dinheiro fica interno no DK Peldetec.");
        moneyLore.add(sharedMoney ? "§7Outros mundos/plugins podem usar o saldo." : "§7Nao sai dos mundos selecionados.");
        moneyLore.add("§7Mundos ativos: §e" + plugin.describePluginWorlds());
        moneyLore.add("§eClique para alternar");
        // The material and the title both change with sharedMoney: an emerald and the shared title
        // when money is shared between worlds, and a gold ingot and the per-world title otherwise.
        inv.setItem(49, infoItem(
            sharedMoney ? Material.EMERALD : Material.GOLD_INGOT,
            sharedMoney ? "§aDinheiro compartilhado" : "§6Dinheiro por mundo",
            moneyLore));
        
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);
        
        player.openInventory(inv);
    }

    public void openPeldetecConfigMenu(Player player) {
        // Three entries in the middle row at 11, 13 and 15, with back at 26.
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent("§5§lCONFIG BRAINROTS"));

        List<String> peldetecLore = new ArrayList<>();
        peldetecLore.add("§7Editar cada Peldetec");
        peldetecLore.add("§7nome, raridade, renda, preco");
        peldetecLore.add("§7e se fica ativo no spawn/loja");
        inv.setItem(11, infoItem(Material.PLAYER_HEAD, "§5Brainrots", peldetecLore));

        List<String> rarityLore = new ArrayList<>();
        rarityLore.add("§7Editar nome da raridade");
        rarityLore.add("§7cor, chance de spawn e status");
        inv.setItem(13, infoItem(Material.AMETHYST_SHARD, "§5Raridades", rarityLore));

        List<String> reloadLore = new ArrayList<>();
        reloadLore.add("§7Recarrega o arquivo");
        reloadLore.add("§7plugins/" + plugin.getName() + "/brainrots.yml");
        // The shown path is built from plugin.getName(), so it matches the folder named after the
        // plugin.
        inv.setItem(15, infoItem(Material.LIME_DYE, "§aRecarregar arquivo", reloadLore));

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        player.openInventory(inv);
    }

    public void openPeldetecConfigRarityMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent("§5§lBRAINROTS POR RARIDADE"));

        // Starts on the second row. Rarity has exactly the eight constants matched by the
        // exhaustive switch in rarityMaterial, so these items fill slots 9 to 16 and never reach
        // the back arrow at 26. Disabled rarities are listed here as well. Null is passed as the
        // owner, so no owner line is added.
        int slot = 9;
        for (Rarity rarity : Rarity.values()) {
            inv.setItem(slot++, rarityItem(rarity, null));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        player.openInventory(inv);
    }

    public void openPeldetecConfigListMenu(Player player, Rarity rarity) {
        Inventory inv = Bukkit.createInventory(null, 54,
            LanguageManager.translateCurrent("§5§lEDITAR BRAINROTS"));

        // Types are filtered by rarity before the slot check, so types of other rarities never use
        // up the 45 places in slots 0 to 44. Disabled types of the chosen rarity are still listed.
        int slot = 0;
        for (PeldetecType type : PeldetecType.values()) {
            if (type.getRarity() != rarity) continue;
            if (slot >= 45) break;

            List<String> lore = new ArrayList<>();
            lore.add("§8Tipo: " + type.name());
            lore.add("§8Raridade: " + rarity.name());
            lore.add("§7Status: " + (type.isEnabled() ? "§aATIVO" : "§cDESATIVADO"));
            lore.add("§7Renda: §a$" + EconomyManager.formatIncome(type.getBaseIncome()) + "/s");
            lore.add("§7Preco: §e$" + EconomyManager.formatMoney(type.getPrice()));
            lore.add("§eClique para editar");
            // Disabled types show a skeleton skull and enabled ones a player head, so the status
            // can be seen without reading the lore.
            inv.setItem(slot++, infoItem(type.isEnabled() ? Material.PLAYER_HEAD : Material.SKELETON_SKULL,
                type.getRarity().getColor() + type.getDisplayName(), lore));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        List<String> backLore = new ArrayList<>();
        // The back arrow records the chosen rarity in its lore, even when no type of that rarity
        // exists and the list above is empty.
        backLore.add("§8Raridade: " + rarity.name());
        backMeta.setLore(LanguageManager.translateCurrent(backLore));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);

        player.openInventory(inv);
    }

    public void openPeldetecEditMenu(Player player, PeldetecType type) {
        Inventory inv = Bukkit.createInventory(null, 54,
            LanguageManager.translateCurrent("§5§lEDITAR PELDETEC"));

        // Slot 4 is a summary with no edit hint. The editable fields sit on the third row at 19 to
        // 22, followed by the enable toggle at 23.
        List<String> infoLore = new ArrayList<>();
        infoLore.add("§8Tipo: " + type.name());
        infoLore.add("§7Raridade: " + type.getRarity().getColoredName());
        infoLore.add("§7Status: " + (type.isEnabled() ? "§aATIVO" : "§cDESATIVADO"));
        infoLore.add("§7Renda: §a$" + EconomyManager.formatIncome(type.getBaseIncome()) + "/s");
        infoLore.add("§7Preco: §e$" + EconomyManager.formatMoney(type.getPrice()));
        inv.setItem(4, infoItem(Material.PLAYER_HEAD, type.getRarity().getColor() + type.getDisplayName(), infoLore));

        // Each field item holds the type's enum name and a field key in dark-gray lore, next to
        // the current value and a typing hint. The keys used are display-name, rarity, base-income
        // and price. Income and price use the same formatters as the summary, not raw numbers.
        inv.setItem(19, configFieldItem(Material.NAME_TAG, "§eNome", type.name(), "display-name", type.getDisplayName(), "Digite o novo nome no chat"));
        inv.setItem(20, configFieldItem(Material.AMETHYST_SHARD, "§dRaridade", type.name(), "rarity", type.getRarity().name(), "Digite COMMON, RARE, EPIC..."));
        inv.setItem(21, configFieldItem(Material.EXPERIENCE_BOTTLE, "§aRenda", type.name(), "base-income", EconomyManager.formatIncome(type.getBaseIncome()), "Digite a renda por segundo"));
        inv.setItem(22, configFieldItem(Material.GOLD_INGOT, "§6Preco", type.name(), "price", EconomyManager.formatMoney(type.getPrice()), "Digite o preco inteiro"));

        // Built inline instead of through configFieldItem. Its lore carries the field key enabled
        // and says a click toggles the state, where the other fields ask for chat input. Lime dye
        // means enabled and gray dye means disabled.
        Material enabledMaterial = type.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
        List<String> enabledLore = new ArrayList<>();
        enabledLore.add("§8Tipo: " + type.name());
        enabledLore.add("§8Campo: enabled");
        enabledLore.add("§7Atual: " + (type.isEnabled() ? "§aATIVO" : "§cDESATIVADO"));
        enabledLore.add("§7Desativado nao aparece");
        enabledLore.add("§7na loja nem no spawn aleatorio");
        enabledLore.add("§eClique para alternar");
        inv.setItem(23, infoItem(enabledMaterial, "§aAtivo", enabledLore));

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        List<String> backLore = new ArrayList<>();
        // The back lore keeps the type's current rarity. This is the rarity whose list shows the
        // type in openPeldetecConfigListMenu.
        backLore.add("§8Raridade: " + type.getRarity().name());
        backMeta.setLore(LanguageManager.translateCurrent(backLore));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);

        player.openInventory(inv);
    }

    public void openRarityConfigListMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent("§5§lEDITAR RARIDADES"));

        // Uses the same slots 9 to 16 as the per-rarity picker, one for each of the eight
        // rarities. The spawn chance is joined into the lore by plain string concatenation, so it
        // appears in the value's default string form.
        int slot = 9;
        for (Rarity rarity : Rarity.values()) {
            List<String> lore = new ArrayList<>();
            lore.add("§8Raridade: " + rarity.name());
            lore.add("§7Status: " + (rarity.isEnabled() ? "§aATIVA" : "§cDESATIVADA"));
            lore.add("§7Cor: §e" + rarity.getColor().name());
            lore.add("§7Chance: §e" + rarity.getSpawnChance());
            lore.add("§eClique para editar");
            // The display name starts with the rarity's own colour, so each entry is tinted the
            // way that rarity is tinted elsewhere.
            inv.setItem(slot++, infoItem(rarityMaterial(rarity), rarity.getColor() + rarity.getDisplayName(), lore));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        player.openInventory(inv);
    }

    public void openRarityEditMenu(Player player, Rarity rarity) {
        // A 27-slot layout. The summary is at 4, the three chat-edited fields at 10 to 12, the
        // enable toggle at 13, and back at 26.
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent("§5§lEDITAR RARIDADE"));

        List<String> infoLore = new ArrayList<>();
        infoLore.add("§8Raridade: " + rarity.name());
        infoLore.add("§7Status: " + (rarity.isEnabled() ? "§aATIVA" : "§cDESATIVADA"));
        infoLore.add("§7Cor: §e" + rarity.getColor().name());
        infoLore.add("§7Chance: §e" + rarity.getSpawnChance());
        inv.setItem(4, infoItem(rarityMaterial(rarity), rarity.getColor() + rarity.getDisplayName(), infoLore));

        inv.setItem(10, rarityFieldItem(Material.NAME_TAG, "§eNome", rarity.name(), "display-name", rarity.getDisplayName(), "Digite o novo nome"));
        inv.setItem(11, rarityFieldItem(Material.INK_SAC, "§bCor", rarity.name(), "color", rarity.getColor().name(), "Digite a cor ChatColor"));
        // The chance is turned into text with String.valueOf because rarityFieldItem takes its
        // current value as a String.
        inv.setItem(12, rarityFieldItem(Material.SUGAR, "§aChance de spawn", rarity.name(), "spawn-chance", String.valueOf(rarity.getSpawnChance()), "Digite a chance, ex: 0.50"));

        Material enabledMaterial = rarity.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
        List<String> enabledLore = new ArrayList<>();
        enabledLore.add("§8Raridade: " + rarity.name());
        enabledLore.add("§8Campo: enabled");
        enabledLore.add("§7Atual: " + (rarity.isEnabled() ? "§aATIVA" : "§cDESATIVADA"));
        enabledLore.add("§7Desativada nao aparece");
        enabledLore.add("§7na loja nem no spawn aleatorio");
        enabledLore.add("§eClique para alternar");
        // Lime or gray dye follows rarity.isEnabled(). Its lore carries the field key enabled, the
        // same as the Peldetec toggle.
        inv.setItem(13, infoItem(enabledMaterial, "§aAtiva", enabledLore));

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        player.openInventory(inv);
    }
    
    /**
     * Open base edit menu
     */
    public void openBaseEditMenu(Player player, String baseName) {
        // The base is looked up before anything is built. An unknown name sends a chat message and
        // returns without opening any inventory.
        BaseData base = plugin.getBaseManager().getBase(baseName);
        if (base == null) {
            player.sendMessage(LanguageManager.translateCurrent("§cBase §e" + baseName + " §cnao encontrada."));
            return;
        }
        
        // Slots 0 to 8 hold single points and actions. Slots 9 to 20 hold the two corners of each
        // of the six parts, 21 to 44 the farm slots, and 53 the back arrow. Each point item
        // records the base name and a field key such as spawn, barrier.lever or part3.slot2.
        Inventory inv = Bukkit.createInventory(null, 54, 
            LanguageManager.translateCurrent("§d§lEDITAR BASE"));
        
        // Spawn location
        inv.setItem(0, editItem(Material.COMPASS, "§aSpawn", baseName, "spawn"));
        
        // Upgrade plate
        inv.setItem(1, editItem(Material.STONE_PRESSURE_PLATE, "§ePlaca de upgrade", baseName, "upgrade"));
        
        // Barrier points
        inv.setItem(2, editItem(Material.LEVER, "§6Alavanca", baseName, "barrier.lever"));
        inv.setItem(3, editItem(Material.RED_STAINED_GLASS, "§cBarreira Pos1", baseName, "barrier.pos1"));
        inv.setItem(4, editItem(Material.RED_STAINED_GLASS_PANE, "§cBarreira Pos2", baseName, "barrier.pos2"));
        // Slot 5 is an action rather than a point to click in the world. Its lore carries the
        // refresh-structure tag instead of a field key.
        inv.setItem(5, refreshStructureItem(baseName));

        // Holograms and giant owner head
        inv.setItem(6, editItem(Material.NAME_TAG, "§bHolograma Nome", baseName, "hologram.owner"));
        inv.setItem(7, editItem(Material.GOLD_INGOT, "§eHolograma Dinheiro", baseName, "hologram.money"));
        inv.setItem(8, editItem(Material.PLAYER_HEAD, "§dCabeca Gigante", baseName, "hologram.head"));

        // After this loop the slot is 21. Each of parts 1 to 6 takes two slots, pos1 then pos2, so
        // part 1 uses 9 and 10 and part 6 uses 19 and 20.
        int slot = 9;
        for (int part = 1; part <= 6; part++) {
            inv.setItem(slot++, editItem(Material.STONE_BRICKS, "§bParte " + part + " Pos1", baseName, "part" + part + ".pos1"));
            inv.setItem(slot++, editItem(Material.POLISHED_ANDESITE, "§bParte " + part + " Pos2", baseName, "part" + part + ".pos2"));
        }

        // Only parts 1, 3 and 5 get farm-slot entries, eight each. Starting at 21, the 24 entries
        // end at 44, so with this layout the slot < 53 guard never stops them. The guard keeps the
        // back arrow at 53 from being overwritten.
        for (int part : new int[] { 1, 3, 5 }) {
            for (int farmSlot = 1; farmSlot <= 8 && slot < 53; farmSlot++) {
                inv.setItem(slot++, editItem(Material.LIGHT_WEIGHTED_PRESSURE_PLATE,
                    "§aP" + part + " Slot " + farmSlot, baseName, "part" + part + ".slot" + farmSlot));
            }
        }
        
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);
        
        player.openInventory(inv);
    }

    public void openBaseOwnersMenu(Player player) {
        // The bases are copied into a new list before sorting by base name. The sort reorders only
        // this copy, and the menu shows the bases in alphabetical order.
        List<BaseData> bases = new ArrayList<>(plugin.getBaseManager().getAllBases());
        bases.sort(Comparator.comparing(BaseData::getBaseName));
        // Same sizing rule as the base list: whole rows of 9 for the entries and the back button,
        // between 27 and 54 slots, with the back button in the last slot.
        int size = Math.min(54, ((bases.size() + 9) / 9) * 9);
        if (size < 27) size = 27;

        Inventory inv = Bukkit.createInventory(null, size,
            LanguageManager.translateCurrent("§b§lBASES E DONOS"));

        int slot = 0;
        boolean keepData = plugin.getBaseSetupManager().shouldKeepPlayerDataOnBaseDelete();
        for (BaseData base : bases) {
            // A base's current owner is used first. When there is none, the saved player records
            // are searched for one whose base name matches. A base with no current owner can
            // therefore still show a player's head instead of appearing free.
            UUID ownerId = base.getCurrentOwner();
            if (ownerId == null) {
                ownerId = findStoredOwner(base.getBaseName());
            }

            ItemStack item;
            ItemMeta meta;
            List<String> lore = new ArrayList<>();
            if (ownerId != null) {
                OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerId);
                item = new ItemStack(Material.PLAYER_HEAD);
                meta = item.getItemMeta();
                // The skull owner is set only when the meta really is a SkullMeta. The display
                // name and lore are set in either case.
                if (meta instanceof SkullMeta skullMeta) {
                    skullMeta.setOwningPlayer(owner);
                    meta = skullMeta;
                }
                // safePlayerName may shorten an unknown player to part of the UUID. The full UUID
                // is still written further down in dark-gray lore.
                meta.setDisplayName(LanguageManager.translateCurrent("§a" + safePlayerName(owner)));
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(ownerId);
                lore.add("§7Base: §e" + base.getBaseName());
                // The level is the owner's current base part out of 6. The next two lines both
                // count placed Brainrots, and the Slots line compares that count with
                // getAvailableSlots.
                lore.add("§7Nivel: §e" + data.getCurrentBasePart() + "/6");
                lore.add("§7Brainrots: §e" + data.getPlacedBrainrots().size());
                lore.add("§7Slots: §e" + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots());
                lore.add("§8Dono: " + ownerId);
                lore.add("§7Clique para ver detalhes");
            } else {
                // Used when neither a current owner nor a stored record names this base. It shows
                // as a lime bed labelled as free.
                item = new ItemStack(Material.LIME_BED);
                meta = item.getItemMeta();
                meta.setDisplayName(LanguageManager.translateCurrent("§aBase livre"));
                lore.add("§7Base: §e" + base.getBaseName());
                lore.add("§7Esta base esta pronta para jogador");
                lore.add("§7Quando alguem usar /base ou entrar, ela pode ser atribuida");
            }
            // Owned and free entries alike end with the same delete-data line, read once before
            // the loop.
            lore.add("§7Dados do dono: " + (keepData ? "§aMANTER" : "§cAPAGAR TUDO"));
            meta.setLore(LanguageManager.translateCurrent(lore));
            item.setItemMeta(meta);
            inv.setItem(slot++, item);
            // Same stop rule as the base list. It only takes effect once the size is capped at 54,
            // which keeps the back arrow's slot free.
            if (slot == size - 1) break;
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(size - 1, back);

        player.openInventory(inv);
    }

    /**
     * Scans every stored player record and returns the UUID of the first whose base name equals
     * this one, in the iteration order of the map's values. The comparison is case-sensitive. A
     * null name or no match returns null, and the owners menu then shows the base as free.
     */
    private UUID findStoredOwner(String baseName) {
        if (baseName == null) return null;
        for (PlayerData data : plugin.getPlayerDataManager().getAllPlayerData().values()) {
            if (baseName.equals(data.getBaseName())) {
                return data.getPlayerId();
            }
        }
        return null;
    }

    public void openOwnerDetailsMenu(Player viewer, UUID ownerId) {
        // The owner does not need to be online. The head and name come from the offline player,
        // and the stats come from the stored player data.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerId);
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(ownerId);
        Player onlineOwner = Bukkit.getPlayer(ownerId);
        // An online owner's balance is read from the economy manager. An offline owner's balance
        // is read from the saved player data, so the source of the number depends on whether the
        // owner is online.
        long money = onlineOwner == null ? data.getMoney() : plugin.getEconomyManager().getBalance(onlineOwner);
        String baseName = data.getBaseName();
        // base stays null when the player has no saved base name or the name no longer resolves to
        // a base. The status line below then shows free or offline.
        BaseData base = baseName == null ? null : plugin.getBaseManager().getBase(baseName);

        Inventory inv = Bukkit.createInventory(null, 54,
            LanguageManager.translateCurrent("§b§lDETALHES DA BASE"));

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta headMeta = head.getItemMeta();
        if (headMeta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(owner);
            headMeta = skullMeta;
        }
        headMeta.setDisplayName(LanguageManager.translateCurrent("§a" + safePlayerName(owner)));
        List<String> headLore = new ArrayList<>();
        headLore.add("§7Base: §e" + (baseName == null ? "sem base" : baseName));
        // Shows assigned only when the base exists and its current owner is this exact player. A
        // saved base whose current owner is someone else, or nobody, gets the other text.
        headLore.add("§7Status: " + (base != null && ownerId.equals(base.getCurrentOwner())
            ? "§aonline/atribuida" : "§elivre ou offline"));
        headMeta.setLore(LanguageManager.translateCurrent(headLore));
        head.setItemMeta(headMeta);
        inv.setItem(4, head);

        // Money, level and slots sit in the middle row at 20, 22 and 24. Each uses the single-line
        // infoItem overload.
        inv.setItem(20, infoItem(Material.GOLD_INGOT, "§eDinheiro", "§a$" + EconomyManager.formatMoney(money)));
        inv.setItem(22, infoItem(Material.EXPERIENCE_BOTTLE, "§eNivel da base", "§aParte " + data.getCurrentBasePart() + "/6"));
        inv.setItem(24, infoItem(Material.CHEST, "§eSlots", "§a" + data.getPlacedBrainrots().size() + "/" + data.getAvailableSlots()));

        int slot = 27;
        // Placed Brainrots fill slots 27 to 44, so at most 18 are shown, in the iteration order of
        // the placed map. Slot 45 onward is the action row.
        for (Peldetec peldetec : data.getPlacedBrainrots().values()) {
            if (slot >= 45) break;
            List<String> lore = new ArrayList<>();
            lore.add("§8Dono: " + ownerId);
            // The Peldetec ID, together with the owner UUID above it, identifies the entry for the
            // remove-on-click action.
            lore.add("§8Peldetec: " + peldetec.getId());
            lore.add("§7Renda: §a$" + EconomyManager.formatIncome(peldetec.getIncomePerSecond()) + "/s");
            // The mutation and trait lines are added only when present, so an entry has between
            // four and six lore lines.
            if (peldetec.getMutation() != null) lore.add("§7Mutacao: §e" + peldetec.getMutation().name());
            if (peldetec.getTrait() != null) lore.add("§7Trait: §e" + peldetec.getTrait().name());
            lore.add("§cClique para remover este Peldetec");
            inv.setItem(slot++, infoItem(Material.PLAYER_HEAD, "§d" + peldetec.getDisplayName(), lore));
        }

        // Each of the three action items at 45, 46 and 47 starts with the owner UUID line, so each
        // one names the player it acts on.
        List<String> addLore = new ArrayList<>();
        addLore.add("§8Dono: " + ownerId);
        addLore.add("§7Escolher tipo e adicionar");
        addLore.add("§7direto nos slots do jogador");
        inv.setItem(45, infoItem(Material.EMERALD_BLOCK, "§aAdicionar Peldetec", addLore));

        List<String> clearLore = new ArrayList<>();
        clearLore.add("§8Dono: " + ownerId);
        clearLore.add("§cRemove todos os Brainrots");
        clearLore.add("§cdo jogador selecionado");
        inv.setItem(46, infoItem(Material.TNT, "§cRemover todos", clearLore));

        List<String> resetLore = new ArrayList<>();
        resetLore.add("§8Dono: " + ownerId);
        resetLore.add("§cApaga dinheiro, rebirth, upgrades,");
        resetLore.add("§cBrainrots e remove a base salva.");
        resetLore.add("§7Funciona com jogador online ou offline.");
        resetLore.add("§eShift + clique para confirmar");
        // The reset item's lore asks for shift and click to confirm, which sets it apart from the
        // plain clicks on the other two actions.
        inv.setItem(47, infoItem(Material.REDSTONE_BLOCK, "§cResetar dados da base", resetLore));

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);

        viewer.openInventory(inv);
    }

    public void openResetMoneyQuestionMenu(Player viewer, UUID ownerId) {
        OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerId);
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent("§c§lRESETAR DINHEIRO?"));

        // The yes and no answers at 11 and 15 both carry the owner UUID and the name from
        // safePlayerName. The lore says which parts each choice erases: yes includes money, and no
        // keeps the current money.
        List<String> yesLore = new ArrayList<>();
        yesLore.add("§8Dono: " + ownerId);
        yesLore.add("§7Jogador: §e" + safePlayerName(owner));
        yesLore.add("§cVai apagar dinheiro junto");
        yesLore.add("§ccom base, upgrades e Brainrots.");
        yesLore.add("§eClique para confirmar");
        inv.setItem(11, infoItem(Material.REDSTONE_BLOCK, "§cSim, resetar dinheiro", yesLore));

        List<String> noLore = new ArrayList<>();
        noLore.add("§8Dono: " + ownerId);
        noLore.add("§7Jogador: §e" + safePlayerName(owner));
        noLore.add("§aMantem o dinheiro atual");
        noLore.add("§7e apaga so base, upgrades e Brainrots.");
        noLore.add("§eClique para confirmar");
        inv.setItem(15, infoItem(Material.EMERALD_BLOCK, "§aNao resetar dinheiro", noLore));

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        List<String> backLore = new ArrayList<>();
        // The back arrow also keeps the owner UUID, so leaving this question still names the
        // player it was about.
        backLore.add("§8Dono: " + ownerId);
        backMeta.setLore(LanguageManager.translateCurrent(backLore));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        viewer.openInventory(inv);
    }

    public void openAddPeldetecRarityMenu(Player viewer, UUID ownerId) {
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent(TITLE_ADD_RARITY));

        // Only enabled rarities are listed, starting at slot 10. The slot advances only for a
        // listed rarity, so disabled ones leave no gap. With all eight enabled they fill slots 10
        // to 17. The owner UUID is passed on, so each entry carries it.
        int slot = 10;
        for (Rarity rarity : Rarity.values()) {
            if (!rarity.isEnabled()) continue;
            inv.setItem(slot++, rarityItem(rarity, ownerId));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        List<String> backLore = new ArrayList<>();
        backLore.add("§8Dono: " + ownerId);
        backMeta.setLore(LanguageManager.translateCurrent(backLore));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        viewer.openInventory(inv);
    }

    public void openAddPeldetecTypeMenu(Player viewer, UUID ownerId, Rarity rarity) {
        Inventory inv = Bukkit.createInventory(null, 54,
            LanguageManager.translateCurrent(TITLE_ADD_TYPE));

        int slot = 0;
        for (PeldetecType type : PeldetecType.values()) {
            // Disabled types and types of other rarities are both skipped before the slot check.
            // Only types that can be added count toward the 45 places in slots 0 to 44.
            if (type.getRarity() != rarity || !type.isEnabled()) continue;
            if (slot >= 45) break;

            List<String> lore = new ArrayList<>();
            lore.add("§8Dono: " + ownerId);
            lore.add("§8Tipo: " + type.name());
            lore.add("§7Raridade: " + type.getRarity().getColoredName());
            lore.add("§7Renda: §a$" + EconomyManager.formatIncome(type.getBaseIncome()) + "/s");
            lore.add("§7Preco: §e$" + EconomyManager.formatMoney(type.getPrice()));
            lore.add("§aClique para adicionar ao jogador");
            inv.setItem(slot++, infoItem(Material.PLAYER_HEAD, type.getRarity().getColor() + type.getDisplayName(), lore));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        List<String> backLore = new ArrayList<>();
        backLore.add("§8Dono: " + ownerId);
        backMeta.setLore(LanguageManager.translateCurrent(backLore));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);

        viewer.openInventory(inv);
    }

    public void openConveyorRarityMenu(Player viewer) {
        Inventory inv = Bukkit.createInventory(null, 27,
            LanguageManager.translateCurrent(TITLE_CONVEYOR_RARITY));

        // Same filtering and slots as the add-rarity menu. Null is passed as the owner, so these
        // entries have no owner line.
        int slot = 10;
        for (Rarity rarity : Rarity.values()) {
            if (!rarity.isEnabled()) continue;
            inv.setItem(slot++, rarityItem(rarity, null));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(26, back);

        viewer.openInventory(inv);
    }

    public void openConveyorTypeMenu(Player viewer, Rarity rarity) {
        Inventory inv = Bukkit.createInventory(null, 54,
            LanguageManager.translateCurrent(TITLE_CONVEYOR_TYPE));

        int slot = 0;
        for (PeldetecType type : PeldetecType.values()) {
            // Same filter as the add-type menu, without an owner line. The back arrow here also
            // has no lore.
            if (type.getRarity() != rarity || !type.isEnabled()) continue;
            if (slot >= 45) break;

            List<String> lore = new ArrayList<>();
            lore.add("§8Tipo: " + type.name());
            lore.add("§7Raridade: " + type.getRarity().getColoredName());
            lore.add("§7Renda: §a$" + EconomyManager.formatIncome(type.getBaseIncome()) + "/s");
            lore.add("§7Preco: §e$" + EconomyManager.formatMoney(type.getPrice()));
            lore.add("§aClique para spawnar agora na esteira");
            inv.setItem(slot++, infoItem(Material.PLAYER_HEAD,
                type.getRarity().getColor() + type.getDisplayName(), lore));
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(LanguageManager.translateCurrent("§cVoltar"));
        back.setItemMeta(backMeta);
        inv.setItem(53, back);

        viewer.openInventory(inv);
    }

    /**
     * Shared by the three rarity pickers. The owner line is added only for a non-null ownerId. The
     * status line is always present, even though two of the callers list only enabled rarities.
     */
    private ItemStack rarityItem(Rarity rarity, UUID ownerId) {
        Material material = rarityMaterial(rarity);
        List<String> lore = new ArrayList<>();
        lore.add("§8Raridade: " + rarity.name());
        if (ownerId != null) lore.add("§8Dono: " + ownerId);
        lore.add("§7Status: " + (rarity.isEnabled() ? "§aATIVA" : "§cDESATIVADA"));
        lore.add("§7Clique para escolher o Peldetec");
        return infoItem(material, rarity.getColor() + rarity.getDisplayName(), lore);
    }

    /**
     * An exhaustive switch over Rarity with no default. Adding a Rarity constant without a case
     * here makes the switch expression fail to compile, so every rarity always has a material.
     */
    private Material rarityMaterial(Rarity rarity) {
        return switch (rarity) {
            case COMMON -> Material.GRAY_WOOL;
            case RARE -> Material.BLUE_WOOL;
            case EPIC -> Material.PURPLE_WOOL;
            case LEGENDARY -> Material.GOLD_BLOCK;
            case MYTHIC -> Material.PINK_WOOL;
            case PELDETEC_GOD -> Material.RED_WOOL;
            case SECRET -> Material.CYAN_WOOL;
            case OG -> Material.NETHERITE_BLOCK;
        };
    }

    /**
     * Lore for a Peldetec type field: dark-gray type and field tags, then the current value in
     * yellow, the hint, and a prompt to edit in chat. rarityFieldItem builds the same five lines
     * with a rarity tag in place of the type tag.
     */
    private ItemStack configFieldItem(Material material, String name, String typeName, String field, String current, String hint) {
        List<String> lore = new ArrayList<>();
        lore.add("§8Tipo: " + typeName);
        lore.add("§8Campo: " + field);
        lore.add("§7Atual: §e" + current);
        lore.add("§7" + hint);
        lore.add("§eClique para editar pelo chat");
        return infoItem(material, name, lore);
    }

    private ItemStack rarityFieldItem(Material material, String name, String rarityName, String field, String current, String hint) {
        List<String> lore = new ArrayList<>();
        lore.add("§8Raridade: " + rarityName);
        lore.add("§8Campo: " + field);
        lore.add("§7Atual: §e" + current);
        lore.add("§7" + hint);
        lore.add("§eClique para editar pelo chat");
        return infoItem(material, name, lore);
    }

    /**
     * Builds point items for the base editor without infoItem. The base name and field key are
     * shown as yellow values after gray labels. The last line says to click the item and then a
     * block in the world.
     */
    private ItemStack editItem(Material material, String name, String baseName, String field) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LanguageManager.translateCurrent(name));
        List<String> lore = new ArrayList<>();
        lore.add("§7Base: §e" + baseName);
        lore.add("§7Campo: §e" + field);
        lore.add("§aClique e depois clique no bloco");
        meta.setLore(LanguageManager.translateCurrent(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An action item for the base editor. Its lore holds the base name and the refresh-structure
     * tag, plus a note to use it after changing the base's blocks in the world.
     */
    private ItemStack refreshStructureItem(String baseName) {
        List<String> lore = new ArrayList<>();
        lore.add("§7Base: §e" + baseName);
        lore.add("§8Acao: refresh-structure");
        lore.add("§7Recaptura os blocos das 6 partes");
        lore.add("§7do molde e aplica nas copias vinculadas.");
        lore.add("§eUse depois de alterar blocos da base no mundo.");
        return infoItem(Material.COMMAND_BLOCK, "§6Recarregar construcao", lore);
    }

    /**
     * Wraps a single lore line in a list and hands it to the list overload, so both forms are
     * built the same way.
     */
    private ItemStack infoItem(Material material, String name, String loreLine) {
        List<String> lore = new ArrayList<>();
        lore.add(loreLine);
        return infoItem(material, name, lore);
    }

    /**
     * The common item builder. The name and every lore line pass through translateCurrent, so
     * callers pass untranslated text with colour codes.
     */
    private ItemStack infoItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LanguageManager.translateCurrent(name));
        meta.setLore(LanguageManager.translateCurrent(lore));
        item.setItemMeta(meta);
        return item;
    }

    private String safePlayerName(OfflinePlayer player) {
        // Bukkit can return a null name for an offline player it has no name for. In that case the
        // first eight characters of the UUID string, the part before its first hyphen, stand in
        // for the name.
        return player.getName() == null ? player.getUniqueId().toString().substring(0, 8) : player.getName();
    }
}
