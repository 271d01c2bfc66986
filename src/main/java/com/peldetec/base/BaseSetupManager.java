/*
 * Runs the admin tools around bases. A name typed in chat, followed by left clicks in the enum
 * order of BaseSetupSession.Step, fills a BaseSetupSession's BaseData, which is registered with
 * BaseManager once COMPLETE is reached. Copies of a template are built by buildCopy, which maps
 * every part region through a Transform and turns the captured block data with rotateBlockData.
 * Preview, install and undo share one rule: the world's blocks are saved with remember before
 * anything is placed and written back with restore. Per-player state lives in UUID-keyed maps, and
 * the preview commands only work after startInstallPreview.
 */
package com.peldetec.base;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.player.PlayerData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin side of bases: the six-part setup wizard, installing rotated copies of a template (with an
 * optional preview and undo), editing single locations, listing, publishing and deleting bases.
 * Bases themselves are stored by BaseManager; this class only keeps in-memory admin state and the
 * keep-player-data toggle.
 */
public class BaseSetupManager {
    /**
     * Config boolean read by shouldKeepPlayerDataOnBaseDelete and flipped and saved by
     * toggleKeepPlayerDataOnBaseDelete; removeBase uses it to choose between a full reset and only
     * unlinking owners.
     */
    private static final String KEEP_DATA_KEY = "base.keep-player-data-on-delete";
    /**
     * Matches lower-cased edit fields. For example, "part3.slot5" gives group 1 "3", group 2
     * "slot5" and group 3 "5", while "part2.pos1" gives group 3 null. Part numbers outside 1 to 6
     * and slots outside 1 to 8 do not match.
     */
    private static final Pattern PART_FIELD = Pattern.compile("part([1-6])\\.(pos1|pos2|slot([1-8]))");
    /**
     * Listed clockwise from north, so adding k to an index turns a side k quarter turns clockwise;
     * rotateBlockData relies on this order.
     */
    private static final String[] DIRECTIONS = { "north", "east", "south", "west" };

    private final StealPeldetecPlugin plugin;
    // Sessions, the height-input flag and edit selections are read from the async chat thread.
    private final Map<UUID, BaseSetupSession> sessions = new ConcurrentHashMap<>();
    /**
     * Players whose next chat line is read as a preview height. requestPreviewHeightInput adds
     * them, and handlePreviewHeightInput, confirm, cancel and cancelSetup remove them.
     */
    private final Set<UUID> waitingHeightInput = ConcurrentHashMap.newKeySet();
    /**
     * Each value is {base name, field}, waiting for one block click. startBaseSetup and
     * cancelSetup drop it, and handleEditSelection consumes it.
     */
    private final Map<UUID, String[]> editSelections = new ConcurrentHashMap<>();
    /**
     * At most one preview per player. startInstallPreview restores the old preview's blocks before
     * replacing it.
     */
    private final Map<UUID, Preview> previews = new ConcurrentHashMap<>();
    /**
     * Two corners stored as [pos1, pos2]. While either is null, inside() accepts every location,
     * so the preview and install are not clipped.
     */
    private final Map<UUID, Location[]> previewAreas = new ConcurrentHashMap<>();
    /**
     * Newest first, because push adds at the head and poll takes from it. install trims it to ten
     * entries.
     */
    private final Map<UUID, Deque<Undo>> undoHistory = new ConcurrentHashMap<>();

    public BaseSetupManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    // === ASSISTENTE DE CRIACAO ===

    public void startBaseSetup(Player player) {
        // Checked with no name first; the name is checked again when typed and at the end.
        if (!plugin.canCreateBase(null)) {
            plugin.sendBaseLimitMessage(player);
            return;
        }
        // A pending single-field edit is dropped so that it does not stay waiting while the wizard
        // runs.
        editSelections.remove(player.getUniqueId());
        sessions.put(player.getUniqueId(), new BaseSetupSession());
        send(player, "§a§l━━━━━ CRIAÇÃO DE BASE ━━━━━");
        send(player, "§eDigite o nome da base no chat:");
        send(player, "§7Exemplo: base1, vip_base. Digite §ecancelar §7para parar.");
    }

