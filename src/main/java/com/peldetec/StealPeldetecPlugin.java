/*
 * Runs a Bukkit plugin whose gameplay managers exist only while play is allowed. onEnable wires
 * every command through an AccessControlledCommand wrapper, then either starts gameplay at once
 * for the free edition or starts the remote license manager, which later reports through
 * applyLicenseDecision. activateGameplay fills missing config keys, builds the managers, registers
 * listeners and schedules delayed restore work. deactivateGameplay unregisters listeners, cancels
 * tasks, shuts managers down and nulls every manager field, so the manager getters return null
 * whenever gameplay is off. The remaining methods answer world-scope and edition-limit questions
 * from the config, toggle enabled worlds and money sharing, and spawn entities under a depth
 * counter exposed through isPeldetecInternalSpawnActive.
 */
package com.peldetec;

import com.peldetec.base.BaseManager;
import com.peldetec.base.BaseSetupManager;
import com.peldetec.commands.AccessControlledCommand;
import com.peldetec.commands.AdminCommand;
import com.peldetec.commands.BaseCommand;
import com.peldetec.commands.BuyCommand;
import com.peldetec.commands.ElevatorCommand;
import com.peldetec.commands.LeaderboardCommand;
import com.peldetec.commands.LockBaseCommand;
import com.peldetec.commands.RebirthCommand;
import com.peldetec.commands.SetupCommand;
import com.peldetec.config.PeldetecConfigManager;
import com.peldetec.conveyor.ConveyorManager;
import com.peldetec.data.DataManager;
import com.peldetec.economy.EconomyManager;
import com.peldetec.elevator.ElevatorManager;
import com.peldetec.entity.PeldetecEntityManager;
import com.peldetec.events.BaseInteractionListener;
import com.peldetec.events.BaseProtectionListener;
import com.peldetec.events.PeldetecCombustListener;
import com.peldetec.events.PeldetecInteractListener;
import com.peldetec.events.ChatListener;
import com.peldetec.events.ConveyorInteractListener;
import com.peldetec.events.ConveyorSetupListener;
import com.peldetec.events.ElevatorListener;
import com.peldetec.events.EventManager;
import com.peldetec.events.GUIListener;
import com.peldetec.events.MobSpawnControlListener;
import com.peldetec.events.MoneyCommandBlockListener;
import com.peldetec.events.PlayerJoinListener;
import com.peldetec.events.PlayerQuitListener;
import com.peldetec.events.SetupToolListener;
import com.peldetec.events.WorldScopeListener;
import com.peldetec.fusion.FusionManager;
import com.peldetec.gui.AdminSetupGUI;
import com.peldetec.gui.ShopGUI;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.license.PluginEdition;
import com.peldetec.license.RemoteLicenseManager;
import com.peldetec.player.PlayerDataManager;
import com.peldetec.setup.SetupManager;
import com.peldetec.steal.StealManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and shared access point: other code reaches the managers through the static
 * instance and the getters, and must expect null managers while gameplay is inactive.
 */
public class StealPeldetecPlugin extends JavaPlugin {
    
    /**
     * Assigned first thing in onEnable, so objects built afterwards can already use getInstance.
     */
    private static StealPeldetecPlugin instance;
    
    private DataManager dataManager;
    private EconomyManager economyManager;
    private PlayerDataManager playerDataManager;
    private PeldetecEntityManager entityManager;
    private StealManager stealManager;
    private FusionManager fusionManager;
    private EventManager eventManager;
    private SetupManager setupManager;
    private AdminSetupGUI adminSetupGUI;
    private ShopGUI shopGUI;
    private ChatListener chatListener;
    private PeldetecConfigManager peldetecConfigManager;
    private ConveyorManager conveyorManager;
    private ElevatorManager elevatorManager;
    private BaseManager baseManager;
    private BaseSetupManager baseSetupManager;
    private PluginEdition edition;
    private RemoteLicenseManager licenseManager;
    private LanguageManager languageManager;
    /**
     * Volatile so a read on any thread sees the latest write; it turns true only as the last step
     * of activateGameplay and false as the first step of deactivateGameplay.
     */
    private volatile boolean gameplayActive = false;
    /**
     * Set in onDisable and never cleared; once true, activateGameplay and applyLicenseDecision do
     * nothing.
     */
    private boolean shuttingDown = false;
    /**
     * Counts spawnPeldetecEntity calls that are still running, so nested spawns keep it above zero
     * until the outermost one returns.
     */
    private int peldetecSpawnDepth = 0;
    
    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        languageManager = new LanguageManager(this);
        
