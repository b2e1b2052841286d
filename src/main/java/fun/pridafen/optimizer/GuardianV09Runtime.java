/*
 * Adds a server-tick safety and load-shedding layer on top of GuardianV08Runtime. On first use it
 * creates or extends TOML files under config/laop_optimizer/advanced, parses them with a small
 * line reader, and records the pickup intervals GuardianV08Runtime currently holds as a baseline.
 * Every 20 server ticks it checks other runtimes for faults and latches Safe Mode when one is
 * found. It then raises or restores those pickup intervals by writing GuardianV08Runtime's private
 * static fields through reflection, based on average MSPT and path thread count. Separately,
 * shouldSkipPoweredDisplayLink decides per block entity whether a powered link's server-side work
 * may be skipped, counting skips per tick and in total. All state is static and shared, so the
 * tick handlers and several getters call init first.
 */
package fun.pridafen.optimizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Laop Optimization 0.9 beta stabilisation runtime.
 *
 * <p>Adds runtime safety on top of the 0.8 layer: reflection fallback, Safe Mode on optional integration faults,
 * a powered Display Link fast path for Create and non-destructive MineColonies pathing-saturation assistance.</p>
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianV09Runtime {
    public static final String VERSION = "1.0";
    /**
     * Resolved against the working directory; every config file this class reads or writes lives
     * here.
     */
    private static final Path ADVANCED_DIR = Path.of("config", "laop_optimizer", "advanced");

    /**
     * Set before init does its work, so init's body runs at most once even when that work throws;
     * reloadConfigs is the path for re-reading files later.
     */
    private static boolean initialized;
    /**
     * Latched by noteError on the third counted error; while true the periodic tick work and the
     * Display Link check are skipped, until reloadConfigs clears it.
     */
    private static boolean faulted;
    /**
     * Reset after each 20-tick pass that completes and on reload, so three passes failing in a
     * row, with no completed pass between them, are enough to set faulted.
     */
    private static int runtimeErrors;
    /**
     * Counted only by onTickPost, independent of GuardianOptimizationRuntime.getTotalTicks, which
     * is what stamps safeModeSinceTick.
     */
    private static long ticks;

    /**
     * Defaults used until loadConfigs reads the matching keys of the [safe_mode] section in
     * safety.toml.
     */
    private static boolean safeModeEnable = true;
    private static boolean safeModeOnOptionalFault = true;
    private static boolean safeModeDisableCreateFastPaths = true;
    private static boolean safeModeDisableMineColoniesDeferrals = true;
    /**
     * One-way while running: evaluateSafeMode returns early once this is true, and only
     * reloadConfigs sets it back to false.
     */
    private static boolean safeMode;
    private static String safeModeReason = "NONE";
    /**
     * -1 means Safe Mode has not been entered since the last reload.
     */
    private static long safeModeSinceTick = -1L;

    /**
     * Defaults equal the values written into the appended [pathfinding_saturation_assist] section;
     * they stay in force when minecolonies.toml is absent.
     */
    private static boolean pathSaturationEnable = true;
    private static double pathMinimumAverageMspt = 35.0D;
    private static int pathHighThreads = 2;
    private static int pathSevereThreads = 4;
    private static int highCriticalInterval = 3;
    private static int highEmergencyInterval = 4;
    private static int severeCriticalInterval = 4;
    private static int severeEmergencyInterval = 6;
    /**
     * Baseline copied from GuardianV08Runtime's live fields; the assist only raises the live
     * intervals above these and restores exactly these.
     */
    private static int basePickupCriticalInterval = 2;
    private static int basePickupEmergencyInterval = 3;
    /**
     * Holds LOW, HIGH or SEVERE, as chosen by updateMineColoniesPathSaturationAssist.
     */
    private static String pathSaturationLevel = "LOW";
    private static boolean pathAssistActive;

    /**
     * Read from [powered_display_link_fast_path] in create.toml when that file exists.
     */
    private static boolean displayLinkFastPathEnable = true;
    private static boolean displayLinkDelegateToAdvancedOptimization = false;
    /**
     * Set by the first reflection failure in shouldSkipPoweredDisplayLink and not cleared anywhere
     * in this class, including reloadConfigs.
     */
    private static boolean displayLinkFastPathFaulted;
    /**
     * Counted during a tick; onTickPre copies it to displayLinkSkipsLastTick and zeroes it, so the
     * published value spans one Pre-to-Pre interval.
     */
    private static long displayLinkSkipsThisTick;
    /**
     * Volatile so getDisplayLinkSkipsLastTick sees the latest copy from whichever thread reads it.
     */
    private static volatile long displayLinkSkipsLastTick;
    private static long displayLinkSkipsTotal;

    // Reflection cache for the optional Create fast path only.
    private static Method blockEntityGetLevel;
    /**
     * These handles stay null until the first Display Link check runs prepareBlockStateReflection.
     */
    private static Method blockEntityGetBlockState;
    private static Method levelIsClientSide;
    /**
     * Found by scanning the runtime state class's public methods for a one-argument
     * getOptionalValue, not by a typed lookup.
     */
    private static Method stateGetOptionalValue;
    /**
     * The shared POWERED property object, passed to getOptionalValue on each check.
     */
    private static Object poweredProperty;

    private GuardianV09Runtime() {
    }

    @SubscribeEvent
    public static void onTickPre(ServerTickEvent.Pre event) {
        // init runs here so config files exist before the first tick is counted.
        init();
        displayLinkSkipsLastTick = displayLinkSkipsThisTick;
        displayLinkSkipsThisTick = 0L;
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        init();
        // Counted before the fault check, so the 20-tick cadence keeps advancing while faulted.
        ticks++;
        if (faulted) {
            return;
        }
        try {
            // Runs on ticks 20, 40, 60 and so on; Safe Mode is evaluated first so that, in the
            // same pass, the assist sees safeMode set and restores baseline intervals.
            if (ticks % 20L == 0L) {
                evaluateSafeMode();
                updateMineColoniesPathSaturationAssist();
                // Skipped when either step throws, which lets errors from consecutive failing
                // passes add up in noteError.
                runtimeErrors = 0;
            }
        } catch (Throwable throwable) {
            noteError("0.9 beta runtime", throwable);
        }
    }

    /**
     * Repeats init's setup sequence, then clears Safe Mode, the fault latch, the error count and
     * assist status; it is synchronized on the class, as init is, so the two never interleave.
     */
    public static synchronized void reloadConfigs() {
        init();
        try {
            GuardianV08Runtime.reloadConfigs();
            ensureSafetyConfig();
            ensureMineColoniesPathSaturationSection();
            ensureCreateDisplayLinkSection();
            loadConfigs();
            captureMineColoniesBaseIntervals();
            safeMode = false;
            safeModeReason = "NONE";
            safeModeSinceTick = -1L;
            faulted = false;
            runtimeErrors = 0;
            pathAssistActive = false;
            pathSaturationLevel = "LOW";
        } catch (Throwable throwable) {
            noteError("0.9 config reload", throwable);
        }
    }

    /**
     * Optional 0.9 beta fast path. It only skips the server-side Display Link transfer for redstone-paused links
     * when Create itself is present, the path is not delegated to another Create optimization, and Safe Mode is inactive.
     */
    public static boolean shouldSkipPoweredDisplayLink(Object blockEntity) {
        init();
        // Every guard returns false, meaning "do not skip", so any disabled, faulted or Safe Mode
        // state leaves the link's normal behaviour intact.
        if (faulted || safeMode || displayLinkFastPathFaulted || !displayLinkFastPathEnable
                || !GuardianCreateIntegration.isCreatePresent()) {
            return false;
        }
        // Delegation needs both the config flag and GuardianCreateIntegration reporting the other
        // optimization present.
        if (displayLinkDelegateToAdvancedOptimization && GuardianCreateIntegration.isAdvancedOptimizationPresent()) {
            return false;
        }
        try {
            // Cheap after the first call because the handles are cached in static fields.
            prepareBlockStateReflection(blockEntity);
            Object level = blockEntityGetLevel.invoke(blockEntity);
            // A null level or a client-side level both return false; only server-side links are
            // skipped.
            if (level == null || Boolean.TRUE.equals(levelIsClientSide.invoke(level))) {
                return false;
            }
            Object state = blockEntityGetBlockState.invoke(blockEntity);
            // An empty Optional, as for a state without POWERED, falls through to false.
            Optional<?> powered = (Optional<?>) stateGetOptionalValue.invoke(state, poweredProperty);
            if (powered.isPresent() && Boolean.TRUE.equals(powered.get())) {
                displayLinkSkipsThisTick++;
                displayLinkSkipsTotal++;
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            // Any reflection, invocation or cast failure latches this flag; later calls then stop
            // at the first guard without retrying.
            displayLinkFastPathFaulted = true;
            System.err.println("[Laop Optimizer] Create powered Display Link fast path disabled after incompatibility: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Looks up the reflective handles in two groups, each guarded by its own null check, and
     * caches them for all later calls.
     */
    private static void prepareBlockStateReflection(Object blockEntity) throws Exception {
        if (blockEntityGetLevel == null) {
            Class<?> blockEntityClass = Class.forName("net.minecraft.world.level.block.entity.BlockEntity");
            blockEntityGetLevel = blockEntityClass.getMethod("getLevel");
            blockEntityGetBlockState = blockEntityClass.getMethod("getBlockState");
            levelIsClientSide = Class.forName("net.minecraft.world.level.Level").getMethod("isClientSide");
            Class<?> properties = Class.forName("net.minecraft.world.level.block.state.properties.BlockStateProperties");
            // Reading the static POWERED field, hence the null receiver.
            poweredProperty = properties.getField("POWERED").get(null);
        }
        if (stateGetOptionalValue == null) {
            // A live state is needed because the method is searched on the state's runtime class;
            // the first public one-argument match is taken.
            Object state = blockEntityGetBlockState.invoke(blockEntity);
            for (Method method : state.getClass().getMethods()) {
                if (method.getName().equals("getOptionalValue") && method.getParameterCount() == 1) {
                    stateGetOptionalValue = method;
                    break;
                }
            }
            if (stateGetOptionalValue == null) {
                // Thrown so the caller's catch latches displayLinkFastPathFaulted.
                throw new NoSuchMethodException("BlockState.getOptionalValue(Property)");
            }
        }
    }

    /**
     * Tests faults in a fixed priority order, and the first hit names the reason. For example, if
     * GuardianV07Runtime and the Display Link path are both faulted, the reason is
     * ADVANCED_RUNTIME.
     */
    private static void evaluateSafeMode() throws Exception {
        if (!safeModeEnable || safeMode) {
            return;
        }
        String reason = null;
        if (safeModeOnOptionalFault) {
            if (GuardianV07Runtime.isFaulted()) {
                reason = "ADVANCED_RUNTIME";
            } else if (GuardianV08Runtime.isFaulted()) {
                reason = "MINECOLONIES_CREATE_RUNTIME";
            } else if (GuardianV08Runtime.isCreatePausedFunnelFaulted()) {
                reason = "CREATE_FUNNEL_FASTPATH";
            } else if (displayLinkFastPathFaulted) {
                reason = "CREATE_DISPLAY_LINK_FASTPATH";
            }
        }
        if (reason == null) {
            return;
        }
        // safeMode is set before the reflective writes below, so a failing write still leaves Safe
        // Mode on, with the exception counted by onTickPost.
        safeMode = true;
        safeModeReason = reason;
        // Stamped with GuardianOptimizationRuntime's tick total, not this class's ticks counter.
        safeModeSinceTick = GuardianOptimizationRuntime.getTotalTicks();
        if (safeModeDisableCreateFastPaths) {
            setPrivateStaticBoolean(GuardianV08Runtime.class, "createPausedFunnelEnable", false);
        }
        if (safeModeDisableMineColoniesDeferrals) {
            setPrivateStaticBoolean(GuardianV08Runtime.class, "pickupBudgetEnable", false);
            // Puts the baseline back in place once deferral is stopped.
            restoreMineColoniesPickupIntervals();
        }
        System.err.println("[Laop Optimizer] Beta Safe Mode activated: " + reason
                + ". Optional optimization hooks were reduced; core monitoring remains active.");
    }

    private static void updateMineColoniesPathSaturationAssist() throws Exception {
        // Each precondition that fails resets status and rewrites the baseline on every pass, so
        // raised intervals cannot outlive the condition.
        if (!pathSaturationEnable || safeMode || !GuardianV08Runtime.isMineColoniesPresent()
                || !GuardianV08Runtime.isMineColoniesEnabled()) {
            pathSaturationLevel = "LOW";
            pathAssistActive = false;
            restoreMineColoniesPickupIntervals();
            return;
        }
        double mspt = GuardianOptimizationRuntime.getAverageMspt();
        int pathThreads = GuardianV08Runtime.getMineColoniesPathThreads();
        // The MSPT threshold takes precedence over thread count: with the default 35.0, an average
        // of 30 gives LOW even with many path threads.
        if (mspt < pathMinimumAverageMspt) {
            pathSaturationLevel = "LOW";
            pathAssistActive = false;
            restoreMineColoniesPickupIntervals();
            return;
        }
        // Severe is tested first; loadConfigs keeps pathSevereThreads at or above pathHighThreads.
        // With defaults 2 and 4, one thread gives LOW, two or three give HIGH (intervals 3 and 4),
        // four or more give SEVERE (4 and 6).
        if (pathThreads >= pathSevereThreads) {
            pathSaturationLevel = "SEVERE";
            pathAssistActive = true;
            setMineColoniesPickupIntervals(severeCriticalInterval, severeEmergencyInterval);
        } else if (pathThreads >= pathHighThreads) {
            pathSaturationLevel = "HIGH";
            pathAssistActive = true;
            setMineColoniesPickupIntervals(highCriticalInterval, highEmergencyInterval);
        } else {
            pathSaturationLevel = "LOW";
            pathAssistActive = false;
            restoreMineColoniesPickupIntervals();
        }
    }

    private static void captureMineColoniesBaseIntervals() throws Exception {
        // The fallbacks 2 and 3 apply when the field cannot be read reflectively.
        basePickupCriticalInterval = getPrivateStaticInt(GuardianV08Runtime.class, "pickupCriticalInterval", 2);
        basePickupEmergencyInterval = getPrivateStaticInt(GuardianV08Runtime.class, "pickupEmergencyInterval", 3);
    }

    /**
     * Math.max keeps each interval at or above its baseline: with a baseline critical interval of
     * 5 and a HIGH target of 3, 5 is written.
     */
    private static void setMineColoniesPickupIntervals(int critical, int emergency) throws Exception {
        setPrivateStaticInt(GuardianV08Runtime.class, "pickupCriticalInterval", Math.max(basePickupCriticalInterval, critical));
        setPrivateStaticInt(GuardianV08Runtime.class, "pickupEmergencyInterval", Math.max(basePickupEmergencyInterval, emergency));
    }

    /**
     * Called on every non-assisting pass, so these writes repeat every 20 ticks.
     */
    private static void restoreMineColoniesPickupIntervals() throws Exception {
        setPrivateStaticInt(GuardianV08Runtime.class, "pickupCriticalInterval", basePickupCriticalInterval);
        setPrivateStaticInt(GuardianV08Runtime.class, "pickupEmergencyInterval", basePickupEmergencyInterval);
    }

    private static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set first, so a failed setup is reported once through noteError and not retried on later
        // calls.
        initialized = true;
        try {
            // The folder must exist before ensureSafetyConfig writes into it.
            Files.createDirectories(ADVANCED_DIR);
            // Make the 0.8 bundle available first; then add 0.9-only config files.
            GuardianV08Runtime.reloadConfigs();
            ensureSafetyConfig();
            ensureMineColoniesPathSaturationSection();
            ensureCreateDisplayLinkSection();
            loadConfigs();
            // Taken after the GuardianV08Runtime reload, so the baseline reflects the values that
            // runtime just loaded.
            captureMineColoniesBaseIntervals();
            System.out.println("[Laop Optimizer] Laop Optimization 0.9 beta stabilization active. SafeMode="
                    + safeModeEnable + ", zh_cn language bundled.");
        } catch (Throwable throwable) {
            noteError("0.9 initialization", throwable);
        }
    }

    /**
     * Writes defaults only when the file is missing; an existing safety.toml is never rewritten.
     */
    private static void ensureSafetyConfig() throws Exception {
        Path file = ADVANCED_DIR.resolve("safety.toml");
        if (Files.exists(file)) {
            return;
        }
        Files.writeString(file, defaultSafetyConfig(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /**
     * Extends an existing file only; a missing minecolonies.toml is left missing. The header check
     * is a plain substring test, so a commented-out header also counts as present.
     */
    private static void ensureMineColoniesPathSaturationSection() throws Exception {
        Path file = ADVANCED_DIR.resolve("minecolonies.toml");
        if (!Files.exists(file)) {
            return;
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (!text.contains("[pathfinding_saturation_assist]")) {
            String section = "\n\n# 0.9 Beta: When pathfinding is saturated, only reduce other non-essential scans; Citizen path jobs are not cancelled.\n"
                    + "[pathfinding_saturation_assist]\n"
                    + "enable = true\n"
                    + "minimumAverageMSPT = 35.0\n"
                    + "highPathThreads = 2\n"
                    + "severePathThreads = 4\n"
                    + "criticalIntervalWhenHigh = 3\n"
                    + "emergencyIntervalWhenHigh = 4\n"
                    + "criticalIntervalWhenSevere = 4\n"
                    + "emergencyIntervalWhenSevere = 6\n";
            // Rewrites the whole file as its old text plus the new section.
            Files.writeString(file, text + section, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Same append-once pattern as the MineColonies section, applied to create.toml.
     */
    private static void ensureCreateDisplayLinkSection() throws Exception {
        Path file = ADVANCED_DIR.resolve("create.toml");
        if (!Files.exists(file)) {
            return;
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (!text.contains("[powered_display_link_fast_path]")) {
            String section = "\n\n# 0.9 Beta: Server fast-path for redstone-paused Display Links.\n"
                    + "[powered_display_link_fast_path]\n"
                    + "enable = true\n"
                    + "# Set to true if another Create optimization mod takes ownership of the same path in the future.\n"
                    + "delegateToCreateAdvancedOptimization = false\n";
            Files.writeString(file, text + section, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * safety.toml is read unconditionally, so it must exist. The other two files are optional, and
     * when either is absent the fields keep their current values.
     */
    private static void loadConfigs() throws Exception {
        String safety = Files.readString(ADVANCED_DIR.resolve("safety.toml"), StandardCharsets.UTF_8);
        safeModeEnable = readBool(safety, "safe_mode", "enable", true);
        safeModeOnOptionalFault = readBool(safety, "safe_mode", "activateOnOptionalIntegrationFault", true);
        safeModeDisableCreateFastPaths = readBool(safety, "safe_mode", "disableCreateFastPaths", true);
        safeModeDisableMineColoniesDeferrals = readBool(safety, "safe_mode", "disableMineColoniesDeferrals", true);

        Path mineColoniesFile = ADVANCED_DIR.resolve("minecolonies.toml");
        if (Files.exists(mineColoniesFile)) {
            String text = Files.readString(mineColoniesFile, StandardCharsets.UTF_8);
            pathSaturationEnable = readBool(text, "pathfinding_saturation_assist", "enable", true);
            // Clamped to 20..60, so 10 becomes 20 and 100 becomes 60.
            pathMinimumAverageMspt = readDouble(text, "pathfinding_saturation_assist", "minimumAverageMSPT", 35.0D, 20.0D, 60.0D);
            pathHighThreads = readInt(text, "pathfinding_saturation_assist", "highPathThreads", 2, 1, 64);
            // The lower bound is pathHighThreads, so high 5 with severe 3 reads as severe 5.
            pathSevereThreads = readInt(text, "pathfinding_saturation_assist", "severePathThreads", 4, pathHighThreads, 128);
            highCriticalInterval = readInt(text, "pathfinding_saturation_assist", "criticalIntervalWhenHigh", 3, 1, 20);
            // Each interval's lower bound comes from an earlier value, so the fields must be read
            // in this order.
            highEmergencyInterval = readInt(text, "pathfinding_saturation_assist", "emergencyIntervalWhenHigh", 4, highCriticalInterval, 40);
            severeCriticalInterval = readInt(text, "pathfinding_saturation_assist", "criticalIntervalWhenSevere", 4, highCriticalInterval, 30);
            // With defaults, the lower bound is max(4, 4) = 4 and the default 6 passes unchanged.
            severeEmergencyInterval = readInt(text, "pathfinding_saturation_assist", "emergencyIntervalWhenSevere", 6, Math.max(highEmergencyInterval, severeCriticalInterval), 60);
        }

        Path createFile = ADVANCED_DIR.resolve("create.toml");
        if (Files.exists(createFile)) {
            String text = Files.readString(createFile, StandardCharsets.UTF_8);
            displayLinkFastPathEnable = readBool(text, "powered_display_link_fast_path", "enable", true);
            displayLinkDelegateToAdvancedOptimization = readBool(text, "powered_display_link_fast_path", "delegateToCreateAdvancedOptimization", false);
        }
    }

    private static String defaultSafetyConfig() {
        return "# Laop Optimization - Beta Safety\n"
                + "# 0.9 Beta: Fall back to Safe Mode first when an optional integration becomes runtime-incompatible.\n\n"
                + "[safe_mode]\n"
                + "# Enable Safe Mode.\n"
                + "enable = true\n"
                + "# Automatically enter Safe Mode when an optional Create / MineColonies integration becomes FAULTED.\n"
                + "activateOnOptionalIntegrationFault = true\n"
                + "# Disable invasive Create fast-paths in Safe Mode while keeping core monitoring active.\n"
                + "disableCreateFastPaths = true\n"
                + "# Stop MineColonies scan deferral while Safe Mode is active.\n"
                + "disableMineColoniesDeferrals = true\n";
    }

    /**
     * Boolean.parseBoolean yields false for any text other than "true" in any case, so only a
     * missing key uses the fallback.
     */
    private static boolean readBool(String text, String section, String key, boolean fallback) {
        String value = find(text, section, key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * A missing key clamps the fallback into range, while an unparsable value returns the fallback
     * without clamping.
     */
    private static int readInt(String text, String section, String key, int fallback, int minimum, int maximum) {
        try {
            String value = find(text, section, key);
            return Math.max(minimum, Math.min(maximum, value == null ? fallback : Integer.parseInt(value)));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double readDouble(String text, String section, String key, double fallback, double minimum, double maximum) {
        try {
            String value = find(text, section, key);
            return Math.max(minimum, Math.min(maximum, value == null ? fallback : Double.parseDouble(value)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Minimal TOML lookup: section headers and keys match case-insensitively, comment lines are
     * skipped, lines split at the first '=', and the first match wins. Keys before any header
     * never match.
     */
    private static String find(String text, String section, String key) {
        boolean inSection = false;
        // \R matches LF, CRLF and other line breaks alike.
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                // Every header line resets inSection, so a later section ends the search scope of
                // the earlier one.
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
     * Drops everything from the first '#' and then one pair of surrounding double quotes, so
     * `"true" # note` yields true; a '#' inside quotes is also cut.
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

    /**
     * getDeclaredField sees only fields declared on owner itself; setAccessible lifts the private
     * modifier.
     */
    private static Field privateStaticField(Class<?> owner, String fieldName) throws Exception {
        Field field = owner.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    /**
     * A null receiver works because the target fields are static.
     */
    private static void setPrivateStaticBoolean(Class<?> owner, String fieldName, boolean value) throws Exception {
        privateStaticField(owner, fieldName).setBoolean(null, value);
    }

    private static void setPrivateStaticInt(Class<?> owner, String fieldName, int value) throws Exception {
        privateStaticField(owner, fieldName).setInt(null, value);
    }

    /**
     * Any failure, such as a missing field, yields the fallback instead of throwing.
     */
    private static int getPrivateStaticInt(Class<?> owner, String fieldName, int fallback) {
        try {
            return privateStaticField(owner, fieldName).getInt(null);
        } catch (Throwable throwable) {
            return fallback;
        }
    }

    /**
     * Counts errors and faults the runtime on the third one since the last reset.
     */
    private static void noteError(String phase, Throwable throwable) {
        runtimeErrors++;
        System.err.println("[Laop Optimizer] " + phase + " error: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        if (runtimeErrors >= 3) {
            faulted = true;
        }
    }

    /**
     * Calls init so the first caller sees loaded configuration, not field defaults.
     */
    public static boolean isSafeMode() {
        init();
        return safeMode;
    }

    public static String getSafeModeReason() {
        // Stays "NONE" until evaluateSafeMode records a reason.
        return safeModeReason;
    }

    public static long getSafeModeSinceTick() {
        return safeModeSinceTick;
    }

    public static boolean isFaulted() {
        return faulted;
    }

    public static int getRuntimeErrors() {
        return runtimeErrors;
    }

    public static boolean isPathSaturationAssistEnabled() {
        init();
        return pathSaturationEnable;
    }

    public static boolean isPathAssistActive() {
        return pathAssistActive;
    }

    public static String getPathSaturationLevel() {
        return pathSaturationLevel;
    }

    public static double getPathMinimumAverageMspt() {
        return pathMinimumAverageMspt;
    }

    public static int getBasePickupCriticalInterval() {
        return basePickupCriticalInterval;
    }

    public static int getBasePickupEmergencyInterval() {
        return basePickupEmergencyInterval;
    }

    public static boolean isDisplayLinkFastPathEnabled() {
        init();
        return displayLinkFastPathEnable;
    }

    /**
     * Evaluated on each call, so it follows the current presence report from
     * GuardianCreateIntegration.
     */
    public static boolean isDisplayLinkFastPathDelegated() {
        return displayLinkDelegateToAdvancedOptimization && GuardianCreateIntegration.isAdvancedOptimizationPresent();
    }

    public static boolean isDisplayLinkFastPathFaulted() {
        return displayLinkFastPathFaulted;
    }

    public static long getDisplayLinkSkipsLastTick() {
        // The count from the previous full tick, not the one in progress.
        return displayLinkSkipsLastTick;
    }

    public static long getDisplayLinkSkipsTotal() {
        return displayLinkSkipsTotal;
    }

    public static String getEntityOwner() {
        // A fault takes precedence over delegation; GUARDIAN is returned only when neither
        // applies.
        return GuardianEntityOptimizer.isRuntimeFaulted() ? "FAULTED" : GuardianEntityOptimizer.isDelegated() ? "EXTERNAL" : "GUARDIAN";
    }

    public static String getChunkOwner() {
        return GuardianChunkOptimizer.isFaulted() ? "FAULTED" : GuardianChunkOptimizer.isDelegated() ? "EXTERNAL" : "GUARDIAN";
    }

    public static String getSimulationOwner() {
        return GuardianOptimizationRuntime.isSimulationDelegated() ? "EXTERNAL" : "GUARDIAN";
    }

    public static String getMineColoniesPickupOwner() {
        // Safe Mode overrides GuardianV08Runtime's pickup budget flag.
        if (safeMode) {
            return "SAFE_MODE";
        }
        return GuardianV08Runtime.isPickupBudgetEnabled() ? "GUARDIAN" : "DISABLED";
    }

    public static String getCreateFunnelOwner() {
        // Checked in order: fault, then delegation, then whether the fast path is enabled.
        if (GuardianV08Runtime.isCreatePausedFunnelFaulted()) {
            return "FAULTED";
        }
        if (GuardianV08Runtime.isCreatePausedFunnelDelegated()) {
            return "EXTERNAL";
        }
        return GuardianV08Runtime.isCreatePausedFunnelFastPathEnabled() ? "GUARDIAN" : "DISABLED";
    }

    public static String getDisplayLinkOwner() {
        // Same precedence as the funnel owner, using this class's own fault flag and delegation
        // check.
        if (displayLinkFastPathFaulted) {
            return "FAULTED";
        }
        if (isDisplayLinkFastPathDelegated()) {
            return "EXTERNAL";
        }
        return displayLinkFastPathEnable ? "GUARDIAN" : "DISABLED";
    }
}
