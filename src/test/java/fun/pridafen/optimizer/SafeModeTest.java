/*
 * Drives a server through console commands and ticks, and checks what the laop diagnostic commands
 * report as safe mode, module delegation and pressure change. Each test either clears the folders
 * through start or writes its config first and then calls keepConfig, which loads whatever files
 * are already on disk; the world lines add mods, powered block entities, citizens and per-tick
 * work. The safe mode test must run in order: a healthy baseline, then the advanced entity file
 * made unreadable and reloaded, then the file restored and reloaded, with ticks between steps.
 */
package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SafeModeTest {
    @Test
    void aFaultedAdvancedConfigTurnsOnSafeModeWhichStopsTheCreateFastPathsAndMineColoniesDeferrals() throws Exception {
        TestServer.fresh();
        // Preventive, protection and critical all sit at 20 MSPT while the world gets "set work
        // 30", and emergency at 500 stays out of reach.
        TestServer.write("runtime_optimization.toml", "[pressure_controller]\npreventiveMSPT = 20\nprotectionMSPT = 20\n"
                + "criticalMSPT = 20\nemergencyMSPT = 500\n");
        TestServer.write("entities.toml", "[entity_optimization.pressure_relief]\nenable = false\n");
        try (TestServer server = TestServer.keepConfig("set mods create minecolonies", "set funnels powered 2",
                "set displaylinks powered 2", "set citizens 6", "set work 30")) {
            server.tick(20);
            String reply = server.run("laop safemode");
            // These baseline checks confirm the server starts outside safe mode with no runtime
            // errors, so any later change comes from the broken file.
            assertTrue(reply.contains("Safe mode: no | Reason: NONE"), reply);
            assertTrue(reply.contains("Runtime errors: 0"), reply);
            reply = server.run("laop ownership");
            assertTrue(reply.contains("MineColonies item pickup: Laop Optimization\nCreate funnel fast path: Laop Optimization\n"
                    + "Create display link fast path: Laop Optimization"), reply);
            server.tick(2);
            // Two more ticks let the pickup deferral run: of six citizen pickup calls, three are
            // skipped on the last tick.
            assertTrue(server.run("laop minecolonies").contains("Item pickup calls last tick: 6 | Skipped last tick: 3"));

            // An owner saves the advanced entity file in Latin-1; three reloads in a row fail to read it.
            Path entities = Path.of("config", "laop_optimizer", "advanced", "entities.toml");
            String valid = Files.readString(entities);
            // The é is written as one Latin-1 byte followed by a newline, which is not valid
            // UTF-8, so reading the file fails while the rest of its text stays valid.
            Files.write(entities, ("# caf\u00e9\n" + valid).getBytes(StandardCharsets.ISO_8859_1));
            for (int i = 0; i < 3; i++) server.run("laop configreload");
            // Safe mode is only asserted after three failed reloads and 18 more ticks, so fewer of
            // either is not covered here.
            server.tick(18);
            assertTrue(server.log().contains("[Laop Optimizer] Beta Safe Mode activated: ADVANCED_RUNTIME."), server.log());
            assertTrue(server.run("laop safemode").contains("Safe mode: yes | Reason: ADVANCED_RUNTIME"));
            server.tick(2);
            reply = server.run("laop createfastpath");
            // The total of 80 is two powered funnels skipped on each of the 40 ticks run before
            // safe mode (20 + 2 + 18); while in safe mode nothing is skipped, so the total holds.
            assertTrue(reply.contains("Powered funnels: disabled | Skipped last tick: 0 | Skipped total: 80"), reply);
            assertTrue(reply.contains("Powered display links: off (safe mode) | Skipped last tick: 0 | Skipped total: 80"), reply);
            assertTrue(server.run("laop ownership").contains("MineColonies item pickup: off (safe mode)"));
            assertTrue(server.run("laop minecolonies").contains("Item pickup calls last tick: 0 | Skipped last tick: 0"));
            assertTrue(server.run("laop beta").contains("Create display link fast path: off (safe mode) | Skipped total: 80"));

            // Fixed and reloaded: safe mode ends and the fast paths resume.
            Files.writeString(entities, valid);
            server.run("laop configreload");
            server.tick(2);
            assertTrue(server.run("laop safemode").contains("Safe mode: no | Reason: NONE"));
            reply = server.run("laop createfastpath");
            // One reload of the restored text ends safe mode, and the two powered funnels and
            // links are skipped again on the last tick.
            assertTrue(reply.contains("Powered funnels: active | Skipped last tick: 2"), reply);
            assertTrue(reply.contains("Powered display links: active | Skipped last tick: 2"), reply);
        }
    }

    @Test
    void modulesListsEachModuleStateAndDelegationToServerCore() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.tick(1);
            // With no mods in the world lines every module is active except Create integration.
            assertTrue(server.run("laop modules").contains("Dynamic simulation: active\nEntity pressure relief: active\n"
                    + "Chunk view pressure: active\nBlock entity monitor: active\nVanilla idle fast paths: active\n"
                    + "Create integration: disabled\nOverview and auto reports: active"));
        }
        // With servercore present the first three modules become delegated, and Create in the
        // world lines turns its integration active.
        try (TestServer server = TestServer.start("set mods servercore create")) {
            server.tick(1);
            String reply = server.run("laop modules");
            assertTrue(reply.contains("Dynamic simulation: delegated\nEntity pressure relief: delegated\nChunk view pressure: delegated"), reply);
            assertTrue(reply.contains("Create integration: active"), reply);
        }
    }

    @Test
    void safetyShowsSelfProtectionDelegationAndPressureTransitions() throws Exception {
        TestServer.fresh();
        TestServer.write("runtime_optimization.toml", "[pressure_controller]\npreventiveMSPT = 20\nprotectionMSPT = 20\ncriticalMSPT = 20\n");
        try (TestServer server = TestServer.keepConfig("set mods aptweaks create createadvancedoptimization", "set work 30")) {
            server.tick(20);
            String reply = server.run("laop safety");
            // With aptweaks and createadvancedoptimization loaded, entity relief and chunk view
            // are delegated, and 30 ms work against 20 MSPT thresholds gives one pressure
            // transition.
            assertTrue(reply.contains("Self-protection: no | Entity relief: delegated | Chunk view: delegated"), reply);
            assertTrue(reply.contains("Create Advanced Optimization present: yes | Protected mod block entities: 0"), reply);
            assertTrue(reply.contains("Pressure transitions: 1 | Stable ticks: 0 | Auto reports: yes"), reply);
            assertTrue(reply.contains("Block entity monitor: active | Create integration: active | Overview runtime: active"), reply);
        }
    }
}
