package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MineColoniesTest {
    /**
     * CRITICAL from `set work 30` (thresholds 20 ms), entity relief off so every citizen ticks, MineColonies
     * sampled every 20 ticks, and the given MineColonies server config.
     */
    private static void seed(String emergencyMspt, String integration, String nativeConfig) throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", "[pressure_controller]\npreventiveMSPT = 20\nprotectionMSPT = 20\n"
                + "criticalMSPT = 20\nemergencyMSPT = " + emergencyMspt + "\n");
        TestServer.write("entities.toml", "[entity_optimization.pressure_relief]\nenable = false\n");
        TestServer.write("advanced/minecolonies.toml", "[integration]\nsampleIntervalTicks = 20\n\n" + integration);
        Files.writeString(Path.of("config", "minecolonies-server.toml"), nativeConfig);
    }

    @Test
    void minecoloniesShowsCitizensSpreadsPickupScansAuditsConfigAndAssistsSaturatedPathing() throws Exception {
        seed("500", "[pathfinding_saturation_assist]\nminimumAverageMSPT = 20\n",
                "[pathfinding]\npathNodeLimitMultiplier = 2.0\n[colony]\nmaxCitizenPerColony = 300\nenableDebugLogging = true\n");
        try (TestServer server = TestServer.keepConfig("set mods minecolonies", "set citizens 36", "set pathjobs 2", "set work 30")) {
            server.tick(20);
            String reply = server.run("laop minecolonies");
            assertTrue(reply.contains("MineColonies installed: yes | Integration: active"), reply);
            assertTrue(reply.contains("Sampled citizens: 36 | Citizen pressure: moderate | Pathfinding threads: 2"), reply);
            assertTrue(reply.contains("Item pickup calls last tick: 36 | Skipped last tick: 0 | Skipped total: 0"), reply);
            assertTrue(reply.contains("Path saturation assist: yes | Active: yes | Path pressure: high"), reply);
            assertTrue(reply.contains("Config audit warnings: 3 | Config: config/minecolonies-server.toml"), reply);

            server.run("set work 0");
            server.tick(2);
            // CRITICAL with saturated pathing: interval 3 instead of 2, so 24 of every 36 scans wait.
            reply = server.run("laop minecolonies");
            assertTrue(reply.contains("Item pickup calls last tick: 36 | Skipped last tick: 24 | Skipped total: 48"), reply);
        }
    }

    @Test
    void emergencyIntervalAndPerTickCapBoundTheDeferralAndTheAuditNeedsRiskyValues() throws Exception {
        seed("20", "[item_pickup_scan_budget]\nemergencyInterval = 4\nmaxSkippedPerTick = 20\n",
                "maxCitizenPerColony = 150\nmaximalRetries = 3\ndelayBetweenRetries = 600\npathNodeLimitMultiplier = 1.0\n"
                        + "forceLoadColony = true\ncolonyLoadStrictness = 3\n");
        try (TestServer server = TestServer.keepConfig("set mods minecolonies", "set citizens 36", "set work 30")) {
            server.tick(20);
            String reply = server.run("laop minecolonies");
            assertTrue(reply.contains("Path saturation assist: yes | Active: no | Path pressure: low"), reply);
            assertTrue(reply.contains("Config audit warnings: 0 |"), reply);
            server.run("set work 0");
            server.tick(2);
            // EMERGENCY, interval 4: 27 of 36 scans would wait, the cap holds it at 20.
            assertTrue(server.run("laop minecolonies").contains("Item pickup calls last tick: 36 | Skipped last tick: 20 | Skipped total: 40"));

            Files.writeString(Path.of("config", "minecolonies-server.toml"), "forceLoadColony = true\ncolonyLoadStrictness = 2\n");
            server.tick(18);
            reply = server.run("laop minecolonies");
            assertTrue(reply.contains("Config audit warnings: 1 |"), reply);
        }
    }
}
