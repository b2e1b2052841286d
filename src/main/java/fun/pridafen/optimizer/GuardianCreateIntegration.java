package fun.pridafen.optimizer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Create integration.
 *
 * <p>Detects Create and its addons, and every tracking interval takes the Create counts that the
 * block entity monitor keeps to derive the Create pressure, the dominant category and the
 * integration mode. It never touches Create ticks itself.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianCreateIntegration {
    /**
     * Written by GuardianV07Runtime through reflection from advanced/create.toml, so the names
     * and the int type must stay as they are. Defaults match that file.
     */
    private static int trackingIntervalTicks = 100;
    private static int moderateThreshold = 128;
    private static int highThreshold = 384;
    private static int severeThreshold = 768;

    private static boolean initialized;
    private static boolean enable = true;
    private static boolean faulted;
    private static long ticks;

    private static boolean createPresent;
    private static boolean advancedOptimizationPresent;
    private static boolean betterFpsPresent;
    private static boolean createAdditionPresent;
    private static boolean createNewAgePresent;
    private static boolean createConnectedPresent;
    private static boolean createColoniesPresent;

    private static long coreBlockEntities;
    private static long addonBlockEntities;
    private static long kineticCount;
    private static long logisticsCount;
    private static long armDeployerCount;
    private static long processingCount;
    private static long fluidStorageCount;
    private static long redstoneDisplayCount;
    private static long railCount;
    private static long otherCount;
    private static String topCreateType = "n/a (0)";
    private static String dominantCategory = "OTHER";

    private GuardianCreateIntegration() {
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        init();
        if (!createPresent || !enable || faulted) return;
        ticks++;
        // The interval is floored at 20 ticks, as the advanced layer does for its hotspot engine.
        if (ticks % Math.max(20, trackingIntervalTicks) != 0) return;
        try {
            track();
        } catch (Throwable throwable) {
            // Nothing clears faulted, so tracking stays off until restart.
            faulted = true;
            System.err.println("[Laop Optimizer] Create integration disabled after runtime incompatibility: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * The dominant category uses the names and order of the advanced layer's hotspot: the first
     * largest count wins, so all zero gives KINETIC.
     */
    private static void track() {
        coreBlockEntities = GuardianBlockEntityMonitor.getCreateBlockEntities();
        addonBlockEntities = GuardianBlockEntityMonitor.getCreateAddonBlockEntities();
        kineticCount = GuardianBlockEntityMonitor.getCreateKinetic();
        logisticsCount = GuardianBlockEntityMonitor.getCreateLogistics();
        armDeployerCount = GuardianBlockEntityMonitor.getCreateArmDeployer();
        processingCount = GuardianBlockEntityMonitor.getCreateProcessing();
        fluidStorageCount = GuardianBlockEntityMonitor.getCreateFluidStorage();
        redstoneDisplayCount = GuardianBlockEntityMonitor.getCreateRedstoneDisplay();
        railCount = GuardianBlockEntityMonitor.getCreateRail();
        otherCount = GuardianBlockEntityMonitor.getCreateOther();
        topCreateType = GuardianBlockEntityMonitor.getTopCreateType();

        long[] counts = {kineticCount, logisticsCount, armDeployerCount, processingCount,
                fluidStorageCount, redstoneDisplayCount, railCount, otherCount};
        String[] names = {"KINETIC", "LOGISTICS", "ARM_DEPLOYER", "PROCESSING", "FLUID_STORAGE", "REDSTONE_DISPLAY", "RAIL", "OTHER"};
        long max = -1;
        String name = "OTHER";
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > max) {
                max = counts[i];
                name = names[i];
            }
        }
        dominantCategory = name;
    }

    /**
     * initialized is set before any work, so a failed config read is not retried and enable
     * keeps its default. Presence is fixed for the run, since the mod list does not change.
     */
    private static synchronized void init() {
        if (initialized) return;
        initialized = true;
        createPresent = isLoaded("create");
        advancedOptimizationPresent = isLoaded("createadvancedoptimization");
        betterFpsPresent = isLoaded("createbetterfps");
        createAdditionPresent = isLoaded("createaddition");
        createNewAgePresent = isLoaded("create_new_age");
        createConnectedPresent = isLoaded("create_connected");
        createColoniesPresent = isLoaded("createcolonies");
        // The legacy create.toml is written by LaopServerOptimizer; a missing file keeps enable on.
        Path path = Path.of("config", "laop_optimizer", "create.toml");
        try {
            if (Files.exists(path)) enable = readBool(Files.readString(path, StandardCharsets.UTF_8), "create_optimization", "enable", true);
        } catch (Throwable throwable) {
            System.err.println("[Laop Optimizer] Create integration config error: " + throwable);
        }
        if (createPresent) {
            System.out.println("[Laop Optimizer] Create integration active (enable=" + enable
                    + ", Create Advanced Optimization=" + advancedOptimizationPresent + ").");
        }
    }

    /**
     * Any failure asking ModList counts as not loaded.
     */
    private static boolean isLoaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static boolean readBool(String text, String section, String key, boolean fallback) {
        String value = find(text, section, key);
        // Any value other than "true", in any case, reads as false.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * Line scanner: tracks the [section] header, skips comment lines and returns the first
     * matching key in that section with quotes stripped, or null.
     */
    private static String find(String text, String section, String key) {
        String current = "";
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                current = line.substring(1, line.length() - 1);
            } else if (current.equals(section) && !line.startsWith("#") && line.contains("=")) {
                String[] pair = line.split("=", 2);
                if (pair[0].trim().equals(key)) return pair[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Checked in order: absence, fault, the legacy switch, then core safety (self-protection or
     * CRITICAL/EMERGENCY pressure) before coordination with Create Advanced Optimization.
     */
    public static String getMode() {
        init();
        if (!createPresent) return "NOT_PRESENT";
        if (faulted) return "FAULTED";
        if (!enable) return "DISABLED";
        String corePressure = GuardianOptimizationRuntime.getPressure();
        if (GuardianOptimizationRuntime.isSelfProtecting() || "CRITICAL".equals(corePressure) || "EMERGENCY".equals(corePressure)) {
            return "SAFE_BACKOFF";
        }
        return advancedOptimizationPresent ? "COORDINATED" : "SAFE_TRACKING";
    }

    public static boolean isCreatePresent() { init(); return createPresent; }
    public static boolean isAdvancedOptimizationPresent() { init(); return advancedOptimizationPresent; }
    public static boolean isCreateBetterFpsPresent() { init(); return betterFpsPresent; }
    public static boolean isCreateAdditionPresent() { init(); return createAdditionPresent; }
    public static boolean isCreateNewAgePresent() { init(); return createNewAgePresent; }
    public static boolean isCreateConnectedPresent() { init(); return createConnectedPresent; }
    public static boolean isCreateColoniesPresent() { init(); return createColoniesPresent; }
    /**
     * Overlapping Create fast paths are left to Create Advanced Optimization when it is present.
     */
    public static boolean isProcessingOverlapDelegated() { return isAdvancedOptimizationPresent(); }
    public static boolean isLogisticsMicroOverlapDelegated() { return isAdvancedOptimizationPresent(); }
    public static boolean isFaulted() { return faulted; }
    /**
     * Core plus addon block entities from the last tracking pass against the current thresholds,
     * so thresholds reapplied by /laop configreload count at once. With the defaults, 400 gives
     * HIGH (at least 384, under 768).
     */
    public static String getPressure() {
        long total = coreBlockEntities + addonBlockEntities;
        if (total >= severeThreshold) return "SEVERE";
        if (total >= highThreshold) return "HIGH";
        if (total >= moderateThreshold) return "MODERATE";
        return "LOW";
    }
    public static String getDominantCategory() { return dominantCategory; }
    public static String getTopCreateType() { return topCreateType; }
    public static long getCoreBlockEntities() { return coreBlockEntities; }
    public static long getAddonBlockEntities() { return addonBlockEntities; }
    public static long getKineticCount() { return kineticCount; }
    public static long getLogisticsCount() { return logisticsCount; }
    public static long getArmDeployerCount() { return armDeployerCount; }
    public static long getProcessingCount() { return processingCount; }
    public static long getFluidStorageCount() { return fluidStorageCount; }
    public static long getRedstoneDisplayCount() { return redstoneDisplayCount; }
    public static long getRailCount() { return railCount; }
    public static long getOtherCount() { return otherCount; }
}
