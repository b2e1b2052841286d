/*
 * Keeps running block-entity counts for server-side chunks: each chunk load takes a per-chunk
 * Snapshot, each unload removes it, and every sampling interval a rotating batch of tracked chunks
 * is rescanned. Every refresh subtracts the chunk's previous Snapshot from the shared totals and
 * type maps before adding the new one, so the aggregates track the sum over all snapshots
 * currently held in TRACKED. The config file is read lazily on the first event or isEnabled call,
 * and the interval and batch size shrink while GuardianOptimizationRuntime reports self-protection
 * or pressure. Any exception sets faulted, which stops all further tracking but leaves the last
 * totals readable through the getters.
 */
package fun.pridafen.optimizer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianBlockEntityMonitor {
    /**
     * Keyed by object identity, so a chunk object counts as tracked only while that exact instance
     * is held; the value is the Snapshot most recently subtracted or added for it.
     */
    private static final IdentityHashMap<ChunkAccess, Snapshot> TRACKED = new IdentityHashMap<>();
    /**
     * Summed per simple class name over all tracked chunks, so classes from different packages
     * with the same simple name share one entry.
     */
    private static final HashMap<String, Integer> TYPE_COUNTS = new HashMap<>();
    /**
     * Same as TYPE_COUNTS but only for block entities counted as Create or Create addon.
     */
    private static final HashMap<String, Integer> CREATE_TYPE_COUNTS = new HashMap<>();

    /**
     * Set before the config is read, so init runs its file work at most once even if reading
     * fails.
     */
    private static boolean initialized;
    private static boolean enable = true;
    private static int samplingIntervalTicks = 100;
    private static int maxChunksPerSample = 64;
    private static int minChunksPerSample = 8;

    private static long ticks;
    /**
     * Index into the key array where the next sample starts, giving round-robin coverage of
     * tracked chunks across samples.
     */
    private static int scanCursor;

    private static long totalBlockEntities;
    private static long createBlockEntities;
    private static long createAddonBlockEntities;
    private static long vanillaIdleCandidates;
    private static long protectedModBlockEntities;
    private static long createKinetic;
    private static long createLogistics;
    private static long createArmDeployer;
    private static long createProcessing;
    private static long createFluidStorage;
    private static long createRedstoneDisplay;
    private static long createRail;
    private static long createOther;
    private static long samplesPerformed;
    private static long scanNanosTotal;
    private static long lastScanNanos;
    private static int lastEffectiveSampleBudget;
    /**
     * Largest per-chunk total seen by refresh; only ever raised, never lowered on unload.
     */
    private static int densestSampledChunk;

    /**
     * Once true, every event handler returns immediately and the counters stay frozen.
     */
    private static boolean faulted;

    private GuardianBlockEntityMonitor() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        init();
        // A single-player client's own chunks fire these events too; only the server's are tracked.
        if (!enable || faulted || event.getLevel().isClientSide()) return;
        try {
            refresh(event.getChunk());
        } catch (Throwable throwable) {
            fault(throwable);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        init();
        if (!enable || faulted || event.getLevel().isClientSide()) return;
        try {
            // Subtracting the stored Snapshot rather than rescanning keeps the totals consistent
            // with what was added, even if the chunk has changed since.
            Snapshot removed = TRACKED.remove(event.getChunk());
            if (removed != null) subtract(removed);
        } catch (Throwable throwable) {
            fault(throwable);
        }
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        init();
        if (!enable || faulted) return;
        // Counted only while enabled and not faulted, so the modulo test below measures ticks of
        // active monitoring.
        ticks++;

        // Sample less often while the runtime is protecting itself or under heavy pressure.
        int interval = samplingIntervalTicks;
        // Example with the default 100: self-protection gives 400; CRITICAL then keeps max(400,
        // 200) = 400, while CRITICAL alone gives 200 and EMERGENCY alone 400.
        if (GuardianOptimizationRuntime.isSelfProtecting()) interval *= 4;
        String pressure = GuardianOptimizationRuntime.getPressure();
        if ("CRITICAL".equalsIgnoreCase(pressure)) interval = Math.max(interval, samplingIntervalTicks * 2);
        else if ("EMERGENCY".equalsIgnoreCase(pressure)) interval = Math.max(interval, samplingIntervalTicks * 4);
        // The floor of 20 ticks applies even though the config already clamps
        // samplingIntervalTicks to at least 20.
        if (ticks % Math.max(20, interval) != 0) return;

        try {
            // The snapshot array is rebuilt each sample; its order comes from the identity map, so
            // positions can shift as chunks load and unload.
            Object[] chunks = TRACKED.keySet().toArray();
            if (chunks.length == 0) return;
            int budget = effectiveBudget(pressure);
            lastEffectiveSampleBudget = budget;
            int count = Math.min(budget, chunks.length);
            long start = System.nanoTime();
            // Wraps around the array: with 10 chunks, a budget of 4 and cursor 8 this refreshes
            // indices 8, 9, 0 and 1.
            for (int i = 0; i < count; i++) refresh((ChunkAccess) chunks[(scanCursor + i) % chunks.length]);
            // Continuing the example, the cursor becomes (8 + 4) % 10 = 2.
            scanCursor = (scanCursor + count) % Math.max(1, chunks.length);

            // Clamped at zero so a negative clock difference cannot lower the running total.
            lastScanNanos = Math.max(0, System.nanoTime() - start);
            scanNanosTotal += lastScanNanos;
            samplesPerformed++;
            // Reports this scan's cost to the runtime in milliseconds.
            GuardianOptimizationRuntime.recordExternalOverhead(lastScanNanos / 1_000_000.0);
        } catch (Throwable throwable) {
            fault(throwable);
        }
    }

    /**
     * Starts from maxChunksPerSample, quarters it under self-protection, then applies at most one
     * pressure reduction, never going below minChunksPerSample at any step.
     */
    private static int effectiveBudget(String pressure) {
        int budget = maxChunksPerSample;
        // With 64 and a minimum of 8, self-protection gives 16; PROTECTION on top then gives
        // max(8, 8) = 8.
        if (GuardianOptimizationRuntime.isSelfProtecting()) budget = Math.max(minChunksPerSample, budget / 4);
        if ("PREVENTION".equalsIgnoreCase(pressure)) budget = Math.max(minChunksPerSample, budget * 3 / 4);
        else if ("PROTECTION".equalsIgnoreCase(pressure)) budget = Math.max(minChunksPerSample, budget / 2);
        else if ("CRITICAL".equalsIgnoreCase(pressure)) budget = Math.max(minChunksPerSample, budget / 4);
        else if ("EMERGENCY".equalsIgnoreCase(pressure)) budget = Math.max(minChunksPerSample, budget / 8);
        return budget;
    }

    /**
     * Used both for first sight of a chunk and for rescans; put returns the old Snapshot so its
     * counts can be backed out.
     */
    private static void refresh(ChunkAccess chunk) {
        Snapshot next = snapshot(chunk);
        Snapshot previous = TRACKED.put(chunk, next);
        if (previous != null) subtract(previous);
        add(next);
        // The long total is capped at Integer.MAX_VALUE before narrowing to int.
        densestSampledChunk = Math.max(densestSampledChunk, (int) Math.min(Integer.MAX_VALUE, next.total));
    }

    private static Snapshot snapshot(ChunkAccess chunk) {
        Snapshot snapshot = new Snapshot();
        // Null entries in the chunk's block-entity map are skipped and not counted.
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (blockEntity == null) continue;
            snapshot.total++;
            // The full class name decides the mod family, while the simple name is used for type
            // keys and category matching.
            String className = blockEntity.getClass().getName();
            String type = blockEntity.getClass().getSimpleName();
            String lowerName = className.toLowerCase(Locale.ROOT);
            // The addon check runs only when the class is outside the core Create package, so no
            // entity counts as both.
            if (className.startsWith("com.simibubi.create.")) {
                snapshot.create++;
                classifyCreate(type, lowerName, snapshot);
                snapshot.createTypes.merge(type, 1, Integer::sum);
            } else if (isCreateAddon(lowerName)) {
                snapshot.createAddon++;
                classifyCreate(type, lowerName, snapshot);
                snapshot.createTypes.merge(type, 1, Integer::sum);
            }
            // Counted independently of the Create checks, so one entity can add to both a Create
            // bucket and the protected-mod count.
            if (isProtectedMod(lowerName)) snapshot.protectedMod++;
            // Matched by exact simple class name, so a subclass with a different simple name is
            // not counted as an idle candidate.
            if (type.equals("FurnaceBlockEntity") || type.equals("BlastFurnaceBlockEntity")
                    || type.equals("SmokerBlockEntity") || type.equals("BrewingStandBlockEntity")
                    || type.equals("CampfireBlockEntity")) snapshot.idleCandidates++;
            snapshot.types.merge(type, 1, Integer::sum);
        }
        return snapshot;
    }

    /**
     * Substring tests on the lowercased full class name, so a match anywhere in the package or
     * class name qualifies.
     */
    private static boolean isCreateAddon(String lowerName) {
        return lowerName.contains("createaddition") || lowerName.contains("create_new_age")
                || lowerName.contains("createnewage") || lowerName.contains("createconnected")
                || lowerName.contains("create_connected") || lowerName.contains("createcolonies")
                || lowerName.contains("create_colonies");
    }

    private static boolean isProtectedMod(String lowerName) {
        return lowerName.contains("minecolonies") || lowerName.contains("waystone")
                || lowerName.contains("waystones") || lowerName.contains("structurize")
                || lowerName.contains("domum_ornamentum");
    }

    /**
     * Tests run in a fixed order and the first match wins, so each entity lands in exactly one
     * category; for example FluidTankBlockEntity passes none of the earlier keywords and reaches
     * the fluid test.
     */
    private static void classifyCreate(String type, String lowerName, Snapshot snapshot) {
        String name = type.toLowerCase(Locale.ROOT);
        // The rail keywords are checked first, so a name containing both "signal" and "display"
        // counts as rail.
        if (name.contains("station") || name.contains("signal") || name.contains("track")
                || name.contains("rail") || name.contains("train")) snapshot.createRail++;
        else if (name.contains("arm") || name.contains("deployer")) snapshot.createArmDeployer++;
        else if (name.contains("belt") || name.contains("funnel") || name.contains("chute")
                || name.contains("tunnel") || name.contains("packager") || name.contains("package")
                || name.contains("vault") || name.contains("frogport")) snapshot.createLogistics++;
        else if (name.contains("basin") || name.contains("mixer") || name.contains("press")
                || name.contains("crafter") || name.contains("spout") || name.contains("depot")
                || name.contains("saw") || name.contains("crushing") || name.contains("millstone")) {
            snapshot.createProcessing++;
        } else if (name.contains("fluid") || name.contains("pipe") || name.contains("pump")
                || name.contains("tank") || name.contains("hose") || name.contains("portablefluid")) {
            snapshot.createFluidStorage++;
        } else if (name.contains("redstone") || name.contains("display") || name.contains("link")
                || name.contains("nixie") || name.contains("contentobserver")
                || name.contains("stock") || name.contains("threshold")) {
            snapshot.createRedstoneDisplay++;
        } else if (name.contains("kinetic") || name.contains("shaft") || name.contains("gear")
                || name.contains("wheel") || name.contains("motor") || name.contains("bearing")
                || name.contains("clutch") || name.contains("gearshift")
                || lowerName.contains("kinetics")) snapshot.createKinetic++;
        else snapshot.createOther++;
    }

    /**
     * Mirrors subtract field for field; keeping the two in step is what lets the totals equal the
     * sum of tracked snapshots.
     */
    private static void add(Snapshot snapshot) {
        totalBlockEntities += snapshot.total;
        createBlockEntities += snapshot.create;
        createAddonBlockEntities += snapshot.createAddon;
        vanillaIdleCandidates += snapshot.idleCandidates;
        protectedModBlockEntities += snapshot.protectedMod;
        createKinetic += snapshot.createKinetic;
        createLogistics += snapshot.createLogistics;
        createArmDeployer += snapshot.createArmDeployer;
        createProcessing += snapshot.createProcessing;
        createFluidStorage += snapshot.createFluidStorage;
        createRedstoneDisplay += snapshot.createRedstoneDisplay;
        createRail += snapshot.createRail;
        createOther += snapshot.createOther;
        snapshot.types.forEach((type, count) -> TYPE_COUNTS.merge(type, count, Integer::sum));
        snapshot.createTypes.forEach((type, count) -> CREATE_TYPE_COUNTS.merge(type, count, Integer::sum));
    }

    private static void subtract(Snapshot snapshot) {
        totalBlockEntities -= snapshot.total;
        createBlockEntities -= snapshot.create;
        createAddonBlockEntities -= snapshot.createAddon;
        vanillaIdleCandidates -= snapshot.idleCandidates;
        protectedModBlockEntities -= snapshot.protectedMod;
        createKinetic -= snapshot.createKinetic;
        createLogistics -= snapshot.createLogistics;
        createArmDeployer -= snapshot.createArmDeployer;
        createProcessing -= snapshot.createProcessing;
        createFluidStorage -= snapshot.createFluidStorage;
        createRedstoneDisplay -= snapshot.createRedstoneDisplay;
        createRail -= snapshot.createRail;
        createOther -= snapshot.createOther;
        // Type maps go through decrement so that entries that reach zero are dropped rather than
        // left at zero.
        snapshot.types.forEach((type, count) -> decrement(TYPE_COUNTS, type, count));
        snapshot.createTypes.forEach((type, count) -> decrement(CREATE_TYPE_COUNTS, type, count));
    }

    /**
     * Returning null from compute removes the key, so a type leaves the map once its count reaches
     * zero or below; a missing key is treated as zero.
     */
    private static void decrement(HashMap<String, Integer> map, String key, int value) {
        map.compute(key, (ignored, current) -> {
            int next = (current == null ? 0 : current) - value;
            return next <= 0 ? null : next;
        });
    }

    /**
     * Called at the start of every handler and by isEnabled; synchronized so the first caller does
     * the file work once.
     */
    private static synchronized void init() {
        if (initialized) return;
        initialized = true;
        Path dir = Path.of("config", "laop_optimizer");
        Path file = dir.resolve("block_entities.toml");
        try {
            Files.createDirectories(dir);
            // The default file is written only when absent, so edits made to an existing file are
            // kept.
            if (!Files.exists(file)) Files.writeString(file, defaultConfig(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // Keys read before an exception keep their parsed values; the remaining fields keep
            // their initializer defaults.
            enable = readSectionBool(text, "block_entity_monitor", "enable", true);
            samplingIntervalTicks = readSectionInt(text, "block_entity_monitor", "samplingIntervalTicks", 100, 20, 1200);
            maxChunksPerSample = readSectionInt(text, "block_entity_monitor", "maxChunksPerSample", 64, 8, 1024);
            // The file key is minimumChunksPerSample, while the field is minChunksPerSample.
            minChunksPerSample = readSectionInt(text, "block_entity_monitor", "minimumChunksPerSample", 8, 1, 128);
        } catch (Throwable throwable) {
            System.err.println("[Laop Optimizer] Block Entity monitor config error: " + throwable);
        }
    }

    /**
     * Only the block_entity_monitor section is read in this class; the other sections are written
     * out for the user to edit.
     */
    private static String defaultConfig() {
        return """
                # Laop Optimization - Block Entity
                [block_entity_monitor]
                # Enable block-entity activity tracking.
                enable = true
                # Rescan sampling interval, in ticks.
                samplingIntervalTicks = 100
                # Maximum chunks rescanned per sample. Laop Optimization automatically reduces the actual budget under pressure.
                maxChunksPerSample = 64
                # Minimum number of chunks still allowed in the sampling budget under pressure.
                minimumChunksPerSample = 8

                [vanilla_idle_fast_path]
                enable = true

                [furnace_idle_fast_path]
                # Skip useless Furnace/Blast Furnace/Smoker ticks when completely idle.
                enable = true

                [brewing_idle_fast_path]
                # Skip Brewing Stand ticks when brew time is 0 and ingredient/fuel slots are empty.
                enable = true

                [campfire_idle_fast_path]
                # Skip Campfire cooking ticks when no items are being cooked.
                enable = true
                """;
    }

    private static boolean readSectionBool(String text, String section, String key, boolean defaultValue) {
        String value = findInSection(text, section, key);
        // Boolean.parseBoolean gives true only for the text "true" in any case, so any other
        // value, including one with trailing text, reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static int readSectionInt(String text, String section, String key, int defaultValue, int min, int max) {
        try {
            String value = findInSection(text, section, key);
            // Values are clamped to the range: with min 20 and max 1200, 5 becomes 20 and 5000
            // becomes 1200, while text that is not an integer falls back to the default.
            return value == null ? defaultValue : Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * A minimal line-based reader: a line wrapped in brackets switches the current section, and
     * within the wanted section the first non-comment line whose left side equals the key supplies
     * the value.
     */
    private static String findInSection(String text, String section, String key) {
        String current = "";
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            // Section names are taken verbatim between the brackets, without trimming inner
            // whitespace.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) current = trimmed.substring(1, trimmed.length() - 1);
            else if (current.equals(section) && !trimmed.startsWith("#") && trimmed.contains("=")) {
                String[] pair = trimmed.split("=", 2);
                // Splitting at the first "=" keeps any later "=" in the value; double quotes are
                // stripped anywhere in it.
                if (pair[0].trim().equals(key)) return pair[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Only the exception class and message are printed, not the stack trace.
     */
    private static void fault(Throwable throwable) {
        faulted = true;
        System.err.println("[Laop Optimizer] Block Entity monitor disabled after runtime incompatibility: "
                + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    }

    /**
     * Counter getters clamp at zero so a negative running sum is never reported.
     */
    public static long getTotalBlockEntities() { return Math.max(0, totalBlockEntities); }
    public static long getCreateBlockEntities() { return Math.max(0, createBlockEntities); }
    public static long getCreateAddonBlockEntities() { return Math.max(0, createAddonBlockEntities); }
    public static long getVanillaIdleCandidates() { return Math.max(0, vanillaIdleCandidates); }
    public static long getProtectedModBlockEntities() { return Math.max(0, protectedModBlockEntities); }
    public static int getTrackedChunks() { return TRACKED.size(); }
    public static boolean isFaulted() { return faulted; }
    public static boolean isEnabled() { init(); return enable; }
    public static long getCreateKinetic() { return Math.max(0, createKinetic); }
    public static long getCreateLogistics() { return Math.max(0, createLogistics); }
    public static long getCreateArmDeployer() { return Math.max(0, createArmDeployer); }
    public static long getCreateProcessing() { return Math.max(0, createProcessing); }
    public static long getCreateFluidStorage() { return Math.max(0, createFluidStorage); }
    public static long getCreateRedstoneDisplay() { return Math.max(0, createRedstoneDisplay); }
    public static long getCreateRail() { return Math.max(0, createRail); }
    public static long getCreateOther() { return Math.max(0, createOther); }
    public static int getDensestSampledChunkCount() { return Math.max(0, densestSampledChunk); }
    public static int getLastEffectiveSampleBudget() { return Math.max(0, lastEffectiveSampleBudget); }
    /**
     * Converts the last scan's nanoseconds to milliseconds.
     */
    public static double getLastScanMs() { return lastScanNanos / 1_000_000.0; }
    /**
     * Guarded so no division by zero happens before the first sample.
     */
    public static double getAverageScanMs() { return samplesPerformed == 0 ? 0.0 : scanNanosTotal / 1_000_000.0 / samplesPerformed; }
    public static long getSamplesPerformed() { return samplesPerformed; }
    public static String getTopType() { return top(TYPE_COUNTS); }
    public static String getTopCreateType() { return top(CREATE_TYPE_COUNTS); }

    /**
     * Strict greater-than keeps the first entry met at the highest count, so ties follow HashMap
     * iteration order; an empty map yields "n/a (0)".
     */
    private static String top(HashMap<String, Integer> source) {
        String bestName = "n/a";
        int bestCount = 0;
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            if (entry.getValue() > bestCount) {
                bestName = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return bestName + " (" + bestCount + ")";
    }

    /**
     * Per-chunk counts from one scan, kept in TRACKED so they can later be subtracted exactly.
     */
    private static final class Snapshot {
        long total;
        long create;
        long createAddon;
        long idleCandidates;
        long protectedMod;
        long createKinetic;
        long createLogistics;
        long createArmDeployer;
        long createProcessing;
        long createFluidStorage;
        long createRedstoneDisplay;
        long createRail;
        long createOther;
        final HashMap<String, Integer> types = new HashMap<>();
        final HashMap<String, Integer> createTypes = new HashMap<>();
    }
}
