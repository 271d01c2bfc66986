// Stand-in server (not the real server): a player: location, inventory and open view, permissions, messages and what was shown.
// Messages print as "[NAME] text", titles as "[NAME] (title) TITLE | SUBTITLE", action bars as "[NAME] (actionbar) TEXT" (colours stripped).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayer extends StandinLivingEntity implements Player {
    private final String name;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinEquipment equipment = new StandinEquipment(this, inventory);
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    private boolean op, sneaking;
    private StandinView view;
    ItemStack cursor;

    public StandinPlayer(String name, UUID id) {
        super(EntityType.PLAYER, startLocation(), id);
        this.name = name;
    }

    private static Location startLocation() {
        StandinServer server = StandinServer.get();
        World world = server == null ? null : server.getWorld("world");
        return world == null ? new Location(null, 0.5, 64, 0.5) : world.getSpawnLocation();
    }

    @Override boolean listedInWorld() { return false; }

    // --- what the player was shown (for tests)

    /** Every message line this player received, colours stripped. */
    public List<String> messages() { return messages; }

    private void show(String line) {
        messages.add(line);
        StandinServer.out("[" + name + "] " + line);
    }

    @Override public void sendMessage(String message) {
        if (message == null) return;
        for (String line : ChatColor.stripColor(message).split("\n", -1)) show(line);
    }

    @Override public void sendActionBar(String message) { show("(actionbar) " + ChatColor.stripColor(message == null ? "" : message)); }

    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("(title) " + ChatColor.stripColor(title == null ? "" : title) + " | " + ChatColor.stripColor(subtitle == null ? "" : subtitle));
    }

    @Override public void playSound(Location l, Sound sound, float volume, float pitch) {
        sounds.add(sound + String.format(" %.1f %.1f %.1f", l.getX(), l.getY(), l.getZ()));
    }

    // --- identity, permissions

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public void setOp(boolean value) { op = value; }
    /**
     * The server also grants permissions by their declared default, some to everyone and some not
     * even to ops; here an op has every permission and others only the added ones.
     */
    @Override public boolean hasPermission(String perm) { return op || permissions.contains(perm); }

    @Override public boolean isOnline() {
        StandinServer server = StandinServer.get();
        return server != null && server.getOnlinePlayers().contains(this);
    }

    @Override public boolean isValid() { return isOnline(); }

    /** A player cannot be removed (the server ignores it here). */
    @Override public void remove() { }

    // --- movement

    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    /** Fails while carrying passengers; fires PlayerTeleportEvent (cancelled: false), closes the open inventory, PlayerChangedWorldEvent across worlds. */
    @Override public boolean teleport(Location to) {
        if (!isEmpty()) return false;
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        leaveVehicle();
        closeInventory();
        moveTo(event.getTo());
        if (from.getWorld() != event.getTo().getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    /** Stand-in only: sets the position without events (Actions.move uses it after PlayerMoveEvent). */
    public void moveTo(Location to) { place(to); }

    @Override protected void die() {
        // A real player fires PlayerDeathEvent and respawns only when they choose to; here they
        // are healed and moved to the main world's spawn at once, with no events.
        show("(died)");
        setHealth(20);
        World main = Bukkit.getWorlds().isEmpty() ? getWorld() : Bukkit.getWorlds().get(0);
        moveTo(main.getSpawnLocation());
    }

    // --- inventories

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public InventoryView openInventory(Inventory inv) {
        closeInventory();
        String title = inv instanceof StandinInventory s ? s.getTitle() : "Inventory";
        view = new StandinView(inv, this, title);
        if (inv instanceof StandinInventory s) s.viewers.add(this);
        return view;
    }

    /** The open view, or the player's own crafting view when nothing is open (never null). */
    @Override public InventoryView getOpenInventory() {
        return view != null ? view : new StandinView(new StandinInventory(this, 5, "Crafting", true), this, "Crafting");
    }

    /** Stand-in only: true while a chest-like inventory is open. */
    public boolean hasOpenInventory() { return view != null; }

    /** Closes the open view; an item on the cursor goes back into the inventory. */
    @Override public void closeInventory() {
        if (view != null && view.getTopInventory() instanceof StandinInventory s) s.viewers.remove(this);
        view = null;
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
}
