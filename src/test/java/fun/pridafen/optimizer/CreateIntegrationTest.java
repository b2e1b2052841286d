/*
 * Seeds Create block entities, installed Create mods and funnel and display-link states, then
 * checks the /laop create and /laop createfastpath replies after a given number of ticks. Two of
 * the tests edit advanced/create.toml and run configreload to show that thresholds and delegation
 * settings take effect without a restart. The fast-path tests multiply the powered entities by the
 * ticks run to predict the skipped totals.
 */
package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CreateIntegrationTest {
    @Test
    void createShowsPresenceModeCategoriesAddonsAndAReloadedThreshold() throws Exception {
        try (TestServer server = TestServer.start("set mods create createaddition", "set create kinetic 20",
                "set funnels unpowered 3", "set displaylinks unpowered 2")) {
            // The tests count on Create tracking having run by tick 100, so the categories and
            // pressure are filled in by the time the reply is read.
            server.tick(100);
            String reply = server.run("laop create");
            assertTrue(reply.contains("Create installed: yes | Mode: safe tracking | Pressure: low"), reply);
            // The 25 core entries are the 20 kinetic block entities plus 3 funnels plus 2 display
            // links. None of these counts as an addon entity.
            assertTrue(reply.contains("Create block entities: 25 core / 0 addons"), reply);
            assertTrue(reply.contains("Kinetic 20 | Logistics 3 | Arms/deployers 0 | Processing 0\n"
                    + "Fluids/storage 0 | Redstone/displays 2 | Rails 0 | Other 0"), reply);
            // Kinetic is dominant with 20 of the 25 entries, and the top type shows its count in
            // brackets.
            assertTrue(reply.contains("Dominant category: kinetic | Top type: KineticBlockEntity (20)"), reply);
            assertTrue(reply.contains("Create Advanced Optimization: no | Processing overlap: active | Logistics micro-optimizations: active"), reply);
            assertTrue(reply.contains("Addons: Create Addition yes / New Age no / Connected no / Colonies no / Better FPS no"), reply);

            String create = TestServer.read("advanced/create.toml");
            // Lowering the moderate threshold from 128 to 16 turns the same 25 entities from low
            // into moderate pressure. This depends on the default file containing that exact text;
            // if it does not, replace leaves the file unchanged and the next assertion fails.
            TestServer.write("advanced/create.toml", create.replace("moderateBlockEntities = 128", "moderateBlockEntities = 16"));
            server.run("laop configreload");
            assertTrue(server.run("laop create").contains("Pressure: moderate"));
        }
    }

    @Test
    void coordinatedWithCreateAdvancedOptimizationAndSafeBackoffUnderCriticalPressure() throws Exception {
        TestServer.fresh();
        // All three thresholds are set to 20 ms, so the 30 ms ticks below exceed even the critical
        // level.
        TestServer.write("runtime_optimization.toml", "[pressure_controller]\npreventiveMSPT = 20\nprotectionMSPT = 20\ncriticalMSPT = 20\n");
        try (TestServer server = TestServer.keepConfig("set mods create createadvancedoptimization")) {
            // A single tick is enough to report coordinated mode, because Create Advanced
            // Optimization is installed.
            server.tick(1);
            String reply = server.run("laop create");
            assertTrue(reply.contains("Mode: coordinated"), reply);
            assertTrue(reply.contains("Create Advanced Optimization: yes | Processing overlap: delegated | Logistics micro-optimizations: delegated"), reply);
            server.run("set work 30");
            // The 19 ticks bring the server to tick 20, where the slow ticks are evaluated, and
            // under critical pressure Create switches to safe backoff.
            server.tick(19);
            assertTrue(server.run("laop create").contains("Mode: safe backoff"));
        }
    }

    @Test
    void poweredFunnelsAndDisplayLinksSkipTheirTicksAndUnpoweredOnesTick() throws Exception {
        try (TestServer server = TestServer.start("set mods create", "set funnels powered 4", "set funnels unpowered 2",
                "set displaylinks powered 3", "set displaylinks unpowered 1")) {
            server.tick(10);
            String reply = server.run("laop createfastpath");
            assertTrue(reply.contains("Create installed: yes"), reply);
            // 4 powered funnels skipped on each of the 10 ticks gives 40 in total, while the 2
            // unpowered funnels still tick.
            assertTrue(reply.contains("Powered funnels: active | Skipped last tick: 4 | Skipped total: 40"), reply);
            // Likewise, 3 powered display links over 10 ticks skip 30 ticks in total.
            assertTrue(reply.contains("Powered display links: active | Skipped last tick: 3 | Skipped total: 30"), reply);
            assertTrue(reply.contains("Create Advanced Optimization installed: no"), reply);
        }
    }

    @Test
    void fastPathsDelegateToCreateAdvancedOptimizationOnlyWhereConfigured() throws Exception {
        try (TestServer server = TestServer.start("set mods create createadvancedoptimization", "set funnels powered 4",
                "set displaylinks powered 3")) {
            server.tick(10);
            String reply = server.run("laop createfastpath");
            // Defaults: the funnel path is left to it, the display link path is not.
            assertTrue(reply.contains("Powered funnels: delegated | Skipped last tick: 0 | Skipped total: 0"), reply);
            assertTrue(reply.contains("Powered display links: active | Skipped last tick: 3 | Skipped total: 30"), reply);
            assertTrue(reply.contains("Create Advanced Optimization installed: yes"), reply);

            String create = TestServer.read("advanced/create.toml");
            // Each flag is inserted right after its table header, which flips both delegation
            // defaults in one rewrite.
            TestServer.write("advanced/create.toml", create
                    .replace("[paused_funnel_fast_path]", "[paused_funnel_fast_path]\ndelegateToCreateAdvancedOptimization = false")
                    .replace("[powered_display_link_fast_path]", "[powered_display_link_fast_path]\ndelegateToCreateAdvancedOptimization = true"));
            server.run("laop configreload");
            server.tick(10);
            reply = server.run("laop createfastpath");
            // The funnel path now runs here, and 10 ticks after the reload give 4 × 10 = 40 skips.
            assertTrue(reply.contains("Powered funnels: active | Skipped last tick: 4 | Skipped total: 40"), reply);
            // The display-link total stays at 30 from before the reload while the last-tick count
            // is 0, so delegating the path stops new skips without resetting the running total.
            assertTrue(reply.contains("Powered display links: delegated | Skipped last tick: 0 | Skipped total: 30"), reply);
            assertTrue(server.run("laop ownership").contains("Create display link fast path: external optimizer"));
        }
    }
}
