/*
 * Tests the world events with one event enabled at a time and a fixed interval of 720 ticks.
 * startWithOnly writes a config listing every event key, enabling only the one named, and starts
 * the server. The tests check an event's announcement and income multiplier on the base labels and
 * action bar, its bonus and its end, that an event waits for a player in a plugin world and
 * retries later, and that a storm event forces and then restores the weather.
 */
package com.peldetec.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldetec.BaseFixtures;
import com.peldetec.PluginTestBase;

import org.bukkit.World;
import org.junit.jupiter.api.Test;

/**
 * The world events of EventManager, with the shortest interval (0.01 h = 720 ticks) and a single
 * event enabled.
 */
class EventManagerTest extends PluginTestBase {
    /**
     * Every event key, so each one is written into the config and all but one are off.
     */
    private static final String[] EVENTS = { "lucky-drizzle", "taco-rain", "weather-events", "gold-rush",
        "meteor-shower", "bloodmoon", "aurora-surge", "void-eclipse", "godly-overdrive", "secret-jackpot" };

    /** Starts the server with only `event` enabled, lasting `seconds`. */
    private void startWithOnly(String event, int seconds) throws Exception {
        // Minimum and maximum are both 0.01 h, so the interval is always 36 s, 720 ticks.
        StringBuilder config = new StringBuilder("events:\n  min-interval-hours: 0.01\n  max-interval-hours: 0.01\n");
        for (String key : EVENTS) {
            // The chosen event gets its duration in seconds; every other key is disabled.
            config.append("  ").append(key).append(key.equals(event)
                    ? ": {enabled: true, duration: " + seconds + "}\n" : ": {enabled: false}\n");
        }
        writeConfig(config);
        start(false);
    }

    private String entities() {
        // The server's list of entities, used to read the income labels on the base.
        return server.run("entities");
    }

    @Test
    void eventStartsMultipliesIncomePaysBonusesAndEnds() throws Exception {
        startWithOnly("secret-jackpot", 60);
        BaseFixtures.buildTemplate(server, "Adm", "molde", 10, 10);
        server.run("join Ana");
        server.run("/roube give Ana TIRAMISU_PHANTOM");
        server.clearOutput();

        // 740 ticks takes the clock past the 720-tick interval, so the event has started.
        String start = server.run("wait 740");
        assertTrue(start.contains("[Ana] SECRET EVENTO: Secret Jackpot!"), start);
        assertTrue(start.contains("[Ana] Multiplicador da farm:  x9"), start);
        assertTrue(start.contains("[Ana] (title) Secret Jackpot | SECRET x9"), start);
        // 1.575/s x 9 on the base and in the action bar.
        assertTrue(entities().contains("$14.175/s\" world"), entities());
        assertTrue(entities().contains("\"Renda: $14.175/s\""), entities());
        assertTrue(start.contains("[Ana] (actionbar) Dinheiro: ") && start.contains("| +$14.17/s"), start);

        // A 60-second event lasts 1200 ticks, so 1300 more covers its bonus and its end.
        String during = server.run("wait 1300");
        assertTrue(during.contains("[Ana] Secret Jackpot! +$1.5M"), during);
        assertTrue(during.contains("[Ana] Secret Jackpot terminou!"), during);
        // After the end the base label is back to 1.575 a second.
        assertTrue(entities().contains("\"Renda: $1.575/s\""), entities());
        assertFalse(server.run("wait 40").contains("+$14.17/s"));
    }

    @Test
    void withNobodyInAPluginWorldTheEventWaitsForAPlayer() throws Exception {
        startWithOnly("lucky-drizzle", 5);

        // With nobody online, 800 ticks pass without any event.
        assertFalse(server.run("wait 800").contains("EVENTO"));

        server.run("join Ana");
        // The retry comes events.no-player-retry-seconds (300 s = 6000 ticks) after the empty try.
        String out = server.run("wait 6000");
        assertTrue(out.contains("[Ana] COMMON EVENTO: Lucky Drizzle!"), out);
    }

    @Test
    void aStormEventForcesTheWeatherAndRestoresIt() throws Exception {
        startWithOnly("weather-events", 5);
        server.run("join Ana");
        World world = server.getWorld("world");

        assertTrue(server.run("wait 740").contains("EVENTO: Tempestade Eletrica!"));
        assertTrue(world.hasStorm() && world.isThundering());

        // A 5-second storm is 100 ticks, so 120 more covers its end.
        assertTrue(server.run("wait 120").contains("Tempestade Eletrica terminou!"));
        assertFalse(world.hasStorm() || world.isThundering());
    }
}