    public boolean hasActiveSession(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    public BaseSetupSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public void handleChatInput(Player player, String message) {
        BaseSetupSession session = sessions.get(player.getUniqueId());
        // Only the name step reads chat. Later steps are clicks, and chat sent during them is
        // ignored here without a message.
        if (session == null || session.getCurrentStep() != BaseSetupSession.Step.WAITING_NAME) return;

        String name = message.trim();
        // A bad or taken name only messages the player and keeps the step at WAITING_NAME, so they
        // can type again. A limit refusal just below ends the session instead.
        if (!isValidName(player, name)) return;
        if (!plugin.canCreateBase(name)) {
            sessions.remove(player.getUniqueId());
            plugin.sendBaseLimitMessage(player);
            return;
        }

        // The session's BaseData does not copy the session name by itself.
        session.setBaseName(name);
        session.getBaseData().setBaseName(name);
        session.setCurrentPart(1);
        // Part 1's first corner is always the first click. handleBlockClick advances from here
        // through the enum.
        session.setCurrentStep(BaseSetupSession.Step.WAITING_PART1_POS1);
        send(player, "§aBase: §e" + name);
        send(player, "§7Use clique ESQUERDO nos blocos para cada etapa.");
        send(player, prompt(session.getCurrentStep()));
    }

    /**
     * One left click per step, in the declared order of BaseSetupSession.Step; the slot steps take
     * getSlotsPerPart clicks before moving on.
     */
    public void handleBlockClick(Player player, Location location) {
        BaseSetupSession session = sessions.get(player.getUniqueId());
        // Clicks before a name is accepted are ignored.
        if (session == null || location == null || session.getCurrentStep() == BaseSetupSession.Step.WAITING_NAME) return;

        // Snapped to whole block coordinates. Transform.apply later treats such points as block
        // cells and turns them around their centres.
        Location loc = location.getBlock().getLocation();
        BaseData data = session.getBaseData();
        BaseSetupSession.Step step = session.getCurrentStep();
        String stepName = step.name();
        if (stepName.startsWith("WAITING_PART")) {
            // "WAITING_PART" is 12 characters long, so index 12 holds the part digit. For example,
            // WAITING_PART3_POS2 gives '3' - '0' = 3, which works only for single-digit parts.
            int partNumber = stepName.charAt(12) - '0';
            session.setCurrentPart(partNumber);
            BasePart part = data.getPart(partNumber);
            // The suffixes are tested in order POS1, POS2, SLOTS; any other part step is treated
            // as the upgrade-plate click.
            if (stepName.endsWith("_POS1")) {
                part.setPos1(loc);
                send(player, "§aParte " + partNumber + " Pos1 definida: " + format(loc));
            } else if (stepName.endsWith("_POS2")) {
                part.setPos2(loc);
                send(player, "§aParte " + partNumber + " Pos2 definida: " + format(loc));
            } else if (stepName.endsWith("_SLOTS")) {
                part.addFarmSlot(loc);
                session.incrementSlotCount();
                send(player, "§aSlot " + session.getCurrentSlotCount() + "/" + session.getSlotsPerPart()
                        + " da parte " + partNumber + " definido: " + format(loc));
                // The step does not advance until the count reaches getSlotsPerPart. With 8 slots,
                // clicks 1 to 7 return here, and the 8th resets the counter and moves on.
                if (session.getCurrentSlotCount() < session.getSlotsPerPart()) return;
                session.resetSlotCount();
            } else {
                part.setUpgradePlateLocation(loc);
                // The plate is stored on the part and in the base-wide list. buildCopy later
                // matches list entries back to their part through transformFor.
                data.addUpgradeLocation(loc);
                send(player, "§aPlaca de upgrade da parte " + partNumber + " definida: " + format(loc));
            }
        } else {
            switch (step) {
                case WAITING_BARRIER_POS1 -> data.setBarrierPos1(loc);
                case WAITING_BARRIER_POS2 -> data.setBarrierPos2(loc);
                case WAITING_LEVER_LOCATION -> data.setLeverLocation(loc);
                case WAITING_OWNER_HOLOGRAM -> data.setOwnerHologramLocation(loc);
                case WAITING_MONEY_HOLOGRAM -> data.setMoneyHologramLocation(loc);
                case WAITING_HEAD_HOLOGRAM -> data.setHeadHologramLocation(loc);
                // Any other step, such as COMPLETE, returns here, so the code below only runs
                // after a point was actually stored.
                default -> { return; }
            }
            send(player, "§aPonto definido: " + format(loc));
        }

        // The next prompt is the next enum constant in declaration order, which is why the wizard
        // order is the enum's order.
        BaseSetupSession.Step next = BaseSetupSession.Step.values()[step.ordinal() + 1];
        session.setCurrentStep(next);
        if (next == BaseSetupSession.Step.COMPLETE) {
            finishBaseSetup(player, session);
        } else {
            send(player, prompt(next));
        }
    }

    private void finishBaseSetup(Player player, BaseSetupSession session) {
        // The session ends before the checks below, so a refusal discards every point collected.
        sessions.remove(player.getUniqueId());
        String name = session.getBaseName();
        // Limit and name are checked again because another base may have been created during the
        // clicking.
        if (!plugin.canCreateBase(name)) {
            plugin.sendBaseLimitMessage(player);
            return;
        }
        if (plugin.getBaseManager().getBase(name) != null) {
            send(player, "§cJa existe uma base chamada §e" + name + "§c. Nada foi salvo.");
            return;
        }

        BaseData data = session.getBaseData();
        for (int part = 1; part <= 6; part++) {
            // A snapshot of all six parts is captured now. checkInstall refuses templates without
            // a snapshot of part 1.
            data.capturePartSnapshot(part);
        }
        // No wizard step sets a spawn: the middle of part 1's floor is used (field "spawn" edits it).
        data.setSpawnLocation(defaultSpawn(data));
        plugin.getBaseManager().registerBase(data);
        send(player, "§a§lBase §e§l" + name + " §a§lcriada como molde!");
        send(player, "§7Spawn: " + format(data.getSpawnLocation()) + " §7(mude com /setup editar " + name + " spawn)");
        send(player, "§7Use §e/setup liberar " + name + " §7para jogadores ou §e/setup instalar " + name + " <copia> §7para copias.");
    }

    /**
     * Returns the centre of part 1's floor, one block above its lowest y. For example, x corners
     * 10 and 15 give (25 / 2) + 0.5 = 12.5, and y corners 64 and 70 give 65. It returns null when
     * a corner is missing.
     */
    private Location defaultSpawn(BaseData data) {
        BasePart part = data.getPart(1);
        if (part.getPos1() == null || part.getPos2() == null) return null;
        Location a = part.getPos1(), b = part.getPos2();
        return new Location(a.getWorld(), (a.getBlockX() + b.getBlockX()) / 2 + 0.5,
                Math.min(a.getBlockY(), b.getBlockY()) + 1, (a.getBlockZ() + b.getBlockZ()) / 2 + 0.5);
    }

    private String prompt(BaseSetupSession.Step step) {
        String name = step.name();
        // Step names are parsed the same way as in handleBlockClick, with the digit at index 12.
        if (name.startsWith("WAITING_PART")) {
            String part = "§eParte " + name.charAt(12) + ": §7";
            if (name.endsWith("_POS1")) return part + "clique no primeiro canto (Pos1)";
            if (name.endsWith("_POS2")) return part + "clique no segundo canto (Pos2)";
            if (name.endsWith("_SLOTS")) return part + "clique nos 8 slots de farm (onde os Brainrots ficam)";
            return part + "clique na placa de upgrade";
        }
        return switch (step) {
            case WAITING_BARRIER_POS1 -> "§eBarreira: §7clique no primeiro canto (Pos1)";
            case WAITING_BARRIER_POS2 -> "§eBarreira: §7clique no segundo canto (Pos2)";
            case WAITING_LEVER_LOCATION -> "§eClique no bloco da alavanca da barreira";
            case WAITING_OWNER_HOLOGRAM -> "§eClique onde fica o holograma do dono";
            case WAITING_MONEY_HOLOGRAM -> "§eClique onde fica o holograma do dinheiro";
            case WAITING_HEAD_HOLOGRAM -> "§eClique onde fica a cabeca gigante";
            // WAITING_NAME and COMPLETE have no click prompt.
            default -> "";
        };
    }

    public void cancelSetup(Player player) {
        UUID id = player.getUniqueId();
        boolean had = sessions.remove(id) != null;
        // `|=` evaluates each remove, so every kind of pending input is cleared even when an
        // earlier one existed. Previews are not touched here.
        had |= editSelections.remove(id) != null;
        had |= waitingHeightInput.remove(id);
        send(player, had ? "§cConfiguracao de base cancelada." : "§cVoce nao tem nenhuma configuracao em andamento.");
    }

    // === INSTALACAO DE COPIAS ===

    public void installBaseInstance(Player player, String templateName, String instanceName, int rotation) {
        BaseData template = checkInstall(player, templateName, instanceName, rotation);
        if (template == null) return;
        // Rotation is normalised to 0 to 359, for example -90 gives ((-90 % 360) + 360) % 360 =
        // 270. Empty offsets and null limits mean no lift and no clipping.
        install(player, template, instanceName, player.getLocation().getBlock().getLocation(),
                ((rotation % 360) + 360) % 360, new int[7], null, null);
    }

    /**
     * Messages the admin and returns null when the copy cannot be made: unknown or empty template,
     * bad or taken name, FREE limit, rotation not a right angle.
     */
    private BaseData checkInstall(Player player, String templateName, String instanceName, int rotation) {
        BaseData template = plugin.getBaseManager().getBase(templateName);
        if (template == null) {
            send(player, "§cMolde §e" + templateName + " §cnao encontrado.");
            return null;
        }
        // A base with a template name is itself a copy, and copies cannot act as templates.
        if (template.getTemplateName() != null) {
            send(player, "§cA base §e" + templateName + " §ce uma copia. Use o molde §e" + template.getTemplateName() + "§c.");
            return null;
        }
        // Part 1 is the base that every copy is laid out from, so it needs a corner and captured
        // blocks.
        if (template.getPart(1).getPos1() == null || !template.hasPartSnapshot(1)) {
            send(player, "§cO molde §e" + templateName + " §cnao tem blocos capturados da parte 1.");
            return null;
        }
        // Any multiple of 90 passes, for example 450 or -90; installBaseInstance normalises it
        // afterwards.
        if (rotation % 90 != 0) {
            send(player, "§cRotação inválida. Use 0, 90, 180 ou 270.");
            return null;
        }
        if (!isValidName(player, instanceName)) return null;
        if (!plugin.canCreateBase(instanceName)) {
            plugin.sendBaseLimitMessage(player);
            return null;
        }
        return template;
    }

    private boolean isValidName(Player player, String name) {
        // The name must be one or more ASCII letters, digits, '_' or '-'. Null and empty fail.
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) {
            send(player, "§cNome inválido! Use apenas letras, numeros, _ ou - (sem espaços).");
            return false;
        }
        if (plugin.getBaseManager().getBase(name) != null) {
            send(player, "§cJa existe uma base chamada §e" + name + "§c. Escolha outro nome.");
            return false;
        }
        return true;
    }

