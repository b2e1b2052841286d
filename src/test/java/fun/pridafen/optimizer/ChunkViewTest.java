package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The chunk view controller reads the pressure of the last evaluation and the pending chunk tasks of
 * the last diagnostics sample. After a 200-tick warm-up, 11 slow ticks set the pressure for 200 ticks
 * (see PressureControllerTest).
 */
class ChunkViewTest {
    @Test
    void viewDistanceDropsUnderPressureWithPendingChunksAndRecoversAfterNormal() throws Exception {
        TestServer.fresh();
        TestServer.write("advanced/chunks.toml", "[view_pressure_tuning]\nrecoveryDelayTicks = 20\nadjustmentCooldownTicks = 20\n");
        try (TestServer server = TestServer.keepConfig("set pending 30")) {
            server.tick(200);
            slowTicks(server, 70);
            server.tick(300);
            assertEquals(List.of("10 -> 8 (EMERGENCY)", "8 -> 9 (NORMAL)", "9 -> 10 (NORMAL)"), views(server));
        }
    }

    @Test
    void serverCoreOwnsSimulationAndViewDistance() throws Exception {
        try (TestServer server = TestServer.start("set mods servercore", "set pending 30")) {
            server.tick(200);
            slowTicks(server, 70);
            server.tick(40);
            assertTrue(server.log().contains("Pressure NORMAL -> EMERGENCY"), server.log());
            assertTrue(server.log().contains("[Laop Optimizer] Dynamic Simulation Distance delegated to ServerCore/APT."));
            assertTrue(server.log().contains("[Laop Optimizer] Chunk View Pressure delegated to ServerCore/APT."));
            assertFalse(server.log().contains("Simulation Distance 10 ->"), server.log());
            assertEquals(List.of(), views(server));
            String ownership = server.run("laop ownership");
            assertTrue(ownership.contains("Dynamic simulation: external optimizer"), ownership);
            assertTrue(ownership.contains("Chunk view pressure: external optimizer"), ownership);
        }
    }

    @Test
    void viewDistanceKeepsTriggerFloorCooldownAndStepsBackAfterDelay() throws Exception {
        TestServer.fresh();
        TestServer.write("advanced/chunks.toml", "[view_pressure_tuning]\nminimumViewDistance = 7\ncriticalReduction = 1\n"
                + "emergencyReduction = 5\npendingTaskTrigger = 24\nrecoveryDelayTicks = 100\nadjustmentCooldownTicks = 60\n");
        TestServer.write("advanced/diagnostics.toml", "[sampling_tuning]\nsamplingIntervalTicks = 20\n");
        try (TestServer server = TestServer.keepConfig("set pending 23")) {
            server.tick(200);
            slowTicks(server, 57);
            server.tick(60);
            assertEquals(List.of(), views(server), "CRITICAL with pending tasks under the trigger");
            server.run("set pending 24");
            assertTrue(ticksUntil(server, "View Distance 10 -> 9 (CRITICAL)") > 0, server.log());
            // EMERGENCY targets 10 - 5, floored at 7; the change waits for the 60-tick cooldown.
            slowTicks(server, 70);
            assertEquals(40, ticksUntil(server, "View Distance 9 -> 7 (EMERGENCY)"), server.log());
            int normal = ticksUntil(server, "Pressure EMERGENCY -> NORMAL");
            assertTrue(normal > 0, server.log());
            // The controller sees NORMAL at this evaluation or the next, then waits 100 ticks.
            int firstStep = ticksUntil(server, "View Distance 7 -> 8 (NORMAL)");
            assertTrue(firstStep == 100 || firstStep == 120, "first step after " + firstStep + " ticks");
            assertEquals(60, ticksUntil(server, "View Distance 8 -> 9 (NORMAL)"));
            assertEquals(60, ticksUntil(server, "View Distance 9 -> 10 (NORMAL)"));
            server.tick(200);
            assertEquals(5, views(server).size(), server.log());
        }
    }

    /** Nine fast ticks, then eleven of the given length, ending on an evaluation tick. */
    private static void slowTicks(TestServer server, int ms) {
        server.tick(9);
        server.run("set work " + ms);
        server.tick(11);
        server.run("set work 0");
    }

    /** Ticks 20 at a time until the log shows the text; the ticks it took, or -1 after 600. */
    private static int ticksUntil(TestServer server, String text) {
        for (int ticks = 20; ticks <= 600; ticks += 20) {
            server.tick(20);
            if (server.log().contains(text)) return ticks;
        }
        return -1;
    }

    private static List<String> views(TestServer server) {
        String tag = "[Laop Optimizer] View Distance ";
        return server.log().lines().filter(line -> line.startsWith(tag)).map(line -> line.substring(tag.length())).toList();
    }
}
