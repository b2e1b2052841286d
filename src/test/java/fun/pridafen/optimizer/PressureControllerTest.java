package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Pressure is recalculated every 20 ticks over the last 200 tick times. After a 200-tick warm-up the
 * window is full, so P95 is the 11th slowest tick: 11 slow ticks ending on an evaluation tick set the
 * pressure level, and it lasts until they leave the window 200 ticks later.
 */
class PressureControllerTest {
    @Test
    void pressureRisesThroughEveryLevelAndSimulationDistanceFollowsThenClimbsBack() throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", "[dynamic_simulation]\nrecoveryDelayTicks = 20\nadjustmentCooldownTicks = 20\n");
        try (TestServer server = TestServer.keepConfig()) {
            server.tick(200);
            for (int ms : new int[] {47, 52, 57, 70}) slowTicks(server, ms);
            server.tick(300);
            assertEquals(List.of("NORMAL -> PREVENTION", "PREVENTION -> PROTECTION", "PROTECTION -> CRITICAL",
                    "CRITICAL -> EMERGENCY", "EMERGENCY -> NORMAL"), lines(server, "Pressure "));
            assertEquals(List.of("10 -> 9 (PREVENTION)", "9 -> 8 (PROTECTION)", "8 -> 7 (CRITICAL)", "7 -> 6 (EMERGENCY)",
                    "6 -> 7 (NORMAL)", "7 -> 8 (NORMAL)", "8 -> 9 (NORMAL)", "9 -> 10 (NORMAL)"), lines(server, "Simulation Distance "));
        }
    }

    @Test
    void pressureReturnsToNormalOnlyOnceTheAverageIsBackUnderRecovery() throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", "[pressure_controller]\npreventiveMSPT = 20\nprotectionMSPT = 200\n"
                + "criticalMSPT = 250\nemergencyMSPT = 300\nrecoveryMSPT = 10\n");
        try (TestServer server = TestServer.keepConfig("set work 12")) {
            server.tick(18);
            server.run("set work 25");
            server.tick(2);
            server.run("set work 12");
            assertTrue(server.log().contains("Pressure NORMAL -> PREVENTION"), server.log());
            // Two 25 ms ticks among 60 no longer reach P95 (now about 12 ms, under preventive), but the
            // average stays above recoveryMSPT, so the pressure holds.
            server.tick(40);
            assertFalse(server.log().contains("Pressure PREVENTION -> NORMAL"), server.log());
            server.run("set work 0");
            server.tick(100);
            assertTrue(server.log().contains("Pressure PREVENTION -> NORMAL"), server.log());
        }
    }

    @Test
    void simulationDistanceKeepsFloorCooldownAndRecoveryDelay() throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", "[dynamic_simulation]\nminimumDistance = 7\nrecoveryDelayTicks = 60\nadjustmentCooldownTicks = 40\n");
        try (TestServer server = TestServer.keepConfig()) {
            server.tick(200);
            slowTicks(server, 47);
            assertEquals(List.of("10 -> 9 (PREVENTION)"), lines(server, "Simulation Distance "));
            // EMERGENCY at tick 240 targets 10 - 4 = 6, floored at 7, but waits out the 40-tick cooldown.
            slowTicks(server, 70);
            assertEquals(1, lines(server, "Simulation Distance ").size());
            server.tick(20);
            assertEquals(List.of("10 -> 9 (PREVENTION)", "9 -> 7 (EMERGENCY)"), lines(server, "Simulation Distance "));
            // NORMAL at tick 440, when the slow ticks leave the window; the first step waits 60 ticks.
            server.tick(220);
            assertTrue(server.log().contains("Pressure EMERGENCY -> NORMAL"), server.log());
            assertEquals(2, lines(server, "Simulation Distance ").size());
            server.tick(20);
            assertEquals("7 -> 8 (NORMAL)", last(lines(server, "Simulation Distance ")));
            server.tick(20);
            assertEquals(3, lines(server, "Simulation Distance ").size());
            server.tick(20);
            assertEquals("8 -> 9 (NORMAL)", last(lines(server, "Simulation Distance ")));
            server.tick(200);
            assertEquals(List.of("10 -> 9 (PREVENTION)", "9 -> 7 (EMERGENCY)", "7 -> 8 (NORMAL)", "8 -> 9 (NORMAL)", "9 -> 10 (NORMAL)"),
                    lines(server, "Simulation Distance "));
        }
    }

    @Test
    void runtimeConfigClampsThresholdsAndFallsBackToLegacyKeys() throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", """
                minimumSimulationDistance = 8
                dynamicSimulationEnable = false
                [pressure_controller]
                preventiveMSPT = 5
                protectionMSPT = 30
                criticalMSPT = 25
                emergencyMSPT = 500
                recoveryMSPT = 15
                [dynamic_simulation]
                enable = true
                minimumDistance = 7.5
                preventionReduction = 5
                """);
        try (TestServer server = TestServer.keepConfig()) {
            server.tick(200);
            // preventiveMSPT 5 is raised to its minimum of 20: 12 ms ticks stay NORMAL.
            slowTicks(server, 12);
            assertEquals(List.of(), lines(server, "Pressure "));
            // criticalMSPT 25 is raised to protectionMSPT 30: 26 ms ticks are PREVENTION, not CRITICAL.
            slowTicks(server, 26);
            assertEquals(List.of("NORMAL -> PREVENTION"), lines(server, "Pressure "));
            // The sectioned enable wins over the legacy key; "7.5" is no int, so the legacy minimum 8 applies.
            assertEquals(List.of("10 -> 8 (PREVENTION)"), lines(server, "Simulation Distance "));
        }
    }

    @Test
    void selfProtectionTripsAfterTripWindowsAndClearsAfterRecoveryWindows() throws Exception {
        TestServer.fresh();
        String limits = "maxOverheadMS = 0.10\nrecoveryOverheadMS = 0.05\ntripWindows = 3\nrecoveryWindows = 5\n";
        TestServer.write("runtime_optimization.toml", "[self_protection]\n" + limits);
        TestServer.write("advanced/core.toml", "[guardian_self_protection]\n" + limits.replace("maxOverheadMS", "maxGuardianOverheadMS"));
        TestServer.write("block_entities.toml", "[block_entity_monitor]\nsamplingIntervalTicks = 20\n");
        TestServer.write("advanced/block_entities.toml", "[monitor_budget]\nsamplingIntervalTicks = 20\n");
        try (TestServer server = TestServer.keepConfig()) {
            server.tick(200);
            int mark = server.log().length();
            // Scanning a chunk of 60000 block entities every 20 ticks is the optimizer's own overhead.
            server.run("set furnaces idle 60000");
            server.tick(40);
            assertFalse(server.log().substring(mark).contains("Self-protection enabled"), server.log());
            server.tick(20);
            assertTrue(server.log().substring(mark).contains("Self-protection enabled"), server.log());
            assertTrue(server.run("laop safety").contains("Self-protection: yes"));
            server.run("set furnaces idle 0");
            server.tick(80);
            assertFalse(server.log().substring(mark).contains("Self-protection cleared"), server.log());
            // While self-protecting the monitor samples every 80 ticks with a quarter of its chunk budget.
            assertTrue(server.run("laop blockentities").contains("Sample budget: 16 "));
            server.tick(40);
            assertTrue(server.log().substring(mark).contains("Self-protection cleared"), server.log());
            assertTrue(server.run("laop safety").contains("Self-protection: no"));
        }
    }

    /** Nine fast ticks, then eleven of the given length, ending on an evaluation tick. */
    private static void slowTicks(TestServer server, int ms) {
        server.tick(9);
        server.run("set work " + ms);
        server.tick(11);
        server.run("set work 0");
    }

    /** The mod's log lines that start with the prefix, without it and without the pressure figures. */
    private static List<String> lines(TestServer server, String prefix) {
        String tag = "[Laop Optimizer] " + prefix;
        return server.log().lines().filter(line -> line.startsWith(tag))
                .map(line -> line.substring(tag.length()).replaceFirst(" \\(avg=.*", "")).toList();
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
