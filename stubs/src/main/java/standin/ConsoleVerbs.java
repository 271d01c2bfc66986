// Stand-in server (not the real server): the console verbs the README lists. Player verbs go through
// standin.Actions, i.e. through the events a real server fires; block coordinates refer to the player's world, or to
// "world" (or the optional trailing WORLD) for the verbs without a player. A bad line prints a short usage error.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class ConsoleVerbs {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        USAGE.put("join", "join NAME");
        USAGE.put("quit", "quit NAME");
        USAGE.put("op", "op NAME");
        USAGE.put("world", "world NAME");
        USAGE.put("tp", "tp NAME X Y Z [WORLD]");
        USAGE.put("setblock", "setblock X Y Z MATERIAL[STATES] [WORLD]");
        USAGE.put("fill", "fill X1 Y1 Z1 X2 Y2 Z2 MATERIAL[STATES] [WORLD]");
        USAGE.put("wait", "wait TICKS");
        USAGE.put("stop", "stop");
        USAGE.put("inv", "inv NAME");
        USAGE.put("entities", "entities [NAME RADIUS]");
        USAGE.put("block", "block X Y Z [WORLD]");
        USAGE.put("/", "/command args");
        USAGE.put("command", "NAME /command args");
        USAGE.put("chat", "NAME chat text");
        USAGE.put("sneak", "NAME sneak");
        USAGE.put("jump", "NAME jump");
        USAGE.put("click", "NAME click SLOT [left|right|shift]");
        USAGE.put("left", "NAME left X Y Z");
        USAGE.put("right", "NAME right X Y Z");
        USAGE.put("use", "NAME use ENTITYID");
        USAGE.put("hit", "NAME hit ENTITYID|PLAYER");
        USAGE.put("break", "NAME break X Y Z");
        USAGE.put("place", "NAME place X Y Z MATERIAL");
    }

    private static final Set<String> GLOBAL = Set.of("join", "quit", "op", "world", "tp", "setblock", "fill", "wait",
            "stop", "inv", "entities", "block", "help");
    private static final int FILL_LIMIT = 32768;

    private ConsoleVerbs() {
    }

    /** Thrown for a line that does not fit its verb; the message says what is wrong. */
    private static final class BadLine extends RuntimeException {
        final String verb;

        BadLine(String verb, String message) {
            super(message);
            this.verb = verb;
        }
    }

    static void execute(StandinServer server, String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (line.isEmpty()) {
            return;
        }
        String[] t = line.split("\\s+");
        String verb = t[0].toLowerCase(Locale.ROOT);
        try {
            if (line.startsWith("/")) {
                if (line.length() == 1) {
                    throw new BadLine("/", "no command");
                }
                server.dispatch(server.getConsoleSender(), line.substring(1));
            } else if (GLOBAL.contains(verb)) {
                global(server, verb, t);
            } else {
                playerVerb(server, line, t);
            }
        } catch (BadLine e) {
            StandinServer.out(e.getMessage() + (USAGE.containsKey(e.verb) ? ". Usage: " + USAGE.get(e.verb)
                    : " (help lists the verbs)"));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            StandinServer.out("Bad line '" + line + "'. Usage: " + USAGE.getOrDefault(verbOf(t), "help"));
        } catch (IllegalArgumentException e) {
            StandinServer.out("Bad line '" + line + "': " + e.getMessage());
        } catch (RuntimeException e) {
            StandinServer.out("Error running '" + line + "': " + e);
            e.printStackTrace();
        }
    }

    private static String verbOf(String[] t) {
        String first = t[0].toLowerCase(Locale.ROOT);
        if (GLOBAL.contains(first) || t.length < 2) {
            return first;
        }
        return t[1].startsWith("/") ? "command" : t[1].toLowerCase(Locale.ROOT);
    }

    /** Ticks to wait for a "wait N" line; a bad count prints the usage and gives 0. */
    static long parseWait(String[] t) {
        try {
            long ticks = Long.parseLong(t[1]);
            if (ticks >= 0 && t.length == 2) {
                return ticks;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
            // usage below
        }
        StandinServer.out("Bad wait. Usage: " + USAGE.get("wait"));
        return 0;
    }

    private static void global(StandinServer server, String verb, String[] t) {
        switch (verb) {
            case "help" -> StandinServer.out("Verbs: " + String.join(", ", USAGE.values()));
            case "join" -> {
                args(verb, t, 2, 2);
                if (server.getPlayerExact(t[1]) != null) {
                    throw new BadLine(verb, t[1] + " is already online");
                }
                Actions.join(t[1]);
            }
            case "quit" -> Actions.quit(online(server, verb, t[1], t, 2));
            case "op" -> {
                args(verb, t, 2, 2);
                Player p = server.player(t[1]);
                if (p == null) {
                    p = new StandinPlayer(t[1], StandinServer.offlineUuid(t[1]));
                    server.addKnownPlayer(p);
                }
                p.setOp(true);
                // The vanilla op command reports that nothing changed for a player who is already
                // an operator; this line prints the success message either way.
                StandinServer.out("Made " + p.getName() + " a server operator");
            }
            case "world" -> {
                args(verb, t, 2, 2);
                boolean existed = server.getWorld(t[1]) != null;
                World w = server.createWorld(t[1]);
                StandinServer.out((existed ? "World " : "Created world ") + w.getName() + (existed ? " already exists" : ""));
            }
            case "tp" -> {
                args(verb, t, 5, 6);
                Player p = online(server, verb, t[1], t, t.length);
                World w = t.length == 6 ? world(server, verb, t[5]) : p.getWorld();
                Location from = p.getLocation();
                // On a real server, tp teleports the player and fires PlayerTeleportEvent; this
                // verb walks the player through Actions.move instead, so within one world
                // listeners see a PlayerMoveEvent that can cancel or redirect the move.
                Actions.move(p, new Location(w, Double.parseDouble(t[2]), Double.parseDouble(t[3]),
                        Double.parseDouble(t[4]), from.getYaw(), from.getPitch()));
            }
            case "setblock" -> {
                args(verb, t, 5, 6);
                World w = t.length == 6 ? world(server, verb, t[5]) : defaultWorld(server);
                BlockData data = Bukkit.createBlockData(t[4]);
                w.getBlockAt(coord(t[1]), coord(t[2]), coord(t[3])).setBlockData(data, false);
                // Vanilla setblock fails with an error when the block already has that state; here
                // the block is set and the success line is printed regardless.
                StandinServer.out("Changed the block at " + coord(t[1]) + ", " + coord(t[2]) + ", " + coord(t[3]));
            }
            case "fill" -> {
                args(verb, t, 8, 9);
                World w = t.length == 9 ? world(server, verb, t[8]) : defaultWorld(server);
                int x1 = coord(t[1]), y1 = coord(t[2]), z1 = coord(t[3]), x2 = coord(t[4]), y2 = coord(t[5]), z2 = coord(t[6]);
                long volume = (long) (Math.abs(x2 - x1) + 1) * (Math.abs(y2 - y1) + 1) * (Math.abs(z2 - z1) + 1);
                if (volume > FILL_LIMIT) {
                    throw new BadLine(verb, "Too many blocks in the specified area (maximum " + FILL_LIMIT
                            + ", specified " + volume + ")");
                }
                Bukkit.createBlockData(t[7]); // checks the text before anything changes
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                            w.getBlockAt(x, y, z).setBlockData(Bukkit.createBlockData(t[7]), false);
                        }
                    }
                }
                // Vanilla fill counts only the blocks that actually changed and fails when none
                // did; this line prints the whole volume every time.
                StandinServer.out("Successfully filled " + volume + " block(s)");
            }
            case "wait" -> server.tick((int) Math.min(Integer.MAX_VALUE, parseWait(t)));
            case "stop" -> server.stop();
            case "inv" -> {
                args(verb, t, 2, 2);
                Player p = server.player(t[1]);
                if (p == null) {
                    throw new BadLine(verb, "No player named " + t[1]);
                }
                print(Actions.describeInventory(p));
            }
            case "entities" -> {
                if (t.length == 1) {
                    print(Actions.describeEntities(null, Double.POSITIVE_INFINITY));
                } else {
                    args(verb, t, 3, 3);
                    print(Actions.describeEntities(online(server, verb, t[1], t, 3), Double.parseDouble(t[2])));
                }
            }
            case "block" -> {
                args(verb, t, 4, 5);
                World w = t.length == 5 ? world(server, verb, t[4]) : defaultWorld(server);
                print(Actions.describeBlock(w.getBlockAt(coord(t[1]), coord(t[2]), coord(t[3]))));
            }
            default -> throw new BadLine("help", "Unknown verb " + verb);
        }
    }

    private static void playerVerb(StandinServer server, String line, String[] t) {
        if (t.length < 2) {
            throw new BadLine("help", "Unknown line '" + line + "'");
        }
        Player p = server.getPlayerExact(t[0]);
        if (p == null) {
            throw new BadLine(verbOf(t), "No online player named " + t[0]);
        }
        String rest = line.substring(t[0].length()).trim();
        if (rest.startsWith("/")) {
            if (rest.length() == 1) {
                throw new BadLine("command", "no command");
            }
            server.dispatch(p, rest.substring(1));
            return;
        }
        String verb = t[1].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "chat" -> {
                String[] parts = line.split("\\s+", 3);
                if (parts.length < 3) {
                    throw new BadLine(verb, "no text");
                }
                Actions.chat(p, parts[2]);
            }
            case "sneak" -> {
                args(verb, t, 2, 2);
                Actions.sneak(p);
            }
            case "jump" -> {
                args(verb, t, 2, 2);
                Actions.jump(p);
            }
            case "click" -> {
                args(verb, t, 3, 4);
                String kind = t.length == 4 ? t[3].toLowerCase(Locale.ROOT) : "left";
                if (!kind.equals("left") && !kind.equals("right") && !kind.equals("shift")) {
                    throw new BadLine(verb, "Unknown click kind " + t[3]);
                }
                Actions.click(p, Integer.parseInt(t[2]), kind);
            }
            case "left", "right" -> {
                args(verb, t, 5, 5);
                Actions.clickBlock(p, blockAt(p, t, 2), verb.equals("right"));
            }
            case "use" -> {
                args(verb, t, 3, 3);
                Actions.use(p, entity(verb, t[2]));
            }
            case "hit" -> {
                args(verb, t, 3, 3);
                Entity target;
                if (t[2].matches("\\d+")) {
                    target = entity(verb, t[2]);
                } else {
                    target = server.getPlayerExact(t[2]);
                    if (target == null) {
                        throw new BadLine(verb, "No online player named " + t[2]);
                    }
                }
                Actions.hit(p, target);
            }
            case "break" -> {
                args(verb, t, 5, 5);
                Actions.breakBlock(p, blockAt(p, t, 2));
            }
            case "place" -> {
                args(verb, t, 6, 6);
                Material material = Material.matchMaterial(t[5]);
                if (material == null) {
                    throw new BadLine(verb, "Unknown material " + t[5]);
                }
                Actions.place(p, blockAt(p, t, 2), material);
            }
            default -> throw new BadLine("help", "Unknown verb '" + t[1] + "'");
        }
    }

    private static void args(String verb, String[] t, int min, int max) {
        if (t.length < min || t.length > max) {
            throw new BadLine(verb, "Wrong number of arguments");
        }
    }

    private static Player online(StandinServer server, String verb, String name, String[] t, int count) {
        args(verb, t, count, count);
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new BadLine(verb, "No online player named " + name);
        }
        return p;
    }

    private static World world(StandinServer server, String verb, String name) {
        World w = server.getWorld(name);
        if (w == null) {
            throw new BadLine(verb, "No world named " + name);
        }
        return w;
    }

    private static World defaultWorld(StandinServer server) {
        return server.getWorld("world");
    }

    private static Entity entity(String verb, String id) {
        Entity e = StandinEntity.byId(Integer.parseInt(id));
        if (e == null) {
            throw new BadLine(verb, "No entity with id " + id);
        }
        return e;
    }

    private static int coord(String text) {
        return (int) Math.floor(Double.parseDouble(text));
    }

    private static Block blockAt(Player p, String[] t, int from) {
        return p.getWorld().getBlockAt(coord(t[from]), coord(t[from + 1]), coord(t[from + 2]));
    }

    private static void print(String text) {
        if (text != null) {
            for (String line : text.split("\n")) {
                StandinServer.out(line);
            }
        }
    }
}
