package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdvancedLayerTest {
    @Test
    void overridesApplyAfterStartDelayAndFeedCreateHotspot() throws Exception {
        TestServer.fresh();
        // The 20-tick tracking interval is an override for the Create module, so it only counts once applied (tick 40).
        TestServer.write("advanced/create.toml", "[integration_tuning]\ntrackingIntervalTicks = 20\n\n[hotspot_engine]\nrecalculateIntervalTicks = 20\n");
        try (TestServer server = TestServer.keepConfig("set mods create", "set create kinetic 300")) {
            server.tick(20);
            String before = server.run("laop advanced");
            assertTrue(before.contains(" | Overrides: disabled | Runtime: active\nCreate hotspot score: 0.00 (low, category kinetic)\n"
                    + "Block entity density: severe | Active pressure bias: 0.00 ms\n"), before);
            server.tick(40);
            String after = server.run("laop advanced");
            assertTrue(after.contains(" | Overrides: active | Runtime: active\nCreate hotspot score: 300.00 (moderate, category kinetic)\n"), after);
            assertTrue(server.log().contains("[Laop Optimizer] Laop Optimization advanced overrides applied to core/entity/chunk/block-entity/Create/diagnostics modules."));
        }
    }

    @Test
    void pressureAssistLowersThresholdsOnlyWhileAverageMsptIsHigh() throws Exception {
        seedAssist("10.0", "");
        try (TestServer server = TestServer.keepConfig("set furnaces idle 16")) {
            server.tick(40);
            assertTrue(server.run("laop pressureassist").endsWith("Create hotspot score: 0.00 (low) | Density: severe\nActive pressure bias: 0.00 ms"));
            // 37 ms ticks: under the base 45 ms preventive threshold, between the biased 35 ms and 40 ms ones.
            server.run("set work 37");
            server.tick(20);
            assertTrue(server.run("laop pressureassist").endsWith("\nActive pressure bias: 10.00 ms"));
            server.tick(20);
            assertTrue(server.run("laop overview").contains("Pressure: Prevention |"));
            // Once the average falls under minimumAverageMSPT the bias is removed: the same 37 ms P95 is NORMAL again.
            server.run("set work 0");
            server.tick(120);
            assertTrue(server.run("laop pressureassist").endsWith("\nActive pressure bias: 0.00 ms"));
            assertTrue(server.run("laop overview").contains("Pressure: Normal |"));
        }
    }

    @Test
    void biasKeepsThresholdFloorsAndConfigreloadRecapturesTheUnbiasedBase() throws Exception {
        // Bias 15 on the base 40/40/55/62 gives 35 (floor) / 37 (preventive + 2) / 40 / 47; without floors 25/25/40/47.
        seedAssist("15.0", "[pressure_controller]\npreventiveMSPT = 40.0\nprotectionMSPT = 40.0\n");
        try (TestServer server = TestServer.keepConfig("set furnaces idle 16")) {
            server.tick(40);
            server.run("set work 31");
            server.tick(40);
            assertTrue(server.run("laop pressureassist").endsWith("\nActive pressure bias: 15.00 ms"));
            assertTrue(server.run("laop overview").contains("Pressure: Normal |"));
            // Reload restores the base before capturing it again; a biased capture would give 35/37/39/42 (EMERGENCY at 44 ms).
            server.run("laop configreload");
            server.run("set work 44");
            server.tick(20);
            assertTrue(server.run("laop overview").contains("Pressure: Critical |"));
        }
    }

    /** Overrides from tick 1, a severe density level from 16 block entities a chunk, assist every 10 ticks from an average of 10 ms. */
    private static void seedAssist(String severeDensityBias, String runtimeConfig) throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", runtimeConfig);
        TestServer.write("advanced/core.toml", "[advanced_runtime]\napplyDelayTicks = 1\n");
        TestServer.write("advanced/create.toml", "[hotspot_engine]\nrecalculateIntervalTicks = 20\n\n"
                + "[pressure_assist]\nminimumAverageMSPT = 10.0\nupdateIntervalTicks = 10\n");
        TestServer.write("advanced/block_entities.toml", "[density_pressure_assist]\nhighBlockEntitiesPerChunk = 16\n"
                + "severeBlockEntitiesPerChunk = 16\nsevereBiasMSPT = " + severeDensityBias + "\n");
    }
}
