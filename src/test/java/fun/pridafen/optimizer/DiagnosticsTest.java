package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    @Test
    void overviewAndReportShowChunkPendingEntityMobCountsAndHottestDimension() throws Exception {
        try (TestServer server = TestServer.start("set mobs plain 5", "set player Alex", "set furnaces idle 3", "set pending 30")) {
            // Samples are taken every 100 ticks; 200 ticks also put a spike past the first tick's report limit.
            server.tick(200);
            String overview = server.run("laop overview");
            assertTrue(overview.contains("Loaded chunks / pending tasks: 1 / 30"), overview);
            assertTrue(overview.contains("Entities: 6 |"), overview);
            int before = TestServer.reports(0).size();
            server.run("set spike 150");
            server.tick(1);
            List<String> reports = TestServer.reports(before + 1);
            String report = reports.get(reports.size() - 1);
            assertTrue(report.contains("\"reason\": \"tick_spike\""), report);
            for (String count : new String[] {"\"loadedChunks\": 1,", "\"pendingChunkTasks\": 30,", "\"entities\": 6,", "\"mobs\": 5,"}) {
                assertTrue(report.contains(count), report);
            }
            assertTrue(report.matches("(?s).*\"hottestDimension\": \"[^\"]*minecraft:overworld[^\"]*\".*"), report);
            // The 150 ms tick is the overworld's, among at most 120 timed ticks.
            Matcher mspt = Pattern.compile("\"hottestDimensionMSPT\": ([0-9.]+)").matcher(report);
            assertTrue(mspt.find() && Double.parseDouble(mspt.group(1)) >= 1.0, report);
        }
    }

    @Test
    void blockEntitiesCommandShowsMonitorTotalsSkipsAndSampling() throws Exception {
        // A single-player client's own chunks fire the chunk events too; only the server's are counted.
        try (TestServer server = TestServer.start("set client", "set furnaces idle 3", "set brewing busy 2", "set campfires idle 4")) {
            server.tick(100);
            String reply = server.run("laop blockentities");
            assertTrue(reply.contains("Total: 9 | Tracked chunks: 3 | Idle vanilla candidates: 9"), reply);
            assertTrue(reply.contains("Skipped ticks furnace / brewing stand / campfire: 300 / 0 / 400"), reply);
            assertTrue(reply.contains("Protected mod block entities: 0 | Densest sampled chunk: 4"), reply);
            assertTrue(reply.matches("(?s).*Sample budget: 64 \\| Scan last / average: \\d+\\.\\d\\d / \\d+\\.\\d\\d ms.*"), reply);
            assertTrue(reply.contains("Top type: CampfireBlockEntity (4) | Monitor: active"), reply);
        }
    }
}
