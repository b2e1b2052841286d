/*
 * Starts a simulated server through TestServer, with scripted mods, players and per-tick work,
 * advances it tick by tick, then runs /laop commands and checks the returned text exactly or
 * against regexes. Several tests write config files between ticks and assert that nothing changes
 * until reload or configreload, so they check the order of write, reload and tick. Others raise
 * the simulated tick cost to push pressure into Protection, Critical or Emergency, and check the
 * mode text, the health score and the report files that follow.
 */
package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CommandsTest {
    /**
     * This matches the two-decimal numbers the commands print: one or more integer digits, a dot,
     * then exactly two digits. "12.34" matches, but "12.3" and ".34" do not.
     */
    private static final String NUMBER = "\\d+\\.\\d\\d";

    @Test
    void statusWhyCompatVersionRenderTheirLines() throws Exception {
        // Try-with-resources closes the simulated server even when an assertion fails, so one
        // test's server cannot leak into the next.
        try (TestServer server = TestServer.start("set mods create spark", "set player Bob noop")) {
            server.tick(20);
            String status = server.run("laop status");
            // matches has to cover the whole string, so the literal brackets, pipes and dots are
            // escaped. With no added work, twenty ticks are expected to read as exactly 20.00 TPS.
            assertTrue(status.matches("\\[Laop Optimization] TPS 20\\.00 \\| MSPT " + NUMBER + " ms \\| P95 " + NUMBER + " ms \\| Mode Normal\n"
                    + "Compatibility: overlapping entity, AI and Create optimizers are delegated to when detected\\."), status);
            String why = server.run("laop why");
            assertTrue(why.matches("\\[Laop Optimization Why] TPS 20\\.00 / MSPT " + NUMBER + " ms / P95 " + NUMBER + " ms\n目前沒有明顯持續性 Tick 壓力。"), why);
            // The compat reply is compared in full, so Spark must be listed before Create and the
            // policy line must end with "yes" under the default compatibility setting.
            assertEquals("[Laop Optimization Compatibility]\n✓ Spark — Spark keeps its role as the deep profiler\n"
                    + "✓ Create — Create-aware diagnostics enabled\nPolicy: prefer the existing optimizer for overlapping optimizations: yes",
                    server.run("laop compat"));
            assertEquals("Laop Optimization 1.0 | MC 1.21.1 | NeoForge 21.1.248", server.run("laop version"));
            // Permission level 2: a player who is not an operator gets no /laop at all.
            assertTrue(server.run("as Bob laop status").startsWith("Unknown or incomplete command"));
        }
    }

    @Test
    void whyNamesEmergencyAndRisingPressure() throws Exception {
        try (TestServer server = TestServer.start("set work 70")) {
            server.tick(20);
            // 70 ms of work per tick is enough after a single 20-tick window to put the mode in
            // Emergency.
            assertTrue(server.run("laop status").contains(" | Mode Emergency\n"));
            assertTrue(server.run("laop why").endsWith("\n目前 Tick 工作時間已進入緊急區間。建議搭配 Spark 找出最重的實際工作來源。"));
            // Dropping to 40 ms moves the why text from the emergency message to the
            // rising-pressure one, and it does so within one more 20-tick window.
            server.run("set work 40");
            server.tick(20);
            assertTrue(server.run("laop why").endsWith("\n目前偵測到 Tick 壓力上升；Optimization Alpha 不會虛構各 Mod 的精確成本百分比。"));
        }
    }

    @Test
    void reloadRereadsGeneralAndCompatibility() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.tick(20);
            TestServer.write("general.toml", "[optimizer]\nenable = false\n");
            TestServer.write("compatibility.toml", "[compatibility]\npreferExistingOptimizer = false\n");
            server.tick(20);
            // The files written above are not picked up by ticking alone, so the mode is still
            // Normal until laop reload runs.
            assertTrue(server.run("laop status").contains(" | Mode Normal\n"));
            assertEquals("[Laop Optimization] 設定已重新載入。", server.run("laop reload"));
            server.tick(20);
            assertTrue(server.run("laop status").contains(" | Mode Disabled\n"));
            // After the reload, the compatibility policy flips to "no" together with the disabled
            // mode, so one reload rereads both files.
            assertTrue(server.run("laop compat").endsWith("\nPolicy: prefer the existing optimizer for overlapping optimizations: no"));
        }
    }

    @Test
    void reloadClampsThresholdsAndFallsBackOnUnparsableValues() throws Exception {
        try (TestServer server = TestServer.start("set player Alex", "set work 52")) {
            // criticalMSPT and emergencyMSPT below preventive are raised to it; 25 TPS is capped at 20; "abc" and "yes" fall back.
            TestServer.write("tps_control.toml", "[tps_protection]\npreferredTPS = 25 # above the cap\nminimumTPS = abc\n"
                    + "preventiveMSPT = 80\ncriticalMSPT = 50\nemergencyMSPT = \"52\"\n");
            TestServer.write("general.toml", "[optimizer]\nenable = yes\n");
            server.run("laop reload");
            server.tick(20);
            // About 52 ms a tick: only PROTECTION (TPS under the preferred 20), not CRITICAL/EMERGENCY.
            String status = server.run("laop status");
            assertTrue(status.contains(" | Mode Protection\n"), status);
            // The operator menu shows that the 25 TPS target was capped to 20.00 and that the
            // unparsable minimum fell back to 16.00.
            assertTrue(server.run("as Alex laop").contains("\nslot 28: Target TPS: 20.00 / Minimum: 16.00\n"));
        }
    }

    @Test
    void enteringCriticalWritesOneAutomaticReportAndOverviewNamesTheCause() throws Exception {
        TestServer.fresh();
        // The spike guard is turned off before the server starts, so only the pressure controller
        // reacts to the 58 ms ticks in this test.
        TestServer.write("runtime_optimization.toml", "[spike_guard]\nenable = false\n");
        try (TestServer server = TestServer.keepConfig("set mods create", "set create kinetic 400")) {
            // Create's pressure (400 block entities: HIGH) is first tracked at tick 100.
            server.tick(100);
            String normal = server.run("laop overview");
            // At normal pressure the health score is 100, yet the primary cause already names
            // Create density, because 400 Create block entities are tracked.
            assertTrue(normal.startsWith("Laop Optimization Overview\n"
                    + "Pressure: Normal | Health score: 100 | Primary cause: Create machine density\n"), normal);
            server.run("set work 58");
            server.tick(20);
            String overview = server.run("laop overview");
            Matcher matcher = Pattern.compile("Laop Optimization Overview\nPressure: Critical \\| Health score: (\\d+) \\| Primary cause: Create machine density\n"
                    + "MSPT avg / P95: " + NUMBER + " / " + NUMBER + " ms\nLoaded chunks / pending tasks: \\d+ / 0\n"
                    + "Entities: 0 \\| Block entities: 400 \\(Create: 400\\)\nLaop Optimization overhead: " + NUMBER + " ms").matcher(overview);
            assertTrue(matcher.matches(), overview);
            // 100 - 1.6 per ms of P95 above 20 (P95 in [55, 62) under CRITICAL), minus 10 for CRITICAL.
            int health = Integer.parseInt(matcher.group(1));
            assertTrue(health >= 22 && health <= 34, overview);
            List<String> reports = TestServer.reports(1);
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).contains("\"reason\": \"auto-pressure-normal-to-critical-cause-create_density\""), reports.get(0));
            assertTrue(reports.get(0).contains("\"pressure\": \"CRITICAL\""));
            // CRITICAL -> EMERGENCY within the 1200-tick cooldown writes no second report.
            server.run("set work 70");
            server.tick(20);
            assertTrue(server.run("laop overview").contains("Pressure: Emergency |"));
            // The sleep gives time for a report write that might happen later, so a count of one
            // is not just the result of checking too early.
            Thread.sleep(300);
            assertEquals(1, TestServer.reports(1).size());
        }
    }

    @Test
    void configreloadRereadsEveryRuntimeIncludingBaseSettings() throws Exception {
        try (TestServer server = TestServer.start("set player Alex")) {
            server.tick(20);
            TestServer.write("general.toml", "[optimizer]\nenable = false\n");
            TestServer.write("tps_control.toml", "[tps_protection]\npreferredTPS = 12.0\n");
            TestServer.write("advanced/create.toml", "[pressure_assist]\nminimumAverageMSPT = 20.0\n");
            // Enabling Discord here only has to show up as "Discord alerts: yes" in the menu after
            // configreload (checked below).
            TestServer.write("advanced/discord.toml", "[discord]\nenable = true\nwebhookUrl = \"http://127.0.0.1:9/laop\"\n");
            // The number of advanced files reported is not fixed by this test, so any run of
            // digits is accepted.
            assertTrue(server.run("laop configreload").matches("Laop Optimization configuration reloaded \\(\\d+ advanced files\\)\\."));
            server.tick(20);
            assertTrue(server.run("laop status").contains(" | Mode Disabled\n"));
            String menu = server.run("as Alex laop");
            assertTrue(menu.contains("\nslot 10: Laop Optimization: Disabled\n"), menu);
            assertTrue(menu.contains("\nslot 28: Target TPS: 12.00 / Minimum: 16.00\n"), menu);
            assertTrue(menu.contains(" | Discord alerts: yes\n"), menu);
            assertTrue(server.run("laop pressureassist").contains(" | Minimum average MSPT: 20.00 ms\n"));
        }
    }
}
