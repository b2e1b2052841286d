/*
 * Hooks the start and end of each server tick to keep per-tick counters and to count MineColonies
 * citizens at intervals. It also exposes two queries that other code calls to decide whether to
 * defer a citizen item-pickup scan or skip a powered Create funnel tick. Every entry point that
 * calls init gets a one-time setup: it creates the advanced config directory, writes or extends
 * the TOML files, loads settings through a small line-based reader, and detects the citizen class
 * by name. All state is static: settings, per-tick counters that onTickPre publishes and resets,
 * running totals, and reflection handles cached on first use. Errors counted by noteError can set
 * faulted, which stops sampling and both skip decisions until reloadConfigs clears it.
 */
package fun.pridafen.optimizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Laop Optimization 0.8 integration runtime.
 *
 * <p>Covers MineColonies item-pickup query scheduling, Citizen sampling and native
 * configuration auditing, plus a fast path for powered Create funnels.</p>
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianV08Runtime {
    public static final String VERSION = "1.0";

    /**
     * Relative to the working directory; holds minecolonies.toml and create.toml.
     */
    private static final Path ADVANCED_DIR = Path.of("config", "laop_optimizer", "advanced");
    /**
     * Set at the start of init, before any work, so a failed initialization is not retried and
     * later calls return at once.
     */
    private static boolean initialized;
    /**
     * Once set, onTickPost stops sampling and both skip queries answer false; only reloadConfigs
     * clears it.
     */
    private static boolean faulted;
    /**
     * Errors counted toward the fault limit of 3; reloadConfigs zeroes it.
     */
    private static int runtimeErrors;
    /**
     * Counts every server tick, even while faulted; the sampling schedule is a multiple of it.
     */
    private static long ticks;

    private static boolean minecoloniesPresent;
    /**
     * These defaults apply until loadConfigs overwrites them from minecolonies.toml.
     */
    private static boolean minecoloniesEnable = true;
    private static int minecoloniesSampleIntervalTicks = 100;
    private static boolean pickupBudgetEnable = true;
    private static int pickupCriticalInterval = 2;
    private static int pickupEmergencyInterval = 3;
    /**
     * A value of 0 makes shouldSkipMineColoniesItemPickupScan never defer anything.
     */
    private static int pickupMaxSkippedPerTick = 512;
    private static boolean nativeAuditEnable = true;
    private static int citizenHighThreshold = 80;
    private static int citizenSevereThreshold = 160;

    private static long sampledCitizens;
    /**
     * One of LOW, MODERATE, HIGH or SEVERE, refreshed by each sample.
     */
    private static String citizenPressure = "LOW";
    private static int minecoloniesPathThreads;
    private static int minecoloniesConfigWarnings;
    /**
     * Stays NOT_FOUND before the first audit and whenever no native config file is found.
     */
    private static String minecoloniesConfigPath = "NOT_FOUND";
    /**
     * ThisTick counters are written during the tick and zeroed by onTickPre.
     */
    private static long pickupCallsThisTick;
    private static long pickupSkippedThisTick;
    /**
     * Volatile so that readers on another thread see the snapshot onTickPre last published.
     */
    private static volatile long pickupCallsLastTick;
    private static volatile long pickupSkippedLastTick;
    private static long pickupCallsTotal;
    private static long pickupSkippedTotal;
    private static boolean createPausedFunnelEnable = true;
    private static boolean createDelegateToAdvancedOptimization = true;
    /**
     * Never cleared once set, not even by reloadConfigs.
     */
    private static boolean createPausedFunnelFaulted;
    private static long createPausedFunnelSkipsThisTick;
    private static volatile long createPausedFunnelSkipsLastTick;
    private static long createPausedFunnelSkipsTotal;
    /**
     * Reflection handles are resolved on first use and reused; null means not yet resolved.
     */
    private static Field funnelCooldownField;
    private static Method blockEntityGetLevel;
    private static Method blockEntityGetBlockState;
    private static Method levelIsClientSide;
    private static Method stateGetOptionalValue;
    private static Object poweredProperty;
    /**
     * Null when MineColonies is absent, which makes sampleMineColonies return at once.
     */
    private static Class<?> minecoloniesCitizenClass;
    private static Method serverGetAllLevels;
    private static Method serverLevelGetAllEntities;

    private GuardianV08Runtime() {}

    /**
     * Copies the finished tick's counts into the LastTick fields before zeroing the ThisTick
     * counters, so the getters report a whole tick rather than one in progress.
     */
    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre event) {
        init();
        pickupCallsLastTick = pickupCallsThisTick;
        pickupSkippedLastTick = pickupSkippedThisTick;
        createPausedFunnelSkipsLastTick = createPausedFunnelSkipsThisTick;
        pickupCallsThisTick = 0L;
        pickupSkippedThisTick = 0L;
        createPausedFunnelSkipsThisTick = 0L;
    }

    /**
     * With the default interval of 100, sampling runs on ticks 100, 200, 300 and so on.
     */
    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        init();
        ticks++;
        if (faulted) return;
        try {
            if (minecoloniesPresent && minecoloniesEnable && ticks % Math.max(20, minecoloniesSampleIntervalTicks) == 0L) {
                sampleMineColonies(event.getServer());
                // A sample that finishes without throwing clears the count, so noteError only
                // faults after three errors with no clean sample between them.
                runtimeErrors = 0;
            }
        } catch (Throwable t) {
            // Counts toward the three-error fault limit.
            noteError("0.8 runtime sampling", t);
        }
    }

    /**
     * Synchronized and guarded by initialized so setup runs once even if ticks and skip queries
     * arrive on different threads. The directory must exist before the TOML files are written, and
     * minecolonies.toml must be in place before loadConfigs reads it, because a missing file
     * throws there.
     */
    private static synchronized void init() {
        if (initialized) return;
        initialized = true;
        try {
            Files.createDirectories(ADVANCED_DIR);
            GuardianV07Runtime.reloadConfigs();
            ensureMineColoniesConfig();
            ensureCreateFunnelSection();
            loadConfigs();
            // Loaded without running static initializers, so detection executes no MineColonies
            // code.
            minecoloniesPresent = classPresent("com.minecolonies.api.entity.citizen.AbstractEntityCitizen");
            if (minecoloniesPresent) {
                // Kept for the instance checks done while sampling.
                minecoloniesCitizenClass = Class.forName("com.minecolonies.api.entity.citizen.AbstractEntityCitizen", false, GuardianV08Runtime.class.getClassLoader());
            }
            System.out.println("[Laop Optimizer] Laop Optimization 0.8 Create/MineColonies integration active. "
                    + "MineColonies=" + minecoloniesPresent + ", Create=" + GuardianCreateIntegration.isCreatePresent());
        } catch (Throwable t) {
            noteError("0.8 initialization", t);
        }
    }

    /**
     * Re-runs file creation and loading, then clears faulted and the error count so a fault can be
     * recovered from. init runs first so a first-time call still detects MineColonies. A failure
     * here still counts toward the fault limit.
     */
    public static synchronized void reloadConfigs() {
        init();
        try {
            ensureMineColoniesConfig();
            ensureCreateFunnelSection();
            loadConfigs();
            faulted = false;
            runtimeErrors = 0;
        } catch (Throwable t) {
            noteError("0.8 config reload", t);
        }
    }

    /**
     * Called for each citizen item-pickup query; true means the caller may defer this scan.
     * EMERGENCY uses emergencyInterval, CRITICAL uses criticalInterval, and any other pressure
     * uses 1, which never defers. Of each run of interval consecutive calls, one runs and the rest
     * are deferred: with interval 3 and getTotalTicks() = 100, calls 1, 2 and 3 give 101, 102 and
     * 103 mod 3 = 2, 0, 1, so only call 2 runs. Adding the tick count shifts which calls run from
     * tick to tick.
     */
    public static boolean shouldSkipMineColoniesItemPickupScan() {
        init();
        // Disabled or faulted states answer false without counting the call.
        if (faulted || !minecoloniesPresent || !minecoloniesEnable || !pickupBudgetEnable) return false;
        pickupCallsThisTick++;
        pickupCallsTotal++;
        String pressure = GuardianOptimizationRuntime.getPressure();
        int interval = "EMERGENCY".equals(pressure) ? pickupEmergencyInterval : "CRITICAL".equals(pressure) ? pickupCriticalInterval : 1;
        // Once maxSkippedPerTick scans have been deferred this tick, every further call runs.
        if (interval <= 1 || pickupSkippedThisTick >= pickupMaxSkippedPerTick) return false;
        if (Math.floorMod(pickupCallsThisTick + GuardianOptimizationRuntime.getTotalTicks(), interval) == 0L) return false;
        pickupSkippedThisTick++;
        pickupSkippedTotal++;
        return true;
    }

    /**
     * Create fast-path for a Funnel whose block state is powered.
     *
     * <p>Keeps the funnel's extractionCooldown at zero and reports the tick as skippable.
     * Any reflection failure disables the fast path permanently.</p>
     */
    public static boolean shouldSkipPoweredCreateFunnel(Object funnel) {
        init();
        // Returns false when faulted, after an earlier reflection failure, when disabled in
        // create.toml, or when Create is absent.
        if (faulted || createPausedFunnelFaulted || !createPausedFunnelEnable || !GuardianCreateIntegration.isCreatePresent()) return false;
        // With delegation on, the fast path stays off whenever GuardianCreateIntegration reports
        // the advanced optimization mod present.
        if (createDelegateToAdvancedOptimization && GuardianCreateIntegration.isAdvancedOptimizationPresent()) return false;
        try {
            prepareFunnelReflection(funnel);
            Object level = blockEntityGetLevel.invoke(funnel);
            // Funnels with no level or on the client side are left to tick normally.
            if (level == null || Boolean.TRUE.equals(levelIsClientSide.invoke(level))) return false;
            Object blockState = blockEntityGetBlockState.invoke(funnel);
            Optional<?> powered = (Optional<?>) stateGetOptionalValue.invoke(blockState, poweredProperty);
            // An empty Optional or any value other than TRUE counts as unpowered.
            if (powered.isEmpty() || !Boolean.TRUE.equals(powered.get())) return false;
            // The skip is counted only after the cooldown write succeeds, so a failed write
            // becomes a fault, not a skip.
            funnelCooldownField.setInt(funnel, 0);
            createPausedFunnelSkipsThisTick++;
            createPausedFunnelSkipsTotal++;
            return true;
        } catch (Throwable t) {
            // Any throwable, including a failed cast to Optional, disables the fast path for the
            // rest of the run.
            createPausedFunnelFaulted = true;
            System.err.println("[Laop Optimizer] Create powered-funnel fast path disabled after incompatibility: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Resolves handles in three independent groups, each only while still null. The cooldown field
     * is looked up on the concrete class of the first funnel passed in, because getDeclaredField
     * does not search superclasses. Any missing member throws, and the caller turns that into a
     * permanent disable.
     */
    private static void prepareFunnelReflection(Object funnel) throws Exception {
        if (funnelCooldownField == null) {
            funnelCooldownField = funnel.getClass().getDeclaredField("extractionCooldown");
            funnelCooldownField.setAccessible(true);
        }
        if (blockEntityGetLevel == null) {
            Class<?> block = Class.forName("net.minecraft.world.level.block.entity.BlockEntity");
            blockEntityGetLevel = block.getMethod("getLevel");
            blockEntityGetBlockState = block.getMethod("getBlockState");
            levelIsClientSide = Class.forName("net.minecraft.world.level.Level").getMethod("isClientSide");
            Class<?> properties = Class.forName("net.minecraft.world.level.block.state.properties.BlockStateProperties");
            // POWERED is a static field, so get receives null.
            poweredProperty = properties.getField("POWERED").get(null);
        }
        // Scans the runtime block state class's public methods and takes the first one named
        // getOptionalValue with one parameter.
        if (stateGetOptionalValue == null) {
            Object blockState = blockEntityGetBlockState.invoke(funnel);
            for (Method m : blockState.getClass().getMethods()) {
                if (m.getName().equals("getOptionalValue") && m.getParameterCount() == 1) {
                    stateGetOptionalValue = m;
                    return;
                }
            }
            throw new NoSuchMethodException("BlockState.getOptionalValue(Property)");
        }
    }

    /**
     * Counts citizens by walking every entity in every level and testing each against the cached
     * citizen class. It then classifies pressure, counts pathfinding threads and optionally audits
     * the native config. The server and level methods are resolved from the first object's class
     * and reused. Exceptions propagate to onTickPost.
     */
    private static void sampleMineColonies(Object server) throws Exception {
        if (minecoloniesCitizenClass == null) return;
        if (serverGetAllLevels == null) {
            serverGetAllLevels = server.getClass().getMethod("getAllLevels");
        }
        long count = 0L;
        // If the result is not Iterable, the count stays 0.
        if (serverGetAllLevels.invoke(server) instanceof Iterable<?> levels) {
            for (Object level : levels) {
                if (serverLevelGetAllEntities == null) {
                    serverLevelGetAllEntities = level.getClass().getMethod("getAllEntities");
                }
                if (serverLevelGetAllEntities.invoke(level) instanceof Iterable<?> entities) {
                    for (Object entity : entities) {
                        if (minecoloniesCitizenClass.isInstance(entity)) count++;
                    }
                }
            }
        }
        sampledCitizens = count;
        // Thresholds are inclusive and 32 is a fixed floor: with defaults 80 and 160, 40 citizens
        // gives MODERATE, 90 gives HIGH and 160 gives SEVERE.
        citizenPressure = count >= citizenSevereThreshold ? "SEVERE"
                : count >= citizenHighThreshold ? "HIGH"
                : count >= 32 ? "MODERATE" : "LOW";
        minecoloniesPathThreads = countMineColoniesPathThreads();
        if (nativeAuditEnable) auditMineColoniesNativeConfig();
    }

    /**
     * Scans every live thread's stack and counts threads with a frame in a class under
     * com.minecolonies. whose name contains path. Any failure returns the count reached so far.
     */
    private static int countMineColoniesPathThreads() {
        int count = 0;
        try {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                boolean colonies = false;
                boolean path = entry.getKey().getName().toLowerCase(Locale.ROOT).contains("path");
                for (StackTraceElement e : entry.getValue()) {
                    String cls = e.getClassName().toLowerCase(Locale.ROOT);
                    if (cls.startsWith("com.minecolonies.") && cls.contains("path")) {
                        colonies = true;
                        path = true;
                        // One matching frame settles the thread; the rest of its stack is not
                        // examined.
                        break;
                    }
                }
                if (colonies && path) count++;
            }
        } catch (Throwable ignored) {
        }
        return count;
    }

    /**
     * Counts risky settings in the native MineColonies server config without changing it. The
     * first existing file among the three candidates wins, in the order listed. Keys match
     * anywhere in the file regardless of section. A missing or unparsable value falls back to a
     * default that never triggers its warning, so the result ranges from 0 to 7.
     */
    private static void auditMineColoniesNativeConfig() {
        try {
            Path candidate = null;
            for (Path c : new Path[]{Path.of("config", "minecolonies-server.toml"),
                    Path.of("defaultconfigs", "minecolonies-server.toml"),
                    Path.of("world", "serverconfig", "minecolonies-server.toml")}) {
                if (Files.exists(c)) { candidate = c; break; }
            }
            // No file found resets both results.
            if (candidate == null) { minecoloniesConfigPath = "NOT_FOUND"; minecoloniesConfigWarnings = 0; return; }
            minecoloniesConfigPath = candidate.toString();
            // If this read fails, the path has already been updated but the warning count keeps
            // its previous value.
            String content = Files.readString(candidate, StandardCharsets.UTF_8);
            int warnings = 0;
            if (readAnyDouble(content, "pathNodeLimitMultiplier", 1.0D) > 1.0D) warnings++;
            if (readAnyInt(content, "maxcitizenpercolony", 150) > 150) warnings++;
            // For example, maximalretries = 5 adds a warning, while 3 does not.
            if (readAnyInt(content, "maximalretries", 3) > 3) warnings++;
            if (readAnyInt(content, "delaybetweenretries", 1200) < 600) warnings++;
            if (readAnyBool(content, "enabledebuglogging", false)) warnings++;
            if (readAnyBool(content, "creativeresolve", false)) warnings++;
            // Counts only when colonies are force-loaded and strictness is below 3.
            if (readAnyBool(content, "forceloadcolony", false) && readAnyInt(content, "colonyloadstrictness", 3) < 3) warnings++;
            minecoloniesConfigWarnings = warnings;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the default file only when absent, so an existing edited file is never overwritten.
     * CREATE_NEW throws if the file appears in between, and init or reloadConfigs report that as
     * an error.
     */
    private static void ensureMineColoniesConfig() throws Exception {
        Path path = ADVANCED_DIR.resolve("minecolonies.toml");
        if (!Files.exists(path)) Files.writeString(path, defaultMineColoniesConfig(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /**
     * Leaves create.toml alone when it does not exist. Otherwise it appends the
     * paused_funnel_fast_path section once, detected by its header text, and rewrites the whole
     * file with the old content first.
     */
    private static void ensureCreateFunnelSection() throws Exception {
        Path path = ADVANCED_DIR.resolve("create.toml");
        if (!Files.exists(path)) return;
        String content = Files.readString(path, StandardCharsets.UTF_8);
        if (!content.contains("[paused_funnel_fast_path]")) {
            String updated = content + "\n\n"
                    + "# 0.8: Safe server fast-path for redstone-paused Funnels.\n"
                    + "[paused_funnel_fast_path]\n"
                    + "# Enable this fast-path.\n"
                    + "enable = true\n"
                    + "# Delegate to Create Advanced Optimization when detected to avoid overlapping optimization.\n"
                    + "delegateToCreateAdvancedOptimization = true\n";
            Files.writeString(path, updated, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Reads minecolonies.toml and clamps every number. Lower bounds chain: severeCitizenCount is
     * at least the loaded highCitizenCount, and emergencyInterval is at least criticalInterval, so
     * the reads must stay in this order. If create.toml is absent, the funnel flags keep their
     * current values.
     */
    private static void loadConfigs() throws Exception {
        String mc = Files.readString(ADVANCED_DIR.resolve("minecolonies.toml"), StandardCharsets.UTF_8);
        minecoloniesEnable = readBool(mc, "integration", "enable", true);
        minecoloniesSampleIntervalTicks = readInt(mc, "integration", "sampleIntervalTicks", 100, 20, 72000);
        citizenHighThreshold = readInt(mc, "integration", "highCitizenCount", 80, 16, 10000);
        // For example, high 80 with severe 50 yields severe 80.
        citizenSevereThreshold = readInt(mc, "integration", "severeCitizenCount", 160, citizenHighThreshold, 20000);
        pickupBudgetEnable = readBool(mc, "item_pickup_scan_budget", "enable", true);
        pickupCriticalInterval = readInt(mc, "item_pickup_scan_budget", "criticalInterval", 2, 1, 20);
        pickupEmergencyInterval = readInt(mc, "item_pickup_scan_budget", "emergencyInterval", 3, pickupCriticalInterval, 40);
        pickupMaxSkippedPerTick = readInt(mc, "item_pickup_scan_budget", "maxSkippedPerTick", 512, 0, 100000);
        nativeAuditEnable = readBool(mc, "native_config_audit", "enable", true);
        Path createPath = ADVANCED_DIR.resolve("create.toml");
        if (Files.exists(createPath)) {
            String create = Files.readString(createPath, StandardCharsets.UTF_8);
            createPausedFunnelEnable = readBool(create, "paused_funnel_fast_path", "enable", true);
            createDelegateToAdvancedOptimization = readBool(create, "paused_funnel_fast_path", "delegateToCreateAdvancedOptimization", true);
        }
    }

    /**
     * Section and key names here must match the ones loadConfigs reads.
     */
    private static String defaultMineColoniesConfig() {
        return "# Laop Optimization - MineColonies Advanced Integration\n"
                + "# 0.8 phase one only defers safe expensive scans and diagnostics; it does not cancel full Citizen ticks.\n\n"
                + "[integration]\n"
                + "# Master switch for MineColonies-specific integration.\n"
                + "enable = true\n"
                + "# Low-frequency sampling of Citizen / Pathfinding state.\n"
                + "sampleIntervalTicks = 100\n"
                + "# Used only for diagnostic classification; it does not remove or disable Citizens.\n"
                + "highCitizenCount = 80\n"
                + "severeCitizenCount = 160\n\n"
                + "[item_pickup_scan_budget]\n"
                + "# Spread nearby dropped-item queries for Citizens during CRITICAL / EMERGENCY.\n"
                + "enable = true\n"
                + "# CRITICAL: Spread scans in the same sequence across every N ticks.\n"
                + "criticalInterval = 2\n"
                + "# EMERGENCY: Spread work across every N ticks.\n"
                + "emergencyInterval = 3\n"
                + "# Maximum number of scans deferred per tick to prevent starvation under extreme settings.\n"
                + "maxSkippedPerTick = 512\n\n"
                + "[native_config_audit]\n"
                + "# Read the native MineColonies server config for risk warnings only; never modify it automatically.\n"
                + "enable = true\n";
    }

    /**
     * A missing key yields the fallback; any text other than true, ignoring case, parses as false.
     */
    private static boolean readBool(String content, String section, String key, boolean fallback) {
        String v = find(content, section, key);
        return v == null ? fallback : Boolean.parseBoolean(v);
    }

    /**
     * Clamps into min to max: sampleIntervalTicks = 5 becomes 20 and 100000 becomes 72000. A
     * non-numeric value returns the fallback without clamping.
     */
    private static int readInt(String content, String section, String key, int fallback, int min, int max) {
        try {
            String v = find(content, section, key);
            return Math.max(min, Math.min(max, v == null ? fallback : Integer.parseInt(v)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A bracketed line switches the active section, compared ignoring case. Lines before any
     * header and comment lines are skipped. Within an active section the first key match, ignoring
     * case, wins. A repeated header re-activates its section, so every copy is searched. Returns
     * null when the key is not found.
     */
    private static String find(String content, String section, String key) {
        boolean active = false;
        for (String line : content.split("\\R")) {
            String t = line.trim();
            if (t.startsWith("[") && t.endsWith("]")) {
                active = t.equalsIgnoreCase("[" + section + "]");
            } else if (active && !t.startsWith("#")) {
                int eq = t.indexOf('=');
                if (eq >= 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) return clean(t.substring(eq + 1));
            }
        }
        return null;
    }

    /**
     * Cuts at the first #, trims, and strips one pair of surrounding double quotes, so a value of
     * "50" followed by a # note becomes 50.
     */
    private static String clean(String value) {
        int comment = value.indexOf('#');
        if (comment >= 0) value = value.substring(0, comment);
        String cleaned = value.trim();
        if (cleaned.length() >= 2 && cleaned.startsWith("\"") && cleaned.endsWith("\"")) cleaned = cleaned.substring(1, cleaned.length() - 1);
        return cleaned.trim();
    }

    /**
     * Like find but ignores sections and needs at least one character before the equals sign; the
     * first match anywhere in the file wins.
     */
    private static String findAny(String content, String key) {
        for (String line : content.split("\\R")) {
            String t = line.trim();
            if (t.startsWith("#")) continue;
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) return clean(t.substring(eq + 1));
        }
        return null;
    }

    /**
     * Missing or unparsable values give the fallback, with no clamping.
     */
    private static int readAnyInt(String content, String key, int fallback) {
        try {
            String v = findAny(content, key);
            return v == null ? fallback : Integer.parseInt(v);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double readAnyDouble(String content, String key, double fallback) {
        try {
            String v = findAny(content, key);
            return v == null ? fallback : Double.parseDouble(v);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean readAnyBool(String content, String key, boolean fallback) {
        String v = findAny(content, key);
        return v == null ? fallback : Boolean.parseBoolean(v);
    }

    /**
     * Any failure to load, including linkage errors, counts as absent.
     */
    private static boolean classPresent(String name) {
        try {
            Class.forName(name, false, GuardianV08Runtime.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Logs to stderr and sets faulted once three errors have been counted.
     */
    private static void noteError(String where, Throwable t) {
        runtimeErrors++;
        System.err.println("[Laop Optimizer] " + where + " error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        if (runtimeErrors >= 3) faulted = true;
    }

    /**
     * Only these two getters and isCreatePausedFunnelFastPathEnabled trigger init; the others read
     * the current fields, which hold their defaults before setup.
     */
    public static boolean isMineColoniesPresent() { init(); return minecoloniesPresent; }
    public static boolean isMineColoniesEnabled() { init(); return minecoloniesEnable; }
    public static long getSampledCitizens() { return sampledCitizens; }
    public static String getCitizenPressure() { return citizenPressure; }
    public static int getMineColoniesPathThreads() { return minecoloniesPathThreads; }
    public static long getPickupCallsLastTick() { return pickupCallsLastTick; }
    public static long getPickupSkippedLastTick() { return pickupSkippedLastTick; }
    public static long getPickupCallsTotal() { return pickupCallsTotal; }
    public static long getPickupSkippedTotal() { return pickupSkippedTotal; }
    public static int getMineColoniesConfigWarnings() { return minecoloniesConfigWarnings; }
    public static String getMineColoniesConfigPath() { return minecoloniesConfigPath; }
    public static boolean isPickupBudgetEnabled() { return pickupBudgetEnable; }
    public static boolean isCreatePausedFunnelFastPathEnabled() { init(); return createPausedFunnelEnable; }
    /**
     * Evaluates the integration check on every call, regardless of whether the fast path is
     * enabled.
     */
    public static boolean isCreatePausedFunnelDelegated() { return createDelegateToAdvancedOptimization && GuardianCreateIntegration.isAdvancedOptimizationPresent(); }
    public static boolean isCreatePausedFunnelFaulted() { return createPausedFunnelFaulted; }
    public static long getCreatePausedFunnelSkipsLastTick() { return createPausedFunnelSkipsLastTick; }
    public static long getCreatePausedFunnelSkipsTotal() { return createPausedFunnelSkipsTotal; }
    public static boolean isFaulted() { return faulted; }
}
