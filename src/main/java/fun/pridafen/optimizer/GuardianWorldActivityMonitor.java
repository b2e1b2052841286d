/*
 * Counts world activity on the server during each tick: chunk loads, unloads and new chunks,
 * ticket level updates, neighbour notifications, and entity joins and leaves. At the end of each
 * server tick, onTickPost copies the counters into volatile "last" fields. It then sets the burst
 * flags by comparing the counts with configured thresholds. When a flag is up, it logs a line and
 * asks the runtime to write a report, no more than once every 200 ticks, and then zeroes the
 * counters. The thresholds come from a TOML file that init creates with defaults if the file is
 * absent. The monitor only observes and never cancels an event.
 */
package fun.pridafen.optimizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkTicketLevelUpdatedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianWorldActivityMonitor {
    /**
     * Set only at the end of init, even when the config could not be read, so an IO error is not
     * retried.
     */
    private static boolean initialized;
    private static boolean enable = true;
    /**
     * These defaults match defaultConfig and are replaced by clamped values from the file.
     */
    private static int neighborStormThreshold = 5000;
    private static int chunkBurstThreshold = 64;
    private static int newChunkBurstThreshold = 16;
    private static int entityJoinBurstThreshold = 200;

    /**
     * Starts far back so that an early burst is reported at once. At tick 0, 0 - (-10000) = 10000,
     * which is at least 200.
     */
    private static long lastWarningTick = -10_000L;
    /**
     * Counts for the current tick. The handlers increment them, and onTickPost publishes and then
     * zeroes them.
     */
    private static long chunkLoads;
    private static long chunkUnloads;
    private static long newChunks;
    private static long ticketUpdates;
    private static long neighborUpdates;
    private static long entityJoins;
    private static long entityLeaves;

    /**
     * Volatile copies from the last finished tick, so that other threads can read them through the
     * getters.
     */
    private static volatile long lastChunkLoads;
    private static volatile long lastChunkUnloads;
    private static volatile long lastNewChunks;
    private static volatile long lastTicketUpdates;
    private static volatile long lastNeighborUpdates;
    private static volatile long lastEntityJoins;
    private static volatile long lastEntityLeaves;
    private static volatile boolean redstoneStorm;
    private static volatile boolean chunkBurst;
    private static volatile boolean entityBurst;

    private GuardianWorldActivityMonitor() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        init();
        // With the monitor disabled, nothing is counted, and onTickPost returns before publishing
        // or zeroing anything. A single-player client's own chunks and entities are not counted.
        if (!enable || event.getLevel().isClientSide()) return;
        chunkLoads++;
        if (event.isNewChunk()) newChunks++;
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        init();
        if (!enable || event.getLevel().isClientSide()) return;
        chunkUnloads++;
    }

    @SubscribeEvent
    public static void onTicket(ChunkTicketLevelUpdatedEvent event) {
        // Unlike the chunk and entity handlers, the ticket and neighbour handlers do not check
        // whether the level is client-side.
        init();
        if (!enable) return;
        ticketUpdates++;
    }

    @SubscribeEvent
    public static void onNeighbor(BlockEvent.NeighborNotifyEvent event) {
        init();
        if (!enable) return;
        neighborUpdates++;
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        init();
        if (!enable || event.getLevel().isClientSide()) return;
        entityJoins++;
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        init();
        if (!enable || event.getLevel().isClientSide()) return;
        entityLeaves++;
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        // The clock starts before init, so the first tick's measured overhead includes loading the
        // config.
        long start = System.nanoTime();
        init();
        if (!enable) return;

        // The counts are copied out before the reset below; otherwise readers would only ever see
        // zeros.
        lastChunkLoads = chunkLoads;
        lastChunkUnloads = chunkUnloads;
        lastNewChunks = newChunks;
        lastTicketUpdates = ticketUpdates;
        lastNeighborUpdates = neighborUpdates;
        lastEntityJoins = entityJoins;
        lastEntityLeaves = entityLeaves;
        // The comparisons include equality. With the default of 5000, exactly 5000 neighbour
        // notifications in one tick marks a storm.
        redstoneStorm = neighborUpdates >= neighborStormThreshold;
        chunkBurst = chunkLoads >= chunkBurstThreshold || newChunks >= newChunkBurstThreshold;
        entityBurst = entityJoins >= entityJoinBurstThreshold;

        long tick = GuardianOptimizationRuntime.getTotalTicks();
        // Rate limit: after a warning at tick 1000, the next one can come at tick 1200 at the
        // earliest, however long the burst lasts.
        if ((redstoneStorm || chunkBurst || entityBurst) && tick - lastWarningTick >= 200L) {
            lastWarningTick = tick;
            System.err.println("[Laop Optimizer] Activity burst: neighbor=" + neighborUpdates
                    + ", chunkLoad=" + chunkLoads
                    + ", newChunk=" + newChunks
                    + ", entityJoin=" + entityJoins
                    + ", tickets=" + ticketUpdates
                    + ". Diagnostic only; no updates were canceled.");
            // The server and the label "activity_burst" are passed on, and the report is written
            // through the shared runtime.
            GuardianOptimizationRuntime.writeManualReport(event.getServer(), "activity_burst");
        }

        // The counts are zeroed every enabled tick, whether or not a warning was issued, so each
        // tick counts from zero.
        entityLeaves = 0;
        entityJoins = 0;
        neighborUpdates = 0;
        ticketUpdates = 0;
        newChunks = 0;
        chunkUnloads = 0;
        chunkLoads = 0;
        // The elapsed time is converted from nanoseconds to milliseconds before it is recorded.
        GuardianOptimizationRuntime.recordExternalOverhead((System.nanoTime() - start) / 1_000_000.0);
    }

    /**
     * Creates the config directory, and the file with defaults if it is absent, then reads every
     * value. If an IOException is thrown part way through, the values already read stay and the
     * rest keep their defaults.
     */
    private static void init() {
        if (initialized) return;
        Path config = Path.of("config", "laop_optimizer", "activity_monitor.toml");
        try {
            Files.createDirectories(config.getParent());
            if (Files.notExists(config)) Files.writeString(config, defaultConfig(), StandardCharsets.UTF_8);
            enable = readBoolean(config, "activity_monitor", "enable", true);
            // Values are clamped to a range. For example, neighborUpdatesPerTick = 50 becomes
            // max(100, min(10_000_000, 50)) = 100.
            neighborStormThreshold = readInt(config, "thresholds", "neighborUpdatesPerTick", 5000, 100, 10_000_000);
            chunkBurstThreshold = readInt(config, "thresholds", "chunkLoadsPerTick", 64, 1, 100_000);
            newChunkBurstThreshold = readInt(config, "thresholds", "newChunksPerTick", 16, 1, 100_000);
            entityJoinBurstThreshold = readInt(config, "thresholds", "entityJoinsPerTick", 200, 1, 1_000_000);
        } catch (IOException ex) {
            System.err.println("[Laop Optimizer] Activity monitor config error: " + ex.getMessage());
        }
        initialized = true;
        System.out.println("[Laop Optimizer] World activity monitor armed (chunk/entity/redstone/ticket bursts). No cancellation.");
    }

    private static String defaultConfig() {
        return """
                # Laop Optimization - World Activity Monitor
                [activity_monitor]
                enable = true

                [thresholds]
                neighborUpdatesPerTick = 5000
                chunkLoadsPerTick = 64
                newChunksPerTick = 16
                entityJoinsPerTick = 200
                """;
    }

    /**
     * Rereads the whole file on every call. It returns the first matching value, trimmed and with
     * all double quotes removed. It returns null when the key is absent, the line has no key
     * before "=", or the file cannot be read.
     */
    private static String find(Path config, String wantedSection, String wantedKey) {
        String section = "";
        try {
            for (String line : Files.readAllLines(config, StandardCharsets.UTF_8)) {
                String trim = line.trim();
                if (trim.isEmpty() || trim.startsWith("#")) continue;
                if (trim.startsWith("[") && trim.endsWith("]")) {
                    // Unlike the reader in the block entity optimizer, this one trims inside the
                    // brackets, so "[ thresholds ]" also matches.
                    section = trim.substring(1, trim.length() - 1).trim();
                    continue;
                }
                if (!section.equals(wantedSection)) continue;
                int eq = trim.indexOf('=');
                if (eq <= 0) continue;
                if (trim.substring(0, eq).trim().equals(wantedKey)) {
                    return trim.substring(eq + 1).trim().replace("\"", "");
                }
            }
        } catch (IOException ignored) {
            return null;
        }
        return null;
    }

    private static boolean readBoolean(Path config, String section, String key, boolean fallback) {
        String value = find(config, section, key);
        // A value in quotes such as "\"false\"" arrives as false, because find strips the quotes.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static int readInt(Path config, String section, String key, int fallback, int min, int max) {
        String value = find(config, section, key);
        if (value == null) return fallback;
        try {
            // Text that is not an integer, such as "abc" or "5e3", is caught and gives the
            // fallback rather than a clamped value.
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Each getter returns the value published at the end of the last enabled server tick.
     */
    public static long getLastChunkLoads() {
        return lastChunkLoads;
    }

    public static long getLastChunkUnloads() {
        return lastChunkUnloads;
    }

    public static long getLastNewChunks() {
        return lastNewChunks;
    }

    public static long getLastTicketUpdates() {
        return lastTicketUpdates;
    }

    public static long getLastNeighborUpdates() {
        return lastNeighborUpdates;
    }

    public static long getLastEntityJoins() {
        return lastEntityJoins;
    }

    public static long getLastEntityLeaves() {
        return lastEntityLeaves;
    }

    public static boolean isRedstoneStorm() {
        return redstoneStorm;
    }

    public static boolean isChunkBurst() {
        return chunkBurst;
    }

    public static boolean isEntityBurst() {
        return entityBurst;
    }
}
