/*
 * Samples server pressure on a fixed tick interval, scores server health from MSPT, picks the most
 * likely cause from world, chunk, entity, Create and block-entity counters, and files a report
 * when pressure escalates. Each post-tick handler call first runs init, which reads the config
 * once. Then, on every analysis interval, it runs analyze before comparing pressure, so any auto
 * report carries the cause from that same interval. The runtime state is held in static fields.
 * The public getters read those fields. Any exception during analysis sets faulted and stops all
 * later work.
 */
package fun.pridafen.optimizer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Correlates MSPT pressure with world activity to derive a primary cause and a
 * health score, and writes an automatic diagnostic report when pressure moves
 * into CRITICAL or EMERGENCY.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianV05Runtime {
    public static final String VERSION = "1.0";
    /**
     * Set by the first init call and never cleared, so the config file is read at most once per
     * run.
     */
    private static boolean initialized;
    private static boolean enable = true;
    private static boolean autoReportsEnable = true;
    private static int analysisIntervalTicks = 20;
    private static int reportCooldownTicks = 1200;
    private static long ticks;
    /**
     * Starts far in the past so that the first escalation is never blocked by the cooldown.
     */
    private static long lastAutoReportTick = -1000000L;
    private static String primaryCause = "GENERAL";
    private static int healthScore = 100;
    private static String lastPressure = "NORMAL";
    private static long pressureTransitions;
    private static long stableTicks;
    /**
     * Once true, onTickPost returns early on every tick. Nothing in this class resets it.
     */
    private static boolean faulted;

    private GuardianV05Runtime() {
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        // Runs on every tick because init returns at once after its first run. This lazy call is
        // what loads the config before the enable flag is read.
        init();
        if (!enable || faulted) return;
        ticks++;
        // The interval floor of 5 matches readInt's minimum and also guards against a modulo by
        // zero. With the default of 20, analysis runs on ticks 20, 40, 60, and so on. The tick
        // counter only advances while the analyzer is enabled and not faulted.
        if (ticks % Math.max(5, analysisIntervalTicks) != 0) return;
        try {
            analyze();
            String pressure = GuardianOptimizationRuntime.getPressure();
            // A transition is any change in the pressure name, ignoring case. Every transition
            // resets the stable count, whether pressure is rising or falling.
            if (!pressure.equalsIgnoreCase(lastPressure)) {
                pressureTransitions++;
                stableTicks = 0L;
                String old = lastPressure;
                lastPressure = pressure;
                // Reports fire only when pressure enters CRITICAL or EMERGENCY, not while it stays
                // there. A new report also needs reportCooldownTicks analyzer ticks since the last
                // one. For example, going from normal to critical with cause CHUNK_GENERATION
                // gives the name "auto-pressure-normal-to-critical-cause-chunk_generation".
                if (autoReportsEnable && ("CRITICAL".equalsIgnoreCase(pressure) || "EMERGENCY".equalsIgnoreCase(pressure))
                        && ticks - lastAutoReportTick >= reportCooldownTicks) {
                    GuardianOptimizationRuntime.writeManualReport(event.getServer(), "auto-pressure-" + old.toLowerCase(Locale.ROOT) + "-to-" + pressure.toLowerCase(Locale.ROOT) + "-cause-" + primaryCause.toLowerCase(Locale.ROOT));
                    lastAutoReportTick = ticks;
                }
            } else {
                // Counts ticks spent at an unchanged pressure by adding the whole interval at each
                // sample.
                stableTicks += analysisIntervalTicks;
            }
        } catch (Throwable t) {
            faulted = true;
            System.err.println("[Laop Optimizer] 0.5 cause analyzer disabled after runtime incompatibility: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void analyze() {
        // Health loses 1.6 points for each millisecond that the worse of average and p95 MSPT sits
        // above 20. For example, with average 30 and p95 45, the worse value is 45, which is 25
        // over 20. That costs 40 points, giving 60. CRITICAL then subtracts 10 more, giving 50.
        // The result is clamped to the range 0 to 100.
        int health = (int) Math.round(100.0 - Math.max(0.0, Math.max(GuardianOptimizationRuntime.getAverageMspt(), GuardianOptimizationRuntime.getP95Mspt()) - 20.0) * 1.6);
        if ("CRITICAL".equalsIgnoreCase(GuardianOptimizationRuntime.getPressure())) health -= 10;
        if ("EMERGENCY".equalsIgnoreCase(GuardianOptimizationRuntime.getPressure())) health -= 20;
        healthScore = Math.max(0, Math.min(100, health));

        // Causes are checked in a fixed priority order, and the first match wins. So a redstone
        // storm hides a chunk burst happening at the same time.
        if (GuardianWorldActivityMonitor.isRedstoneStorm() || GuardianWorldActivityMonitor.getLastNeighborUpdates() >= 5_000L) {
            primaryCause = "BLOCK_UPDATES";
        } else if (GuardianWorldActivityMonitor.isChunkBurst() || GuardianWorldActivityMonitor.getLastNewChunks() >= 12L || GuardianDiagnosticsRuntime.getPendingChunkTasks() >= 64L) {
            primaryCause = "CHUNK_GENERATION";
        } else if (GuardianWorldActivityMonitor.isEntityBurst() || GuardianWorldActivityMonitor.getLastEntityJoins() >= 100L || GuardianDiagnosticsRuntime.getMobCount() >= 1_200L) {
            primaryCause = "ENTITY_LOAD";
        } else if (GuardianCreateIntegration.isCreatePresent() && ("HIGH".equals(GuardianCreateIntegration.getPressure()) || "SEVERE".equals(GuardianCreateIntegration.getPressure()))) {
            primaryCause = "CREATE_DENSITY";
        } else if (GuardianBlockEntityMonitor.getTotalBlockEntities() >= 1_500L) {
            primaryCause = "BLOCK_ENTITY_DENSITY";
        } else {
            primaryCause = "GENERAL";
        }
    }

    private static synchronized void init() {
        if (initialized) return;
        // The flag is set before any file access, so a config failure is not retried. In that case
        // the fields keep their defaults, or whatever values were parsed before the error.
        initialized = true;
        Path path = Path.of("config", "laop_optimizer", "guardian_core.toml");
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                // CREATE_NEW writes defaults only when the file is absent. It never overwrites
                // user edits.
                Files.writeString(path, defaultConfig(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            String text = Files.readString(path, StandardCharsets.UTF_8);
            enable = readBool(text, "cause_analysis", "enable", true);
            analysisIntervalTicks = readInt(text, "cause_analysis", "analysisIntervalTicks", 20, 5, 1_200);
            autoReportsEnable = readBool(text, "automatic_reports", "enable", true);
            reportCooldownTicks = readInt(text, "automatic_reports", "cooldownTicks", 1200, 100, 72_000);
        } catch (Throwable t) {
            System.err.println("[Laop Optimizer] Laop Optimization core 0.5 config error: " + t);
        }
        System.out.println("[Laop Optimizer] Laop Optimization 0.5 cause analysis and coordinated safety runtime active.");
    }

    private static String defaultConfig() {
        return "# Laop Optimization - Laop Optimization Core 0.5\n" +
                "[cause_analysis]\n" +
                "# Enable cross-mod pressure cause analysis.\n" +
                "enable = true\n" +
                "# Analysis interval, in ticks.\n" +
                "analysisIntervalTicks = 20\n\n" +
                "[automatic_reports]\n" +
                "# Automatically create a diagnostic report when entering CRITICAL / EMERGENCY.\n" +
                "enable = true\n" +
                "# Minimum interval between automatic reports, in ticks.\n" +
                "cooldownTicks = 1200\n";
    }

    private static boolean readBool(String text, String section, String key, boolean fallback) {
        String v = find(text, section, key);
        // Boolean.parseBoolean gives false for any value other than "true" in any case. So a typo
        // disables the feature instead of falling back.
        return v == null ? fallback : Boolean.parseBoolean(v);
    }

    private static int readInt(String text, String section, String key, int fallback, int min, int max) {
        try {
            String v = find(text, section, key);
            if (v == null) return fallback;
            // Out-of-range numbers are clamped, not rejected. A cooldown of 50 becomes 100, for
            // example, while text that does not parse as a number yields the fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(v)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Does minimal line-based parsing of the TOML. It tracks the current [section] header, skips
     * lines starting with #, splits at the first '=' and strips double quotes from the value. It
     * returns the first matching key in the section, or null when the key is absent.
     */
    private static String find(String text, String section, String key) {
        String cur = "";
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                cur = line.substring(1, line.length() - 1);
            } else if (cur.equals(section) && !line.startsWith("#") && line.contains("=")) {
                String[] p = line.split("=", 2);
                if (p[0].trim().equals(key)) return p[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Getters that expose config-dependent state call init, so they are correct even before the
     * first tick. The counter getters only read the fields.
     */
    public static String getPrimaryCause() { init(); return primaryCause; }
    public static int getHealthScore() { init(); return healthScore; }
    public static long getPressureTransitions() { return pressureTransitions; }
    public static long getStableTicks() { return stableTicks; }
    public static boolean isFaulted() { return faulted; }
    public static boolean isEnabled() { init(); return enable; }
    public static boolean isAutoReportsEnabled() { init(); return autoReportsEnable; }
}
