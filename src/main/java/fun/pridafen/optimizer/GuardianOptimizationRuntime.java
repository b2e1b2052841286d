/*
 * Times each server tick between its pre and post events, keeps the last 200 durations in a ring
 * buffer, and every 20 ticks turns them into average, 95th and 99th percentile and maximum
 * milliseconds per tick. Those figures pick a pressure level, and the level sets how far the
 * simulation distance is cut below the baseline captured on the first tick. A smoothed estimate of
 * the handlers' own cost drives a separate self-protection flag. Configuration is read once, on
 * the first pre-tick event, from simple TOML files. Slow ticks and manual requests produce JSON
 * reports written on a background thread, and all state is static and exposed through the getters
 * at the end.
 */
package fun.pridafen.optimizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Pressure controller.
 *
 * <p>The runtime keeps rolling tick metrics, scales the simulation distance down as tick time rises,
 * backs off heavy diagnostics when its own overhead grows too large and writes spike reports.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianOptimizationRuntime {
    public static final String VERSION = "1.0";

    /**
     * WINDOW is both the ring buffer length and the minimum gap, in recorded ticks, between two
     * automatic spike reports.
     */
    private static final int WINDOW = 200;
    /**
     * Durations are in milliseconds. cursor is the next slot to overwrite and samples counts
     * filled slots up to WINDOW. Because cursor starts at 0, the first samples slots are always
     * the filled ones, which recalculate relies on.
     */
    private static final double[] TICKS = new double[WINDOW];
    private static int cursor;
    private static int samples;
    /**
     * Stays 0 until the first pre event, and the post handler uses that 0 to skip timing.
     */
    private static long tickStartNs;
    private static long totalTicks;

    /**
     * These values are recomputed only once every 20 ticks by recalculate, except overheadMs,
     * which changes on every handler call and every recordExternalOverhead call. They are volatile
     * so the report writer thread and getter callers see current values.
     */
    private static volatile double averageMspt;
    private static volatile double p95Mspt;
    private static volatile double p99Mspt;
    private static volatile double maxMspt;
    private static volatile double overheadMs;
    /**
     * Starting at NORMAL lets the recovery path in applyPressureController begin counting before
     * any transition has happened.
     */
    private static volatile String pressure = "NORMAL";
    private static volatile boolean selfProtecting;

    /**
     * Defaults that loadConfig overwrites; if config setup throws before reading, these values
     * stay in force.
     */
    private static boolean enabled = true;
    private static boolean controllerEnabled = true;
    private static boolean dynamicSimulationEnabled = true;
    private static boolean spikeGuardEnabled = true;
    private static boolean selfProtectionEnabled = true;
    private static boolean preferExistingOptimizer = true;

    private static double preventiveMspt = 45.0;
    private static double protectionMspt = 50.0;
    private static double criticalMspt = 55.0;
    private static double emergencyMspt = 62.0;
    private static double recoveryMspt = 42.0;
    private static double spikeThresholdMspt = 100.0;
    private static double maxGuardianOverheadMs = 1.50;
    private static double selfProtectionRecoveryMs = 0.75;
    private static int minimumSimulationDistance = 4;
    private static int preventionReduction = 1;
    private static int protectionReduction = 2;
    private static int criticalReduction = 3;
    private static int emergencyReduction = 4;
    private static int recoveryDelayTicks = 400;
    private static int adjustmentCooldownTicks = 100;
    private static int selfProtectionTripWindows = 3;
    private static int selfProtectionRecoveryWindows = 5;

    /**
     * The value -1 means no baseline has been captured yet.
     */
    private static int baselineSimulationDistance = -1;
    private static int lastAppliedSimulationDistance = -1;
    /**
     * Starts far below zero so the first cooldown check passes, and divided by 4 so that
     * totalTicks minus it cannot overflow.
     */
    private static long lastAdjustmentTick = Long.MIN_VALUE / 4;
    /**
     * The value -1 means time spent in NORMAL is not being counted.
     */
    private static long normalSinceTick = -1;
    /**
     * Starts far enough back that the first qualifying spike is reported at once.
     */
    private static long lastSpikeReportTick = -10_000;
    private static boolean simulationDelegated;
    private static boolean initialized;
    /**
     * Streaks of 20-tick windows with overhead above the trip level or below the recovery level.
     */
    private static int overheadHighWindows;
    private static int overheadLowWindows;

    /**
     * A single daemon thread at the lowest priority keeps file I/O off the tick thread, writes
     * reports in submission order, and does not hold the JVM open at shutdown.
     */
    private static final ExecutorService REPORT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "laop-report-writer");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private GuardianOptimizationRuntime() {
    }

    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre event) {
        // The start time is taken before initialization, so first-tick config loading counts
        // toward both that tick's duration and this handler's overhead sample.
        long now = System.nanoTime();
        tickStartNs = now;
        if (!initialized) initialize(event.getServer());
        updateOverhead(now);
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        long end = System.nanoTime();
        // A post event with no prior pre event has no start time to measure against, so only the
        // overhead sample is taken.
        if (tickStartNs == 0L) {
            updateOverhead(end);
            return;
        }

        // Nanoseconds to milliseconds; for example, 52,300,000 ns becomes 52.3 ms.
        double duration = (end - tickStartNs) / 1_000_000.0;
        TICKS[cursor] = duration;
        cursor = (cursor + 1) % WINDOW;
        samples = Math.min(WINDOW, samples + 1);
        totalTicks++;

        // Reports are at least WINDOW ticks apart. With a spike reported at tick 1000, a spike at
        // 1150 is skipped and one at 1200 is reported.
        if (spikeGuardEnabled && duration >= spikeThresholdMspt && totalTicks - lastSpikeReportTick >= WINDOW) {
            lastSpikeReportTick = totalTicks;
            writeSpikeReportAsync(event.getServer(), duration, "tick_spike");
        }

        // Runs every 20 recorded ticks. The order matters: recalculate sets pressure and
        // normalSinceTick, which the next two calls read.
        if (totalTicks % 20 == 0) {
            recalculate();
            updateSelfProtection();
            applyPressureController(event.getServer());
        }
        // Measured from the end timestamp, so the sample covers this handler's own bookkeeping,
        // including the 20-tick work.
        updateOverhead(end);
    }

    private static void initialize(MinecraftServer server) {
        loadConfig();
        // Decided once; when true, the controller never changes the simulation distance.
        simulationDelegated = preferExistingOptimizer && (isLoaded("servercore") || isAptLoaded());
        PlayerList players = server.getPlayerList();
        // If the player list is not available yet, the baseline stays -1 and
        // applyPressureController captures it later.
        if (players != null) {
            // The baseline never drops below 2, even if the server reports less.
            baselineSimulationDistance = Math.max(2, players.getSimulationDistance());
            lastAppliedSimulationDistance = baselineSimulationDistance;
        }
        initialized = true;
        System.out.println("[Laop Optimizer] Optimization Runtime " + VERSION + " active.");
        if (simulationDelegated) {
            System.out.println("[Laop Optimizer] Dynamic Simulation Distance delegated to ServerCore/APT.");
        } else {
            System.out.println("[Laop Optimizer] Dynamic Simulation Distance armed; baseline=" + baselineSimulationDistance + ".");
        }
    }

    private static void recalculate() {
        // With no samples, the metrics keep their previous values, which are 0 before the first
        // tick.
        if (samples <= 0) return;
        double total = 0;
        double max = 0;
        // Sorting works on a copy, so TICKS keeps its slot order for the ring buffer.
        double[] sorted = new double[samples];
        for (int i = 0; i < samples; i++) {
            double value = TICKS[i];
            sorted[i] = value;
            total += value;
            max = Math.max(max, value);
        }
        Arrays.sort(sorted);
        averageMspt = total / samples;
        p95Mspt = percentile(sorted, 0.95);
        p99Mspt = percentile(sorted, 0.99);
        maxMspt = max;

        String previous = pressure;
        // Levels are checked from highest down, and a level applies if either p95 or the average
        // reaches it. With the defaults, an average of 48 and a p95 of 57 give CRITICAL.
        if (!enabled || !controllerEnabled) {
            pressure = "DISABLED";
        } else if (p95Mspt >= emergencyMspt || averageMspt >= emergencyMspt) {
            pressure = "EMERGENCY";
        } else if (p95Mspt >= criticalMspt || averageMspt >= criticalMspt) {
            pressure = "CRITICAL";
        } else if (p95Mspt >= protectionMspt || averageMspt >= protectionMspt) {
            pressure = "PROTECTION";
        } else if (p95Mspt >= preventiveMspt || averageMspt >= preventiveMspt) {
            pressure = "PREVENTION";
        } else if (averageMspt <= recoveryMspt && p95Mspt < preventiveMspt) {
            pressure = "NORMAL";
        }

        // normalSinceTick changes only on a transition; applyPressureController measures the
        // recovery delay from it.
        if (!previous.equals(pressure)) {
            System.out.println("[Laop Optimizer] Pressure " + previous + " -> " + pressure
                + " (avg=" + fmt(averageMspt) + "ms, p95=" + fmt(p95Mspt) + "ms, p99=" + fmt(p99Mspt) + "ms)");
            if ("NORMAL".equals(pressure)) normalSinceTick = totalTicks;
            else normalSinceTick = -1;
        }
    }

    /**
     * Called once per 20-tick window, so the window counts below are in units of 20 ticks.
     */
    private static void updateSelfProtection() {
        if (!selfProtectionEnabled) {
            selfProtecting = false;
            overheadLowWindows = 0;
            overheadHighWindows = 0;
            return;
        }

        // There are three bands. A high window grows the high streak, a low window grows the low
        // streak, and a middle window decays the high streak by one and breaks the low streak.
        // With the defaults of 1.5 and 0.75, an overhead of 1.0 is in the middle.
        if (overheadMs >= maxGuardianOverheadMs) {
            overheadHighWindows++;
            overheadLowWindows = 0;
        } else if (overheadMs <= selfProtectionRecoveryMs) {
            overheadLowWindows++;
            overheadHighWindows = 0;
        } else {
            overheadHighWindows = Math.max(0, overheadHighWindows - 1);
            overheadLowWindows = 0;
        }

        // With the defaults, protection trips after 3 high windows (60 ticks) and clears after 5
        // consecutive low windows (100 ticks).
        if (!selfProtecting && overheadHighWindows >= selfProtectionTripWindows) {
            selfProtecting = true;
            overheadLowWindows = 0;
            System.err.println("[Laop Optimizer] Self-protection enabled: Laop Optimization overhead=" + fmt(overheadMs) + "ms/tick. Heavy diagnostics will back off.");
        } else if (selfProtecting && overheadLowWindows >= selfProtectionRecoveryWindows) {
            selfProtecting = false;
            overheadHighWindows = 0;
            System.out.println("[Laop Optimizer] Self-protection cleared: Laop Optimization overhead=" + fmt(overheadMs) + "ms/tick.");
        }
    }

    /**
     * Nearest-rank percentile: the index is ceil(n * fraction) - 1, clamped into the array. For 10
     * samples at 0.95, this is ceil(9.5) - 1 = 9, the largest value.
     */
    private static double percentile(double[] sorted, double fraction) {
        if (sorted.length == 0) return 0;
        int index = (int) Math.ceil(sorted.length * fraction) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    private static void applyPressureController(MinecraftServer server) {
        // When any switch is off or the work is delegated, the distance is left as it is and is
        // not restored to the baseline.
        if (!enabled || !controllerEnabled || !dynamicSimulationEnabled || simulationDelegated) return;
        PlayerList players = server.getPlayerList();
        if (players == null) return;
        int current = players.getSimulationDistance();
        // Late capture for the case where the player list was missing during initialize.
        if (baselineSimulationDistance < 0) {
            baselineSimulationDistance = Math.max(2, current);
            lastAppliedSimulationDistance = baselineSimulationDistance;
        }

        int target;
        // The cut is taken from the baseline, not the current distance, so repeated windows at the
        // same level do not keep cutting. With a baseline of 10, CRITICAL gives 7 and EMERGENCY
        // gives 6; with a baseline of 6, EMERGENCY is held at the minimum of 4.
        int reduction = switch (pressure) {
            case "PREVENTION" -> preventionReduction;
            case "PROTECTION" -> protectionReduction;
            case "CRITICAL" -> criticalReduction;
            case "EMERGENCY" -> emergencyReduction;
            default -> 0;
        };

        if ("NORMAL".equals(pressure)) {
            // Recovery raises the distance one step per adjustment, and only after
            // recoveryDelayTicks in NORMAL. With the defaults, a baseline of 10 and a current
            // value of 6 reach 7 at +400 ticks, then one more step every 100 ticks of cooldown. A
            // distance above the baseline is brought straight down to it.
            if (normalSinceTick < 0) normalSinceTick = totalTicks;
            if (totalTicks - normalSinceTick < recoveryDelayTicks) return;
            target = Math.min(baselineSimulationDistance, current + 1);
        } else if ("DISABLED".equals(pressure)) {
            return;
        } else {
            target = Math.max(minimumSimulationDistance, baselineSimulationDistance - reduction);
        }

        // lastAdjustmentTick moves only when the distance actually changes, so windows with no
        // change do not restart the cooldown. The cooldown applies to both raising and lowering.
        if (target == current) return;
        if (totalTicks - lastAdjustmentTick < adjustmentCooldownTicks) return;

        players.setSimulationDistance(target);
        lastAppliedSimulationDistance = target;
        lastAdjustmentTick = totalTicks;
        System.out.println("[Laop Optimizer] Simulation Distance " + current + " -> " + target + " (" + pressure + ")");
    }

    /**
     * Manual reports put the window maximum in the tickMSPT field; a null reason becomes "manual".
     */
    public static void writeManualReport(MinecraftServer server, String reason) {
        writeSpikeReportAsync(server, maxMspt, reason == null ? "manual" : reason);
    }

    private static void writeSpikeReportAsync(MinecraftServer server, double duration, String reason) {
        // Metrics are snapshotted on the calling thread. selfProtecting, simulationDelegated and
        // the entity and chunk optimizer states are read later, when the worker runs the task.
        double avg = averageMspt;
        double p95 = p95Mspt;
        double p99 = p99Mspt;
        double max = maxMspt;
        double overhead = overheadMs;
        String currentPressure = pressure;
        int simulationDistance;
        // If reading the player list throws, the whole report is dropped; a null list is recorded
        // as -1.
        try {
            PlayerList players = server.getPlayerList();
            simulationDistance = players == null ? -1 : players.getSimulationDistance();
        } catch (Throwable ignored) {
            return;
        }
        long chunks = GuardianDiagnosticsRuntime.getLoadedChunks();
        long tasks = GuardianDiagnosticsRuntime.getPendingChunkTasks();
        long entities = GuardianDiagnosticsRuntime.getEntityCount();
        long mobs = GuardianDiagnosticsRuntime.getMobCount();
        String hottestDim = GuardianDiagnosticsRuntime.getHottestDimension();
        double hottestMspt = GuardianDiagnosticsRuntime.getHottestDimensionMspt();
        long chunkLoadsLastTick = GuardianWorldActivityMonitor.getLastChunkLoads();
        long newChunksLastTick = GuardianWorldActivityMonitor.getLastNewChunks();
        long ticketUpdatesLastTick = GuardianWorldActivityMonitor.getLastTicketUpdates();
        long neighborUpdatesLastTick = GuardianWorldActivityMonitor.getLastNeighborUpdates();
        long entityJoinsLastTick = GuardianWorldActivityMonitor.getLastEntityJoins();

        REPORT_EXECUTOR.execute(() -> {
            try {
                // The relative path resolves against the process working directory.
                Path dir = Path.of("laop-reports");
                Files.createDirectories(dir);
                // The JSON is built by hand. Strings go through escape, and numbers go through
                // fmtRaw, whose Locale.ROOT keeps a dot as the decimal separator.
                String json = "{\n"
                    + "  \"time\": \"" + Instant.now() + "\",\n"
                    + "  \"reason\": \"" + escape(reason) + "\",\n"
                    + "  \"tickMSPT\": " + fmtRaw(duration) + ",\n"
                    + "  \"averageMSPT\": " + fmtRaw(avg) + ",\n"
                    + "  \"p95MSPT\": " + fmtRaw(p95) + ",\n"
                    + "  \"p99MSPT\": " + fmtRaw(p99) + ",\n"
                    + "  \"windowMaxMSPT\": " + fmtRaw(max) + ",\n"
                    + "  \"optimizerOverheadMS\": " + fmtRaw(overhead) + ",\n"
                    + "  \"optimizerSelfProtecting\": " + selfProtecting + ",\n"
                    + "  \"pressure\": \"" + currentPressure + "\",\n"
                    + "  \"simulationDistance\": " + simulationDistance + ",\n"
                    + "  \"simulationDelegated\": " + simulationDelegated + ",\n"
                    + "  \"loadedChunks\": " + chunks + ",\n"
                    + "  \"pendingChunkTasks\": " + tasks + ",\n"
                    + "  \"entities\": " + entities + ",\n"
                    + "  \"mobs\": " + mobs + ",\n"
                    + "  \"hottestDimension\": \"" + escape(hottestDim) + "\",\n"
                    + "  \"hottestDimensionMSPT\": " + fmtRaw(hottestMspt) + ",\n"
                    + "  \"chunkLoadsLastTick\": " + chunkLoadsLastTick + ",\n"
                    + "  \"newChunksLastTick\": " + newChunksLastTick + ",\n"
                    + "  \"chunkTicketUpdatesLastTick\": " + ticketUpdatesLastTick + ",\n"
                    + "  \"neighborUpdatesLastTick\": " + neighborUpdatesLastTick + ",\n"
                    + "  \"entityJoinsLastTick\": " + entityJoinsLastTick + ",\n"
                    + "  \"entityPressureDelegated\": " + GuardianEntityOptimizer.isDelegated() + ",\n"
                    + "  \"entityPressureFaulted\": " + GuardianEntityOptimizer.isRuntimeFaulted() + ",\n"
                    + "  \"entityTicksSeenLastTick\": " + GuardianEntityOptimizer.getLastTickSeen() + ",\n"
                    + "  \"entityTicksCanceledLastTick\": " + GuardianEntityOptimizer.getLastTickCanceled() + ",\n"
                    + "  \"chunkViewControllerDelegated\": " + GuardianChunkOptimizer.isDelegated() + ",\n"
                    + "  \"chunkViewControllerFaulted\": " + GuardianChunkOptimizer.isFaulted() + "\n"
                    + "}\n";
                // Each file is named by wall-clock milliseconds.
                Path file = dir.resolve("optimizer-report-" + System.currentTimeMillis() + ".json");
                Files.writeString(file, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            } catch (IOException ignored) {
                // Best-effort report; write failures are ignored.
            }
        });
    }

    /**
     * start is taken when the handler begins, so the time from it to now is the handler's own
     * cost.
     */
    private static void updateOverhead(long start) {
        long end = System.nanoTime();
        recordExternalOverhead((end - start) / 1_000_000.0);
    }

    /** Records external work into the self-protection overhead average. */
    public static void recordExternalOverhead(double milliseconds) {
        // Negative, NaN and infinite inputs are ignored. Otherwise the value enters an exponential
        // average with weight 0.03, and the first sample seeds it while the average is 0. For
        // example, an average of 1.0 and a sample of 2.0 give 1.03.
        if (milliseconds < 0 || Double.isNaN(milliseconds) || Double.isInfinite(milliseconds)) return;
        overheadMs = overheadMs == 0 ? milliseconds : overheadMs * 0.97 + milliseconds * 0.03;
    }

    private static void loadConfig() {
        // Only the runtime file gets defaults written when missing. general.toml and
        // compatibility.toml are read but never created, and a missing file yields the fallbacks.
        Path dir = Path.of("config", "laop_optimizer");
        Path file = dir.resolve("runtime_optimization.toml");
        // An IOException here can only come from creating the directory or writing defaults,
        // because findValue handles its own read errors. In that case no keys are read and every
        // field keeps its current value.
        try {
            Files.createDirectories(dir);
            if (Files.notExists(file)) Files.writeString(file, defaultConfig(), StandardCharsets.UTF_8);
            Path generalFile = dir.resolve("general.toml");
            Path compatibilityFile = dir.resolve("compatibility.toml");
            enabled = readBooleanAny(generalFile, null, "enable", true);
            preferExistingOptimizer = readBooleanAny(compatibilityFile, null, "preferExistingOptimizer", true);
            controllerEnabled = readBooleanAny(file, "pressure_controller", "enable", true);
            // The sectioned key is tried first, and the top-level legacy key is the fallback. With
            // a null section, the key matches in any section.
            dynamicSimulationEnabled = readBooleanAny(file, "dynamic_simulation", "enable", readBooleanAny(file, null, "dynamicSimulationEnable", true));
            spikeGuardEnabled = readBooleanAny(file, "spike_guard", "enable", readBooleanAny(file, null, "spikeGuardEnable", true));
            selfProtectionEnabled = readBooleanAny(file, "self_protection", "enable", true);

            preventiveMspt = readDoubleAny(file, "pressure_controller", "preventiveMSPT", 45.0, 20.0, 200.0);
            // Each threshold's lower bound is the previous threshold, so values present in the
            // file stay ordered. For example, protectionMSPT = 40 with a preventive value of 45
            // becomes 45.
            protectionMspt = readDoubleAny(file, "pressure_controller", "protectionMSPT", 50.0, preventiveMspt, 250.0);
            criticalMspt = readDoubleAny(file, "pressure_controller", "criticalMSPT", 55.0, protectionMspt, 300.0);
            emergencyMspt = readDoubleAny(file, "pressure_controller", "emergencyMSPT", 62.0, criticalMspt, 500.0);
            // Recovery is capped at the preventive threshold, so the NORMAL band sits below
            // PREVENTION.
            recoveryMspt = readDoubleAny(file, "pressure_controller", "recoveryMSPT", 42.0, 10.0, preventiveMspt);
            spikeThresholdMspt = readDoubleAny(file, "spike_guard", "thresholdMSPT", readDoubleAny(file, null, "spikeThresholdMSPT", 100.0, 50.0, 5000.0), 50.0, 5000.0);

            minimumSimulationDistance = readIntAny(file, "dynamic_simulation", "minimumDistance", readIntAny(file, null, "minimumSimulationDistance", 4, 2, 32), 2, 32);
            preventionReduction = readIntAny(file, "dynamic_simulation", "preventionReduction", 1, 0, 16);
            protectionReduction = readIntAny(file, "dynamic_simulation", "protectionReduction", 2, 0, 16);
            criticalReduction = readIntAny(file, "dynamic_simulation", "criticalReduction", 3, 0, 16);
            emergencyReduction = readIntAny(file, "dynamic_simulation", "emergencyReduction", 4, 0, 16);
            recoveryDelayTicks = readIntAny(file, "dynamic_simulation", "recoveryDelayTicks", 400, 20, 12000);
            adjustmentCooldownTicks = readIntAny(file, "dynamic_simulation", "adjustmentCooldownTicks", 100, 20, 12000);
            maxGuardianOverheadMs = readDoubleAny(file, "self_protection", "maxOverheadMS", 1.50, 0.10, 20.0);
            // The recovery overhead is capped at the trip overhead, so the low and high bands
            // cannot overlap.
            selfProtectionRecoveryMs = readDoubleAny(file, "self_protection", "recoveryOverheadMS", 0.75, 0.05, maxGuardianOverheadMs);
            selfProtectionTripWindows = readIntAny(file, "self_protection", "tripWindows", 3, 1, 60);
            selfProtectionRecoveryWindows = readIntAny(file, "self_protection", "recoveryWindows", 5, 1, 120);
        } catch (IOException e) {
            System.err.println("[Laop Optimizer] Could not initialize runtime config: " + e.getMessage());
        }
    }

    /**
     * Keys and sections match those read in loadConfig; the text block's common indentation is
     * stripped.
     */
    private static String defaultConfig() {
        return """
            # Laop Optimization - Runtime Optimization
            [pressure_controller]
            enable = true
            preventiveMSPT = 45.0
            protectionMSPT = 50.0
            criticalMSPT = 55.0
            emergencyMSPT = 62.0
            recoveryMSPT = 42.0

            [dynamic_simulation]
            # Automatically delegate when ServerCore / APT is detected.
            enable = true
            minimumDistance = 4
            preventionReduction = 1
            protectionReduction = 2
            criticalReduction = 3
            emergencyReduction = 4
            recoveryDelayTicks = 400
            adjustmentCooldownTicks = 100

            [spike_guard]
            enable = true
            thresholdMSPT = 100.0

            [self_protection]
            # Automatically reduce heavy diagnostic sampling when Laop Optimization itself becomes too expensive.
            enable = true
            maxOverheadMS = 1.50
            recoveryOverheadMS = 0.75
            tripWindows = 3
            recoveryWindows = 5
            """;
    }

    /**
     * Any one of three mod ids counts as APT being present.
     */
    private static boolean isAptLoaded() {
        return isLoaded("adaptive_performance_tweaks") || isLoaded("adaptiveperformancetweaks") || isLoaded("aptweaks");
    }

    /**
     * Any throwable, including ModList not being ready, is treated as the mod not being loaded.
     */
    private static boolean isLoaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * A minimal line scanner that skips blank and # lines and tracks the current [section]. The
     * first matching key wins, an inline # and all double quotes are stripped, and a null section
     * disables the section filter. For example, thresholdMSPT = "120" # x yields 120.
     */
    private static String findValue(Path file, String section, String key) {
        if (Files.notExists(file)) return null;
        String current = "";
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    current = trimmed.substring(1, trimmed.length() - 1).trim();
                    continue;
                }
                if (section != null && !section.equals(current)) continue;
                int equals = trimmed.indexOf('=');
                // Skips lines with no '=' and lines that start with '='.
                if (equals <= 0) continue;
                String found = trimmed.substring(0, equals).trim();
                if (!found.equals(key)) continue;
                String value = trimmed.substring(equals + 1).trim();
                int comment = value.indexOf('#');
                if (comment >= 0) value = value.substring(0, comment).trim();
                return value.replace("\"", "").trim();
            }
        } catch (IOException ignored) {
            return null;
        }
        return null;
    }

    private static boolean readBooleanAny(Path file, String section, String key, boolean fallback) {
        String value = findValue(file, section, key);
        // Boolean.parseBoolean turns any text other than a case-insensitive "true" into false, not
        // into the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * Only parsed values are clamped, so a missing key returns the fallback as given and
     * unparseable text also returns the fallback. For example, a preventive value of 900 becomes
     * 200.
     */
    private static double readDoubleAny(Path file, String section, String key, double fallback, double min, double max) {
        String value = findValue(file, section, key);
        if (value == null) return fallback;
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(value)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Decimal text such as "4.5" fails Integer.parseInt and yields the fallback; a minimumDistance
     * of 1 is raised to 2.
     */
    private static int readIntAny(Path file, String section, String key, int fallback, int min, int max) {
        String value = findValue(file, section, key);
        if (value == null) return fallback;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Two decimals for log lines; fmtRaw uses four for the report values.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String fmtRaw(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Only backslashes and double quotes are escaped; null becomes an empty string.
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Counts post events that had a recorded pre start time.
     */
    public static long getTotalTicks() {
        return totalTicks;
    }

    public static double getAverageMspt() {
        return averageMspt;
    }

    public static double getP95Mspt() {
        return p95Mspt;
    }

    public static double getP99Mspt() {
        return p99Mspt;
    }

    public static double getMaxMspt() {
        return maxMspt;
    }

    public static double getOverheadMs() {
        return overheadMs;
    }

    public static String getPressure() {
        return pressure;
    }

    public static boolean isSelfProtecting() {
        return selfProtecting;
    }

    public static boolean isSimulationDelegated() {
        return simulationDelegated;
    }

    /**
     * Returns -1 until a baseline has been captured.
     */
    public static int getBaselineSimulationDistance() {
        return baselineSimulationDistance;
    }

    /**
     * Equals the baseline once it is captured, then the last value this controller set; changes
     * made elsewhere are not tracked.
     */
    public static int getLastAppliedSimulationDistance() {
        return lastAppliedSimulationDistance;
    }
}
