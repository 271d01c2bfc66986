// Stand-in server (not the real server): an in-memory Paper server for DK Peldetec. It loads the plug-in from
// plugin.yml, keeps worlds, players, commands, scheduler, events and services, and prints everything it shows to
// people as output lines. `main` is the console: it ticks 20 times a second and reads console lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps worlds, players, commands, plug-ins and services in memory, and treats the thread that
 * called start as the primary thread. start enables each plug-in at once through load. dispatch
 * and tabComplete look commands up in one lower-cased map that holds names, plug-in-prefixed names
 * and aliases. stop disables plug-ins in reverse load order, then unsets Bukkit's server.
 */
public final class StandinServer implements Server {
    private static final List<String> OUTPUT = new ArrayList<>();
    private static final Logger LOGGER = new ServerLogger();
    private static volatile StandinServer current;

    private final Thread mainThread;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager();
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinConsole console = new StandinConsole();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, OfflinePlayer> neverSeen = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private JavaPlugin plugin;
    private VaultPlugin vault;
    private volatile boolean stopped;

    private StandinServer(Thread mainThread) {
        this.mainThread = mainThread;
    }

    // ---- test / console API -------------------------------------------------------------------------------------

    /** The running server, or null. */
    public static StandinServer get() {
        return current;
    }

    /** Prints one line to System.out and appends it to the output log. */
    public static void out(String line) {
        synchronized (OUTPUT) {
            OUTPUT.add(line);
        }
        System.out.println(line);
    }

    /** A server log line: "[LEVEL] message" (an exception's trace goes to stderr). */
    public static void log(Level level, String message, Throwable thrown) {
        LOGGER.log(level, message, thrown);
    }

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    /** The UUID a player of that name gets on this (offline-mode) server, the same across restarts. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static StandinServer start(File dataFolder, boolean withVault) {
        return start(dataFolder, withVault, null);
    }

    /**
     * Starts a server on the calling thread (which becomes the main thread): world "world", the Vault plug-in when
     * asked, then the plug-in named by plugin.yml with that data folder, enabled. A server still running is stopped
     * first. With a resource overlay the plug-in's package is loaded child-first and its resources are looked up in
     * the overlay first.
     */
    public static StandinServer start(File dataFolder, boolean withVault, Path resourceOverlay) {
        if (current != null) {
            current.stop();
        }
        synchronized (OUTPUT) {
            OUTPUT.clear();
        }
        StandinServer server = new StandinServer(Thread.currentThread());
        current = server;
        Bukkit.setServer(server);
        try {
            server.createWorld("world");
            if (withVault) {
                server.vault = new VaultPlugin();
                server.load(server.vault, new PluginDescriptionFile("Vault", "1.7.3-standin", VaultPlugin.class.getName()),
                        new File(dataFolder.getAbsoluteFile().getParentFile(), "Vault"));
            }
            server.loadMainPlugin(dataFolder, resourceOverlay);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void loadMainPlugin(File dataFolder, Path overlay) {
        ClassLoader base = StandinServer.class.getClassLoader();
        URL yml = PluginClassLoader.overlayResource(overlay, "plugin.yml");
        if (yml == null) {
            yml = base.getResource("plugin.yml");
        }
        if (yml == null) {
            throw new IllegalStateException("plugin.yml not found on the classpath");
        }
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + yml, e);
        }
        String main = description.getMain();
        ClassLoader loader = overlay == null ? base
                : new PluginClassLoader(base, main.substring(0, main.lastIndexOf('.') + 1), overlay);
        JavaPlugin instance;
        try {
            Class<?> mainClass = Class.forName(main, true, loader);
            instance = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create main class " + main, e);
        }
        plugin = instance;
        load(instance, description, dataFolder);
    }

