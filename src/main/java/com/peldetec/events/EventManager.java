/*
 * Runs timed random events for players in the plugin's worlds, one pending scheduler task at a
 * time. When that delayed task fires with no event running and at least one player present, it
 * draws a rarity by weight, then an enabled event of that rarity, and starts it. Starting an event
 * announces it, may force storm weather, and schedules a repeating pulse task and a one-shot stop
 * task. Each pulse shows effects and may pay each player a bonus. The activeEvents map is the
 * shared state behind the public queries and shutdown, and a reference count decides when saved
 * weather is put back.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.economy.EconomyManager;
import com.peldetec.i18n.LanguageManager;
import com.peldetec.model.Rarity;
import com.peldetec.player.PlayerData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Agenda e executa eventos aleatorios, sorteados por peso de raridade.
 */
public class EventManager {

    /**
     * Bukkit scheduler delays and periods are in ticks, so second-based values are multiplied by
     * this.
     */
    private static final long TICKS_PER_SECOND = 20L;

    /**
     * Fallback interval bounds, used only when the config keys are absent.
     */
    private static final double DEFAULT_MIN_INTERVAL_HOURS = 2.0;
    private static final double DEFAULT_MAX_INTERVAL_HOURS = 3.0;

    private final StealPeldetecPlugin plugin;
    private final Random random;
    /**
     * Ids of the repeating pulse tasks, kept so shutdown can cancel any that are still registered.
     */
    private final Set<Integer> effectTasks;
    /**
     * Weather of each plugin world captured just before the first forced storm, and written back
     * when the last forced storm ends.
     */
    private final Map<World, WeatherState> savedWeather;
    /**
     * An event counts as running exactly while it has an entry here, so each event type can run at
     * most once at a time.
     */
    private final Map<PeldetecEvent, ActiveEvent> activeEvents;

    /**
     * Holds -1 whenever no delayed scheduler task is pending.
     */
    private int eventTaskId = -1;
    /**
     * Number of storm-forcing events currently running. Weather is saved on the step from 0 to 1
     * and restored on the step from 1 to 0.
     */
    private int weatherOverrideCount = 0;