    private void install(Player player, BaseData template, String instanceName, Location origin, int rotation,
                         int[] yOffsets, Location limit1, Location limit2) {
        // The copy is built first so that its planned placements are known before any block
        // changes.
        BaseData copy = buildCopy(template, instanceName, origin, rotation, yOffsets);
        // Every stage's footprint is remembered, so undo also clears stages built after upgrades.
        Map<String, SavedBlock> replaced = new LinkedHashMap<>();
        for (int part = 1; part <= 6; part++) {
            for (BaseData.BlockPlacement placement : copy.planPartAtBaseOrigin(part)) {
                // Blocks are saved before placing. remember keeps the first capture of each block,
                // so where parts overlap the world's original block is stored only once.
                if (inside(placement.getLocation(), limit1, limit2)) remember(replaced, placement.getLocation());
            }
        }
        // Only part 1 is placed now, clipped to the area. The saved map already covers the other
        // stages.
        copy.applyActivePart(1, limit1, limit2);
        plugin.getBaseManager().registerBase(copy);
        Deque<Undo> history = undoHistory.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        history.push(new Undo(instanceName, replaced));
        // Only the last installs are kept in memory.
        if (history.size() > 10) history.removeLast();
        send(player, "§aCopia §e" + instanceName + " §ado molde §e" + template.getBaseName() + " §ainstalada em "
                + format(origin) + " §7(rotacao " + rotation + "°)");
        send(player, "§7Liberada para jogadores. Use §e/setup undo §7para desfazer.");
    }

    /**
     * The copy's part 1 minimum corner is origin. Locations of part N move with part N's region,
     * the rest with part 1's; everything turns clockwise by rotation degrees. yOffsets[N] lifts
     * part N (preview height).
     */
    private BaseData buildCopy(BaseData template, String name, Location origin, int rotation, int[] yOffsets) {
        BaseData copy = new BaseData(name);
        copy.setTemplateName(template.getBaseName());
        copy.setInstallRotationDegrees(rotation);
        copy.setPlayerAssignable(true);

        Transform[] transforms = new Transform[7];
        for (int n = 1; n <= 6; n++) {
            BasePart source = template.getPart(n);
            // A part without both corners borrows part 1's transform, so its points follow part
            // 1's region. Part 1 has no such fallback.
            Transform t = source.getPos1() == null || source.getPos2() == null
                    ? (n == 1 ? null : transforms[1])
                    : new Transform(source.getPos1(), source.getPos2(), origin.clone().add(0, yOffsets[n], 0), rotation);
            transforms[n] = t;
            if (t == null) continue;
            BasePart target = copy.getPart(n);
            target.setPos1(t.apply(source.getPos1()));
            target.setPos2(t.apply(source.getPos2()));
            target.setElevatorLocation(t.apply(source.getElevatorLocation()));
            target.setUpgradePlateLocation(t.apply(source.getUpgradePlateLocation()));
            for (Location slot : source.getFarmSlots()) {
                target.addFarmSlot(t.apply(slot));
            }
            // Snapshots get the part's lift relative to part 1. For example, yOffsets[1] = 2 and
            // yOffsets[3] = 5 raise part 3's blocks by 3.
            copy.setPartSnapshots(n, rotateSnapshots(template.getPartSnapshots(n), t, yOffsets[n] - yOffsets[1]));
        }

        Transform main = transforms[1];
        // Points that belong to the whole base, such as spawn, barrier, lever, reset region and
        // holograms, follow part 1's transform.
        copy.setSpawnLocation(main.apply(template.getSpawnLocation()));
        copy.setBarrierPos1(main.apply(template.getBarrierPos1()));
        copy.setBarrierPos2(main.apply(template.getBarrierPos2()));
        copy.setLeverLocation(main.apply(template.getLeverLocation()));
        copy.setResetRegionPos1(main.apply(template.getResetRegionPos1()));
        copy.setResetRegionPos2(main.apply(template.getResetRegionPos2()));
        copy.setOwnerHologramLocation(main.apply(template.getOwnerHologramLocation()));
        copy.setMoneyHologramLocation(main.apply(template.getMoneyHologramLocation()));
        copy.setHeadHologramLocation(main.apply(template.getHeadHologramLocation()));
        for (Location upgrade : template.getUpgradeLocations()) {
            copy.addUpgradeLocation(transformFor(template, transforms, upgrade).apply(upgrade));
        }
        // The single plate is copied directly only when the template has no list of upgrade
        // plates.
        if (template.getUpgradeLocations().isEmpty()) {
            copy.setUpgradePlateLocation(main.apply(template.getUpgradePlateLocation()));
        }
        return copy;
    }