        // The edition is resolved before the license manager, which receives it, and before the
        // free/paid branch below.
        this.edition = PluginEdition.load(getClass().getClassLoader(), getLogger());
        this.licenseManager = new RemoteLicenseManager(this, edition);
        // Commands are registered whatever the license state, so they exist even while paid
        // gameplay is still blocked; each one is wrapped, and the wrapped executors are never set
        // on the commands directly.
        registerCommands();

        // Paid builds start with no managers at all; gameplay begins only when the license manager
        // triggers applyLicenseDecision with allowed set to true.
        if (edition.isPaid()) {
            getLogger().info("DK Peldetec PAID aguardando validacao remota da licenca.");
            licenseManager.start();
        } else {
            activateGameplay("Edicao FREE");
            getLogger().info("DK Peldetec FREE ativo: limite de 5 bases e 1 esteira.");
        }
    }

    private void activateGameplay(String reason) {
        // Makes activation idempotent: a repeated "allowed" decision does not rebuild the managers
        // or register the listeners a second time.
        if (gameplayActive || shuttingDown) {
            return;
        }

        // Missing config keys are written before any manager is constructed, so config reads made
        // during construction already find them.
        ensureBalanceDefaults();
        ensureAnimationDefaults();

        // Inicializa Managers
        this.peldetecConfigManager = new PeldetecConfigManager(this);
        this.playerDataManager = new PlayerDataManager(this);
        this.economyManager = new EconomyManager(this);
        this.entityManager = new PeldetecEntityManager(this);
        this.stealManager = new StealManager(this);
        this.fusionManager = new FusionManager(this);
        this.eventManager = new EventManager(this);
        this.adminSetupGUI = new AdminSetupGUI(this);
        this.shopGUI = new ShopGUI(this);
        this.chatListener = new ChatListener(this);
        this.conveyorManager = new ConveyorManager(this);
        this.elevatorManager = new ElevatorManager(this);
        this.baseManager = new BaseManager(this);
        this.baseSetupManager = new BaseSetupManager(this);
        this.setupManager = new SetupManager(this);
        this.dataManager = new DataManager(this);

        // Must come after chatListener is assigned, because registerListeners registers that
        // field's instance rather than a new one.
        registerListeners();

        // Garante que as estruturas da config sejam recarregadas após atraso de 2 segundos
        getServer().getScheduler().runTaskLater(this, () -> {
            if (setupManager != null) {
                setupManager.reloadConveyor();
            }
        }, 40L);

        // Restaura as bases dos jogadores ja online.
        getServer().getScheduler().runTaskLater(this, this::restoreOnlinePlayers, 20L);

        // Set only after construction and registration succeed; if anything above throws, gameplay
        // stays marked inactive.
        gameplayActive = true;
        getLogger().info("Sistemas de gameplay ativados: " + reason + ".");
    }

    private void restoreOnlinePlayers() {
        // Bails out when gameplay was blocked or torn down between scheduling and running.
        if (!isGameplayAllowed() || baseManager == null || playerDataManager == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players outside the enabled worlds get no base assignment or peldetec spawn.
            if (!isPluginWorld(player)) continue;
            baseManager.assignBaseToPlayer(player.getUniqueId());
            baseManager.spawnPlayerBrainrots(player.getUniqueId());
            playerDataManager.showMoneyBarSoon(player);
        }
    }

    @Override
    public void onDisable() {
        // Set before anything else, so a license decision that arrives during shutdown is ignored.
        shuttingDown = true;
        if (licenseManager != null) {
            licenseManager.shutdown();
        }
        // For a paid build that was never activated, this call returns at once and logs nothing.
        deactivateGameplay("Plugin desligado");
        getLogger().info("Steal a Peldetec plugin disabled!");
    }

    private void deactivateGameplay(String reason) {
        // Nothing to tear down: gameplay never started or was already deactivated, since
        // deactivation always leaves these fields null.
        if (!gameplayActive && playerDataManager == null && baseManager == null) {
            return;
        }

        // Cleared first so isGameplayAllowed already reports false while the teardown below runs.
        gameplayActive = false;

        // Listeners go first so no event reaches half-shut managers; cancelTasks also drops the
        // delayed conveyor reload and player restore tasks if they have not run yet.
        HandlerList.unregisterAll(this);
        closePluginInventories();
        getServer().getScheduler().cancelTasks(this);

        // Player data is shut down before DataManager.saveAll runs, and both run before the event,
        // conveyor and base managers stop.
        if (playerDataManager != null) {
            playerDataManager.shutdown();
        }
        if (dataManager != null) {
            dataManager.saveAll();
        }
        if (eventManager != null) {
            eventManager.shutdown();
        }
        if (conveyorManager != null) {
            conveyorManager.stopSpawning();
        }
        if (baseManager != null) {
            baseManager.shutdown();
        }

        // Every manager built in activateGameplay is dropped here, so a later activation starts
        // from fresh instances.
        dataManager = null;
        economyManager = null;
        playerDataManager = null;
        entityManager = null;
        stealManager = null;
        fusionManager = null;
        eventManager = null;
        setupManager = null;
        adminSetupGUI = null;
        shopGUI = null;
        chatListener = null;
        peldetecConfigManager = null;
        conveyorManager = null;
        elevatorManager = null;
        baseManager = null;
        baseSetupManager = null;

        getLogger().warning("Sistemas de gameplay bloqueados: " + reason + ".");
    }

    /**
     * Closes any open view whose stripped title looks like a plugin GUI; the same message is sent
     * whether the cause was a license block or plugin shutdown.
     */
    private void closePluginInventories() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            String title = ChatColor.stripColor(player.getOpenInventory().getTitle());
            if (isPluginInventoryTitle(title)) {
                player.closeInventory();
                player.sendMessage(LanguageManager.translateCurrent("§cGUI fechada porque a licenca do DK Peldetec foi bloqueada."));
            }
        }
    }

    /**
     * Same title matching as above, but closes silently so players can reopen the GUI in the new
     * language.
     */
    public void closePluginInventoriesForLanguageChange() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            String title = ChatColor.stripColor(player.getOpenInventory().getTitle());
            if (isPluginInventoryTitle(title)) {
                player.closeInventory();
            }
        }
    }

    /**
     * Case-insensitive substring test, not an exact match: a title such as "Rarity Menu" becomes
     * "RARITY MENU" and matches through "RARITY"; a null title never matches.
     */
    private boolean isPluginInventoryTitle(String title) {
        if (title == null) {
            return false;
        }
        String normalized = title.toUpperCase(Locale.ROOT);
        return normalized.contains("PELDETEC")
                || normalized.contains("SETUP")
                || normalized.contains("BASE")
                || normalized.contains("RARIDADE")
                || normalized.contains("RARITY")
                || normalized.contains("ESTEIRA")
                || normalized.contains("CONVEYOR")
                || normalized.contains("MUNDOS DO PLUGIN")
                || normalized.contains("PLUGIN WORLDS")
                || normalized.contains("RESETAR DINHEIRO")
                || normalized.contains("RESET MONEY")
                || normalized.contains("ADD ADMIN");
    }
    
    /**
     * Only the roube command is flagged as the license admin command; the first five have no tab
     * completer of their own, and the last three act as their own completer.
     */
    private void registerCommands() {
        registerGuardedCommand("base", new BaseCommand(this), null, false);
        registerGuardedCommand("buy", new BuyCommand(this), null, false);
        registerGuardedCommand("rebirth", new RebirthCommand(this), null, false);
        registerGuardedCommand("leaderboard", new LeaderboardCommand(this), null, false);
        registerGuardedCommand("lockbase", new LockBaseCommand(this), null, false);

        AdminCommand adminCommand = new AdminCommand(this);
        registerGuardedCommand("roube", adminCommand, adminCommand, true);

        SetupCommand setupCommand = new SetupCommand(this);
        registerGuardedCommand("setup", setupCommand, setupCommand, false);

        ElevatorCommand elevatorCommand = new ElevatorCommand(this);
        registerGuardedCommand("elevador", elevatorCommand, elevatorCommand, false);
    }

    /**
     * A command missing from plugin.yml throws IllegalStateException, which aborts onEnable; the
     * same wrapper object is installed as both executor and tab completer.
     */
    private void registerGuardedCommand(String name, CommandExecutor executor, TabCompleter completer, boolean licenseAdminCommand) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Comando ausente no plugin.yml: " + name);
        }

        AccessControlledCommand guarded = new AccessControlledCommand(this, executor, completer, licenseAdminCommand);
        command.setExecutor(guarded);
        command.setTabCompleter(guarded);
    }
    
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldScopeListener(this), this);
        getServer().getPluginManager().registerEvents(new MobSpawnControlListener(this), this);
        getServer().getPluginManager().registerEvents(new PeldetecCombustListener(this), this);
        getServer().getPluginManager().registerEvents(new BaseProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PeldetecInteractListener(this), this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        getServer().getPluginManager().registerEvents(new SetupToolListener(this), this);
        getServer().getPluginManager().registerEvents(new ConveyorInteractListener(this), this);
        getServer().getPluginManager().registerEvents(new ConveyorSetupListener(this), this);
        getServer().getPluginManager().registerEvents(new MoneyCommandBlockListener(this), this);
        getServer().getPluginManager().registerEvents(new BaseInteractionListener(this), this);
        getServer().getPluginManager().registerEvents(new ElevatorListener(this), this);
        getServer().getPluginManager().registerEvents(chatListener, this);
    }
    
    /**
     * Returns null before onEnable runs.
     */
    public static StealPeldetecPlugin getInstance() {
        return instance;
    }

    /**
     * Ignored for the free edition, during shutdown, or once the plugin is disabled. Activation
     * and deactivation register listeners, schedule or cancel tasks and close inventories, so
     * calls from other threads are handed to the server thread with runTask.
     */
    public void applyLicenseDecision(boolean allowed, String reason) {
        if (!edition.isPaid() || shuttingDown || !isEnabled()) {
            return;
        }

        Runnable decision = () -> {
            if (allowed) {
                activateGameplay(reason);
            } else {
                deactivateGameplay(reason);
            }
        };

        if (Bukkit.isPrimaryThread()) {
            decision.run();
        } else {
            Bukkit.getScheduler().runTask(this, decision);
        }
    }

    /**
     * Requires both the active flag and, when a license manager exists, its remote approval; a
     * revocation therefore blocks gameplay checks at once, before the queued deactivation tears
     * down the managers.
     */
    public boolean isGameplayAllowed() {
        return gameplayActive && (licenseManager == null || licenseManager.isRemoteAccessAllowed());
    }

    /**
     * The status line shows the license manager's status enum name, and the hint about the license
     * subcommands is sent only to senders with the roubeadmin.* permission.
     */
    public void sendLicenseBlockedMessage(CommandSender sender) {
        sender.sendMessage(LanguageManager.translateCurrent("§cO DK Peldetec PAID esta bloqueado ate validar a licenca remota."));
        if (licenseManager != null) {
            sender.sendMessage(LanguageManager.translateCurrent("§7Status: §e" + licenseManager.getStatus().name()));
        }
        if (sender.hasPermission("roubeadmin.*")) {
            sender.sendMessage(LanguageManager.translateCurrent("§7Use §e/roube license §7ou §e/roube license check§7."));
        }
    }

    /**
     * Paid (or not yet loaded) editions are unlimited. A name that already exists is always
     * allowed, so existing bases can still be edited when the limit is reached. For example, with
     * a limit of 5 and five bases, a new name gets false and an existing name gets true.
     */
    public boolean canCreateBase(String baseName) {
        if (edition == null || edition.isPaid()) {
            return true;
        }
        if (baseManager == null) {
            return false;
        }
        if (baseName != null && baseManager.getBase(baseName) != null) {
            return true;
        }
        // Strict less-than: a count equal to the limit already refuses a new base.
        return baseManager.getAllBases().size() < edition.getMaxBases();
    }

    /**
     * Same rule for conveyors, compared on the normalized id, so raw names that normalize to the
     * active conveyor's id count as that conveyor and are not treated as a new one.
     */
    public boolean canActivateConveyor(String rawName) {
        if (edition == null || edition.isPaid()) {
            return true;
        }
        if (conveyorManager == null) {
            return false;
        }
        String name = conveyorManager.normalizeConveyorId(rawName);
        return conveyorManager.getConveyorIds().contains(name)
                || conveyorManager.getConveyorIds().size() < edition.getMaxConveyors();
    }

    /**
     * The limits in these texts are literal; changing the edition's limits does not change what
     * players are told.
     */
    public void sendBaseLimitMessage(CommandSender sender) {
        sender.sendMessage(LanguageManager.translateCurrent("§cA edicao FREE permite no maximo §e5 bases§c."));
        sender.sendMessage(LanguageManager.translateCurrent("§7Use o DK Peldetec PAID para criar bases sem limite."));
    }

    public void sendConveyorLimitMessage(CommandSender sender) {
        sender.sendMessage(LanguageManager.translateCurrent("§cA edicao FREE permite no maximo §e1 esteira§c."));
        sender.sendMessage(LanguageManager.translateCurrent("§7Voce ainda pode atualizar ou remover a esteira ativa."));
    }

    /**
     * Set in onEnable and kept across deactivation, unlike the gameplay managers.
     */
    public PluginEdition getEdition() {
        return edition;
    }

    public RemoteLicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Created in onEnable rather than in activateGameplay, so translations keep working while
     * gameplay is blocked.
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    /**
     * Each manager getter from here on returns null whenever gameplay is inactive.
     */
    public DataManager getDataManager() {
        return dataManager;
    }
    
    public EconomyManager getEconomyManager() {
        return economyManager;
    }
    
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    
    public PeldetecEntityManager getEntityManager() {
        return entityManager;
    }
    
    public StealManager getStealManager() {
        return stealManager;
    }
    
    public FusionManager getFusionManager() {
        return fusionManager;
    }
    
    public EventManager getEventManager() {
        return eventManager;
    }

    public SetupManager getSetupManager() {
        return setupManager;
    }

    public AdminSetupGUI getAdminSetupGUI() {
        return adminSetupGUI;
    }

    public ShopGUI getShopGUI() {
        return shopGUI;
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    /**
     * Writes only keys that are absent, so values an admin already set are never overwritten; the
     * config is saved once, and only if at least one key was added.
     */
    private void ensureBalanceDefaults() {
        boolean changed = false;

        // The non-short-circuit |= makes every setConfigDefault call run, even after an earlier
        // call already returned true.
        changed |= setConfigDefault("balance.peldetec-price-multiplier", 6.0);
        changed |= setConfigDefault("balance.peldetec-income-multiplier", 0.35);
        changed |= setConfigDefault("balance.mutation-chance-multiplier", 0.35);
        changed |= setConfigDefault("balance.trait-chance-multiplier", 0.35);

        changed |= setConfigDefault("balance.rarity-spawn-multipliers.common", 1.35);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.rare", 0.75);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.epic", 0.45);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.legendary", 0.25);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.mythic", 0.12);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.peldetec-god", 0.04);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.secret", 0.01);
        changed |= setConfigDefault("balance.rarity-spawn-multipliers.og", 0.00);

        if (changed) {
            saveConfig();
        }
    }

    /**
     * Besides filling defaults, this method rewrites two values on every activation, so those
     * settings cannot stay in certain states.
     */
    private void ensureAnimationDefaults() {
        boolean changed = false;

        changed |= setConfigDefault("base.holograms.head-spin-enabled", true);
        changed |= setConfigDefault("base.holograms.head-rotation-update-ticks", 1L);
        changed |= setConfigDefault("base.holograms.head-spin-degrees-per-tick", 4.0);

        // Turning spin off only survives when the degrees per tick are 0.0; for example, enabled
        // false with 4.0 degrees is switched back to true.
        if (!getConfig().getBoolean("base.holograms.head-spin-enabled", true)
                && getConfig().getDouble("base.holograms.head-spin-degrees-per-tick", 4.0) != 0.0) {
            getConfig().set("base.holograms.head-spin-enabled", true);
            changed = true;
        }

        // Any interval above one tick is forced down to 1, so a configured 5 becomes 1; values of
        // 1 or less are left as they are.
        if (getConfig().getLong("base.holograms.head-rotation-update-ticks", 1L) > 1L) {
            getConfig().set("base.holograms.head-rotation-update-ticks", 1L);
            changed = true;
        }

        if (changed) {
            saveConfig();
        }
    }

    /**
     * Returns true only when it actually wrote a value, which is what tells the callers whether a
     * save is needed.
     */
    private boolean setConfigDefault(String path, Object value) {
        if (getConfig().contains(path)) {
            return false;
        }
        getConfig().set(path, value);
        return true;
    }

    public PeldetecConfigManager getPeldetecConfigManager() {
        return peldetecConfigManager;
    }

    public ConveyorManager getConveyorManager() {
        return conveyorManager;
    }

    public ElevatorManager getElevatorManager() {
        return elevatorManager;
    }

    public BaseManager getBaseManager() {
        return baseManager;
    }
    
    public BaseSetupManager getBaseSetupManager() {
        return baseSetupManager;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * The world filter is off unless the config turns it on; while it is off, every world counts
     * as a plugin world.
     */
    public boolean isWorldFilterEnabled() {
        return getConfig().getBoolean("world.restrict-enabled-worlds", false);
    }

    public List<String> getEnabledPluginWorlds() {
        // Returns a new list, so callers such as togglePluginWorld can edit it without touching
        // the config until they set it back.
        return new ArrayList<>(getConfig().getStringList("world.enabled-worlds"));
    }

    public boolean isPluginWorld(Player player) {
        return player != null && isPluginWorld(player.getWorld());
    }

    public boolean isPluginWorld(Location location) {
        return location != null && isPluginWorld(location.getWorld());
    }

    /**
     * Matching ignores case, so a world named "World_Nether" matches an entry "world_nether". With
     * the filter on and an empty list, no world qualifies.
     */
    public boolean isPluginWorld(World world) {
        if (world == null) {
            return false;
        }
        if (!isWorldFilterEnabled()) {
            return true;
        }

        String worldName = world.getName().toLowerCase(Locale.ROOT);
        for (String enabledWorld : getEnabledPluginWorlds()) {
            if (enabledWorld != null && enabledWorld.toLowerCase(Locale.ROOT).equals(worldName)) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldOnlyAllowPeldetecMobsInPluginWorlds() {
        return getConfig().getBoolean("world.only-peldetec-mobs", true);
    }

    public boolean isPeldetecInternalSpawnActive() {
        return peldetecSpawnDepth > 0;
    }

    /**
     * Expects a location whose world is set. The counter is raised before spawnEntity, so event
     * handlers that run during the spawn see isPeldetecInternalSpawnActive as true. The finally
     * block lowers it again even if spawning throws.
     */
    public Entity spawnPeldetecEntity(Location location, EntityType type) {
        // Marca o spawn como interno enquanto a entidade e criada.
        peldetecSpawnDepth++;
        try {
            Entity entity = location.getWorld().spawnEntity(location, type);
            if (entity instanceof LivingEntity livingEntity) {
                // Any fire ticks on a new living entity are reset to zero.
                livingEntity.setFireTicks(0);
            }
            return entity;
        } finally {
            // Clamped at zero so an unbalanced decrement can never leave the counter negative and
            // make isPeldetecInternalSpawnActive report false while a nested spawn is still
            // running.
            peldetecSpawnDepth = Math.max(0, peldetecSpawnDepth - 1);
        }
    }

    /**
     * Same rule as isPluginWorld, but works from a name, so a world does not need to be loaded.
     */
    public boolean isPluginWorldNameEnabled(String worldName) {
        if (worldName == null) {
            return false;
        }
        if (!isWorldFilterEnabled()) {
            return true;
        }
        String lower = worldName.toLowerCase(Locale.ROOT);
        for (String enabledWorld : getEnabledPluginWorlds()) {
            if (enabledWorld != null && enabledWorld.toLowerCase(Locale.ROOT).equals(lower)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the world is enabled after the call. With the filter off, the filter is
     * switched on with this world alone. For example, with [a, b], toggling "A" removes a and
     * returns false, while with [a] alone the call changes nothing and returns true.
     */
    public boolean togglePluginWorld(String worldName) {
        if (worldName == null || worldName.isBlank()) {
            return false;
        }

        List<String> enabledWorlds = getEnabledPluginWorlds();

        // Turning the filter on starts from this single world, not from whatever the list held
        // before.
        if (!isWorldFilterEnabled()) {
            enabledWorlds.clear();
            enabledWorlds.add(worldName);
            getConfig().set("world.restrict-enabled-worlds", true);
            getConfig().set("world.enabled-worlds", enabledWorlds);
            saveConfig();
            return true;
        }

        int existingIndex = findWorldIndex(enabledWorlds, worldName);
        if (existingIndex >= 0) {
            // The last enabled world is never removed, so an active filter always keeps at least
            // one world this way.
            if (enabledWorlds.size() <= 1) {
                return true;
            }
            enabledWorlds.remove(existingIndex);
        } else {
            // New names are stored as typed; the case-insensitive search above already prevents a
            // duplicate that differs only in case.
            enabledWorlds.add(worldName);
        }

        getConfig().set("world.enabled-worlds", enabledWorlds);
        saveConfig();
        return existingIndex < 0;
    }

    /**
     * Clears the list as well as the flag, so the next toggle starts again from a single world.
     */
    public void disableWorldFilter() {
        getConfig().set("world.restrict-enabled-worlds", false);
        getConfig().set("world.enabled-worlds", new ArrayList<>());
        saveConfig();
    }

    /**
     * The newer share key wins when present; otherwise the older isolate key is inverted, and with
     * neither key set the money is not shared.
     */
    public boolean isPeldetecMoneySharedBetweenWorlds() {
        if (getConfig().contains("economy.share-money-between-worlds")) {
            return getConfig().getBoolean("economy.share-money-between-worlds", false);
        }
        return !getConfig().getBoolean("economy.isolate-peldetec-money", true);
    }

    public boolean togglePeldetecMoneySharing() {
        boolean shared = !isPeldetecMoneySharedBetweenWorlds();
        setPeldetecMoneySharedBetweenWorlds(shared);
        return shared;
    }

    /**
     * Writes both the new key and the inverted old key, so either way of reading gives the same
     * answer. Vault use follows the sharing flag. When gameplay is off, only the config changes,
     * because economyManager is null.
     */
    public void setPeldetecMoneySharedBetweenWorlds(boolean shared) {
        getConfig().set("economy.share-money-between-worlds", shared);
        getConfig().set("economy.isolate-peldetec-money", !shared);
        getConfig().set("economy.use-vault", shared);
        getConfig().set("economy.accept-vault-balance", shared);
        saveConfig();
        if (economyManager != null) {
            economyManager.reloadSettings();
        }
    }

    public String describePeldetecMoneySharing() {
        return isPeldetecMoneySharedBetweenWorlds()
                ? "compartilhado entre todos os mundos"
                : "somente nos mundos ativos";
    }

    /**
     * The "no world selected" text only shows when the filter is on but the list is empty, which
     * the toggle methods never produce by themselves.
     */
    public String describePluginWorlds() {
        if (!isWorldFilterEnabled()) {
            return "todos os mundos";
        }
        List<String> worlds = getEnabledPluginWorlds();
        return worlds.isEmpty() ? "nenhum mundo selecionado" : String.join(", ", worlds);
    }

    public void sendDisabledWorldMessage(Player player) {
        if (player == null) {
            return;
        }
        player.sendMessage(LanguageManager.translateCurrent("§cO DK Peldetec esta desativado neste mundo."));
        player.sendMessage(LanguageManager.translateCurrent("§7Mundos ativos: §e" + describePluginWorlds()));
    }

    /**
     * Returns the first entry equal to the name ignoring case, or -1 if none is; null entries are
     * skipped.
     */
    private int findWorldIndex(List<String> worlds, String worldName) {
        String lower = worldName.toLowerCase(Locale.ROOT);
        for (int i = 0; i < worlds.size(); i++) {
            String current = worlds.get(i);
            if (current != null && current.toLowerCase(Locale.ROOT).equals(lower)) {
                return i;
            }
        }
        return -1;
    }
}