    public EventManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.effectTasks = new HashSet<>();
        this.savedWeather = new HashMap<>();
        this.activeEvents = new EnumMap<>(PeldetecEvent.class);
        // The scheduler starts inside the constructor, so plugin config and the Bukkit scheduler
        // must already be usable when this object is built.
        startEventScheduler();
    }

    private void startEventScheduler() {
        scheduleNextEvent(false);
    }

    /**
     * Replaces any pending task with a new one. retrySoon selects the short no-player retry delay
     * instead of the full random interval.
     */
    private void scheduleNextEvent(boolean retrySoon) {
        if (plugin.isShuttingDown()) {
            return;
        }
        if (eventTaskId != -1) {
            Bukkit.getScheduler().cancelTask(eventTaskId);
            eventTaskId = -1;
        }

        long delaySeconds = retrySoon ? getNoPlayerRetrySeconds() : getNextEventDelaySeconds();
        // The delay is at least one second, so a computed delay of 0 seconds still waits 20 ticks.
        long delayTicks = Math.max(TICKS_PER_SECOND, delaySeconds * TICKS_PER_SECOND);
        eventTaskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            // The task has fired, so the id is cleared first and a later cancel cannot target a
            // stale id.
            eventTaskId = -1;
            if (plugin.isShuttingDown()) {
                return;
            }
            // An event still running, or an empty set of worlds, only postpones the draw by the
            // shorter retry delay.
            if (hasActiveEvent() || getPluginWorldPlayers().isEmpty()) {
                scheduleNextEvent(true);
                return;
            }
            // If nothing could start (no enabled events, or the drawn event is already active),
            // the code waits a full interval.
            if (!tryStartRandomEvent()) {
                scheduleNextEvent(false);
            }
        }, delayTicks);
    }

    private long getNextEventDelaySeconds() {
        // The minimum is clamped to at least 0.01 hours, which is 36 seconds, and the maximum is
        // raised to the minimum if the config puts it lower.
        double minHours = Math.max(0.01, plugin.getConfig().getDouble("events.min-interval-hours",
                DEFAULT_MIN_INTERVAL_HOURS));
        double maxHours = Math.max(minHours, plugin.getConfig().getDouble("events.max-interval-hours",
                DEFAULT_MAX_INTERVAL_HOURS));
        // Hours are rounded to whole seconds, so 2.5 hours becomes 9000 seconds.
        long minSeconds = Math.max(1L, Math.round(minHours * 3600.0));
        long maxSeconds = Math.max(minSeconds, Math.round(maxHours * 3600.0));
        if (maxSeconds == minSeconds) {
            return minSeconds;
        }
        // Gives a uniform whole number in the inclusive range. With the defaults, 7200 plus
        // floor(nextDouble × 3601) falls between 7200 and 10800 seconds.
        return minSeconds + (long) Math.floor(random.nextDouble() * (maxSeconds - minSeconds + 1L));
    }

    private long getNoPlayerRetrySeconds() {
        // The retry delay defaults to 300 seconds and is never less than 60.
        return Math.max(60L, plugin.getConfig().getLong("events.no-player-retry-seconds", 300L));
    }

    /**
     * Uses a two-stage draw: first a rarity by weight, then a uniform choice among the enabled
     * events of that rarity.
     */
    private boolean tryStartRandomEvent() {
        List<PeldetecEvent> enabledEvents = getEnabledEvents();
        if (enabledEvents.isEmpty()) {
            return false;
        }

        Rarity rarity = rollEventRarity(enabledEvents);
        List<PeldetecEvent> rarityEvents = enabledEvents.stream()
                .filter(candidate -> candidate.rarity == rarity)
                .toList();
        // This case covers the COMMON fallback of rollEventRarity when no enabled event has COMMON
        // rarity. The choice then falls back to every enabled event.
        if (rarityEvents.isEmpty()) {
            rarityEvents = enabledEvents;
        }

        PeldetecEvent event = rarityEvents.get(random.nextInt(rarityEvents.size()));
        return startEvent(event);
    }

    private List<PeldetecEvent> getEnabledEvents() {
        List<PeldetecEvent> events = new ArrayList<>();
        for (PeldetecEvent event : PeldetecEvent.values()) {
            // An event with no config entry counts as enabled.
            if (plugin.getConfig().getBoolean("events." + event.configKey + ".enabled", true)) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Each rarity is weighted once by its spawn chance, however many enabled events share it,
     * because putIfAbsent keeps only the first entry. With weights 60 and 30, the total is 90. A
     * roll of 70 leaves 10 after the first entry and -20 after the second, so the second rarity
     * wins. Entries are visited in Rarity declaration order because the map is an EnumMap.
     */
    private Rarity rollEventRarity(List<PeldetecEvent> enabledEvents) {
        Map<Rarity, Double> weights = new EnumMap<>(Rarity.class);
        for (PeldetecEvent event : enabledEvents) {
            double weight = Math.max(0, event.rarity.getSpawnChance());
            if (weight > 0) {
                weights.putIfAbsent(event.rarity, weight);
            }
        }

        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            // With no positive weights, a random enabled event's rarity is used, so rarities with
            // more enabled events become more likely.
            return enabledEvents.get(random.nextInt(enabledEvents.size())).rarity;
        }

        double roll = random.nextDouble() * total;
        for (Map.Entry<Rarity, Double> entry : weights.entrySet()) {
            roll -= entry.getValue();
            if (roll <= 0) {
                return entry.getKey();
            }
        }
        // This line is reached only if floating-point rounding leaves roll slightly above zero
        // after the last entry.
        return Rarity.COMMON;
    }

    /**
     * Returns false when this event is already running. The entry is added before the display
     * refresh, so the active queries already include the event while the refresh runs.
     */
    private boolean startEvent(PeldetecEvent event) {
        if (activeEvents.containsKey(event)) {
            return false;
        }

        int duration = getDuration(event);
        double multiplier = getMultiplier(event);
        if (event.forceStorm) {
            beginStorm(duration, event.thunder);
        }
        announceStart(event, duration, multiplier);

        // The pulse repeats every periodTicks after initialDelayTicks, both taken from the enum
        // constant.
        int taskId = scheduleEffectTask(() -> runEventPulse(event), event.initialDelayTicks, event.periodTicks);
        activeEvents.put(event, new ActiveEvent(taskId));
        plugin.getBaseManager().refreshAllBasePeldetecDisplays();
        // The stop task is not recorded in effectTasks. Its delay is the configured duration in
        // seconds converted to ticks, for example 120 seconds becomes 2400 ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> stopEvent(event), duration * TICKS_PER_SECOND);
        // The next interval counts from this start. If it elapses while this event is still
        // running, the fired task only retries after the no-player delay.
        scheduleNextEvent(false);
        return true;
    }

    private void stopEvent(PeldetecEvent event) {
        // Removing the entry first makes a second call, such as the timed stop after shutdown,
        // return without doing anything.
        ActiveEvent active = activeEvents.remove(event);
        if (active == null) {
            return;
        }

        cancelEffectTask(active.taskId);
        // Each endStorm here pairs with the beginStorm made in startEvent for the same
        // storm-forcing event.
        if (event.forceStorm) {
            endStorm();
        }
        broadcastToPluginWorlds(event.rarity.getColor() + event.displayName + " terminou!");
        plugin.getBaseManager().refreshAllBasePeldetecDisplays();
    }

    private void announceStart(PeldetecEvent event, int duration, double multiplier) {
        String color = event.rarity.getColor().toString();
        broadcastToPluginWorlds(color + "§l" + event.rarity.name() + " EVENTO: " + event.displayName + "!");
        broadcastToPluginWorlds(color + event.description);
        broadcastToPluginWorlds("§eMultiplicador da farm: §a x" + EconomyText.formatMultiplier(multiplier));
        broadcastToPluginWorlds("§eBonus do evento: §aquanto mais raro, mais dinheiro por pulso.");
        broadcastToPluginWorlds("§7Duracao: §f" + duration + " segundos");

        for (Player player : getPluginWorldPlayers()) {
            player.playSound(player.getLocation(), event.startSound, event.startVolume, event.startPitch);
            // The title appears only for LEGENDARY and higher, judged by declaration order in
            // Rarity. The numbers 10, 55 and 15 are the title's fade-in, stay and fade-out in
            // ticks.
            if (event.rarity.ordinal() >= Rarity.LEGENDARY.ordinal()) {
                player.sendTitle(color + "§l" + event.displayName, "§f" + event.rarity.name() + " x" + EconomyText.formatMultiplier(multiplier), 10, 55, 15);
            }
        }
    }

    private void runEventPulse(PeldetecEvent event) {
        // Every enum constant has its own case, so each event pulses with its own visuals.
        switch (event) {
            case LUCKY_DRIZZLE -> runLuckyDrizzlePulse(event);
            case TACO_RAIN -> runTacoPulse(event);
            case ELECTRIC_STORM -> runWeatherPulse(event);
            case GOLD_RUSH -> runGoldRushPulse(event);
            case METEOR_SHOWER -> runMeteorPulse(event);
            case BLOODMOON -> runBloodmoonPulse(event);
            case AURORA_SURGE -> runAuroraPulse(event);
            case VOID_ECLIPSE -> runVoidPulse(event);
            case GODLY_OVERDRIVE -> runGodlyPulse(event);
            case SECRET_JACKPOT -> runSecretPulse(event);
        }
    }

    private List<Player> getPluginWorldPlayers() {
        // The player list is rebuilt on every call, so each pulse and each broadcast reaches
        // whoever is in a plugin world at that moment.
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.isPluginWorld(player)) {
                players.add(player);
            }
        }
        return players;
    }

    private List<World> getPluginWorlds() {
        List<World> worlds = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (plugin.isPluginWorld(world)) {
                worlds.add(world);
            }
        }
        return worlds;
    }

    private void broadcastToPluginWorlds(String message) {
        for (Player player : getPluginWorldPlayers()) {
            // Each message goes through the language manager before it is sent.
            player.sendMessage(LanguageManager.translateCurrent(message));
        }
    }

    // ===== PULSOS VISUAIS =====

    private void runLuckyDrizzlePulse(PeldetecEvent event) {
        // Every pulse method follows the same pattern: it spawns effects around each player in a
        // plugin world and then rolls that player's bonus. A player whose world is null is
        // skipped, bonus included.
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnParticleSafely(world, Particle.HAPPY_VILLAGER, loc.clone().add(0, 1.6, 0), 20, 7, 1.5, 7, 0.03);
            spawnParticleSafely(world, Particle.COMPOSTER, loc.clone().add(0, 0.4, 0), 12, 5, 0.5, 5, 0.02);
            awardEventBonus(player, event);
        }
    }

    private void runTacoPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            // Bread particles spread 4 blocks above the player, and the composter particles sit 2
            // blocks below them, so 2 blocks above the player.
            Location loc = player.getLocation().clone().add(0, 4.0, 0);
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnItemParticle(world, loc, 26, 7, 3, 7, new ItemStack(Material.BREAD));
            spawnParticleSafely(world, Particle.COMPOSTER, loc.clone().add(0, -2, 0), 14, 6, 1.5, 6, 0.04);
            awardEventBonus(player, event);
        }
    }

    private void runWeatherPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnParticleSafely(world, Particle.RAIN, loc.clone().add(0, 5.0, 0), 80, 8, 4, 8, 0.08);
            spawnParticleSafely(world, Particle.SPLASH, loc.clone().add(0, 0.2, 0), 22, 7, 0.2, 7, 0.01);
            spawnParticleSafely(world, Particle.CLOUD, loc.clone().add(0, 3.0, 0), 14, 7, 1.5, 7, 0.04);
            // The chance is 8% per player per pulse. With the storm's 10-tick period that is two
            // pulses a second, so about 0.16 strikes per second per player. strikeLightningEffect
            // only shows lightning and deals no damage.
            if (random.nextDouble() < 0.08) {
                Location lightning = randomSurfaceNear(player, 24);
                if (lightning != null) {
                    world.strikeLightningEffect(lightning);
                    world.playSound(lightning, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.7f, 1.1f);
                }
            }
            awardEventBonus(player, event);
        }
    }

    private void runGoldRushPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation().clone().add(0, 2.2, 0);
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnItemParticle(world, loc, 18, 6, 2, 6, new ItemStack(Material.GOLD_INGOT));
            spawnParticleSafely(world, Particle.ENCHANT, loc, 24, 6, 1.4, 6, 0.04);
            if (random.nextDouble() < 0.16) {
                world.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.45f);
            }
            awardEventBonus(player, event);
        }
    }

    private void runMeteorPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            // Each player has a 55% chance per pulse to get a meteor somewhere within 18 blocks. A
            // null world is handled inside randomSurfaceNear and playMeteorImpact.
            if (random.nextDouble() < 0.55) {
                Location impact = randomSurfaceNear(player, 18);
                if (impact != null) {
                    playMeteorImpact(impact);
                }
            }
            awardEventBonus(player, event);
        }
    }

    private void runBloodmoonPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            // Time 18000 is midnight. It is set again for each player's world on every 40-tick
            // pulse, which holds the night while the event runs.
            world.setTime(18000);
            spawnParticleSafely(world, Particle.CRIMSON_SPORE, loc.clone().add(0, 1.4, 0), 35, 9, 2.5, 9, 0.02);
            spawnParticleSafely(world, Particle.ASH, loc.clone().add(0, 2.4, 0), 18, 8, 2.0, 8, 0.01);
            if (random.nextDouble() < 0.2) {
                player.playSound(loc, Sound.AMBIENT_CAVE, 0.35f, 0.65f);
            }
            awardEventBonus(player, event);
        }
    }

    private void runAuroraPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation().clone().add(0, 3.0, 0);
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnParticleSafely(world, Particle.END_ROD, loc, 20, 9, 3, 9, 0.01);
            spawnParticleSafely(world, Particle.ENCHANT, loc.clone().add(0, -1.2, 0), 35, 8, 2.0, 8, 0.03);
            spawnParticleSafely(world, Particle.GLOW, loc.clone().add(0, -1.4, 0), 18, 7, 1.5, 7, 0.02);
            awardEventBonus(player, event);
        }
    }

    private void runVoidPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            // This pulse also pins the world to midnight, here every 20 ticks.
            world.setTime(18000);
            spawnParticleSafely(world, Particle.PORTAL, loc.clone().add(0, 1.5, 0), 55, 8, 2.2, 8, 0.08);
            spawnParticleSafely(world, Particle.REVERSE_PORTAL, loc.clone().add(0, 2.8, 0), 25, 6, 2.0, 6, 0.05);
            spawnParticleSafely(world, Particle.WITCH, loc.clone().add(0, 1.1, 0), 18, 5, 1.5, 5, 0.03);
            if (random.nextDouble() < 0.12) {
                player.playSound(loc, Sound.AMBIENT_CAVE, 0.7f, 0.35f);
            }
            awardEventBonus(player, event);
        }
    }

    private void runGodlyPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation().clone().add(0, 2.0, 0);
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnParticleSafely(world, Particle.DRAGON_BREATH, loc, 35, 8, 2.5, 8, 0.03);
            spawnParticleSafely(world, Particle.SOUL_FIRE_FLAME, loc, 25, 6, 1.6, 6, 0.02);
            spawnParticleSafely(world, Particle.TOTEM_OF_UNDYING, loc.clone().add(0, 0.5, 0), 20, 5, 1.3, 5, 0.04);
            if (random.nextDouble() < 0.12) {
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 0.75f);
            }
            awardEventBonus(player, event);
        }
    }

    private void runSecretPulse(PeldetecEvent event) {
        for (Player player : getPluginWorldPlayers()) {
            Location loc = player.getLocation().clone().add(0, 2.4, 0);
            World world = loc.getWorld();
            if (world == null) {
                continue;
            }
            spawnItemParticle(world, loc, 18, 7, 2, 7, new ItemStack(Material.NETHER_STAR));
            spawnItemParticle(world, loc.clone().add(0, 0.8, 0), 10, 5, 2, 5, new ItemStack(Material.DIAMOND));
            spawnParticleSafely(world, Particle.TOTEM_OF_UNDYING, loc, 35, 7, 2.5, 7, 0.08);
            spawnParticleSafely(world, Particle.END_ROD, loc.clone().add(0, 1.2, 0), 30, 6, 2.0, 6, 0.02);
            if (random.nextDouble() < 0.25) {
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.0f);
            }
            awardEventBonus(player, event);
        }
    }

    /**
     * The player's world is checked again because the player may have moved between the list being
     * built and the award.
     */
    private void awardEventBonus(Player player, PeldetecEvent event) {
        if (!plugin.isPluginWorld(player)) {
            return;
        }
        // nextDouble lies in [0, 1), so the bonus is paid with probability about bonusChance, for
        // example 15% per pulse for Gold Rush.
        if (random.nextDouble() > event.bonusChance) {
            return;
        }
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // The bonus is income per second times bonusSeconds, truncated, with minimumBonus as a
        // floor. For Gold Rush, an income of 500 per second gives 2750, while 100 per second gives
        // 550, which is raised to the floor of 1000.
        long bonus = Math.max(event.minimumBonus, (long) (data.getTotalIncomePerSecond() * event.bonusSeconds));
        plugin.getEconomyManager().addMoney(player, bonus);
        player.sendMessage(LanguageManager.translateCurrent(event.rarity.getColor() + event.displayName + "! §a+$" + EconomyText.formatMoney(bonus)));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.45f, 1.35f);
    }

    private void playMeteorImpact(Location impact) {
        World world = impact.getWorld();
        if (world == null) {
            return;
        }
        // The flame column is spawned 9 blocks above the impact point so that it reads as
        // something falling.
        Location sky = impact.clone().add(0, 9, 0);
        spawnParticleSafely(world, Particle.FLAME, sky, 35, 0.8, 2.5, 0.8, 0.08);
        spawnParticleSafely(world, Particle.LAVA, impact.clone().add(0, 1, 0), 16, 0.6, 0.5, 0.6, 0.02);
        spawnParticleSafely(world, Particle.EXPLOSION, impact.clone().add(0, 0.5, 0), 2, 0.2, 0.2, 0.2, 0);
        spawnParticleSafely(world, Particle.CAMPFIRE_COSY_SMOKE, impact.clone().add(0, 1.2, 0), 20, 0.8, 0.7, 0.8, 0.03);
        world.strikeLightningEffect(impact);
        world.playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 0.75f, 1.4f);
    }

    /**
     * Returns null if the player is outside a plugin world or has no world.
     */
    private Location randomSurfaceNear(Player player, int radius) {
        if (!plugin.isPluginWorld(player)) {
            return null;
        }
        Location base = player.getLocation();
        World world = base.getWorld();
        if (world == null) {
            return null;
        }
        // Offsets are uniform over -radius to +radius on each axis, so a radius of 24 picks from a
        // 49 by 49 square centered on the player.
        int x = base.getBlockX() + random.nextInt(radius * 2 + 1) - radius;
        int z = base.getBlockZ() + random.nextInt(radius * 2 + 1) - radius;
        // The returned location is one block above the highest block and centered on that block
        // column.
        return world.getHighestBlockAt(x, z).getLocation().add(0.5, 1, 0.5);
    }

    private int scheduleEffectTask(Runnable task, long delay, long period) {
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, task, delay, period);
        // The id is recorded so that shutdown can cancel the task even if stopEvent never runs for
        // it.
        effectTasks.add(taskId);
        return taskId;
    }

    private void cancelEffectTask(int taskId) {
        // -1 is the no-task marker, so it is ignored.
        if (taskId == -1) {
            return;
        }
        Bukkit.getScheduler().cancelTask(taskId);
        effectTasks.remove(taskId);
    }

    private void beginStorm(int durationSeconds, boolean thunder) {
        // The snapshot is taken only when no forced storm is already running. Otherwise an
        // overlapping storm would save the stormy weather as the weather to restore.
        if (weatherOverrideCount == 0) {
            savedWeather.clear();
            for (World world : getPluginWorlds()) {
                savedWeather.put(world, new WeatherState(world.hasStorm(), world.isThundering(),
                        world.getWeatherDuration(), world.getThunderDuration()));
            }
        }

        weatherOverrideCount++;
        // Storm and thunder last the event's duration in ticks, at least 20. A 180-second meteor
        // shower gives 3600 ticks.
        int ticks = Math.max(20, durationSeconds * 20);
        for (World world : getPluginWorlds()) {
            world.setStorm(true);
            world.setWeatherDuration(ticks);
            world.setThundering(thunder);
            world.setThunderDuration(ticks);
        }
    }

    private void endStorm() {
        // The count never drops below zero. Weather is restored only when the last storm-forcing
        // event ends.
        weatherOverrideCount = Math.max(0, weatherOverrideCount - 1);
        if (weatherOverrideCount > 0) {
            return;
        }

        for (Map.Entry<World, WeatherState> entry : savedWeather.entrySet()) {
            World world = entry.getKey();
            WeatherState state = entry.getValue();
            world.setStorm(state.storm);
            world.setThundering(state.thundering);
            // Restored durations are at least 1 tick even if the saved value was 0.
            world.setWeatherDuration(Math.max(1, state.weatherDuration));
            world.setThunderDuration(Math.max(1, state.thunderDuration));
        }
        savedWeather.clear();
    }

    /**
     * spawnParticle throws IllegalArgumentException for particles the server rejects, for example
     * ones that need data. This wrapper drops such errors so that one bad particle does not abort
     * a pulse.
     */
    private void spawnParticleSafely(World world, Particle particle, Location loc, int count,
                                     double offsetX, double offsetY, double offsetZ, double extra) {
        try {
            world.spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, extra);
        } catch (IllegalArgumentException ignored) {
            // Particulas recusadas pelo servidor sao ignoradas.
        }
    }

    /**
     * The ITEM particle needs an ItemStack as data. If the server rejects it, composter particles
     * with the same count and spread are shown instead.
     */
    private void spawnItemParticle(World world, Location loc, int count, double offsetX, double offsetY,
                                   double offsetZ, ItemStack item) {
        try {
            world.spawnParticle(Particle.ITEM, loc, count, offsetX, offsetY, offsetZ, 0.02, item);
        } catch (IllegalArgumentException ignored) {
            spawnParticleSafely(world, Particle.COMPOSTER, loc, count, offsetX, offsetY, offsetZ, 0.02);
        }
    }

    private boolean hasActiveEvent() {
        return !activeEvents.isEmpty();
    }

    public boolean isBloodmoonActive() {
        return activeEvents.containsKey(PeldetecEvent.BLOODMOON);
    }

    public boolean isMeteorShowerActive() {
        return activeEvents.containsKey(PeldetecEvent.METEOR_SHOWER);
    }

    /**
     * Returns the largest multiplier among running events, not their product, and 1.0 when none is
     * running. Config is read on every call, so edited values apply at once.
     */
    public double getIncomeMultiplier() {
        return activeEvents.keySet().stream()
                .mapToDouble(this::getMultiplier)
                .max()
                .orElse(1.0);
    }

    private int getDuration(PeldetecEvent event) {
        // Keys have the form events.<configKey>.duration, for example events.gold-rush.duration.
        // The enum default applies when the key is absent.
        return plugin.getConfig().getInt("events." + event.configKey + ".duration", event.defaultDurationSeconds);
    }

    private double getMultiplier(PeldetecEvent event) {
        return plugin.getConfig().getDouble("events." + event.configKey + ".multiplier", event.defaultMultiplier);
    }

    /**
     * Cancels the pending draw first, so that nothing starts while running events are stopped.
     */
    public void shutdown() {
        if (eventTaskId != -1) {
            Bukkit.getScheduler().cancelTask(eventTaskId);
            eventTaskId = -1;
        }
        // The key set is copied because stopEvent removes entries while this loop runs. Stopping
        // also sends each end message and calls endStorm for storm events.
        for (PeldetecEvent event : new ArrayList<>(activeEvents.keySet())) {
            stopEvent(event);
        }
        // Cancels any pulse tasks left registered, working over a copy because cancelEffectTask
        // removes ids from the set.
        for (Integer taskId : new HashSet<>(effectTasks)) {
            cancelEffectTask(taskId);
        }
        // Forcing the count to 1 makes endStorm restore any saved weather whatever count was left.
        // If nothing was saved, the loop has nothing to restore.
        weatherOverrideCount = 1;
        endStorm();
    }

    /**
     * Holds the id of the repeating pulse task for one running event.
     */
    private static final class ActiveEvent {
        private final int taskId;

        private ActiveEvent(int taskId) {
            this.taskId = taskId;
        }
    }

    /**
     * Snapshot of one world's storm and thunder flags and their remaining durations in ticks.
     */
    private static final class WeatherState {
        private final boolean storm;
        private final boolean thundering;
        private final int weatherDuration;
        private final int thunderDuration;

        private WeatherState(boolean storm, boolean thundering, int weatherDuration, int thunderDuration) {
            this.storm = storm;
            this.thundering = thundering;
            this.weatherDuration = weatherDuration;
            this.thunderDuration = thunderDuration;
        }
    }

    /**
     * Constructor arguments run in this order: config key, display name, description, rarity,
     * default duration in seconds, default multiplier, bonus seconds, minimum bonus, bonus chance,
     * force storm, thunder, initial delay and period in ticks, then the start sound with its
     * volume and pitch.
     */
    private enum PeldetecEvent {
        LUCKY_DRIZZLE("lucky-drizzle", "Lucky Drizzle", "Uma chuva de sorte caiu pelo mapa.",
                Rarity.COMMON, 120, 1.15, 1.4, 25, 0.12, false, false,
                0L, 20L, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.35f),
        TACO_RAIN("taco-rain", "Taco Rain", "Comida caindo do ceu e dinheiro extra nos pulsos.",
                Rarity.RARE, 120, 1.35, 2.8, 150, 0.14, false, false,
                0L, 15L, Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.45f),
        ELECTRIC_STORM("weather-events", "Tempestade Eletrica", "Chuva forte, vento e raios passando pelo mapa.",
                Rarity.RARE, 120, 1.40, 3.2, 200, 0.13, true, true,
                0L, 10L, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.7f, 1.1f),
        GOLD_RUSH("gold-rush", "Gold Rush", "O ar ficou dourado e os Brainrots estao pagando melhor.",
                Rarity.EPIC, 150, 1.70, 5.5, 1000, 0.15, false, false,
                0L, 20L, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f),
        METEOR_SHOWER("meteor-shower", "Meteor Shower", "O ceu fechou, meteoros caem e raios iluminam a arena.",
                Rarity.EPIC, 180, 1.90, 6.5, 1500, 0.16, true, true,
                20L, 20L, Sound.ENTITY_GENERIC_EXPLODE, 0.75f, 1.35f),
        BLOODMOON("bloodmoon", "Bloodmoon", "A lua sangrenta aumentou a producao das bases.",
                Rarity.LEGENDARY, 300, 2.35, 10.0, 10000, 0.16, false, false,
                0L, 40L, Sound.ENTITY_WITHER_AMBIENT, 0.45f, 0.55f),
        AURORA_SURGE("aurora-surge", "Aurora Surge", "Luzes raras cortaram o ceu e carregaram as farms.",
                Rarity.LEGENDARY, 180, 2.80, 12.0, 15000, 0.18, false, false,
                0L, 20L, Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.45f),
        VOID_ECLIPSE("void-eclipse", "Void Eclipse", "Portais do vazio abriram e a renda entrou em colapso favoravel.",
                Rarity.MYTHIC, 160, 3.80, 20.0, 75000, 0.18, false, false,
                0L, 20L, Sound.AMBIENT_CAVE, 0.9f, 0.45f),
        GODLY_OVERDRIVE("godly-overdrive", "Godly Overdrive", "Energia divina acelerou tudo por pouco tempo.",
                Rarity.PELDETEC_GOD, 120, 5.50, 32.0, 300000, 0.20, false, false,
                0L, 20L, Sound.ENTITY_WITHER_AMBIENT, 0.8f, 0.8f),
        SECRET_JACKPOT("secret-jackpot", "Secret Jackpot", "Um jackpot secreto abriu para quem estava online.",
                Rarity.SECRET, 90, 9.00, 60.0, 1500000, 0.28, false, false,
                0L, 20L, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);

        /**
         * configKey is the section name under events in the config, read for enabled, duration and
         * multiplier.
         */
        private final String configKey;
        private final String displayName;
        private final String description;
        private final Rarity rarity;
        private final int defaultDurationSeconds;
        private final double defaultMultiplier;
        /**
         * bonusSeconds is how many seconds of the player's total income one bonus pays.
         */
        private final double bonusSeconds;
        private final long minimumBonus;
        /**
         * bonusChance is the probability per player per pulse that a bonus is paid.
         */
        private final double bonusChance;
        /**
         * When forceStorm is true, the event runs beginStorm at start and endStorm at stop.
         * thunder decides whether that storm also thunders.
         */
        private final boolean forceStorm;
        private final boolean thunder;
        /**
         * initialDelayTicks and periodTicks are the pulse schedule. METEOR_SHOWER alone waits 20
         * ticks before its first pulse.
         */
        private final long initialDelayTicks;
        private final long periodTicks;
        private final Sound startSound;
        private final float startVolume;
        private final float startPitch;

        PeldetecEvent(String configKey, String displayName, String description, Rarity rarity,
                      int defaultDurationSeconds, double defaultMultiplier, double bonusSeconds, long minimumBonus,
                      double bonusChance, boolean forceStorm, boolean thunder, long initialDelayTicks,
                      long periodTicks, Sound startSound, float startVolume, float startPitch) {
            this.configKey = configKey;
            this.displayName = displayName;
            this.description = description;
            this.rarity = rarity;
            this.defaultDurationSeconds = defaultDurationSeconds;
            this.defaultMultiplier = defaultMultiplier;
            this.bonusSeconds = bonusSeconds;
            this.minimumBonus = minimumBonus;
            this.bonusChance = bonusChance;
            this.forceStorm = forceStorm;
            this.thunder = thunder;
            this.initialDelayTicks = initialDelayTicks;
            this.periodTicks = periodTicks;
            this.startSound = startSound;
            this.startVolume = startVolume;
            this.startPitch = startPitch;
        }
    }

    private static final class EconomyText {
        private static String formatMultiplier(double multiplier) {
            // Whole numbers print with no decimals and others with two, so 2.0 shows as "2" and
            // 1.4 as "1.40". String.format uses the default locale, which decides the decimal
            // separator.
            if (multiplier == Math.rint(multiplier)) {
                return String.format("%.0f", multiplier);
            }
            return String.format("%.2f", multiplier);
        }

        /**
         * Money text goes through the economy manager's formatter, so event messages match its
         * amount format.
         */
        private static String formatMoney(long amount) {
            return EconomyManager.formatMoney(amount);
        }
    }
}