    /** An upgrade plate recorded for part N moves with part N; any other point with part 1. */
    private Transform transformFor(BaseData template, Transform[] transforms, Location loc) {
        // Starts at 2 because part 1's own plate would fall back to transforms[1] anyway. Matching
        // is by world and block coordinates.
        for (int n = 2; n <= 6; n++) {
            Location plate = template.getPart(n).getUpgradePlateLocation();
            if (plate != null && transforms[n] != null && sameBlock(plate, loc)) return transforms[n];
        }
        return transforms[1];
    }

    private List<BaseData.BlockSnapshot> rotateSnapshots(List<BaseData.BlockSnapshot> source, Transform t, int shiftY) {
        List<BaseData.BlockSnapshot> rotated = new ArrayList<>(source.size());
        for (BaseData.BlockSnapshot s : source) {
            // Only x and z offsets turn. y only gets the shift.
            int[] xz = t.rotateCell(s.getOffsetX(), s.getOffsetZ());
            rotated.add(new BaseData.BlockSnapshot(xz[0], s.getOffsetY() + shiftY, xz[1],
                    rotateBlockData(s.getBlockData(), t.rotation)));
        }
        return rotated;
    }

    /** Turns facing, axis, rotation and the four side states of a block data text clockwise. */
    static String rotateBlockData(String data, int rotation) {
        // For example, 90 gives 1 and 270 gives 3. Rotations that are not right angles round down,
        // because of integer division.
        int steps = (rotation / 90) % 4;
        int open = data == null ? -1 : data.indexOf('[');
        // Text without a bracketed state list, such as a plain block id, is returned unchanged, as
        // is any text at zero steps.
        if (steps == 0 || open < 0 || !data.endsWith("]")) return data;

        Map<String, String> states = new LinkedHashMap<>();
        // Splits "a=b,c=d" into pairs. A pair without '=' or starting with '=' is dropped.
        for (String pair : data.substring(open + 1, data.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) states.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : states.entrySet()) {
            String key = entry.getKey(), value = entry.getValue();
            int side = direction(key);
            if (side >= 0) {
                // A side state takes the value of the side that turns onto it.
                String from = DIRECTIONS[(side - steps + 4) % 4];
                value = states.getOrDefault(from, value);
            } else if (key.equals("facing") && direction(value) >= 0) {
                // For example, facing=north at one step becomes east. Values such as up or down
                // are not in DIRECTIONS and stay.
                value = DIRECTIONS[(direction(value) + steps) % 4];
            } else if (key.equals("axis") && steps % 2 == 1) {
                // A quarter turn swaps x and z. y stays, and half turns keep every axis.
                value = value.equals("x") ? "z" : value.equals("z") ? "x" : value;
            } else if (key.equals("rotation")) {
                try {
                    // A 16-step rotation state moves 4 per quarter turn. For example, 14 at one
                    // step gives 18 % 16 = 2. Non-numeric values stay as they are.
                    value = String.valueOf((Integer.parseInt(value) + 4 * steps) % 16);
                } catch (NumberFormatException ignored) {
                }
            }
            result.put(key, value);
        }
        StringBuilder out = new StringBuilder(data.substring(0, open)).append('[');
        // A comma is added before each pair except the first, detected by the last written
        // character being '['. The LinkedHashMap keeps the original key order.
        result.forEach((key, value) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(key).append('=').append(value));
        return out.append(']').toString();
    }

    /**
     * Returns the index in DIRECTIONS, or -1 for anything else, such as "up".
     */
    private static int direction(String value) {
        for (int i = 0; i < 4; i++) {
            if (DIRECTIONS[i].equals(value)) return i;
        }
        return -1;
    }

    public void undoLastAction(Player player) {
        Deque<Undo> history = undoHistory.get(player.getUniqueId());
        // poll takes the head, which is the newest install.
        Undo undo = history == null ? null : history.poll();
        if (undo == null) {
            send(player, "§cNada para desfazer.");
            return;
        }
        // The copy may already have been deleted, and its blocks are still restored.
        if (plugin.getBaseManager().getBase(undo.baseName) != null) {
            plugin.getBaseManager().unregisterBase(undo.baseName);
        }
        restore(undo.blocks);
        send(player, "§aInstalacao da copia §e" + undo.baseName + " §adesfeita (" + undo.blocks.size() + " blocos restaurados).");
    }

    // === PREVIA DE INSTALACAO ===

    public void setPreviewAreaPos(Player player, int which) {
        Location[] area = previewAreas.computeIfAbsent(player.getUniqueId(), id -> new Location[2]);
        // 2 selects index 1 and any other value selects index 0. The point is the block at the
        // player's feet.
        area[which == 2 ? 1 : 0] = player.getLocation().getBlock().getLocation();
        send(player, "§aArea Pos" + (which == 2 ? 2 : 1) + " definida: " + format(area[which == 2 ? 1 : 0]));
        Preview preview = previews.get(player.getUniqueId());
        // The preview is re-rendered so the shown blocks respect the new bounds.
        if (preview != null) render(player, preview);
    }

    public void startInstallPreview(Player player, String templateName, String instanceName) {
        // Rotation 0 is passed only for validation. The rotation actually used is checked again on
        // confirm.
        BaseData template = checkInstall(player, templateName, instanceName, 0);
        if (template == null) return;
        Preview old = previews.remove(player.getUniqueId());
        // The blocks of the replaced preview are restored first so they do not stay in the world.
        if (old != null) restore(old.blocks);

        // Only the template's name is kept; render and confirm look the template up again each
        // time.
        Preview preview = new Preview(template.getBaseName(), instanceName, player.getLocation().getBlock().getLocation());
        previews.put(player.getUniqueId(), preview);
        render(player, preview);
        send(player, "§a§lPREVIA: §e" + instanceName + " §7(molde " + template.getBaseName() + ") em " + format(preview.origin));
        Location[] area = previewAreas.get(player.getUniqueId());
        if (area == null || area[0] == null || area[1] == null) {
            send(player, "§7Area sem limite. Use /setup pos1 e /setup pos2 para limitar.");
        }
        send(player, "§7/setup girar, /setup parte <1-6|final>, /setup altura <+N|-N>, /setup confirmar, /setup cancelar");
    }

