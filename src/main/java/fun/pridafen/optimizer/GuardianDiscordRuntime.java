/*
 * Every 20 server ticks, while the runtime is enabled and the webhook URL parses, evaluateAlerts
 * reads the core pressure and the Create hotspot level and turns their changes into URGENT,
 * RECOVERY, HOTSPOT or PERIODIC notifications. queue builds the message text on the calling thread
 * and hands it to a single delivery thread, where deliver posts it and records counters and a
 * bounded history that the getters expose. Settings come from advanced/discord.toml, which is
 * written with defaults if absent, read on the first call to any init-guarded method and read
 * again by reloadConfigs. Three errors in a row set faulted, which stops evaluation until a
 * successful reload.
 */
package fun.pridafen.optimizer;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Discord webhook alerts.
 *
 * <p>Queues short text notifications (urgent pressure, recovery, Create hotspot, periodic and test) and posts them
 * to the webhook configured in advanced/discord.toml from one daemon thread.</p>
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianDiscordRuntime {
    public static final String VERSION = "1.0";
    /**
     * Relative to the server's working directory; init and reloadConfigs both create it before
     * touching the file.
     */
    private static final Path ADVANCED_DIR = Path.of("config", "laop_optimizer", "advanced");

    /**
     * Set before the config is read, so a failed first read is not retried until reloadConfigs;
     * the defaults below stay in force meanwhile.
     */
    private static boolean initialized;
    /**
     * Only noteError sets this and only a successful reloadConfigs clears it.
     */
    private static boolean faulted;
    /**
     * Reset by each successful evaluation or reload, so it counts consecutive errors only.
     */
    private static int runtimeErrors;
    /**
     * Incremented on every server tick, even while disabled or faulted, so all tick windows below
     * follow real server time.
     */
    private static long ticks;

    /**
     * These defaults match both defaultDiscordConfig and the fallbacks in loadConfigs.
     */
    private static boolean enable = false;
    private static String webhookUrl = "";
    private static String language = "en_us";
    private static String serverName = "Minecraft Server";
    private static int maxQueueSize = 20;
    private static int historyMaxEntries = 20;
    private static int recoveryStableSeconds = 60;
    private static int hotspotStableSeconds = 120;
    private static int urgentRepeatSuppressSeconds = 300;
    private static boolean periodicEnable = false;
    private static int periodicMinutes = 60;

    // Alert state, server thread only.
    private static String lastPressure = "NORMAL";
    /**
     * Keyed by pressure level, so CRITICAL and EMERGENCY are suppressed independently of each
     * other.
     */
    private static final Map<String, Long> LAST_URGENT_TICK = new HashMap<>();
    /**
     * Set whenever an urgent alert gets past suppression, even if the queue then drops it, and
     * stays set through short NORMAL spells until a RECOVERY is queued.
     */
    private static boolean awaitingRecovery;
    /**
     * -1 means the last evaluation did not see NORMAL.
     */
    private static long normalSinceTick = -1L;
    private static long hotspotSinceTick = -1L;
    private static boolean hotspotAlerted;
    /**
     * Starts at 0, so with the default 60 minutes the first periodic notification comes at tick
     * 72000.
     */
    private static long lastPeriodicTick;

    // Delivery state. The counters are written by one thread each and read from the server thread.
    private static final AtomicInteger QUEUED = new AtomicInteger();
    private static volatile long sent;
    private static volatile long failed;
    private static volatile long dropped;
    private static volatile int lastHttpStatus = -1;
    private static volatile String lastDelivery = "NONE";
    /**
     * Guarded by its own monitor because the delivery thread appends while command code reads
     * copies.
     */
    private static final ArrayDeque<String> HISTORY = new ArrayDeque<>();
    /**
     * Created lazily by the delivery thread on its first post and reused; no other thread touches
     * it.
     */
    private static HttpClient httpClient;

    /**
     * One low-priority daemon thread posts the notifications one at a time, like the report writer.
     */
    private static final ExecutorService DELIVERY_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "laop-discord-webhook");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private GuardianDiscordRuntime() {
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        init();
        // Counted before the checks so the recovery, hotspot and periodic windows keep measuring
        // ticks while alerts are off.
        ticks++;
        // The webhook URL is parsed only on the ticks that evaluate alerts.
        if (faulted || !enable || ticks % 20L != 0L || !isConfigured()) {
            return;
        }
        try {
            evaluateAlerts();
            // Reset after success so only back-to-back failures reach the fault limit in
            // noteError.
            runtimeErrors = 0;
        } catch (Throwable throwable) {
            noteError("Discord runtime", throwable);
        }
    }

    /**
     * Runs every 20 ticks; the stable and suppress windows are seconds converted to ticks.
     */
    private static void evaluateAlerts() {
        String pressure = GuardianOptimizationRuntime.getPressure();
        boolean urgent = "CRITICAL".equals(pressure) || "EMERGENCY".equals(pressure);
        // Alerts only on entering an urgent level from a different level, so CRITICAL to EMERGENCY
        // alerts again. Example: suppress 300 s is 6000 ticks; CRITICAL queued at tick 1000 and
        // reached again at tick 4000 is suppressed, at tick 7000 it is sent. A suppress time of 0
        // never suppresses.
        if (urgent && !pressure.equals(lastPressure)) {
            Long last = LAST_URGENT_TICK.get(pressure);
            if (last == null || ticks - last >= urgentRepeatSuppressSeconds * 20L) {
                LAST_URGENT_TICK.put(pressure, ticks);
                awaitingRecovery = true;
                queue("URGENT");
            }
        }
        // Updated even when the alert was suppressed, so staying at the same level never produces
        // a second alert.
        lastPressure = pressure;

        if ("NORMAL".equals(pressure)) {
            if (normalSinceTick < 0L) {
                normalSinceTick = ticks;
            }
            // Needs unbroken NORMAL: with 60 s that is 1200 ticks, and any non-NORMAL evaluation
            // resets normalSinceTick and restarts the count.
            if (awaitingRecovery && ticks - normalSinceTick >= recoveryStableSeconds * 20L) {
                awaitingRecovery = false;
                queue("RECOVERY");
            }
        } else {
            normalSinceTick = -1L;
        }

        String hotspot = GuardianV07Runtime.getCreateHotspotLevel();
        if ("HIGH".equals(hotspot) || "SEVERE".equals(hotspot)) {
            if (hotspotSinceTick < 0L) {
                hotspotSinceTick = ticks;
            }
            // One alert per episode; the episode ends when the level drops below HIGH.
            if (!hotspotAlerted && ticks - hotspotSinceTick >= hotspotStableSeconds * 20L) {
                hotspotAlerted = true;
                queue("HOTSPOT");
            }
        } else {
            hotspotSinceTick = -1L;
            hotspotAlerted = false;
        }

        // Minutes times 1200 gives ticks (60 s times 20 ticks); 60 minutes is 72000 ticks between
        // notifications.
        if (periodicEnable && ticks - lastPeriodicTick >= periodicMinutes * 1200L) {
            lastPeriodicTick = ticks;
            queue("PERIODIC");
        }
    }

    /**
     * True means only that the notification was handed to the delivery thread, not that it
     * arrived.
     */
    public static boolean queueTestNotification() {
        init();
        if (!enable || !isConfigured()) {
            return false;
        }
        return queue("TEST");
    }

    /**
     * The figures and the URL are copied on the calling thread; a full queue drops the notification.
     */
    private static boolean queue(String kind) {
        if (QUEUED.get() >= maxQueueSize) {
            dropped++;
            System.err.println("[Laop Optimizer] Discord webhook queue full; " + kind + " notification dropped.");
            return false;
        }
        // Pressure and the other figures are read again here, so the text shows the values at
        // queue time. Example start: "[Minecraft Server] URGENT - pressure CRITICAL, avg 55.20
        // ms".
        String content = "[" + serverName + "] " + kind
                + " - pressure " + GuardianOptimizationRuntime.getPressure()
                + ", avg " + fmt(GuardianOptimizationRuntime.getAverageMspt()) + " ms"
                + ", p95 " + fmt(GuardianOptimizationRuntime.getP95Mspt()) + " ms"
                + ", health " + GuardianV05Runtime.getHealthScore()
                + ", cause " + GuardianV05Runtime.getPrimaryCause();
        if ("HOTSPOT".equals(kind)) {
            content += ", Create hotspot " + GuardianV07Runtime.getCreateHotspotLevel();
        }
        String url = webhookUrl;
        String text = content;
        // Raised before handing off so the decrement in deliver can never run first and push the
        // count below zero.
        QUEUED.incrementAndGet();
        DELIVERY_EXECUTOR.execute(() -> deliver(url, kind, text));
        return true;
    }

    private static void deliver(String url, String kind, String content) {
        // Lowered first so a slow post does not keep occupying a queue slot.
        QUEUED.decrementAndGet();
        // An ISO-8601 UTC instant truncated to whole seconds, used for both lastDelivery and the
        // history row.
        String time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String status;
        try {
            if (httpClient == null) {
                httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            }
            // Building the body with Gson escapes quotes and line breaks in the message text.
            JsonObject body = new JsonObject();
            body.addProperty("content", content);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            // Blocks only the delivery thread, for at most the 10 s connect and 15 s request
            // timeouts; the response body is discarded and only the status code is kept.
            int code = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            lastHttpStatus = code;
            // Any 2xx counts as sent; every other code counts as failed and is kept as the status
            // text.
            if (code >= 200 && code < 300) {
                sent++;
                status = "SENT " + code;
            } else {
                failed++;
                status = "FAILED " + code;
                System.err.println("[Laop Optimizer] Discord webhook answered HTTP " + code + " for " + kind + ".");
            }
        } catch (Throwable throwable) {
            // No HTTP answer at all, so the last status becomes -1.
            lastHttpStatus = -1;
            failed++;
            status = "FAILED " + throwable.getClass().getSimpleName();
            System.err.println("[Laop Optimizer] Discord webhook delivery failed for " + kind + ": "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
        // Recorded for failed attempts too, so it names the last attempt rather than the last
        // success.
        lastDelivery = time + " " + kind;
        synchronized (HISTORY) {
            HISTORY.addLast(time + " " + kind + " " + status);
            // Trimmed from the oldest end, so a limit lowered by a reload takes effect on the next
            // delivery.
            while (HISTORY.size() > historyMaxEntries) {
                HISTORY.removeFirst();
            }
        }
    }

    /**
     * Shares the class lock with reloadConfigs, so a first init and a reload never read the file
     * at the same time.
     */
    private static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Files.createDirectories(ADVANCED_DIR);
            ensureDiscordConfig();
            loadConfigs();
            System.out.println("[Laop Optimizer] Discord webhook runtime active. Enabled=" + enable
                    + ", configured=" + isConfigured() + ".");
        } catch (Throwable throwable) {
            noteError("Discord initialization", throwable);
        }
    }

    /**
     * init runs first, so on a never-initialized runtime the file is read twice; faulted is
     * cleared only if this second read succeeds.
     */
    public static synchronized void reloadConfigs() {
        init();
        try {
            Files.createDirectories(ADVANCED_DIR);
            ensureDiscordConfig();
            loadConfigs();
            faulted = false;
            runtimeErrors = 0;
        } catch (Throwable throwable) {
            noteError("Discord config reload", throwable);
        }
    }

    /**
     * Never overwrites an existing file; CREATE_NEW throws if the file appears between the check
     * and the write, and the caller reports that through noteError.
     */
    private static void ensureDiscordConfig() throws Exception {
        Path file = ADVANCED_DIR.resolve("discord.toml");
        if (Files.exists(file)) {
            return;
        }
        Files.writeString(file, defaultDiscordConfig(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /**
     * Section and key names are matched without regard to case; numbers are clamped to their
     * ranges, such as maxQueueSize 1 to 500 and intervalMinutes 5 to 1440.
     */
    private static void loadConfigs() throws Exception {
        String text = Files.readString(ADVANCED_DIR.resolve("discord.toml"), StandardCharsets.UTF_8);
        enable = readBool(text, "discord", "enable", false);
        webhookUrl = readString(text, "discord", "webhookUrl", "");
        language = readString(text, "discord", "language", "en_us");
        serverName = readString(text, "discord", "serverName", "Minecraft Server");
        maxQueueSize = readInt(text, "queue", "maxQueueSize", 20, 1, 500);
        historyMaxEntries = readInt(text, "history", "maxEntries", 20, 1, 200);
        recoveryStableSeconds = readInt(text, "alerts", "recoveryStableSeconds", 60, 5, 3600);
        hotspotStableSeconds = readInt(text, "alerts", "hotspotStableSeconds", 120, 5, 3600);
        urgentRepeatSuppressSeconds = readInt(text, "alerts", "urgentRepeatSuppressSeconds", 300, 0, 86400);
        periodicEnable = readBool(text, "periodic", "enable", false);
        periodicMinutes = readInt(text, "periodic", "intervalMinutes", 60, 5, 1440);
    }

    /**
     * The section and key names here have to match those read by loadConfigs, or a fresh file
     * silently falls back to the defaults.
     */
    private static String defaultDiscordConfig() {
        return "# Laop Optimization - Discord webhook alerts\n"
                + "# Posts short text notifications to a Discord webhook. Nothing is sent until enable = true and webhookUrl is set.\n\n"
                + "[discord]\n"
                + "enable = false\n"
                + "# The channel webhook URL (http or https).\n"
                + "webhookUrl = \"\"\n"
                + "language = \"en_us\"\n"
                + "# Name shown at the start of every notification.\n"
                + "serverName = \"Minecraft Server\"\n\n"
                + "[queue]\n"
                + "# Notifications waiting for delivery; when full, new ones are dropped and counted.\n"
                + "maxQueueSize = 20\n\n"
                + "[history]\n"
                + "# Deliveries kept for /laop discord history.\n"
                + "maxEntries = 20\n\n"
                + "[alerts]\n"
                + "# After an urgent alert, send a recovery once pressure has been NORMAL this long.\n"
                + "recoveryStableSeconds = 60\n"
                + "# Send a hotspot alert once the Create hotspot level has been HIGH or SEVERE this long.\n"
                + "hotspotStableSeconds = 120\n"
                + "# Do not repeat an urgent alert for the same level within this time.\n"
                + "urgentRepeatSuppressSeconds = 300\n\n"
                + "[periodic]\n"
                + "# Send a status notification every intervalMinutes.\n"
                + "enable = false\n"
                + "intervalMinutes = 60\n";
    }

    private static boolean readBool(String text, String section, String key, boolean fallback) {
        String value = find(text, section, key);
        // Only "true" in any case gives true; any other present value gives false rather than the
        // fallback.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static String readString(String text, String section, String key, String fallback) {
        String value = find(text, section, key);
        return value == null ? fallback : value;
    }

    /**
     * A number outside the range is clamped, so maxQueueSize 9999 gives 500; text that does not
     * parse gives the unclamped fallback.
     */
    private static int readInt(String text, String section, String key, int fallback, int minimum, int maximum) {
        try {
            String value = find(text, section, key);
            return Math.max(minimum, Math.min(maximum, value == null ? fallback : Integer.parseInt(value)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The first matching key in the section wins; keys before any header and lines without an
     * equals sign are skipped.
     */
    private static String find(String text, String section, String key) {
        boolean inSection = false;
        String[] lines = text.split("\\R");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                inSection = line.equalsIgnoreCase("[" + section + "]");
                continue;
            }
            if (!inSection || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            if (line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return clean(line.substring(eq + 1));
            }
        }
        return null;
    }

    /**
     * Everything from the first '#' is cut, even inside quotes, and then one pair of surrounding
     * quotes is removed, so "abc" # note reads as abc.
     */
    private static String clean(String value) {
        int comment = value.indexOf('#');
        if (comment >= 0) {
            value = value.substring(0, comment);
        }
        String clean = value.trim();
        if (clean.length() >= 2 && clean.startsWith("\"") && clean.endsWith("\"")) {
            clean = clean.substring(1, clean.length() - 1);
        }
        return clean.trim();
    }

    private static String fmt(double value) {
        // Locale.ROOT keeps the decimal point a period whatever the server locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static void noteError(String phase, Throwable throwable) {
        runtimeErrors++;
        System.err.println("[Laop Optimizer] " + phase + " error: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        // The third consecutive error faults the runtime, whether it came from evaluation, init or
        // a reload.
        if (runtimeErrors >= 3) {
            faulted = true;
        }
    }

    public static boolean isEnabled() {
        init();
        return enable;
    }

    /**
     * Configured means the webhook URL is an http or https URL with a host.
     */
    public static boolean isConfigured() {
        init();
        try {
            // A malformed URL throws from URI.create and counts as not configured, as does a URL
            // with no scheme or host.
            URI uri = URI.create(webhookUrl);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getLanguage() {
        init();
        return language;
    }

    public static String getServerName() {
        init();
        return serverName;
    }

    public static int getHistorySize() {
        synchronized (HISTORY) {
            return HISTORY.size();
        }
    }

    public static int getHistoryMaxEntries() {
        init();
        return historyMaxEntries;
    }

    /**
     * Oldest first; each row is "time kind status".
     */
    public static String[] getHistoryEntries() {
        synchronized (HISTORY) {
            return HISTORY.toArray(new String[0]);
        }
    }

    public static String getLastDelivery() {
        return lastDelivery;
    }

    public static int getLastHttpStatus() {
        return lastHttpStatus;
    }

    /**
     * Counts waiting notifications only, so it can read 0 while one is being posted.
     */
    public static int getQueueSize() {
        return QUEUED.get();
    }

    public static int getMaxQueueSize() {
        init();
        return maxQueueSize;
    }

    public static long getSent() {
        return sent;
    }

    public static long getFailed() {
        return failed;
    }

    public static long getDropped() {
        return dropped;
    }

    public static int getRecoveryStableSeconds() {
        init();
        return recoveryStableSeconds;
    }

    public static int getHotspotStableSeconds() {
        init();
        return hotspotStableSeconds;
    }

    public static int getUrgentRepeatSuppressSeconds() {
        init();
        return urgentRepeatSuppressSeconds;
    }

    public static boolean isPeriodicEnabled() {
        init();
        return periodicEnable;
    }

    public static int getPeriodicMinutes() {
        init();
        return periodicMinutes;
    }
}