    private void load(JavaPlugin p, PluginDescriptionFile description, File dataFolder) {
        p.init(this, description, dataFolder);
        pluginManager.addPlugin(p);
        plugins.add(p);
        synchronized (commands) {
            for (Command c : PluginCommandYamlParser.parse(p)) {
                PluginCommand command = (PluginCommand) c;
                String label = command.getName().toLowerCase(Locale.ROOT);
                commands.put(label, command);
                commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + label, command);
                for (String alias : command.getAliases()) {
                    commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                }
            }
        }
        p.getLogger().info("Enabling " + description.getFullName());
        try {
            p.setEnabled(true);
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", t);
            disable(p);
        }
    }

    private void disable(JavaPlugin p) {
        if (p.isEnabled()) {
            p.getLogger().info("Disabling " + p.getDescription().getFullName());
            try {
                p.setEnabled(false);
            } catch (Throwable t) {
                log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), t);
            }
        }
        scheduler.cancelTasks(p);
        HandlerList.unregisterAll(p);
        servicesManager.unregisterAll(p);
    }

    /** The plug-in loaded from plugin.yml. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** The in-memory Vault economy, or null when started without Vault. */
    public Economy economy() {
        return vault == null ? null : vault.economy();
    }

    /** Executes one console line (the verbs the README lists) and returns what it printed, lines joined by '\n'. */
    public String run(String consoleLine) {
        int before;
        synchronized (OUTPUT) {
            before = OUTPUT.size();
        }
        ConsoleVerbs.execute(this, consoleLine);
        synchronized (OUTPUT) {
            return String.join("\n", OUTPUT.subList(Math.min(before, OUTPUT.size()), OUTPUT.size()));
        }
    }

    /** Runs that many server ticks now, on the calling thread. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) {
            scheduler.heartbeat();
        }
    }

    public long currentTick() {
        return scheduler.getCurrentTick();
    }

    /** Disables the plug-ins (last loaded first), cancels their tasks and listeners, and clears Bukkit's server. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        log(Level.INFO, "Stopping server");
        // Online players stay in the online list and no world is saved, unlike a real shutdown,
        // which kicks players and saves worlds.
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin p : reversed) {
            disable(p);
        }
        scheduler.shutdown();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        if (current == this) {
            current = null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public List<String> output() {
        synchronized (OUTPUT) {
            return new ArrayList<>(OUTPUT);
        }
    }

    public void clearOutput() {
        synchronized (OUTPUT) {
            OUTPUT.clear();
        }
    }

    /** An online or known offline player of that name (case-insensitive), null if never seen. */
    public Player player(String name) {
        Player p = getPlayerExact(name);
        if (p != null) {
            return p;
        }
        for (Player k : known.values()) {
            if (k.getName().equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /** Adds to the online list (and to the known players). */
    public void addPlayer(Player p) {
        known.put(p.getUniqueId(), p);
        if (!online.contains(p)) {
            online.add(p);
        }
    }

    /** Removes from the online list; the player stays known. */
    public void removePlayer(Player p) {
        online.remove(p);
    }

    /** Remembers a player who is not online (e.g. made op before joining). */
    void addKnownPlayer(Player p) {
        known.putIfAbsent(p.getUniqueId(), p);
    }

    /** The world of that name, created as an empty StandinWorld when missing. */
    public World createWorld(String name) {
        World existing = getWorld(name);
        if (existing != null) {
            return existing;
        }
        World world = new StandinWorld(name);
        worlds.add(world);
        return world;
    }

    /**
     * Runs a command line (without '/') for the sender. For a player, PlayerCommandPreprocessEvent fires first
     * (cancelled: nothing runs). Then the plug-in command by name or alias; unknown: "Unknown command..." to the
     * sender and false.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return true;
            }
            String message = event.getMessage();
            line = message.startsWith("/") ? message.substring(1) : message;
            log(Level.INFO, player.getName() + " issued server command: /" + line);
        }
        String[] parts = line.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            log(Level.SEVERE, "Command exception: /" + line, ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions for a partly typed command line (without '/'), as the client's tab key would get them. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space < 0) {
            String prefix = text.toLowerCase(Locale.ROOT);
            synchronized (commands) {
                commands.forEach((label, command) -> {
                    if (!label.contains(":") && label.startsWith(prefix) && command.testPermissionSilent(sender)) {
                        result.add(label);
                    }
                });
            }
            Collections.sort(result);
            return result;
        }
        String label = text.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null || !command.testPermissionSilent(sender)) {
            return result;
        }
        try {
            List<String> completions = command.tabComplete(sender, label, text.substring(space + 1).split(" ", -1));
            return completions == null ? result : new ArrayList<>(completions);
        } catch (Throwable ex) {
            log(Level.SEVERE, "Tab completion exception: /" + text, ex.getCause() != null ? ex.getCause() : ex);
            return result;
        }
    }

    // ---- org.bukkit.Server ---------------------------------------------------------------------------------------

    @Override
    public int getPort() {
        // Always 25565, whatever port a real server's properties would set.
        return 25565;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        // A known player comes back as itself. Any other id gets a proxy cached in neverSeen, so
        // repeated calls return the same object. That proxy gives false, zero or null for
        // everything but id, equality, hash and text, so it never has a name, where the real
        // server may still find one in its saved player data.
        return p != null ? p : neverSeen.computeIfAbsent(id, StandinServer::unknownOfflinePlayer);
    }

    /** An OfflinePlayer for an id never seen here: no name, not online, never played. */
    private static OfflinePlayer unknownOfflinePlayer(UUID id) {
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "getUniqueId" -> id;
            case "equals" -> args[0] instanceof OfflinePlayer other && id.equals(other.getUniqueId());
            case "hashCode" -> id.hashCode();
            case "toString" -> "OfflinePlayer{uuid=" + id + "}";
            default -> defaultValue(method);
        };
        return (OfflinePlayer) Proxy.newProxyInstance(OfflinePlayer.class.getClassLoader(),
                new Class<?>[] {OfflinePlayer.class}, handler);
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class) {
            return type == long.class ? 0L : type == int.class ? 0 : type == short.class ? (short) 0 : (byte) 0;
        }
        if (type == double.class || type == float.class) {
            return type == double.class ? 0.0 : 0.0f;
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) {
            if (w.getName().equalsIgnoreCase(name)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player p = getPlayer(uuid);
        if (p != null) {
            return p;
        }
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                if (e.getUniqueId().equals(uuid)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandinBlockData.parse(data);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Server log lines "[LEVEL] message"; a thrown exception is appended and its trace printed to stderr. */
    private static final class ServerLogger extends Logger {
        private static final SimpleFormatter FORMATTER = new SimpleFormatter();

        ServerLogger() {
            super("Standin", null);
            setUseParentHandlers(false);
            setLevel(Level.ALL);
        }

        @Override
        public void log(LogRecord record) {
            // These lines carry no time or thread name, unlike the real console's "[time LEVEL]:
            // message" layout.
            String line = "[" + record.getLevel().getName() + "] " + FORMATTER.formatMessage(record);
            if (record.getThrown() != null) {
                line += ": " + record.getThrown();
            }
            out(line);
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace();
            }
        }
    }

    // ---- the console ---------------------------------------------------------------------------------------------

    private static final String EOF = new String("<EOF>");

    /**
     * The console: starts the server with data folder run/plugins/DKPeldetec (--vault adds the Vault plug-in,
     * --data=DIR another folder), ticks 20 times a second and runs stdin lines on the main thread in order;
     * "wait N" holds later lines for N ticks; "stop" or end of input stops the server and exits.
     */
    public static void main(String[] args) throws InterruptedException {
        boolean withVault = false;
        File dataFolder = new File("run/plugins/DKPeldetec");
        for (String arg : args) {
            if (arg.equals("--vault")) {
                withVault = true;
            } else if (arg.startsWith("--data=")) {
                dataFolder = new File(arg.substring("--data=".length()));
            } else {
                System.err.println("Usage: java standin.StandinServer [--vault] [--data=DIR]");
                System.exit(2);
            }
        }
        StandinServer server = start(dataFolder, withVault);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
            lines.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long waitTicks = 0;
        long nextTick = System.nanoTime();
        while (true) {
            while (waitTicks == 0) {
                String line = lines.poll();
                if (line == null) {
                    break;
                }
                String trimmed = line.trim();
                if (line == EOF || trimmed.equalsIgnoreCase("stop")) {
                    server.stop();
                    System.exit(0);
                }
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                out("> " + trimmed);
                String[] words = trimmed.split("\\s+");
                if (words[0].equalsIgnoreCase("wait")) {
                    waitTicks = ConsoleVerbs.parseWait(words);
                } else {
                    server.run(trimmed);
                }
                if (server.isStopped()) {
                    System.exit(0);
                }
            }
            server.tick(1);
            if (waitTicks > 0) {
                waitTicks--;
            }
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else if (sleep < -1_000_000_000L) {
                nextTick = System.nanoTime(); // far behind: do not try to catch up
            }
        }
    }
}