    public void rotateInstallPreview(Player player) {
        Preview preview = requirePreview(player);
        if (preview == null) return;
        // Cycles 0, 90, 180, 270, then back to 0.
        preview.rotation = (preview.rotation + 90) % 360;
        render(player, preview);
        send(player, "§aPrevia girada: §e" + preview.rotation + "°");
    }

    public void setInstallPreviewPart(Player player, int part) {
        Preview preview = requirePreview(player);
        if (preview == null) return;
        // The part is clamped to 1 to 6. For example, 9 shows part 6 and 0 shows part 1.
        preview.part = Math.max(1, Math.min(6, part));
        render(player, preview);
        send(player, "§aPrevia mostrando a parte §e" + preview.part);
    }

    public void moveInstallPreviewVertical(Player player, int delta) {
        Preview preview = requirePreview(player);
        if (preview == null) return;
        // Only the shown part moves.
        preview.yOffsets[preview.part] += delta;
        render(player, preview);
        send(player, "§aParte " + preview.part + " na altura §e" + (preview.yOffsets[preview.part] >= 0 ? "+" : "")
                + preview.yOffsets[preview.part]);
    }

    public boolean isWaitingPreviewHeightInput(UUID playerId) {
        return waitingHeightInput.contains(playerId);
    }

    public void requestPreviewHeightInput(Player player) {
        Preview preview = requirePreview(player);
        if (preview == null) return;
        waitingHeightInput.add(player.getUniqueId());
        send(player, "§eDigite no chat quantos blocos mover a parte " + preview.part + " (ex: +3 ou -2).");
        send(player, "§7Digite cancelar para desistir.");
    }

    public void handlePreviewHeightInput(Player player, String message) {
        // The flag is cleared first, so exactly one chat line is consumed, even an invalid one.
        waitingHeightInput.remove(player.getUniqueId());
        String text = message.trim();
        if (text.equalsIgnoreCase("cancelar") || text.equalsIgnoreCase("cancel")) {
            send(player, "§cAjuste de altura cancelado.");
            return;
        }
        try {
            // Every '+' is removed, so "+3" parses as 3, while "-2" keeps its sign.
            moveInstallPreviewVertical(player, Integer.parseInt(text.replace("+", "")));
        } catch (NumberFormatException exception) {
            send(player, "§cNumero invalido. Use algo como +3, -2 ou 4.");
        }
    }

    public void confirmInstallPreview(Player player) {
        Preview preview = requirePreview(player);
        if (preview == null) return;
        // Checked again with the current rotation, because the name may have been taken or the
        // template removed since the preview started.
        BaseData template = checkInstall(player, preview.template, preview.instance, preview.rotation);
        if (template == null) return;
        previews.remove(player.getUniqueId());
        waitingHeightInput.remove(player.getUniqueId());
        // Preview blocks are put back before install, so remember captures the real world and not
        // the preview.
        restore(preview.blocks);
        // With no area, both limits are null, and install then saves and places without clipping.
        Location[] area = previewAreas.getOrDefault(player.getUniqueId(), new Location[2]);
        previewAreas.remove(player.getUniqueId());
        install(player, template, preview.instance, preview.origin, preview.rotation, preview.yOffsets, area[0], area[1]);
    }

    public boolean cancelInstallPreview(Player player) {
        Preview preview = previews.remove(player.getUniqueId());
        // Returns false without a message, leaving the reply to the caller.
        if (preview == null) return false;
        waitingHeightInput.remove(player.getUniqueId());
        previewAreas.remove(player.getUniqueId());
        restore(preview.blocks);
        send(player, "§cPrevia cancelada; blocos restaurados.");
        return true;
    }

    /**
     * Messages the player when no preview exists. Callers stop on null.
     */
    private Preview requirePreview(Player player) {
        Preview preview = previews.get(player.getUniqueId());
        if (preview == null) {
            send(player, "§cVoce nao tem uma previa ativa. Use /setup prever <molde> <copia>.");
        }
        return preview;
    }

    /** Puts back the previous preview blocks, then builds the shown part inside the area. */
    private void render(Player player, Preview preview) {
        restore(preview.blocks);
        // Each render starts from the original world and saves afresh. Without the clear, stale
        // entries would be restored again later.
        preview.blocks.clear();
        BaseData template = plugin.getBaseManager().getBase(preview.template);
        if (template == null) {
            // The blocks were already restored above, so ending the preview here leaves the world
            // as it was.
            previews.remove(player.getUniqueId());
            send(player, "§cO molde §e" + preview.template + " §cnao existe mais; previa encerrada.");
            return;
        }
        Location[] area = previewAreas.getOrDefault(player.getUniqueId(), new Location[2]);
        // This scratch copy is only used to place blocks and is never registered.
        BaseData scratch = buildCopy(template, preview.instance, preview.origin, preview.rotation, preview.yOffsets);
        for (BaseData.BlockPlacement placement : scratch.planPartAtBaseOrigin(preview.part)) {
            // The same bounds go to applyActivePart below, so what is saved matches the clipped
            // area.
            if (inside(placement.getLocation(), area[0], area[1])) remember(preview.blocks, placement.getLocation());
        }
        scratch.applyActivePart(preview.part, area[0], area[1]);
    }

    // === LISTA, INFO, MOLDES ===

    public void sendBaseList(Player player) {
        List<BaseData> bases = new ArrayList<>(plugin.getBaseManager().getAllBases());
        if (bases.isEmpty()) {
            send(player, "§cNenhuma base configurada. Use /setup base.");
            return;
        }
        // Sorted by name without regard to case.
        bases.sort((a, b) -> a.getBaseName().compareToIgnoreCase(b.getBaseName()));
        send(player, "§6§lBASES CONFIGURADAS §7(" + bases.size() + ")");
        for (BaseData base : bases) {
            send(player, "§e" + base.getBaseName() + " §7- " + describeKind(base)
                    + " §7| " + (base.isPlayerAssignable() ? "§aliberada" : "§cso molde")
                    + " §7| dono: " + ownerName(base.getCurrentOwner()));
        }
    }

