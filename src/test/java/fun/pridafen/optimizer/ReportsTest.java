package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The first tick, which loads every config, may itself count as a spike; the warm-up of 200 ticks
 * puts any later spike past its once-per-200-ticks limit, so only reports written after it are read.
 */
class ReportsTest {
    @Test
    void slowTickWritesSpikeReport() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.tick(200);
            int before = TestServer.reports(0).size();
            server.run("set spike 150");
            server.tick(1);
            String report = last(TestServer.reports(before + 1));
            assertTrue(report.contains("\"reason\": \"tick_spike\""), report);
            assertTrue(number(report, "tickMSPT") >= 150, report);
            assertTrue(report.contains("\"pressure\": \"NORMAL\""), report);
            assertTrue(report.contains("\"simulationDistance\": 10,"), report);
        }
    }

    @Test
    void spikeThresholdIsClampedAndReportsAreLimitedToOnePer200Ticks() throws Exception {
        TestServer.fresh();
        // The sectioned threshold wins over the legacy key, and 10 is raised to its minimum of 50.
        TestServer.write("runtime_optimization.toml", "spikeThresholdMSPT = 500\n[spike_guard]\nthresholdMSPT = 10\n");
        try (TestServer server = TestServer.keepConfig()) {
            server.tick(200);
            int before = TestServer.reports(0).size();
            spike(server, 30);   // tick 201: under 50
            spike(server, 60);   // tick 202: reported
            spike(server, 120);  // tick 203: within 200 ticks of the last report
            server.tick(197);
            spike(server, 140);  // tick 401: 199 ticks after it
            spike(server, 160);  // tick 402: 200 ticks after it, reported
            List<String> reports = TestServer.reports(before + 2);
            assertEquals(before + 2, reports.size());
            double first = number(reports.get(before), "tickMSPT");
            assertTrue(first >= 60 && first < 120, reports.get(before));
            assertTrue(number(reports.get(before + 1), "tickMSPT") >= 160, reports.get(before + 1));
        }
    }

    @Test
    void neighborUpdateBurstWarnsAndWritesActivityReport() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.tick(20);
            server.run("set neighbors 5000");
            server.tick(1);
            assertTrue(server.log().contains("[Laop Optimizer] Activity burst: neighbor=5000, chunkLoad=0, newChunk=0, entityJoin=0, tickets=0."
                    + " Diagnostic only; no updates were canceled."), server.log());
            String report = activityReports(1).get(0);
            assertTrue(report.contains("\"neighborUpdatesLastTick\": 5000,"), report);
        }
    }

    @Test
    void activityThresholdsAreInclusiveClampedAndWarnOncePer200Ticks() throws Exception {
        TestServer.fresh();
        TestServer.write("activity_monitor.toml", "[thresholds]\nneighborUpdatesPerTick = 50\nchunkLoadsPerTick = 3\n"
                + "newChunksPerTick = 2\nentityJoinsPerTick = 4\n");
        try (TestServer server = TestServer.keepConfig()) {
            server.tick(20);
            server.run("set neighbors 99");
            server.tick(1);   // 50 is raised to the minimum of 100
            server.run("set neighbors 100");
            server.tick(1);   // tick 22: at the threshold
            // Each report is awaited: two written in the same millisecond share one file name.
            activityReports(1);
            server.run("set neighbors 0");
            server.run("set chunkloads 3");
            server.tick(199);
            assertEquals(List.of("neighbor=100, chunkLoad=0, newChunk=0, entityJoin=0"), bursts(server));
            server.tick(1);   // tick 222
            activityReports(2);
            server.run("set chunkloads 0");
            server.run("set newchunks 2");
            server.tick(200);
            activityReports(3);
            server.run("set newchunks 0");
            server.run("set joins 4");
            server.tick(200);
            assertEquals(List.of("neighbor=100, chunkLoad=0, newChunk=0, entityJoin=0", "neighbor=0, chunkLoad=3, newChunk=0, entityJoin=0",
                    "neighbor=0, chunkLoad=2, newChunk=2, entityJoin=0", "neighbor=0, chunkLoad=0, newChunk=0, entityJoin=4"), bursts(server));
            assertEquals(4, activityReports(4).size());
        }
    }

    private static void spike(TestServer server, int ms) {
        server.run("set spike " + ms);
        server.tick(1);
    }

    /** The counts of each activity warning logged so far. */
    private static List<String> bursts(TestServer server) {
        String tag = "[Laop Optimizer] Activity burst: ";
        return server.log().lines().filter(line -> line.startsWith(tag))
                .map(line -> line.substring(tag.length(), line.indexOf(", tickets="))).toList();
    }

    /** Waits up to five seconds for this many activity_burst reports. */
    private static List<String> activityReports(int count) throws Exception {
        List<String> found = List.of();
        for (int i = 0; i < 100 && found.size() < count; i++) {
            if (i > 0) Thread.sleep(50);
            found = TestServer.reports(0).stream().filter(text -> text.contains("\"reason\": \"activity_burst\"")).toList();
        }
        return found;
    }

    private static double number(String report, String field) {
        Matcher matcher = Pattern.compile("\"" + field + "\": ([0-9.]+)").matcher(report);
        assertTrue(matcher.find(), report);
        return Double.parseDouble(matcher.group(1));
    }

    private static String last(List<String> reports) {
        return reports.get(reports.size() - 1);
    }
}
