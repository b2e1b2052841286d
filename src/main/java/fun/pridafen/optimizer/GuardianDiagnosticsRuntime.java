/*
 * Times each server dimension's tick by stamping System.nanoTime on the level pre-tick event and
 * measuring it on the post-tick event, keeping the last 120 durations per dimension and publishing
 * the dimension with the highest average. On the server post-tick event it samples chunk, pending
 * chunk task, entity, mob, player and dimension counts, but only once an interval measured on
 * GuardianOptimizationRuntime's tick counter has passed; the interval is stretched while that
 * runtime reports self-protection. Settings load on the first tick event from a small TOML-like
 * file, which is written with defaults if absent. A throwable during timing or sampling sets
 * faulted, which stops all further work.
 */
package fun.pridafen.optimizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Diagnostics Runtime.
 *
 * <p>Times each dimension's tick and, at a configurable interval, samples
 * chunk, entity, mob and player counts into a snapshot read through the
 * static getters.</p>
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianDiagnosticsRuntime {

    /**
     * Both onLevelPre and onServerPost check this flag, so whichever event fires first loads the
     * config; it is set even when loading fails, so loading is never retried.
     */
    private static boolean initialized;
    private static boolean enable = true;
    private static boolean dimensionTiming = true;
    private static boolean entityScan = true;
    private static boolean chunkStats = true;
    private static int samplingIntervalTicks = 100;
    private static int selfProtectionMultiplier = 4;
    /**
     * Nothing in this class resets it, so once a throwable is caught, timing and sampling stay off
     * for the rest of the run.
     */
    private static volatile boolean faulted;

    /**
     * Keyed by object identity; a start is put in pre and removed in post, so each level holds at
     * most one pending start.
     */
    private static final Map<ServerLevel, Long> LEVEL_START = new IdentityHashMap<>();
    /**
     * Keyed by the text form of the level's dimension key; each value is a rolling window of that
     * dimension's tick durations in milliseconds.
     */
    private static final Map<String, DimStats> DIMENSIONS = new HashMap<>();

    private static volatile long loadedChunks;
    private static volatile long pendingChunkTasks;
    private static volatile long entityCount;
    private static volatile long mobCount;
    private static volatile int playerCount;
    private static volatile int dimensionCount;
    private static volatile String hottestDimension = "n/a";
    private static volatile double hottestDimensionMspt;
    /**
     * Starts at 0, so the first sample runs once the total tick count reaches the interval, e.g.
     * tick 100 with the default setting.
     */
    private static volatile long lastSampleTick;

    private GuardianDiagnosticsRuntime() {
    }

    @SubscribeEvent
    public static void onLevelPre(LevelTickEvent.Pre event) {
        if (!initialized) initialize();
        if (!enable || faulted || !dimensionTiming) return;
        if (event.getLevel() instanceof ServerLevel level) LEVEL_START.put(level, System.nanoTime());
    }

    @SubscribeEvent
    public static void onLevelPost(LevelTickEvent.Post event) {
        if (!enable || faulted || !dimensionTiming) return;
        try {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            // The start is removed rather than read, so it is never reused; a post with no
            // matching start, such as one arriving after timing was switched on mid-tick, is
            // skipped.
            Long start = LEVEL_START.remove(level);
            if (start == null) return;
            // Nanoseconds to milliseconds, e.g. 25,000,000 ns gives 25.0 ms.
            double ms = (System.nanoTime() - start) / 1_000_000.0D;
            String key = String.valueOf(level.dimension());
            DIMENSIONS.computeIfAbsent(key, ignored -> new DimStats()).add(ms);
            // Rescans every dimension after each timed tick, so the published hottest value
            // follows the latest averages.
            updateHottestDimension();
        } catch (Throwable throwable) {
            faulted = true;
            System.err.println("[Laop Optimizer] Dimension diagnostics disabled after runtime incompatibility: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    @SubscribeEvent
    public static void onServerPost(ServerTickEvent.Post event) {
        if (!initialized) initialize();
        if (!enable || faulted) return;
        long tick = GuardianOptimizationRuntime.getTotalTicks();
        // Example: an interval of 100 with multiplier 4 under self-protection gives 400, so tick
        // 350 after a sample at 0 is skipped and tick 400 samples.
        int interval = samplingIntervalTicks * (GuardianOptimizationRuntime.isSelfProtecting() ? selfProtectionMultiplier : 1);
        if (tick - lastSampleTick < interval) return;
        lastSampleTick = tick;
        sample(event.getServer());
    }

    private static void sample(MinecraftServer server) {
        // Sampling time is reported as external overhead in the finally block, so it is recorded
        // even when the scan throws.
        long start = System.nanoTime();
        try {
            long chunks = 0;
            long pending = 0;
            long entities = 0;
            long mobs = 0;
            int dimensions = 0;
            for (ServerLevel level : server.getAllLevels()) {
                dimensions++;
                if (chunkStats) {
                    chunks += level.getChunkSource().getLoadedChunksCount();
                    pending += level.getChunkSource().getPendingTasksCount();
                }
                if (entityScan) {
                    // Walks every entity of every level, which is why this runs only on sampling
                    // ticks and can be switched off.
                    for (Entity entity : level.getAllEntities()) {
                        entities++;
                        if (entity instanceof Mob) mobs++;
                    }
                }
            }
            // Totals build up in locals and are published only after all levels are read, so
            // getters never see partial sums; if the scan throws, the previous values stay.
            loadedChunks = chunks;
            pendingChunkTasks = pending;
            entityCount = entities;
            mobCount = mobs;
            dimensionCount = dimensions;
            // A missing player list counts as zero players.
            playerCount = server.getPlayerList() == null ? 0 : server.getPlayerList().getPlayerCount();
        } catch (Throwable throwable) {
            faulted = true;
            System.err.println("[Laop Optimizer] Heavy diagnostics disabled after runtime incompatibility: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        } finally {
            GuardianOptimizationRuntime.recordExternalOverhead((System.nanoTime() - start) / 1_000_000.0D);
        }
    }

    private static void updateHottestDimension() {
        // Because a dimension must beat a strictly greater-than test starting from 0.0, an empty
        // map or all-zero averages leave "n/a" and 0.0; on ties the first entry in HashMap order
        // wins.
        String bestKey = "n/a";
        double best = 0.0D;
        for (Map.Entry<String, DimStats> entry : DIMENSIONS.entrySet()) {
            double avg = entry.getValue().average();
            if (avg > best) {
                best = avg;
                bestKey = entry.getKey();
            }
        }
        hottestDimension = bestKey;
        hottestDimensionMspt = best;
    }

    private static void initialize() {
        // A relative path, so it resolves against the server's working directory.
        Path path = Path.of("config", "laop_optimizer", "diagnostics_runtime.toml");
        try {
            Files.createDirectories(path.getParent());
            // Defaults are written only when the file is missing; an existing file is never
            // overwritten.
            if (Files.notExists(path)) Files.writeString(path, defaultConfig(), StandardCharsets.UTF_8);
            enable = readBoolean(path, "diagnostics", "enable", true);
            dimensionTiming = readBoolean(path, "dimension_timing", "enable", true);
            entityScan = readBoolean(path, "entity_scan", "enable", true);
            chunkStats = readBoolean(path, "chunk_stats", "enable", true);
            // Values are clamped to a range, e.g. 5 becomes 20 and 50000 becomes 12000.
            samplingIntervalTicks = readInt(path, "diagnostics", "samplingIntervalTicks", 100, 20, 12000);
            selfProtectionMultiplier = readInt(path, "diagnostics", "selfProtectionMultiplier", 4, 2, 20);
        } catch (IOException exception) {
            System.err.println("[Laop Optimizer] Could not initialize diagnostics config: " + exception.getMessage());
        }
        initialized = true;
        System.out.println("[Laop Optimizer] Runtime diagnostics armed (dimension/chunk/entity sampling).");
    }

    private static String defaultConfig() {
        return """
                # Laop Optimization - Runtime Diagnostics
                [diagnostics]
                enable = true
                samplingIntervalTicks = 100
                selfProtectionMultiplier = 4

                [dimension_timing]
                enable = true

                [chunk_stats]
                enable = true

                [entity_scan]
                # Scan only on sampling ticks, not every tick.
                enable = true
                """;
    }

    /**
     * Reads the whole file on each call, tracks the current [section] header, and returns the
     * first matching key's value trimmed and with double quotes removed. It returns null when the
     * key is absent or the file cannot be read. Text after the value, such as a trailing comment,
     * stays part of it.
     */
    private static String find(Path path, String targetSection, String key) {
        String section = "";
        try {
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                if (!section.equals(targetSection)) continue;
                int equals = line.indexOf('=');
                // Skips lines without '=' and lines whose key would be empty.
                if (equals <= 0) continue;
                if (line.substring(0, equals).trim().equals(key)) return line.substring(equals + 1).trim().replace("\"", "");
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static boolean readBoolean(Path path, String section, String key, boolean fallback) {
        String value = find(path, section, key);
        // Boolean.parseBoolean is true only for "true" in any letter case; any other present value
        // gives false, not the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static int readInt(Path path, String section, String key, int fallback, int min, int max) {
        String value = find(path, section, key);
        if (value == null) return fallback;
        try {
            // A number outside the range is clamped, but text that does not parse as an int
            // returns the fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A fixed 120-slot ring buffer of tick durations; cursor is the next slot to write and count
     * is how many slots hold data.
     */
    private static final class DimStats {
        private final double[] values = new double[120];
        private int cursor;
        private int count;

        void add(double value) {
            values[cursor] = value;
            // Wraps to 0 after slot 119, so the 121st value overwrites the oldest one.
            cursor = (cursor + 1) % values.length;
            count = Math.min(values.length, count + 1);
        }

        double average() {
            if (count == 0) return 0.0D;
            double total = 0.0D;
            // Summing slots 0 to count-1 covers exactly the filled slots: before wrapping they are
            // the first count slots, and after wrapping count is 120.
            for (int i = 0; i < count; i++) total += values[i];
            return total / count;
        }

        double p95() {
            if (count == 0) return 0.0D;
            double[] copy = Arrays.copyOf(values, count);
            Arrays.sort(copy);
            // Nearest-rank index, e.g. 120 values give ceil(114)-1 = 113, and a single value gives
            // index 0.
            int index = Math.max(0, Math.min(copy.length - 1, (int) Math.ceil(copy.length * 0.95D) - 1));
            return copy[index];
        }
    }

    /**
     * Getters return the last published sample, or zero and "n/a" before the first one.
     */
    public static long getLoadedChunks() { return loadedChunks; }
    public static long getPendingChunkTasks() { return pendingChunkTasks; }
    public static long getEntityCount() { return entityCount; }
    public static long getMobCount() { return mobCount; }
    public static int getPlayerCount() { return playerCount; }
    public static int getDimensionCount() { return dimensionCount; }
    public static String getHottestDimension() { return hottestDimension; }
    public static double getHottestDimensionMspt() { return hottestDimensionMspt; }
    public static boolean isFaulted() { return faulted; }
}
