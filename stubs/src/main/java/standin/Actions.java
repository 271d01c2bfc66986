// Stand-in server (not the real server): what players' clients and the console do, each through the events a server fires.
// All on the main thread (chat fires its event on a separate thread and waits, like the server's async chat).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Actions {
    private Actions() { }

    private static StandinServer server() {
        StandinServer s = StandinServer.get();
        if (s == null) throw new IllegalStateException("No stand-in server is running");
        return s;
    }

    private static void call(org.bukkit.event.Event e) { Bukkit.getPluginManager().callEvent(e); }

    /** The known player of that name (or a new one at the spawn of "world") comes online: PlayerJoinEvent. */
    public static Player join(String name) {
        StandinServer server = server();
        Player known = server.player(name);
        if (known != null && known.isOnline()) return known;
        StandinPlayer p = known instanceof StandinPlayer sp ? sp
                : new StandinPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        if (known == null || p.getWorld() == null || Bukkit.getWorld(p.getWorld().getName()) != p.getWorld())
            p.moveTo(server.getWorld("world").getSpawnLocation());
        server.addPlayer(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        call(event);
        if (event.getJoinMessage() != null) StandinServer.out(ChatColor.stripColor(event.getJoinMessage()));
        return p;
    }

    /** PlayerQuitEvent, then the player goes offline (passengers dismount, the open inventory closes). */
    public static void quit(Player p) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        call(event);
        if (event.getQuitMessage() != null) StandinServer.out(ChatColor.stripColor(event.getQuitMessage()));
        p.closeInventory();
        p.eject();
        p.leaveVehicle();
        server().removePlayer(p);
    }

    /**
     * Walks to a spot: in the same world PlayerMoveEvent (cancelled: stays; a handler's setTo is followed; nothing applied if a
     * handler already moved the player), then stepping onto a pressure plate fires PlayerInteractEvent PHYSICAL. Other world: teleport.
     */
    public static void move(Player p, Location to) {
        Location from = p.getLocation();
        if (to.getWorld() != from.getWorld()) {
            p.teleport(to);
            return;
        }
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to.clone());
        call(event);
        if (!p.getLocation().equals(from)) return;
        Location dest = event.isCancelled() || event.getTo() == null ? from : event.getTo();
        if (dest.getWorld() != from.getWorld()) {
            p.teleport(dest);
            return;
        }
        ((StandinPlayer) p).moveTo(dest);
        Block feet = dest.getBlock();
        if (feet.getType().name().endsWith("PRESSURE_PLATE") && !feet.equals(from.getBlock()))
            call(new PlayerInteractEvent(p, Action.PHYSICAL, null, feet, null));
    }

    /** Up half a block, then, unless a handler moved the player elsewhere, back down. */
    public static void jump(Player p) {
        Location start = p.getLocation();
        Location up = start.clone().add(0, 0.5, 0);
        move(p, up);
        if (p.getLocation().equals(up)) move(p, start);
    }

    /** Toggles sneaking: PlayerToggleSneakEvent (cancelled: unchanged). */
    public static void sneak(Player p) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(p, !p.isSneaking());
        call(event);
        if (!event.isCancelled()) p.setSneaking(!p.isSneaking());
    }

    /** AsyncPlayerChatEvent on a separate thread (waited for); not cancelled: each recipient gets the formatted line. */
    public static void chat(Player p, String text) {
        Set<Player> recipients = new HashSet<>(server().getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, recipients);
        Thread t = new Thread(() -> call(event), "Async Chat Thread - " + p.getName());
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), p.getDisplayName(), event.getMessage());
        StandinServer.out(ChatColor.stripColor(line));
        for (Player r : event.getRecipients()) if (r instanceof StandinPlayer sp) sp.messages().add(ChatColor.stripColor(line));
    }

    /**
     * A click in the open view: kind left|right|shift. InventoryClickEvent; not cancelled: left swaps or merges the slot with
     * the cursor, right picks up half or puts one down, shift moves the stack to the other inventory.
     */
    public static void click(Player p, int rawSlot, String kind) {
        InventoryView view = p.getOpenInventory();
        boolean outside = rawSlot < 0 || rawSlot >= view.countSlots();
        ItemStack current = outside ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        ClickType type = switch (kind) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("Click kind must be left, right or shift: " + kind);
        };
        InventoryAction action;
        // Outside the window this is always NOTHING, while in the game a click there with an item
        // on the cursor drops it.
        if (outside || current == null && cursor == null) action = InventoryAction.NOTHING;
        else if (type == ClickType.SHIFT_LEFT) action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (cursor == null) action = type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        else if (current == null || current.isSimilar(cursor)) action = type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        else action = InventoryAction.SWAP_WITH_CURSOR;
        InventoryType.SlotType slotType = outside ? InventoryType.SlotType.OUTSIDE
                : rawSlot >= view.countSlots() - 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, outside ? -999 : rawSlot, type, action);
        call(event);
        if (event.isCancelled() || action == InventoryAction.NOTHING) return;
        switch (action) {
            case PICKUP_ALL -> { view.setCursor(current); view.setItem(rawSlot, null); }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setItem(rawSlot, current.getAmount() > 0 ? current : null);
                view.setCursor(half);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = current == null ? 0 : current.getAmount();
                int room = cursor.getMaxStackSize() - have;
                int moved = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                ItemStack put = cursor.clone();
                put.setAmount(have + moved);
                view.setItem(rawSlot, put);
                cursor.setAmount(cursor.getAmount() - moved);
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> { view.setItem(rawSlot, cursor); view.setCursor(current); }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                ItemStack rest = other.addItem(current.clone()).get(0);
                view.setItem(rawSlot, rest);
            }
            default -> { }
        }
    }

    /** LEFT/RIGHT_CLICK_BLOCK with the held item (null when empty); not cancelled, a right click flips a lever. */
    public static void clickBlock(Player p, Block b, boolean right) {
        ItemStack held = p.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                held.getType().isAir() ? null : held, b, faceToward(b, p.getEyeLocation()));
        call(event);
        if (!event.isCancelled() && right && b.getType() == Material.LEVER) {
            StandinBlockData d = (StandinBlockData) b.getBlockData();
            b.setBlockData(d.withState("powered", "true".equals(d.getState("powered")) ? "false" : "true"));
        }
    }

    /** The face of the block that looks toward the given point (the face a player there would click). */
    private static BlockFace faceToward(Block b, Location eye) {
        double dx = eye.getX() - (b.getX() + 0.5), dy = eye.getY() - (b.getY() + 0.5), dz = eye.getZ() - (b.getZ() + 0.5);
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** Right-click on an entity: PlayerInteractEntityEvent. */
    public static void use(Player p, Entity e) { call(new PlayerInteractEntityEvent(p, e)); }

    /** A melee hit (1 damage): EntityDamageByEntityEvent; not cancelled, living entities take the damage. */
    public static void hit(Player p, Entity e) {
        if (e instanceof LivingEntity living) living.damage(1.0, p);
        else call(new EntityDamageByEntityEvent(p, e, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
    }

    /** BlockBreakEvent; not cancelled, the block becomes AIR. */
    public static void breakBlock(Player p, Block b) {
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        call(event);
        // Nothing drops here, unlike the server, where a survival player's break drops the block's
        // items.
        if (!event.isCancelled()) b.setType(Material.AIR);
    }

    /** The block is placed, then BlockPlaceEvent; cancelled, the old block comes back. */
    public static void place(Player p, Block b, Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        BlockState replaced = b.getState();
        b.setType(type);
        // The item is made new, not taken from the player's hand, and the placed-against block is
        // always the one below.
        BlockPlaceEvent event = new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN), new ItemStack(type), p, true);
        call(event);
        if (event.isCancelled()) replaced.update(true, false);
    }

    // --- what the console shows

    /** The open view's title and each filled slot (material, amount, name, lore); with nothing open, the player's own inventory. */
    public static String describeInventory(Player p) {
        InventoryView view = p.getOpenInventory();
        boolean own = !((StandinPlayer) p).hasOpenInventory();
        Inventory inv = own ? p.getInventory() : view.getTopInventory();
        StringBuilder sb = new StringBuilder(ChatColor.stripColor(own ? "Inventory of " + p.getName() : view.getTitle()));
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            sb.append("\n  slot ").append(i).append(": ").append(s.getType()).append(" x").append(s.getAmount());
            ItemMeta m = s.hasItemMeta() ? s.getItemMeta() : null;
            if (m != null && m.hasDisplayName()) sb.append(" \"").append(ChatColor.stripColor(m.getDisplayName())).append('"');
            if (m != null && m.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (String l : m.getLore()) lore.add(ChatColor.stripColor(l));
                sb.append(" lore=").append(lore);
            }
        }
        return sb.toString();
    }

    /** One line per entity (id, type, name, location, metadata keys): near a player within radius, or all when null. */
    public static String describeEntities(Player nearOrNull, double radius) {
        List<Entity> list = new ArrayList<>();
        if (nearOrNull != null) {
            list.addAll(nearOrNull.getWorld().getNearbyEntities(nearOrNull.getLocation(), radius, radius, radius));
        } else {
            for (World w : server().getWorlds()) list.addAll(w.getEntities());
        }
        StringBuilder sb = new StringBuilder();
        for (Entity e : list) {
            Location l = e.getLocation();
            if (sb.length() > 0) sb.append('\n');
            sb.append('#').append(e.getEntityId()).append(' ').append(e.getType()).append(" \"").append(ChatColor.stripColor(e.getName())).append('"')
                    .append(String.format(" %s %.2f %.2f %.2f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ()));
            if (e.getVehicle() != null) sb.append(" riding #").append(e.getVehicle().getEntityId());
            if (e instanceof StandinEntity se && !se.metadataKeys().isEmpty()) sb.append(" meta=").append(se.metadataKeys());
        }
        return sb.length() == 0 ? "(no entities)" : sb.toString();
    }

    /** "world x y z minecraft:type[states]". */
    public static String describeBlock(Block b) {
        return b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ() + " " + b.getBlockData().getAsString();
    }
}
