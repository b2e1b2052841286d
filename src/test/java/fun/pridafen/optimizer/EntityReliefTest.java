package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EntityReliefTest {
    /** Pressure thresholds low enough that `set work 30` gives CRITICAL (or EMERGENCY) within 20 ticks. */
    private static void seedThresholds(double emergencyMspt) throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", "[pressure_controller]\npreventiveMSPT = 20\nprotectionMSPT = 20\n"
                + "criticalMSPT = 20\nemergencyMSPT = " + emergencyMspt + "\n");
    }

    /**
     * After 200 quick ticks (so a slow first tick cannot hold back the spike report), 20 slow ticks move the
     * pressure up; the automatic report of that move carries the counts of the last tick before it. Then one
     * tick runs under pressure and a spike report carries its counts.
     */
    private static List<String> reportsBeforeAndUnderPressure(TestServer server) throws Exception {
        server.tick(200);
        int before = TestServer.reports(0).size();
        server.run("set work 30");
        server.tick(20);
        String entering = last(TestServer.reports(before + 1));
        server.run("set work 0");
        server.tick(1);
        server.run("set spike 100");
        server.tick(1);
        return List.of(entering, last(TestServer.reports(before + 2)));
    }

    private static String last(List<String> reports) {
        return reports.get(reports.size() - 1);
    }

    private static String counts(String report) {
        return report.replaceAll("(?s).*\"entityTicksSeenLastTick\": (\\d+),\\s*\"entityTicksCanceledLastTick\": (\\d+),.*", "seen $1 canceled $2");
    }

    @Test
    void distantOrdinaryMobsSkipTicksUnderCriticalAndProtectedMobsNeverDo() throws Exception {
        seedThresholds(500);
        try (TestServer server = TestServer.keepConfig("set player Alex", "set mobs plain 10",
                "set mobs targeted 2", "set mobs named 2", "set mobs persistent 2", "set mobs ridden 2", "set mobs tamed 2",
                "set mobs villager 2", "set mobs strong 2", "set mobs effected 2", "set mobs burning 2", "set mobs wet 2",
                "set mobs near 2")) {
            List<String> reports = reportsBeforeAndUnderPressure(server);
            assertTrue(reports.get(0).contains("\"reason\": \"auto-pressure-normal-to-critical"), reports.get(0));
            assertTrue(reports.get(1).contains("\"reason\": \"tick_spike\""), reports.get(1));
            assertEquals("seen 32 canceled 0", counts(reports.get(0)));
            // Interval 2: half of the ten plain mobs (consecutive ids) skip; none of the 22 protected ones.
            assertEquals("seen 32 canceled 5", counts(reports.get(1)));
            assertTrue(server.log().contains("[Laop Optimizer] Entity pressure relief armed (CRITICAL/EMERGENCY only, radius=128)."));
        }
    }

    @Test
    void emergencyUsesItsOwnIntervalUnprotectedFlagsThrottleAndTheCapHolds() throws Exception {
        seedThresholds(20);
        // The advanced layer's file is the one in force once its start delay (40 ticks) has passed.
        TestServer.write("advanced/entities.toml", "[pressure_relief_tuning]\ncriticalInterval = 1\nemergencyInterval = 2\n"
                + "maxCanceledPerTick = 6\n\n[protection]\nnamed = false\n");
        try (TestServer server = TestServer.keepConfig("set mobs plain 10", "set mobs named 4")) {
            List<String> reports = reportsBeforeAndUnderPressure(server);
            assertTrue(reports.get(0).contains("\"reason\": \"auto-pressure-normal-to-emergency"), reports.get(0));
            // Uncapped, 5 plain and 2 named mobs would skip; the cap stops at 6.
            assertEquals("seen 14 canceled 6", counts(reports.get(1)));
        }
    }
}
