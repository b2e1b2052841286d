package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModLoadTest {
    @Test
    void startWritesConfigOnceAndListsDetectedMods() throws Exception {
        try (TestServer server = TestServer.start("set mods create spark")) {
            assertTrue(server.log().contains("[Laop Optimizer]  - Create: "), server.log());
            assertTrue(server.log().contains("[Laop Optimizer]  - Spark: "));
            assertTrue(TestServer.read("advanced/README.txt").startsWith("Laop Optimization - Advanced Config"));
            TestServer.write("general.toml", "[optimizer]\nenable = false\n");
        }
        try (TestServer server = TestServer.keepConfig()) {
            assertEquals("[optimizer]\nenable = false\n", TestServer.read("general.toml"));
        }
    }
}