    public void sendBaseInfo(Player player, String baseName) {
        BaseData base = plugin.getBaseManager().getBase(baseName);
        if (base == null) {
            send(player, "§cBase §e" + baseName + " §cnao encontrada.");
            return;
        }
        send(player, "§6§lBASE §e§l" + base.getBaseName() + " §7- " + describeKind(base));
        send(player, "§7Liberada para jogadores: " + (base.isPlayerAssignable() ? "§asim" : "§cnao")
                + " §7| Dono: " + ownerName(base.getCurrentOwner()) + " §7| Parte ativa: §e" + base.getCurrentActivePart());
        send(player, "§7spawn: " + format(base.getSpawnLocation()) + " §7| upgrade: " + format(base.getUpgradePlateLocation())
                + " §7(" + base.getUpgradeLocations().size() + " placas)");
        send(player, "§7barrier.pos1: " + format(base.getBarrierPos1()) + " §7| barrier.pos2: " + format(base.getBarrierPos2())
                + " §7| barrier.lever: " + format(base.getLeverLocation()));
        send(player, "§7hologram.owner: " + format(base.getOwnerHologramLocation()) + " §7| hologram.money: "
                + format(base.getMoneyHologramLocation()) + " §7| hologram.head: " + format(base.getHeadHologramLocation()));
        for (BasePart part : base.getParts()) {
            int n = part.getPartNumber();
            send(player, "§eParte " + n + ": §7pos1 " + format(part.getPos1()) + " §7pos2 " + format(part.getPos2())
                    + " §7| slots §e" + part.getFarmSlots().size() + " §7| upgrade " + format(part.getUpgradePlateLocation())
                    + " §7| blocos §e" + base.getPartSnapshots(n).size());
        }
    }

    private String describeKind(BaseData base) {
        return base.getTemplateName() == null ? "§bmolde"
                : "§dcopia de §e" + base.getTemplateName() + " §7(" + base.getInstallRotationDegrees() + "°)";
    }

    private String ownerName(UUID ownerId) {
        if (ownerId == null) return "§7livre";
        // A player never seen by the server can have no name, and the UUID text is shown instead.
        String name = Bukkit.getOfflinePlayer(ownerId).getName();
        return "§a" + (name == null ? ownerId.toString() : name);
    }

    /** Re-captures the template's six parts and lays them, turned, into every linked copy. */
    public void refreshTemplateAndCopies(Player player, String baseName) {
        BaseData base = plugin.getBaseManager().getBase(baseName);
        // Given a copy's name, the refresh runs on that copy's template.
        BaseData template = base == null || base.getTemplateName() == null ? base
                : plugin.getBaseManager().getBase(base.getTemplateName());
        if (template == null) {
            send(player, "§cMolde §e" + (base == null ? baseName : base.getTemplateName()) + " §cnao encontrado.");
            return;
        }
        // An owned template shows its owner's stage over part 1's region: put part 1 back first.
        int shown = template.getCurrentActivePart();
        // When the template's own owner is showing another stage, part 1 is put back first so that
        // capture reads the template's real blocks.
        if (shown != 1) template.applyActivePart(1);
        for (int part = 1; part <= 6; part++) {
            template.capturePartSnapshot(part);
        }
        // The owner's stage is shown again after the capture.
        if (shown != 1) template.applyActivePart(shown);
        int copies = 0;
        for (BaseData copy : plugin.getBaseManager().getAllBases()) {
            if (!template.getBaseName().equals(copy.getTemplateName())) continue;
            // The copy's origin is taken from its stored part 1 corners, not from the install
            // call.
            Location origin = minCorner(copy.getPart(1));
            for (int n = 1; n <= 6; n++) {
                BasePart source = template.getPart(n);
                if (origin == null || source.getPos1() == null || source.getPos2() == null) continue;
                Location partMin = minCorner(copy.getPart(n));
                // The part's stored height above part 1 is reused. This equals yOffsets[n] -
                // yOffsets[1] from install, for example part 1 at y 64 and part 3 at y 68 give 4.
                int shiftY = partMin == null ? 0 : partMin.getBlockY() - origin.getBlockY();
                // rotateSnapshots only uses this transform's extents and rotation, so the origin's
                // height does not matter here.
                Transform t = new Transform(source.getPos1(), source.getPos2(), origin, copy.getInstallRotationDegrees());
                copy.setPartSnapshots(n, rotateSnapshots(template.getPartSnapshots(n), t, shiftY));
            }
            // The stage each copy currently shows is laid again so the world shows the refreshed
            // blocks.
            copy.applyActivePart(copy.getCurrentActivePart());
            copies++;
        }
        // Storage is saved once, after all copies have been updated.
        plugin.getBaseManager().saveBases();
        send(player, "§aMolde §e" + template.getBaseName() + " §aatualizado: 6 camadas recapturadas, §e"
                + copies + " §acopia(s) atualizada(s).");
    }

    public boolean setBasePlayerAssignable(String baseName, boolean assignable) {
        BaseData base = plugin.getBaseManager().getBase(baseName);
        if (base == null) return false;
        base.setPlayerAssignable(assignable);
        plugin.getBaseManager().saveBases();
        return true;
    }

