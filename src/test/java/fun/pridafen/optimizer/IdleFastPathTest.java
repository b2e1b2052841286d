package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdleFastPathTest {
    @Test
    void idleFurnacesBrewingStandsAndCampfiresSkipTheirTicksAndBusyOnesTick() throws Exception {
        try (TestServer server = TestServer.start("set furnaces idle 3", "set furnaces busy 2", "set brewing idle 2",
                "set brewing busy 1", "set campfires idle 4", "set campfires busy 1")) {
            server.tick(10);
            String reply = server.run("laop blockentities");
            assertTrue(reply.contains("Total: 13 | Tracked chunks: 6 | Idle vanilla candidates: 13"), reply);
            // Ten ticks: only the idle ones are skipped, every tick.
            assertTrue(reply.contains("Skipped ticks furnace / brewing stand / campfire: 30 / 20 / 40"), reply);
        }
    }

    @Test
    void aSwitchedOffTypeTicksNormallyWhileTheOthersKeepTheirFastPath() throws Exception {
        TestServer.fresh();
        TestServer.write("block_entities.toml", "[furnace_idle_fast_path]\nenable = false\n");
        try (TestServer server = TestServer.keepConfig("set furnaces idle 3", "set brewing idle 2", "set campfires idle 1")) {
            server.tick(10);
            String reply = server.run("laop blockentities");
            assertTrue(reply.contains("Skipped ticks furnace / brewing stand / campfire: 0 / 20 / 10"), reply);
        }
    }
}
