/*
 * Enforces base protection in the plugin's worlds: it stops players who do not own a base from
 * moving or teleporting into or across that base's active barrier, guards block edits, and cancels
 * damage to entities tagged base_peldetec. Both movement handlers go through
 * isBarrierMovementBlocked. That check combines a 3D block-box containment test with a 2D crossing
 * test on the barrier footprint, so a fast move that skips over a thin wall still counts. A
 * blocked player is sent back, pushed away and checked again on later ticks. The correction
 * teleports from those checks are recorded in barrierCorrectionTeleports so that onPlayerTeleport
 * lets them through instead of judging them again.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseData;
import com.peldetec.i18n.LanguageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public class BaseProtectionListener implements Listener {

    /**
     * Margin in blocks added on each side of the barrier along both horizontal axes, so a player
     * counts as touching the wall before their centre reaches it.
     */
    private static final double PLAYER_COLLISION_RADIUS = 0.45D;
    private final StealPeldetecPlugin plugin;
    /**
     * Time in milliseconds of the last warning sent to each player, used to throttle warnings to
     * one every 700 ms. Movement is pushed back on every blocked event either way.
     */
    private final Map<UUID, Long> lastBarrierRepulse;
    /**
     * Players whose current teleport was started by keepPlayerOutsideBarrier. An id is added just
     * before teleport() and removed either by onPlayerTeleport, by a failed teleport, or one tick
     * later.
     */
    private final Set<UUID> barrierCorrectionTeleports;

    public BaseProtectionListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.lastBarrierRepulse = new HashMap<>();
        this.barrierCorrectionTeleports = new HashSet<>();
    }

    /**
     * HIGHEST priority with ignoreCancelled means this runs after most other listeners and skips
     * moves they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // A correction teleport that reaches this handler is let through, but its id is left in
        // the set. Only onPlayerTeleport consumes it.
        if (event instanceof PlayerTeleportEvent
                && barrierCorrectionTeleports.contains(player.getUniqueId())) {
            return;
        }
        Location to = event.getTo();

        if (to == null) {
            return;
        }
        if (!plugin.isPluginWorld(to)) {
            return;
        }

        for (BaseData base : plugin.getBaseManager().getAllBases()) {
            if (!base.isBarrierActive()) {
                continue;
            }

            UUID owner = base.getCurrentOwner();
            // A base with no owner has no barrier effect. The owner passes through their own
            // barrier.
            if (owner == null || owner.equals(player.getUniqueId())) {
                continue;
            }

            if (!isBarrierMovementBlocked(event.getFrom(), to, base)) {
                continue;
            }

            // Setting the destination to the start point as well as cancelling keeps the player in
            // place. The first blocking base ends the loop.
            event.setCancelled(true);
            event.setTo(event.getFrom());
            repelFromBarrier(player, event.getFrom(), to, base);
            return;
        }
    }

    /**
     * Uses the same barrier rules as onPlayerMove, so that teleporting into or across a barrier is
     * refused as well.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // remove() returns true only for a marked correction teleport, which both consumes the
        // marker and skips the barrier check for this one event.
        if (barrierCorrectionTeleports.remove(player.getUniqueId())) {
            return;
        }

        Location to = event.getTo();
        if (to == null) {
            return;
        }
        if (!plugin.isPluginWorld(to)) {
            return;
        }

        for (BaseData base : plugin.getBaseManager().getAllBases()) {
            if (!base.isBarrierActive()) {
                continue;
            }

            UUID owner = base.getCurrentOwner();
            if (owner == null || owner.equals(player.getUniqueId())) {
                continue;
            }

            if (!isBarrierMovementBlocked(event.getFrom(), to, base)) {
                continue;
            }

            event.setCancelled(true);
            event.setTo(event.getFrom());
            repelFromBarrier(player, event.getFrom(), to, base);
            return;
        }
    }

    /**
     * Warns the player at most once per 700 ms, then pushes them away and schedules two position
     * checks. Example: a warning at 1000 ms and a new block at 1500 ms gives 500 < 700, so there
     * is no message or sound, but the push and the checks still happen.
     */
    private void repelFromBarrier(Player player, Location from, Location to, BaseData base) {
        long now = System.currentTimeMillis();
        long last = lastBarrierRepulse.getOrDefault(player.getUniqueId(), 0L);
        boolean canWarn = now - last >= 700L;

        if (canWarn) {
            lastBarrierRepulse.put(player.getUniqueId(), now);

            player.sendMessage(
                    LanguageManager.translateCurrent("\u00a7c\u00a7l\u2716 Esta base est\u00e1 protegida pela barreira!"));
            player.sendActionBar(
                    LanguageManager.translateCurrent("\u00a7c\u00a7lBarreira ativa! Voc\u00ea foi repelido!"));
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.7f, 1.7f);
        }

        // The safe location is cloned so that the scheduled tasks keep the pre-move position even
        // if the event's from Location is changed later.
        Vector push = getBarrierRepulsionVector(from, to, base);
        Location safeLocation = from.clone();
        player.setVelocity(push);

        // On the next tick the position is checked and the push is set again. Two ticks later a
        // final position check runs without a push.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || !plugin.isPluginWorld(player)) {
                return;
            }
            keepPlayerOutsideBarrier(player, safeLocation, base);
            player.setVelocity(push);
        });

        Bukkit.getScheduler().runTaskLater(plugin, () ->
                keepPlayerOutsideBarrier(player, safeLocation, base), 2L);
    }

    /**
     * Builds a horizontal push pointing from the destination back toward the start, then adds a
     * fixed upward part. Example: from x=10 to x=10.5 gives (-0.5, 0, 0), which normalises to (-1,
     * 0, 0) and with the defaults becomes (-1.35, 0.35, 0).
     */
    private Vector getBarrierRepulsionVector(Location from, Location to, BaseData base) {
        Vector direction = from.toVector().subtract(to.toVector());
        direction.setY(0);
        // A horizontal step under 0.1 blocks (squared length below 0.01) gives no usable
        // direction, so the push points away from the barrier centre instead. If the centre is
        // unknown, it points opposite the player's facing.
        if (direction.lengthSquared() < 0.01) {
            Location center = getBarrierCenter(base);
            direction = center == null ? playerFacingFallback(from) : from.toVector().subtract(center.toVector());
            direction.setY(0);
        }
        // This covers a player standing on the barrier centre horizontally, where the vector away
        // from the centre is also near zero.
        if (direction.lengthSquared() < 0.01) {
            direction = playerFacingFallback(from);
        }

        // The config values are clamped so that the push is at least 0.1 in strength and never
        // points downward.
        double strength = Math.max(0.1D, plugin.getConfig().getDouble("base.barrier.repulsion-strength", 1.35D));
        double upward = Math.max(0.0D, plugin.getConfig().getDouble("base.barrier.repulsion-upward", 0.35D));
        return direction.normalize().multiply(strength).setY(upward);
    }

    /**
     * Returns the reverse of where the location faces, flattened. When looking almost straight up
     * or down the flattened vector is near zero, so it falls back to (0, 0, -1).
     */
    private Vector playerFacingFallback(Location location) {
        Vector direction = location.getDirection().multiply(-1);
        direction.setY(0);
        return direction.lengthSquared() < 0.01 ? new Vector(0, 0, -1) : direction;
    }

    /**
     * Midpoint of the two raw corner coordinates. It is null when either corner is missing or the
     * corners lie in different worlds.
     */
    private Location getBarrierCenter(BaseData base) {
        Location pos1 = base.getBarrierPos1();
        Location pos2 = base.getBarrierPos2();
        if (pos1 == null || pos2 == null || pos1.getWorld() == null || !pos1.getWorld().equals(pos2.getWorld())) {
            return null;
        }
        return new Location(
                pos1.getWorld(),
                (pos1.getX() + pos2.getX()) / 2.0D,
                (pos1.getY() + pos2.getY()) / 2.0D,
                (pos1.getZ() + pos2.getZ()) / 2.0D
        );
    }

    /**
     * Blocked when the destination lies inside the barrier box, or when the move crosses into or
     * over the footprint along the wall's thin axis.
     */
    private boolean isBarrierMovementBlocked(Location from, Location to, BaseData base) {
        if (isInBarrierRegion(to, base)) {
            return true;
        }

        return crossesBarrierFootprint(from, to, base);
    }

    /**
     * Teleports the player back to safeLocation if their current position, seen as a move from
     * safeLocation, would be blocked. It does nothing if they are offline or have left the plugin
     * world.
     */
    private void keepPlayerOutsideBarrier(Player player, Location safeLocation, BaseData base) {
        if (!player.isOnline() || safeLocation == null || safeLocation.getWorld() == null) {
            return;
        }

        Location current = player.getLocation();
        if (!plugin.isPluginWorld(current)) {
            return;
        }

        if (isBarrierMovementBlocked(safeLocation, current, base)) {
            UUID playerId = player.getUniqueId();
            // The id must be in the set before teleport(), because the teleport event is fired
            // during that call. A refused teleport removes it at once. Otherwise it is cleared one
            // tick later in case no event consumed it.
            barrierCorrectionTeleports.add(playerId);
            if (!player.teleport(safeLocation)) {
                barrierCorrectionTeleports.remove(playerId);
            } else {
                Bukkit.getScheduler().runTaskLater(plugin,
                        () -> barrierCorrectionTeleports.remove(playerId), 1L);
            }
        }
    }

    /**
     * Height is ignored, so this crossing test applies at any Y. Block coordinates are widened by
     * 1 on the max side to cover the full last block. Example: corners x=10,z=0 and x=10,z=20 give
     * X [10,11] (width 1) and Z [0,21] (width 21). From x=8 to x=13 at z=5 goes from side -1 (8 <
     * 9.55) to side 1 (13 > 11.45), and z=5 lies inside [-0.45, 21.45], so the move is blocked.
     */
    private boolean crossesBarrierFootprint(Location from, Location to, BaseData base) {
        Location pos1 = base.getBarrierPos1();
        Location pos2 = base.getBarrierPos2();
        if (from == null || to == null || pos1 == null || pos2 == null
                || from.getWorld() == null || to.getWorld() == null
                || pos1.getWorld() == null || !from.getWorld().equals(to.getWorld())
                || !to.getWorld().equals(pos1.getWorld())) {
            return false;
        }

        double minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        double maxX = Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1.0D;
        double minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        double maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1.0D;
        double widthX = maxX - minX;
        double widthZ = maxZ - minZ;

        // The narrower horizontal axis is treated as the direction crossing the wall.
        if (widthX <= widthZ) {
            return crossesOrEntersBarrierAxis(from.getX(), to.getX(), minX, maxX)
                    && movementOverlapsBarrierSpan(from.getZ(), to.getZ(), minZ, maxZ);
        }

        return crossesOrEntersBarrierAxis(from.getZ(), to.getZ(), minZ, maxZ)
                && movementOverlapsBarrierSpan(from.getX(), to.getX(), minX, maxX);
    }

    /**
     * True when the move starts fully outside the margin and ends either inside it or on the
     * opposite side. A move that starts within the margin never counts here.
     */
    private boolean crossesOrEntersBarrierAxis(double from, double to, double min, double max) {
        int fromSide = sideOfBarrierAxis(from, min, max);
        int toSide = sideOfBarrierAxis(to, min, max);
        return fromSide != 0 && fromSide != toSide;
    }

    /**
     * Returns -1 below min minus the radius, 1 above max plus the radius, and 0 within that
     * widened span.
     */
    private int sideOfBarrierAxis(double value, double min, double max) {
        if (value < min - PLAYER_COLLISION_RADIUS) {
            return -1;
        }
        if (value > max + PLAYER_COLLISION_RADIUS) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks whether the interval swept along the wall's long axis touches the wall length widened
     * by the radius on both ends.
     */
    private boolean movementOverlapsBarrierSpan(double from, double to, double min, double max) {
        double movementMin = Math.min(from, to);
        double movementMax = Math.max(from, to);
        return movementMax >= min - PLAYER_COLLISION_RADIUS
                && movementMin <= max + PLAYER_COLLISION_RADIUS;
    }

    private boolean isInBarrierRegion(Location loc, BaseData base) {
        if (base.getBarrierPos1() == null || base.getBarrierPos2() == null) {
            return false;
        }

        return isInRegion(loc, base.getBarrierPos1(), base.getBarrierPos2());
    }

    /**
     * Active barrier blocks are refused to everyone, including admins and owners. After that,
     * holders of roubeadmin.* bypass the base checks.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Location blockLoc = event.getBlock().getLocation();
        if (!plugin.isPluginWorld(blockLoc)) {
            return;
        }

        if (plugin.getBaseManager().isActiveBarrierLocation(blockLoc)) {
            event.setCancelled(true);
            player.sendMessage(LanguageManager.translateCurrent("\u00a7cA barreira esta ativa. Nao e possivel quebrar essa parede agora!"));
            return;
        }

        if (player.hasPermission("roubeadmin.*")) {
            return;
        }

        for (BaseData base : plugin.getBaseManager().getAllBases()) {
            if (!isInBase(blockLoc, base)) {
                continue;
            }

            UUID owner = base.getCurrentOwner();
            // Only bases owned by this player are skipped. Any other base containing the block,
            // including unowned ones, cancels the break even when the player also owns an
            // overlapping base.
            if (owner != null && owner.equals(player.getUniqueId())) {
                continue;
            }

            event.setCancelled(true);
            player.sendMessage(LanguageManager.translateCurrent("\u00a7cVoce nao pode quebrar blocos nesta base!"));
            return;
        }
    }

    /**
     * Applies the same order of checks as onBlockBreak, but to placing blocks.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Location blockLoc = event.getBlock().getLocation();
        if (!plugin.isPluginWorld(blockLoc)) {
            return;
        }

        if (plugin.getBaseManager().isActiveBarrierLocation(blockLoc)) {
            event.setCancelled(true);
            player.sendMessage(LanguageManager.translateCurrent("\u00a7cA barreira esta ativa. Nao e possivel alterar essa area agora!"));
            return;
        }

        if (player.hasPermission("roubeadmin.*")) {
            return;
        }

        for (BaseData base : plugin.getBaseManager().getAllBases()) {
            if (!isInBase(blockLoc, base)) {
                continue;
            }

            UUID owner = base.getCurrentOwner();
            if (owner != null && owner.equals(player.getUniqueId())) {
                continue;
            }

            event.setCancelled(true);
            player.sendMessage(LanguageManager.translateCurrent("\u00a7cVoce nao pode colocar blocos nesta base!"));
            return;
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        // Damage of every cause to base_peldetec entities in plugin worlds is cancelled.
        if (!plugin.isPluginWorld(entity.getLocation())) return;
        
        // Proteger brainrots da base de qualquer dano
        if (entity.hasMetadata("base_peldetec")) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        if (!plugin.isPluginWorld(entity.getLocation())) return;
        
        if (entity.hasMetadata("base_peldetec")) {
            event.setCancelled(true);
        }
    }

    /**
     * Uses the same inclusive block-box test as isInBarrierRegion: a base's extent is its barrier
     * box.
     */
    private boolean isInBase(Location loc, BaseData base) {
        if (base.getBarrierPos1() == null || base.getBarrierPos2() == null) {
            return false;
        }

        return isInRegion(loc, base.getBarrierPos1(), base.getBarrierPos2());
    }

    /**
     * Bounds are inclusive block coordinates. Only pos1's world is compared with the location, and
     * a location with no world never matches.
     */
    private boolean isInRegion(Location loc, Location pos1, Location pos2) {
        if (loc == null || pos1 == null || pos2 == null || loc.getWorld() == null
                || !loc.getWorld().equals(pos1.getWorld())) {
            return false;
        }

        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        return loc.getBlockX() >= minX && loc.getBlockX() <= maxX
                && loc.getBlockY() >= minY && loc.getBlockY() <= maxY
                && loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ;
    }
}