    public List<String> getAllBaseNames() {
        List<String> names = new ArrayList<>();
        for (BaseData base : plugin.getBaseManager().getAllBases()) {
            names.add(base.getBaseName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // === REMOCAO ===

    /**
     * Owners (current or stored) are reset or only unassigned per the keep-data toggle; then the
     * built area is cleared unless clearBlocks is false, and the base is removed from storage.
     */
    public boolean removeBase(String baseName, boolean clearBlocks) {
        BaseData base = plugin.getBaseManager().getBase(baseName);
        if (base == null) return false;
        String name = base.getBaseName();

        // A set, so an owner who is both the current owner and stored on the base is handled once.
        Set<UUID> owners = new LinkedHashSet<>();
        if (base.getCurrentOwner() != null) owners.add(base.getCurrentOwner());
        for (PlayerData data : plugin.getPlayerDataManager().getAllPlayerData().values()) {
            if (name.equals(data.getBaseName())) owners.add(data.getPlayerId());
        }
        boolean keepData = shouldKeepPlayerDataOnBaseDelete();
        for (UUID owner : owners) {
            if (!keepData) {
                // Without the toggle, the owner gets BaseManager's full data reset.
                plugin.getBaseManager().resetPlayerPeldetecData(owner, true);
                continue;
            }
            plugin.getBaseManager().clearPlayerBasePeldetecVisuals(owner);
            PlayerData data = plugin.getPlayerDataManager().getPlayerData(owner);
            // The link is cleared only if the player still points at this base.
            if (name.equals(data.getBaseName())) {
                data.setBaseName(null);
                data.setBaseLocation(null);
            }
            if (plugin.getDataManager() != null) plugin.getDataManager().savePlayerData(owner);
        }

        if (clearBlocks) {
            // Keyed by block, so a block that is both in a plan and in a box is cleared only once.
            Map<String, Location> area = new LinkedHashMap<>();
            for (int part = 1; part <= 6; part++) {
                for (BaseData.BlockPlacement placement : base.planPartAtBaseOrigin(part)) {
                    area.putIfAbsent(key(placement.getLocation()), placement.getLocation());
                }
                // Each part's whole box is added as well, so blocks inside the regions that were
                // not placed from snapshots are cleared too.
                addBox(area, base.getPart(part));
            }
            for (Location loc : area.values()) {
                loc.getBlock().setType(Material.AIR);
            }
        }
        // The base leaves storage only after its owners and blocks are handled.
        plugin.getBaseManager().unregisterBase(name);
        return true;
    }

    /**
     * Adds every block of the part's box with inclusive bounds, for example x corners 3 and 5 give
     * 3, 4 and 5. A part missing a corner is skipped.
     */
    private void addBox(Map<String, Location> area, BasePart part) {
        Location min = minCorner(part);
        if (min == null) return;
        Location a = part.getPos1(), b = part.getPos2();
        for (int x = min.getBlockX(); x <= Math.max(a.getBlockX(), b.getBlockX()); x++) {
            for (int y = min.getBlockY(); y <= Math.max(a.getBlockY(), b.getBlockY()); y++) {
                for (int z = min.getBlockZ(); z <= Math.max(a.getBlockZ(), b.getBlockZ()); z++) {
                    Location loc = new Location(min.getWorld(), x, y, z);
                    area.putIfAbsent(key(loc), loc);
                }
            }
        }
    }

    public boolean shouldKeepPlayerDataOnBaseDelete() {
        return plugin.getConfig().getBoolean(KEEP_DATA_KEY);
    }

    public boolean toggleKeepPlayerDataOnBaseDelete() {
        boolean keep = !shouldKeepPlayerDataOnBaseDelete();
        plugin.getConfig().set(KEEP_DATA_KEY, keep);
        plugin.saveConfig();
        return keep;
    }

    // === EDICAO DE LOCAIS ===

    public void editBaseLocation(Player player, String baseName, String field, Location location) {
        BaseData base = plugin.getBaseManager().getBase(baseName);
        if (base == null) {
            send(player, "§cBase §e" + baseName + " §cnao encontrada.");
            return;
        }
        // The field is lower-cased, so "Part1.POS1" is accepted. The location is cloned before it
        // is stored.
        if (location == null || !setField(base, field == null ? "" : field.toLowerCase(Locale.ROOT), location.clone())) {
            send(player, "§cCampo invalido: §e" + field);
            send(player, "§7Use spawn, upgrade, barrier.lever, barrier.pos1, barrier.pos2, hologram.owner|money|head, "
                    + "part1-6.pos1|pos2 ou part1|3|5.slot1-8.");
            return;
        }
        // registerBase is how the changed base goes back into storage.
        plugin.getBaseManager().registerBase(base);
        send(player, "§aCampo §e" + field + " §ada base §e" + base.getBaseName() + " §adefinido em " + format(location));
    }

    private boolean setField(BaseData base, String field, Location loc) {
        switch (field) {
            case "spawn" -> base.setSpawnLocation(loc);
            case "upgrade" -> {
                base.setUpgradePlateLocation(loc);
                // The first entry of the list is kept in step with the single plate.
                base.getUpgradeLocations().set(0, loc);
            }
            case "barrier.lever" -> base.setLeverLocation(loc);
            case "barrier.pos1" -> base.setBarrierPos1(loc);
            case "barrier.pos2" -> base.setBarrierPos2(loc);
            // Each hologram field accepts three spellings.
            case "hologram.owner", "holograma.owner", "hologram.nome" -> base.setOwnerHologramLocation(loc);
            case "hologram.money", "holograma.money", "hologram.dinheiro" -> base.setMoneyHologramLocation(loc);
            case "hologram.head", "holograma.head", "hologram.cabeca" -> base.setHeadHologramLocation(loc);
            default -> {
                Matcher m = PART_FIELD.matcher(field);
                if (!m.matches()) return false;
                BasePart part = base.getPart(Integer.parseInt(m.group(1)));
                if (m.group(2).equals("pos1")) {
                    part.setPos1(loc);
                } else if (m.group(2).equals("pos2")) {
                    part.setPos2(loc);
                } else {
                    // Slot edits are only accepted on odd parts 1, 3 and 5. Even parts report the
                    // field as invalid.
                    if (part.getPartNumber() % 2 == 0) return false;
                    int index = Integer.parseInt(m.group(3)) - 1;
                    List<Location> slots = part.getFarmSlots();
                    // An index past the end appends instead. For example, slot8 on a part with 3
                    // slots becomes the 4th slot.
                    if (index < slots.size()) slots.set(index, loc);
                    else slots.add(loc);
                }
            }
        }
        return true;
    }

    public void startEditSelection(Player player, String baseName, String field) {
        if (plugin.getBaseManager().getBase(baseName) == null) {
            send(player, "§cBase §e" + baseName + " §cnao encontrada.");
            return;
        }
        // The field is not checked until the click, inside editBaseLocation.
        editSelections.put(player.getUniqueId(), new String[] { baseName, field });
        send(player, "§eClique em um bloco para definir §f" + field + " §eda base §f" + baseName + "§e.");
        send(player, "§7Use /setup cancelar para desistir.");
    }

    public boolean hasPendingEditSelection(UUID playerId) {
        return editSelections.containsKey(playerId);
    }

    public void handleEditSelection(Player player, Location location) {
        // Removed first, so a selection handles one click at most.
        String[] selection = editSelections.remove(player.getUniqueId());
        if (selection == null || location == null) return;
        editBaseLocation(player, selection[0], selection[1], location.getBlock().getLocation());
    }

    // === AUXILIARES ===

    private void send(CommandSender sender, String message) {
        // Every message goes through LanguageManager, so the Portuguese texts here are the keys it
        // translates.
        sender.sendMessage(LanguageManager.translateCurrent(message));
    }

    private static String format(Location loc) {
        if (loc == null) return "§cnao definido";
        // Whole coordinates print as integers and others with one decimal, for example 12.5 prints
        // as "12.5". Null prints as "nao definido".
        boolean whole = loc.getX() == Math.floor(loc.getX()) && loc.getY() == Math.floor(loc.getY())
                && loc.getZ() == Math.floor(loc.getZ());
        String coords = whole ? loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ()
                : String.format(Locale.ROOT, "%.1f, %.1f, %.1f", loc.getX(), loc.getY(), loc.getZ());
        return "§f" + coords + (loc.getWorld() == null ? "" : " §7(" + loc.getWorld().getName() + ")");
    }

    private static String key(Location loc) {
        // The form is "world:x,y,z" and is the dedupe key for every saved-block map.
        return (loc.getWorld() == null ? "" : loc.getWorld().getName()) + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    private static boolean sameBlock(Location a, Location b) {
        return b != null && key(a).equals(key(b));
    }

    private static Location minCorner(BasePart part) {
        return part == null || part.getPos1() == null || part.getPos2() == null ? null : minCorner(part.getPos1(), part.getPos2());
    }

    private static Location minCorner(Location a, Location b) {
        return new Location(a.getWorld(), Math.min(a.getBlockX(), b.getBlockX()),
                Math.min(a.getBlockY(), b.getBlockY()), Math.min(a.getBlockZ(), b.getBlockZ()));
    }

    private static boolean inside(Location loc, Location pos1, Location pos2) {
        // A missing corner means no limit. The bounds are inclusive.
        if (pos1 == null || pos2 == null) return true;
        return loc.getBlockX() >= Math.min(pos1.getBlockX(), pos2.getBlockX()) && loc.getBlockX() <= Math.max(pos1.getBlockX(), pos2.getBlockX())
                && loc.getBlockY() >= Math.min(pos1.getBlockY(), pos2.getBlockY()) && loc.getBlockY() <= Math.max(pos1.getBlockY(), pos2.getBlockY())
                && loc.getBlockZ() >= Math.min(pos1.getBlockZ(), pos2.getBlockZ()) && loc.getBlockZ() <= Math.max(pos1.getBlockZ(), pos2.getBlockZ());
    }

    private static void remember(Map<String, SavedBlock> saved, Location loc) {
        // The first capture of a block wins. Later calls for the same block keep it, so restore
        // returns to the state before the first capture.
        saved.computeIfAbsent(key(loc), k -> new SavedBlock(loc, loc.getBlock().getBlockData().getAsString()));
    }

    private static void restore(Map<String, SavedBlock> saved) {
        for (SavedBlock block : saved.values()) {
            try {
                // Physics is off so that neighbours do not react while blocks are written back.
                // Data strings the server rejects are skipped.
                block.location.getBlock().setBlockData(Bukkit.createBlockData(block.data), false);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Maps a template region (minimum corner, size) onto a copy whose minimum corner is origin,
     * turned clockwise seen from above: 90 degrees sends north to east. Heights keep their
     * distance to the region's floor.
     */
    private static final class Transform {
        private final Location min;
        private final int extentX;
        private final int extentZ;
        private final Location origin;
        private final int rotation;

        private Transform(Location pos1, Location pos2, Location origin, int rotation) {
            // Extents are size minus one, for example x corners 0 and 9 give extentX 9 and a width
            // of 10.
            this.min = minCorner(pos1, pos2);
            this.extentX = Math.abs(pos1.getBlockX() - pos2.getBlockX());
            this.extentZ = Math.abs(pos1.getBlockZ() - pos2.getBlockZ());
            this.origin = origin;
            this.rotation = rotation;
        }

        /** Offsets of a block cell inside the region, turned. */
        int[] rotateCell(int x, int z) {
            return switch (rotation) {
                // For example, with extents 9 (x) and 4 (z) at 90 degrees, cell (0,0) becomes
                // (4,0) and cell (9,4) becomes (0,9): the region is now 5 wide and 10 deep.
                case 90 -> new int[] { extentZ - z, x };
                case 180 -> new int[] { extentX - x, extentZ - z };
                case 270 -> new int[] { z, extentX - x };
                default -> new int[] { x, z };
            };
        }

        Location apply(Location loc) {
            if (loc == null) return null;
            // Whole coordinates name a block, which is turned around its centre; other points
            // (holograms typed as x y z) are turned as they are.
            double c = loc.getX() == Math.floor(loc.getX()) && loc.getZ() == Math.floor(loc.getZ()) ? 0.5 : 0;
            // Coordinates become relative to the region and, for blocks, are shifted to cell
            // centres. w and d are the full widths.
            double x = loc.getX() - min.getBlockX() + c, z = loc.getZ() - min.getBlockZ() + c;
            double w = extentX + 1, d = extentZ + 1;
            // At 90 degrees, the cell at offset (0,0) with d = 5 gives nx = 4.5 and nz = 0.5, and
            // after taking off c this is (4,0), the same as rotateCell.
            double nx = switch (rotation) { case 90 -> d - z; case 180 -> w - x; case 270 -> z; default -> x; };
            double nz = switch (rotation) { case 90 -> x; case 180 -> d - z; case 270 -> w - x; default -> z; };
            // Height above the region's floor is kept. origin already carries any preview lift.
            Location out = new Location(origin.getWorld(), origin.getBlockX() + nx - c,
                    origin.getBlockY() + loc.getY() - min.getBlockY(), origin.getBlockZ() + nz - c);
            // Adding the rotation to the yaw turns a facing along with the region.
            out.setYaw(loc.getYaw() + rotation);
            return out;
        }
    }

    private static final class SavedBlock {
        private final Location location;
        /**
         * Block data text from getAsString; restore rebuilds it with Bukkit.createBlockData.
         */
        private final String data;

        private SavedBlock(Location location, String data) {
            this.location = location;
            this.data = data;
        }
    }

    private static final class Undo {
        private final String baseName;
        /**
         * The world blocks that were in place before the copy's stages were laid.
         */
        private final Map<String, SavedBlock> blocks;

        private Undo(String baseName, Map<String, SavedBlock> blocks) {
            this.baseName = baseName;
            this.blocks = blocks;
        }
    }

    private static final class Preview {
        private final String template;
        private final String instance;
        private final Location origin;
        /**
         * Lift per part, indexed by part number 1 to 6.
         */
        private final int[] yOffsets = new int[7];
        /**
         * World blocks under the current render, saved so the next render or a cancel can put them
         * back.
         */
        private final Map<String, SavedBlock> blocks = new LinkedHashMap<>();
        /**
         * Degrees, stepped by 90 from 0 by rotateInstallPreview.
         */
        private int rotation;
        private int part = 1;

        private Preview(String template, String instance, Location origin) {
            this.template = template;
            this.instance = instance;
            this.origin = origin;
        }
    }
}
