package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DashboardTest {
    @Test
    void operatorOpensSixRowDashboardThatMovesNothing() throws Exception {
        try (TestServer server = TestServer.start("set mods create spark", "set player Alex")) {
            server.tick(20);
            String menu = server.run("as Alex laop");
            assertTrue(menu.startsWith("Menu: Laop Optimization\n"), menu);
            assertTrue(menu.matches("(?s).*\nslot 14: MSPT: \\d+\\.\\d\\d ms\nslot 16: P95: \\d+\\.\\d\\d ms\n.*"), menu);
            for (String line : new String[] {
                    "slot 10: Laop Optimization: Normal",
                    "slot 12: TPS: 20.00",
                    "slot 28: Target TPS: 19.00 / Minimum: 16.00",
                    "slot 30: Config: config/laop_optimizer/ | Safe mode: no (reason: NONE)",
                    "slot 32: Create installed: yes | Funnel fast path: Laop Optimization | Display link fast path: Laop Optimization",
                    "slot 34: Owners: simulation Laop Optimization / entities Laop Optimization / chunks Laop Optimization | Discord alerts: no",
                    "slot 37: Detected: Spark",
                    "slot 38: Detected: Create",
                    "slot 49: Laop Optimization 1.0"}) {
                assertTrue(menu.contains("\n" + line + "\n"), () -> line + " missing in:\n" + menu);
            }
            // Dashboard slots swallow clicks and shift-clicks; shift-clicking the player's own stack moves nothing.
            assertEquals("slot 10: Laop Optimization: Normal\ncarried: empty", server.run("as Alex click 10"));
            assertEquals("slot 10: Laop Optimization: Normal\ncarried: empty", server.run("as Alex shiftclick 10"));
            assertEquals("slot 54: Bread\ncarried: empty", server.run("as Alex shiftclick 54"));
            assertTrue(server.run("laop").contains("Console 請使用 /laop status"));
        }
    }
}
