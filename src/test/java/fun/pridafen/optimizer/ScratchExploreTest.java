package fun.pridafen.optimizer;

import org.junit.jupiter.api.Test;

class ScratchExploreTest {
    @Test
    void explore() throws Exception {
        try (TestServer server = TestServer.start("set mods create spark", "set player Alex", "set player Bob noop")) {
            server.tick(40);
            for (String c : new String[] {"laop", "laop status", "laop why", "laop compat", "laop reload", "laop version", "laop overview", "laop advanced", "laop pressureassist", "laop configreload", "as Alex laop", "as Alex click 10", "as Alex shiftclick 10", "as Alex shiftclick 60", "as Bob laop", "as Bob laop status"})
                System.err.println("### " + c + "\n" + server.run(c));
        }
    }
}
