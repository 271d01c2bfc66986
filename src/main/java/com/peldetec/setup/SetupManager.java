/*
 * Keeps the setup.yml data file for bases and conveyors, and runs the in-game flows that fill it.
 * Base creation is a per-player session that chat advances for the name and block clicks advance
 * for two area corners, two door corners and eight farm slots; nothing is written to the file
 * until the eighth slot. Conveyor creation keeps a start, an end and a pending name for each
 * player in three maps. It then validates them, saves them under conveyors.<name>, places blocks
 * and registers the conveyor with the plugin's conveyor manager. Loading rebuilds the manager's
 * conveyors from the file, and each method that edits the file calls saveSetup afterwards.
 */
package com.peldetec.setup;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SetupManager {

    private final StealPeldetecPlugin plugin;
    /**
     * In-progress base creations keyed by player. An entry lives from startBaseCreation until the
     * eighth farm slot, a refusal by the base limit, or cancelSession.
     */
    private final Map<UUID, BaseCreationSession> creationSessions = new HashMap<>();
    /**
     * Conveyor points set per player. Both start and end must be present before createConveyor
     * goes on, and a successful create clears this player's entry in all three conveyor maps.
     */
    private final Map<UUID, Location> conveyorStart = new HashMap<>();
    private final Map<UUID, Location> conveyorEnd = new HashMap<>();
    /**
     * Name reserved for each player's next conveyor. It is set by giveConveyorTool or on the first
     * createConveyor, so the name stays the same between handing out the tool and creating the
     * conveyor.
     */
    private final Map<UUID, String> conveyorNames = new HashMap<>();
    private final File setupFile;
    /**
     * Replaced on every loadSetup, so a reload picks up whatever is currently in the file on disk.
     */
    private YamlConfiguration setupConfig;

    /**
     * The plugin's conveyor manager must already be available, because construction clears and
     * fills it through loadConveyor.
     */
    public SetupManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.setupFile = new File(plugin.getDataFolder(), "setup.yml");
        loadSetup();
        loadConveyor();
    }

    /**
     * Rereads the file before rebuilding, so hand edits to setup.yml take effect. Conveyors held
     * by the manager that are no longer in the file are dropped by the clear in loadConveyor.
     */
    public void reloadConveyor() {
        loadSetup();
        loadConveyor();
    }

    private void loadSetup() {
        // A missing file is created empty. If creating it fails, the error is only printed and
        // loading still goes on.
        if (!setupFile.exists()) {
            try {
                setupFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setupConfig = YamlConfiguration.loadConfiguration(setupFile);
    }

    private void loadConveyor() {
        // Clearing first makes each load a full replacement of the manager's conveyors rather than
        // a merge.
        plugin.getConveyorManager().clearConveyors();

        int loaded = 0;
        ConfigurationSection conveyorsSection = setupConfig.getConfigurationSection("conveyors");
        if (conveyorsSection != null) {
            // Each direct child of the conveyors section is one conveyor. An entry that fails is
            // logged by loadConveyorAt and skipped, and the remaining entries still load.
            for (String name : conveyorsSection.getKeys(false)) {
                if (loadConveyorAt("conveyors." + name, name)) {
                    loaded++;
                }
            }
        }

        // A top-level conveyor section loads as the conveyor named principal, but only when
        // conveyors.principal has no world. A named principal entry therefore wins and the same
        // conveyor is never loaded twice.
        if (setupConfig.contains("conveyor.world")
                && !setupConfig.contains("conveyors.principal.world")
                && loadConveyorAt("conveyor", "principal")) {
            loaded++;
        }

        if (loaded > 0) {
            plugin.getLogger().info(loaded + " esteira(s) carregada(s) e ativada(s)!");
        }
    }

    /**
     * Returns true only when the world is loaded, the points pass isValidConveyor and the
     * manager's setConveyor accepts them. The manager's answer is returned unchanged.
     */
    private boolean loadConveyorAt(String path, String name) {
        String worldName = setupConfig.getString(path + ".world");
        // Checked before reading the points, because readConveyorLocation looks the world up again
        // by name.
        if (worldName == null || Bukkit.getWorld(worldName) == null) {
            plugin.getLogger().warning("Esteira '" + name + "' nao carregada: mundo '" + worldName + "' nao encontrado.");
            return false;
        }

        Location start = readConveyorLocation(path + ".start", worldName);
        Location end = readConveyorLocation(path + ".end", worldName);

        if (!isValidConveyor(start, end)) {
            plugin.getLogger().warning("Esteira '" + name + "' nao carregada: inicio e fim precisam estar no mesmo mundo e ter distancia maior que 1 bloco.");
            return false;
        }

        return plugin.getConveyorManager().setConveyor(name, start, end);
    }

    /**
     * Missing coordinates read as 0 through getInt, so an absent start or end still yields a
     * location. For example, both points at 0,0,0 give distance 0 and are then rejected by
     * isValidConveyor.
     */
    private Location readConveyorLocation(String path, String worldName) {
        return new Location(
            Bukkit.getWorld(worldName),
            setupConfig.getInt(path + ".x"),
            setupConfig.getInt(path + ".y"),
            setupConfig.getInt(path + ".z")
        );
    }

    // === CRIAÇÃO DE BASE ===

    public void startBaseCreation(Player player) {
        // Checked with null here because no name exists yet. The same check runs again with the
        // chosen name in finishBaseCreation before anything is saved.
        if (!plugin.canCreateBase(null)) {
            plugin.sendBaseLimitMessage(player);
            return;
        }

        BaseCreationSession session = new BaseCreationSession();
        // Starting again replaces any earlier session for this player and drops its progress.
        creationSessions.put(player.getUniqueId(), session);

        player.sendMessage(LanguageManager.translateCurrent("§a§l━━━━━ CRIAÇÃO DE BASE ━━━━━"));
        player.sendMessage(LanguageManager.translateCurrent("§eDigite o nome da base no chat:"));
        player.sendMessage(LanguageManager.translateCurrent("§7Exemplo: base1, vip_base, spawn"));
    }

    /**
     * Only the name step reads chat. Messages in any other step are ignored, and a name with a
     * space or a dot (a config path separator) leaves the step unchanged so the player can type
     * again.
     */
    public void handleChatInput(Player player, String message) {
        BaseCreationSession session = creationSessions.get(player.getUniqueId());
        if (session == null) return;

        if (session.getCurrentStep() == BaseCreationSession.Step.WAITING_NAME) {
            // Example: "vip base" and "base.1" are rejected and the step stays the same;
            // "vip_base" is accepted and the session moves to WAITING_POS1.
            if (message.contains(" ") || message.contains(".")) {
                player.sendMessage(LanguageManager.translateCurrent("§cNome inválido! Não use espaços nem pontos."));
                return;
            }

            session.setBaseName(message);
            session.setCurrentStep(BaseCreationSession.Step.WAITING_POS1);
            player.sendMessage(LanguageManager.translateCurrent("§aBase: §e" + message));
            player.sendMessage(LanguageManager.translateCurrent("§eAgora clique no primeiro canto da base (Pos1)"));
        }
    }

    /**
     * Each click fills the field for the current step and advances the step, so the order is
     * fixed: Pos1, Pos2, door Pos1, door Pos2, then farm slots. Clicks are ignored when there is
     * no session, and the name step falls to the default branch.
     */
    public void handleBlockClick(Player player, Location location) {
        BaseCreationSession session = creationSessions.get(player.getUniqueId());
        if (session == null) return;

        switch (session.getCurrentStep()) {
            case WAITING_POS1:
                session.setPos1(location);
                session.setCurrentStep(BaseCreationSession.Step.WAITING_POS2);
                player.sendMessage(LanguageManager.translateCurrent("§aPos1 definida: " + formatLocation(location)));
                player.sendMessage(LanguageManager.translateCurrent("§eClique no segundo canto da base (Pos2)"));
                break;

            case WAITING_POS2:
                session.setPos2(location);
                session.setCurrentStep(BaseCreationSession.Step.WAITING_DOOR_POS1);
                player.sendMessage(LanguageManager.translateCurrent("§aPos2 definida: " + formatLocation(location)));
                player.sendMessage(LanguageManager.translateCurrent("§eClique no primeiro canto da porta (Porta Pos1)"));
                break;

            case WAITING_DOOR_POS1:
                session.setDoorPos1(location);
                session.setCurrentStep(BaseCreationSession.Step.WAITING_DOOR_POS2);
                player.sendMessage(LanguageManager.translateCurrent("§aPorta Pos1 definida: " + formatLocation(location)));
                player.sendMessage(LanguageManager.translateCurrent("§eClique no segundo canto da porta (Porta Pos2)"));
                break;

            case WAITING_DOOR_POS2:
                session.setDoorPos2(location);
                session.setCurrentStep(BaseCreationSession.Step.WAITING_FARM_SLOTS);
                player.sendMessage(LanguageManager.translateCurrent("§aPorta Pos2 definida: " + formatLocation(location)));
                player.sendMessage(LanguageManager.translateCurrent("§eAgora defina os 8 slots de farm"));
                player.sendMessage(LanguageManager.translateCurrent("§7Clique em 8 blocos onde os Brainrots ficarão"));
                player.sendMessage(LanguageManager.translateCurrent("§7Slots: §a0/8"));
                break;

            // No duplicate check is made here, so clicking the same block twice uses two slots.
            // Example: after seven clicks the count is 7 and nothing is saved; the next click
            // makes it 8 and calls finishBaseCreation.
            case WAITING_FARM_SLOTS:
                session.addFarmSlot(location);
                int count = session.getFarmSlots().size();
                player.sendMessage(LanguageManager.translateCurrent("§aSlot " + count + " definido: " + formatLocation(location)));
                player.sendMessage(LanguageManager.translateCurrent("§7Slots: §a" + count + "/8"));

                if (count == 8) {
                    finishBaseCreation(player, session);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores block coordinates under bases.<name>. Only Pos1 supplies the world; the other points
     * store just x, y and z and are read back in that same world.
     */
    private void finishBaseCreation(Player player, BaseCreationSession session) {
        String baseName = session.getBaseName();

        // If the limit now refuses, the session is discarded and every collected point is lost, so
        // the player must start over.
        if (!plugin.canCreateBase(baseName)) {
            creationSessions.remove(player.getUniqueId());
            plugin.sendBaseLimitMessage(player);
            return;
        }

        // The chat step rejected dots, so the name forms a single key in this path.
        String path = "bases." + baseName;

        setupConfig.set(path + ".world", session.getPos1().getWorld().getName());
        setupConfig.set(path + ".pos1.x", session.getPos1().getBlockX());
        setupConfig.set(path + ".pos1.y", session.getPos1().getBlockY());
        setupConfig.set(path + ".pos1.z", session.getPos1().getBlockZ());

        setupConfig.set(path + ".pos2.x", session.getPos2().getBlockX());
        setupConfig.set(path + ".pos2.y", session.getPos2().getBlockY());
        setupConfig.set(path + ".pos2.z", session.getPos2().getBlockZ());

        setupConfig.set(path + ".door.pos1.x", session.getDoorPos1().getBlockX());
        setupConfig.set(path + ".door.pos1.y", session.getDoorPos1().getBlockY());
        setupConfig.set(path + ".door.pos1.z", session.getDoorPos1().getBlockZ());

        setupConfig.set(path + ".door.pos2.x", session.getDoorPos2().getBlockX());
        setupConfig.set(path + ".door.pos2.y", session.getDoorPos2().getBlockY());
        setupConfig.set(path + ".door.pos2.z", session.getDoorPos2().getBlockZ());

        // Slots are stored under keys 0, 1, 2 and so on in click order, and getFarmSlots reads
        // them back by these indices.
        for (int i = 0; i < session.getFarmSlots().size(); i++) {
            Location slot = session.getFarmSlots().get(i);
            setupConfig.set(path + ".farm-slots." + i + ".x", slot.getBlockX());
            setupConfig.set(path + ".farm-slots." + i + ".y", slot.getBlockY());
            setupConfig.set(path + ".farm-slots." + i + ".z", slot.getBlockZ());
        }

        // Saving comes before the session is removed. A failed save is only logged inside
        // saveSetup, and the session is removed in any case.
        saveSetup();
        creationSessions.remove(player.getUniqueId());

        player.sendMessage(LanguageManager.translateCurrent("§a§l✦ BASE CRIADA COM SUCESSO! ✦"));
        player.sendMessage(LanguageManager.translateCurrent("§eNome: §a" + baseName));
        player.sendMessage(LanguageManager.translateCurrent("§eÁrea: §7" + formatLocation(session.getPos1()) + " → " + formatLocation(session.getPos2())));
        player.sendMessage(LanguageManager.translateCurrent("§ePorta: §7Configurada"));
        player.sendMessage(LanguageManager.translateCurrent("§eSlots de Farm: §a10"));
    }

    // === CRIAÇÃO DE ESTEIRA ===

    public void setConveyorStart(Player player, Location loc) {
        // Overwrites any earlier start for this player; nothing is checked until createConveyor.
        conveyorStart.put(player.getUniqueId(), loc);
        player.sendMessage(LanguageManager.translateCurrent("§aInício da esteira definido: §e" + formatLocation(loc)));
    }

    public void setConveyorEnd(Player player, Location loc) {
        conveyorEnd.put(player.getUniqueId(), loc);
        player.sendMessage(LanguageManager.translateCurrent("§aFim da esteira definido: §e" + formatLocation(loc)));
    }

    /**
     * The pending name is fixed and remembered before the limit and validity checks. A refused
     * player therefore keeps the same name and points for a retry, while blocks are placed and
     * per-player state is cleared only after validation and saving.
     */
    public void createConveyor(Player player) {
        UUID uuid = player.getUniqueId();

        if (!conveyorStart.containsKey(uuid) || !conveyorEnd.containsKey(uuid)) {
            player.sendMessage(LanguageManager.translateCurrent("§cDefina o início e fim da esteira primeiro!"));
            return;
        }

        Location start = conveyorStart.get(uuid);
        Location end = conveyorEnd.get(uuid);
        String name = getPendingConveyorName(player);
        // Read before saving, since saving would make hasConveyor true for this name.
        boolean replacing = hasConveyor(name);

        if (!plugin.canActivateConveyor(name)) {
            plugin.sendConveyorLimitMessage(player);
            return;
        }

        if (!isValidConveyor(start, end)) {
            player.sendMessage(LanguageManager.translateCurrent("§cEsteira inválida!"));
            player.sendMessage(LanguageManager.translateCurrent("§cInício e fim precisam estar no mesmo mundo e ter distância maior que 1 bloco."));
            return;
        }

        saveConveyor(name, start, end);
        saveSetup();
        // Blocks are placed after the file is written and before the manager is updated.
        createConveyorBlocks(start, end);
        conveyorStart.remove(uuid);
        conveyorEnd.remove(uuid);
        conveyorNames.remove(uuid);

        plugin.getConveyorManager().setConveyor(name, start, end);

        if (replacing) {
            player.sendMessage(LanguageManager.translateCurrent("§eA esteira existente foi atualizada."));
        }
        player.sendMessage(LanguageManager.translateCurrent("§eNome: §a" + name));
        player.sendMessage(LanguageManager.translateCurrent("§a§l✦ ESTEIRA CRIADA E ATIVADA! ✦"));
        player.sendMessage(LanguageManager.translateCurrent("§eInício: §7" + formatLocation(start)));
        player.sendMessage(LanguageManager.translateCurrent("§eFim: §7" + formatLocation(end)));
        player.sendMessage(LanguageManager.translateCurrent("§aBrainrots começarão a spawnar!"));
    }

    /**
     * The key is normalized through the conveyor manager, so the file section and the manager's id
     * share one form.
     */
    private void saveConveyor(String name, Location start, Location end) {
        String path = "conveyors." + normalizeConveyorName(name);

        setupConfig.set(path + ".world", start.getWorld().getName());
        setupConfig.set(path + ".start.x", start.getBlockX());
        setupConfig.set(path + ".start.y", start.getBlockY());
        setupConfig.set(path + ".start.z", start.getBlockZ());

        setupConfig.set(path + ".end.x", end.getBlockX());
        setupConfig.set(path + ".end.y", end.getBlockY());
        setupConfig.set(path + ".end.z", end.getBlockZ());
    }

    /**
     * Fills the axis-aligned rectangle between the two points, inclusive on both ends, at the
     * start's Y. Example: start (10,64,5) and end (13,70,6) give x 10..13 and z 5..6, eight blocks
     * at y 64; the end's Y is ignored.
     */
    private void createConveyorBlocks(Location start, Location end) {
        int x1 = Math.min(start.getBlockX(), end.getBlockX());
        int x2 = Math.max(start.getBlockX(), end.getBlockX());
        int y = start.getBlockY();
        int z1 = Math.min(start.getBlockZ(), end.getBlockZ());
        int z2 = Math.max(start.getBlockZ(), end.getBlockZ());

        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                Location loc = new Location(start.getWorld(), x, y, z);
                loc.getBlock().setType(Material.LIGHT_BLUE_CONCRETE);
            }
        }
    }

    /**
     * Uses exact rather than block coordinates and only the horizontal distance, so height makes
     * no difference. Example: (0,64,0) to (1,80,0) is distance 1 and fails, since the distance
     * must exceed 1; (0,64,0) to (1,64,1) is about 1.41 and passes.
     */
    private boolean isValidConveyor(Location start, Location end) {
        if (start == null || end == null || start.getWorld() == null || end.getWorld() == null) {
            return false;
        }

        if (!start.getWorld().equals(end.getWorld())) {
            return false;
        }

        double dx = end.getX() - start.getX();
        double dz = end.getZ() - start.getZ();

        return Math.sqrt((dx * dx) + (dz * dz)) > 1;
    }

    /**
     * Returns false only when the name is unknown to both the file and the manager. Blocks are
     * cleared only if both points resolve from the file, so a conveyor known only to the manager
     * is removed without touching blocks.
     */
    public boolean removeConveyor(String rawName, boolean clearBlocks) {
        String name = normalizeConveyorName(rawName);

        if (!hasConveyor(name)) {
            return false;
        }

        Location start = getConfiguredConveyorLocation(name, "start");
        Location end = getConfiguredConveyorLocation(name, "end");

        if (clearBlocks && start != null && end != null) {
            clearConveyorBlocks(start, end);
        }

        setupConfig.set("conveyors." + name, null);
        // Principal may also live in the top-level conveyor section, which is cleared too so that
        // the next load doesn't bring it back.
        if (name.equals("principal")) {
            setupConfig.set("conveyor", null);
        }
        saveSetup();
        plugin.getConveyorManager().removeConveyor(name);
        return true;
    }

    /**
     * Points that can't be read from the file, as for a conveyor held only by the manager or one
     * in an unloaded world, print as "?".
     */
    public void sendConveyorList(Player player) {
        List<String> names = getAllConveyorNames();
        if (names.isEmpty()) {
            player.sendMessage(LanguageManager.translateCurrent("§cNenhuma esteira configurada."));
            return;
        }

        player.sendMessage(LanguageManager.translateCurrent("§6§lESTEIRAS CONFIGURADAS"));
        for (String name : names) {
            Location start = getConfiguredConveyorLocation(name, "start");
            Location end = getConfiguredConveyorLocation(name, "end");
            String startText = start == null ? "?" : formatLocation(start);
            String endText = end == null ? "?" : formatLocation(end);
            player.sendMessage(LanguageManager.translateCurrent("§e" + name + " §7- §a" + startText + " §7-> §c" + endText));
        }
    }

    /**
     * Union of named file entries, principal for the top-level section, and ids held by the
     * manager. The TreeSet removes duplicates and sorts by string order, so esteira10 comes before
     * esteira2.
     */
    public List<String> getAllConveyorNames() {
        Set<String> names = new TreeSet<>();

        ConfigurationSection conveyorsSection = setupConfig.getConfigurationSection("conveyors");
        if (conveyorsSection != null) {
            names.addAll(conveyorsSection.getKeys(false));
        }

        if (setupConfig.contains("conveyor.world")) {
            names.add("principal");
        }

        names.addAll(plugin.getConveyorManager().getConveyorIds());
        return new ArrayList<>(names);
    }

    private Location getConfiguredConveyorLocation(String rawName, String point) {
        String name = normalizeConveyorName(rawName);
        String path = "conveyors." + name;

        // Falls back to the top-level section only for principal, and only when no named principal
        // section has a world, matching the precedence in loadConveyor.
        if (!setupConfig.contains(path + ".world") && name.equals("principal") && setupConfig.contains("conveyor.world")) {
            path = "conveyor";
        }

        if (!setupConfig.contains(path + ".world")) {
            return null;
        }

        String worldName = setupConfig.getString(path + ".world");
        if (worldName == null || Bukkit.getWorld(worldName) == null) {
            return null;
        }

        return readConveyorLocation(path + "." + point, worldName);
    }

    /**
     * True if the name is in the file, either named or as the principal fallback, or is active in
     * the manager. nextConveyorName and the replacing flag in createConveyor both rely on this.
     */
    private boolean hasConveyor(String rawName) {
        String name = normalizeConveyorName(rawName);
        return setupConfig.contains("conveyors." + name + ".world")
                || (name.equals("principal") && setupConfig.contains("conveyor.world"))
                || plugin.getConveyorManager().getConveyorIds().contains(name);
    }

    /**
     * Covers the same rectangle as createConveyorBlocks, but only blocks still made of that
     * concrete become air, so blocks changed since placement stay as they are.
     */
    private void clearConveyorBlocks(Location start, Location end) {
        int x1 = Math.min(start.getBlockX(), end.getBlockX());
        int x2 = Math.max(start.getBlockX(), end.getBlockX());
        int y = start.getBlockY();
        int z1 = Math.min(start.getBlockZ(), end.getBlockZ());
        int z2 = Math.max(start.getBlockZ(), end.getBlockZ());

        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                Location loc = new Location(start.getWorld(), x, y, z);
                if (loc.getBlock().getType() == Material.LIGHT_BLUE_CONCRETE) {
                    loc.getBlock().setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Deletes the whole section, including any assigned player, and rewrites the file even when
     * the name isn't present.
     */
    public void removeBase(String baseName) {
        setupConfig.set("bases." + baseName, null);
        saveSetup();
    }

    /**
     * Builds a new list on each call, empty when there is no bases section.
     */
    public List<String> getAllBases() {
        if (!setupConfig.contains("bases")) return new ArrayList<>();
        return new ArrayList<>(setupConfig.getConfigurationSection("bases").getKeys(false));
    }

    /**
     * Claims the first base, in section key order, whose assigned-player is absent or empty, and
     * saves the claim at once. Returns null when there are no bases or all of them are taken.
     */
    public String assignBaseToPlayer(UUID playerId) {
        List<String> allBases = getAllBases();

        if (allBases.isEmpty()) {
            return null;
        }

        for (String baseName : allBases) {
            String assignedPlayer = setupConfig.getString("bases." + baseName + ".assigned-player");

            if (assignedPlayer == null || assignedPlayer.isEmpty()) {
                setupConfig.set("bases." + baseName + ".assigned-player", playerId.toString());
                saveSetup();
                return baseName;
            }
        }

        return null;
    }

    /**
     * Linear search that returns the first base whose assigned-player equals the UUID string, or
     * null.
     */
    public String getPlayerBase(UUID playerId) {
        List<String> allBases = getAllBases();

        for (String baseName : allBases) {
            String assignedPlayer = setupConfig.getString("bases." + baseName + ".assigned-player");
            if (playerId.toString().equals(assignedPlayer)) {
                return baseName;
            }
        }

        return null;
    }

    /**
     * A base's location is its Pos1 corner. If the world isn't loaded, Bukkit.getWorld returns
     * null and the location has no world.
     */
    public Location getBaseLocation(String baseName) {
        if (!setupConfig.contains("bases." + baseName)) return null;

        String worldName = setupConfig.getString("bases." + baseName + ".world");
        int x = setupConfig.getInt("bases." + baseName + ".pos1.x");
        int y = setupConfig.getInt("bases." + baseName + ".pos1.y");
        int z = setupConfig.getInt("bases." + baseName + ".pos1.z");

        return new Location(Bukkit.getWorld(worldName), x, y, z);
    }

    /**
     * Reads indices 0 through 9 and skips missing ones, so a gap doesn't shift later slots. Bases
     * created by this class hold indices 0 to 7.
     */
    public List<Location> getFarmSlots(String baseName) {
        List<Location> slots = new ArrayList<>();
        if (!setupConfig.contains("bases." + baseName + ".farm-slots")) return slots;

        String worldName = setupConfig.getString("bases." + baseName + ".world");

        for (int i = 0; i < 10; i++) {
            String path = "bases." + baseName + ".farm-slots." + i;
            if (!setupConfig.contains(path + ".x")) continue;

            int x = setupConfig.getInt(path + ".x");
            int y = setupConfig.getInt(path + ".y");
            int z = setupConfig.getInt(path + ".z");

            slots.add(new Location(Bukkit.getWorld(worldName), x, y, z));
        }

        return slots;
    }

    public boolean hasActiveSession(UUID playerId) {
        return creationSessions.containsKey(playerId);
    }

    public BaseCreationSession getSession(UUID playerId) {
        return creationSessions.get(playerId);
    }

    /**
     * Drops the progress; nothing was written to the file yet, so there is nothing to undo.
     */
    public void cancelSession(UUID playerId) {
        creationSessions.remove(playerId);
    }

    /**
     * Failures are logged, not thrown, so callers carry on while the in-memory configuration still
     * holds the change.
     */
    private void saveSetup() {
        try {
            setupConfig.save(setupFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Erro ao salvar setup.yml");
            e.printStackTrace();
        }
    }

    private String formatLocation(Location loc) {
        return loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }

    /**
     * Assigns a name on first use and keeps it until createConveyor succeeds, so repeated attempts
     * use the same name.
     */
    private String getPendingConveyorName(Player player) {
        return conveyorNames.computeIfAbsent(player.getUniqueId(), ignored -> nextConveyorName());
    }

    /**
     * Picks the smallest free number. Example: with esteira1 and esteira3 taken, the loop stops at
     * index 2 and returns esteira2.
     */
    private String nextConveyorName() {
        int index = 1;
        while (hasConveyor("esteira" + index)) {
            index++;
        }
        return "esteira" + index;
    }

    private String normalizeConveyorName(String rawName) {
        return plugin.getConveyorManager().normalizeConveyorId(rawName);
    }

    /**
     * Without a name, the tool gets the next free generated name.
     */
    public void giveConveyorTool(Player player) {
        giveConveyorTool(player, null);
    }

    public void giveConveyorTool(Player player, String rawName) {
        // A null or blank name counts as none. The chosen name replaces any pending name for this
        // player, while points set earlier are kept.
        String name = rawName == null || rawName.isBlank() ? nextConveyorName() : normalizeConveyorName(rawName);

        // Checked before anything is reserved or given, so a refusal leaves the player's pending
        // state as it was.
        if (!plugin.canActivateConveyor(name)) {
            plugin.sendConveyorLimitMessage(player);
            return;
        }

        conveyorNames.put(player.getUniqueId(), name);

        ItemStack tool = new ItemStack(Material.STICK);
        ItemMeta meta = tool.getItemMeta();
        meta.setDisplayName(LanguageManager.translateCurrent("§7§lFERRAMENTA DE ESTEIRA"));
        List<String> lore = new ArrayList<>();
        lore.add("§7Nome: §e" + name);
        lore.add("§7Clique ESQUERDO: Define início");
        lore.add("§7Clique DIREITO: Define fim");
        lore.add("§7Shift + Clique DIREITO: Cria esteira");
        // The lore only shows the name; createConveyor reads the name from conveyorNames, not from
        // the item.
        meta.setLore(LanguageManager.translateCurrent(lore));
        tool.setItemMeta(meta);

        player.getInventory().addItem(tool);
        player.sendMessage(LanguageManager.translateCurrent("§eNome da esteira: §a" + name));
        player.sendMessage(LanguageManager.translateCurrent("§aVocê recebeu a Ferramenta de Esteira!"));
    }
}
