package fun.pridafen.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import standin.WebhookReceiver;

class DiscordTest {
    @Test
    void testPostReachesWebhookAndShowsInStatusAndHistory() throws Exception {
        int port = freePort();
        WebhookReceiver hook = WebhookReceiver.start(port);
        try (TestServer server = seeded("http://127.0.0.1:" + port + "/webhook", "")) {
            assertTrue(server.run("laop discord test").contains("notification queued"));
            List<String> bodies = bodies(hook, 1);
            assertTrue(bodies.get(0).startsWith("{\"content\":\"[Test SMP] TEST - pressure NORMAL, avg "), bodies.get(0));
            assertTrue(await(() -> server.run("laop discord history"), "TEST SENT 204")
                    .matches("(?s).*1 / 20 entries\n- \\S+ TEST SENT 204"));
            String status = server.run("laop discord");
            assertTrue(status.contains("Enabled: yes | Webhook: configured"), status);
            assertTrue(status.contains("TEST | Last HTTP status: 204"), status);
            assertTrue(status.contains("Queue: 0 / 20 | Sent: 1 | Failed: 0 | Dropped: 0"), status);
        } finally {
            hook.stop();
        }
    }

    @Test
    void testUnavailableWhenDisabledOrUnconfigured() throws Exception {
        try (TestServer server = TestServer.start()) {
            assertTrue(server.run("laop discord history").contains("No Discord deliveries recorded yet."));
            TestServer.write("advanced/discord.toml", "[discord]\nenable = false\nwebhookUrl = \"http://127.0.0.1:1/\"\n");
            server.run("laop configreload");
            assertTrue(server.run("laop discord").contains("Enabled: no | Webhook: configured"));
            assertTrue(server.run("laop discord test").contains("could not be queued"));
            TestServer.write("advanced/discord.toml", "[discord]\nenable = true\nwebhookUrl = \"\"\n");
            server.run("laop configreload");
            assertTrue(server.run("laop discord").contains("Enabled: yes | Webhook: not configured"));
            assertTrue(server.run("laop discord test").contains("could not be queued"));
            assertTrue(server.run("laop discord").contains("Queue: 0 / 20 | Sent: 0 | Failed: 0 | Dropped: 0"));
        }
    }

    @Test
    void unreachableWebhookCountsFailed() throws Exception {
        try (TestServer server = seeded("http://127.0.0.1:" + freePort() + "/webhook", "")) {
            assertTrue(server.run("laop discord test").contains("notification queued"));
            await(() -> server.run("laop discord history"), "TEST FAILED ConnectException");
            String status = server.run("laop discord");
            assertTrue(status.contains("Last HTTP status: -1"), status);
            assertTrue(status.contains("Sent: 0 | Failed: 1 | Dropped: 0"), status);
        }
    }

    @Test
    void fullQueueDropsAndTestAnswersUnavailable() throws Exception {
        // A receiver that accepts and never answers keeps the one delivery thread busy.
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
             TestServer server = seeded("http://127.0.0.1:" + slow.getLocalPort() + "/", "[queue]\nmaxQueueSize = 1\n")) {
            slow.setSoTimeout(5000);
            assertTrue(server.run("laop discord test").contains("notification queued"));
            try (Socket inFlight = slow.accept()) {
                assertTrue(server.run("laop discord test").contains("notification queued"));
                assertTrue(server.run("laop discord test").contains("could not be queued"));
                String status = server.run("laop discord");
                assertTrue(status.contains("Queue: 1 / 1 | Sent: 0 | Failed: 0 | Dropped: 1"), status);
                assertTrue(server.log().contains("Discord webhook queue full; TEST notification dropped."));
            }
        }
    }

    @Test
    void urgentOnCriticalSuppressedRepeatAndRecoveryAfterStableNormal() throws Exception {
        int port = freePort();
        WebhookReceiver hook = WebhookReceiver.start(port);
        try (TestServer server = seeded("http://127.0.0.1:" + port + "/",
                "[alerts]\nrecoveryStableSeconds = 5\nurgentRepeatSuppressSeconds = 300\n")) {
            server.tick(200); // warm-up: the first ticks of a fresh server run long
            slowTicks(server);
            assertTrue(bodies(hook, 1).get(0).contains("] URGENT - pressure CRITICAL,"), hook.bodies().toString());
            for (int i = 0; i < 20 && !server.log().contains("Pressure CRITICAL -> NORMAL"); i++) server.tick(20);
            // Not yet NORMAL for 100 ticks: the test notification is the next post (delivery is in order).
            server.tick(80);
            server.run("laop discord test");
            assertTrue(bodies(hook, 2).get(1).contains("] TEST - pressure NORMAL"), hook.bodies().toString());
            server.tick(40);
            assertTrue(bodies(hook, 3).get(2).contains("] RECOVERY - pressure NORMAL"), hook.bodies().toString());
            // CRITICAL again within the suppression window: no second URGENT before the next test.
            slowTicks(server);
            assertEquals(3, server.log().split("Pressure NORMAL -> CRITICAL", -1).length);
            server.run("laop discord test");
            assertTrue(bodies(hook, 4).get(3).contains("] TEST - pressure CRITICAL"), hook.bodies().toString());
            assertEquals(4, hook.bodies().size());
        } finally {
            hook.stop();
        }
    }

    /** 20 ticks of 58 ms then 20 fast ones: p95 reaches CRITICAL and the alert runtime has seen it. */
    private static void slowTicks(TestServer server) {
        server.run("set work 58");
        server.tick(20);
        server.run("set work 0");
        server.tick(20);
    }

    private static TestServer seeded(String url, String extra) throws Exception {
        TestServer.fresh();
        TestServer.write("advanced/discord.toml", "[discord]\nenable = true\nwebhookUrl = \"" + url
                + "\"\nserverName = \"Test SMP\"\n" + extra);
        return TestServer.keepConfig();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static List<String> bodies(WebhookReceiver hook, int count) throws Exception {
        for (int i = 0; i < 100 && hook.bodies().size() < count; i++) Thread.sleep(50);
        assertEquals(count, hook.bodies().size(), hook.bodies().toString());
        return hook.bodies();
    }

    private static String await(Supplier<String> reply, String expected) throws Exception {
        String text = reply.get();
        for (int i = 0; i < 100 && !text.contains(expected); i++, text = reply.get()) Thread.sleep(50);
        assertTrue(text.contains(expected), text);
        return text;
    }
}
