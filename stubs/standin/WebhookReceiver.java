// Stand-in for Discord's webhook endpoint (another service, not reachable here): see the class comment.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Discord's webhook endpoint: an HTTP server on 127.0.0.1 that prints each POST body
 * as one line to stdout and answers 204 No Content, as Discord does. Point the mod at it with
 * webhookUrl = "http://127.0.0.1:8790/webhook" in config/laop_optimizer/advanced/discord.toml.
 */
public final class WebhookReceiver {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();

    private WebhookReceiver(HttpServer server) { this.server = server; }

    public static WebhookReceiver start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            WebhookReceiver receiver = new WebhookReceiver(server);
            server.createContext("/", exchange -> {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    synchronized (receiver.bodies) { receiver.bodies.add(body); }
                    System.out.println(body.replace('\r', ' ').replace('\n', ' '));
                }
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
            return receiver;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> bodies() {
        synchronized (bodies) { return new ArrayList<>(bodies); }
    }

    public void stop() { server.stop(0); }

    /** Port from args[0], else the system property laop.webhook.port, else 8790. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("laop.webhook.port", 8790);
        start(port);
        System.err.println("[standin] webhook receiver listening on http://127.0.0.1:" + port + "/");
    }
}
