package com.peldetec;

import java.util.ArrayList;
import java.util.List;

import standin.StandinServer;

/**
 * Shared test fixture: builds a base template through the real /setup base wizard (chat name, then
 * one left click per step) and installs copies with /setup instalar.
 */
public final class BaseFixtures {
    /** Floor material of parts 1 to 6 (part N floor: 5 x 4 blocks at y 64). */
    public static final String[] FLOORS = { "stone", "cobblestone", "oak_planks", "bricks", "sandstone", "quartz_block" };

    private BaseFixtures() {
    }

    /**
     * Makes `admin` join (if needed) and op, builds six part regions side by side along x from
     * (originX, 64, originZ) (part N: x from originX + 6(N-1), 5 wide, y 64-65, z 4 deep; floor
     * FLOORS[N-1], part 1 also has oak_stairs[facing=north] at (originX+1, 65, originZ) and a
     * gold_block at (originX+3, 65, originZ)), runs the wizard and publishes the base with
     * /setup liberar, so it is a player-assignable template. The wizard's clicks are 210 ms apart
     * (SetupToolListener drops clicks under 200 ms), so this takes about 10 s.
     */
    public static void buildTemplate(StandinServer server, String admin, String baseName, int originX, int originZ) {
        // The player only joins when absent, so the fixture can be used with an admin who is
        // already online.
        if (server.getPlayerExact(admin) == null) {
            server.run("join " + admin);
        }
        server.run("op " + admin);
        for (int n = 1; n <= 6; n++) {
            // Each part starts 6 blocks after the last but is 5 wide, leaving one empty column
            // between parts. With originX 10, the parts start at x 10, 16, 22, 28, 34 and 40.
            int x = originX + (n - 1) * 6;
            server.run("fill " + x + " 64 " + originZ + " " + (x + 4) + " 64 " + (originZ + 3) + " " + FLOORS[n - 1]);
        }
        server.run("setblock " + (originX + 1) + " 65 " + originZ + " oak_stairs[facing=north]");
        server.run("setblock " + (originX + 3) + " 65 " + originZ + " gold_block");

        server.run(admin + " /setup base");
        server.run(admin + " chat " + baseName);
        server.tick(2);
        // There are 47 clicks in all (12 corners, 24 farm slots, 5 plates and 6 more). At 210 ms
        // each, that is about 9.9 s.
        for (int[] c : wizardClicks(originX, originZ)) {
            try {
                // The 210 ms wait keeps every click above the 200 ms minimum that
                // SetupToolListener accepts.
                Thread.sleep(210);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the remaining clicks still
                // run.
                Thread.currentThread().interrupt();
            }
            server.run(admin + " left " + c[0] + " " + c[1] + " " + c[2]);
        }
        server.run(admin + " /setup liberar " + baseName);
    }

    /**
     * Every click of the wizard in BaseSetupSession.Step order: per part pos1 (x0, 64, z0), pos2
     * (x0+4, 65, z0+3), 8 farm slots on the floor of parts 1/3/5, the upgrade plate (x0+4, 64, z0+3)
     * on parts 2-6; then barrier (originX, 64, originZ-1)-(originX+4, 66, originZ-1), lever
     * (originX+4, 65, originZ+1) and the owner/money/head holograms above part 1.
     */
    public static List<int[]> wizardClicks(int originX, int originZ) {
        List<int[]> clicks = new ArrayList<>();
        for (int n = 1; n <= 6; n++) {
            int x = originX + (n - 1) * 6;
            clicks.add(new int[] { x, 64, originZ });
            clicks.add(new int[] { x + 4, 65, originZ + 3 });
            // Only the odd parts 1, 3 and 5 get farm slots.
            if (n % 2 == 1) {
                for (int i = 0; i < 8; i++) {
                    // i % 4 gives the x offset (0 to 3) and i / 4 gives the row z0+1 or z0+2,
                    // making a 4 x 2 grid on the floor.
                    clicks.add(new int[] { x + i % 4, 64, originZ + 1 + i / 4 });
                }
            }
            // Part 1 has no upgrade plate, so parts 2 to 6 add five clicks in all.
            if (n > 1) {
                clicks.add(new int[] { x + 4, 64, originZ + 3 });
            }
        }
        // The list order must follow BaseSetupSession.Step. If entries are moved, positions are
        // stored under the wrong steps.
        clicks.add(new int[] { originX, 64, originZ - 1 });
        clicks.add(new int[] { originX + 4, 66, originZ - 1 });
        clicks.add(new int[] { originX + 4, 65, originZ + 1 });
        clicks.add(new int[] { originX + 2, 66, originZ + 1 });
        clicks.add(new int[] { originX + 2, 66, originZ + 2 });
        clicks.add(new int[] { originX + 2, 67, originZ + 2 });
        return clicks;
    }

    /** Moves `admin` to block (x, y, z) and runs /setup instalar there; returns what it printed. */
    public static String installCopy(StandinServer server, String admin, String template, String copy,
                                     int x, int y, int z, int rotation) {
        server.run("tp " + admin + " " + x + " " + y + " " + z);
        return server.run(admin + " /setup instalar " + template + " " + copy + " " + rotation);
    }
}
