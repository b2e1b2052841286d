/*
 * Reads six TOML files from config/laop_optimizer/advanced, clamps each value to a range, and
 * copies the values by reflection into static fields of the other Guardian optimizer classes once
 * the game tick count reaches applyDelayTicks. On each server post-tick it also works out a
 * weighted hotspot score from GuardianCreateIntegration counts and a density level from
 * GuardianBlockEntityMonitor. When average MSPT is high enough, it lowers the four MSPT pressure
 * thresholds of GuardianOptimizationRuntime by a bias. The order is fixed: init loads the files,
 * applyAdvancedOverrides writes the overrides and captures the base thresholds, and only then can
 * updatePressureAssist bias them. Errors go to one shared counter, and reaching maxRuntimeErrors
 * in a row sets faulted, which stops all tick work and restores the captured thresholds.
 */
package fun.pridafen.optimizer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Laop Optimization 0.7 advanced configuration layer.
 *
 * <p>Settings are split across a few configuration files:
 *
 * <ul>
 *   <li>core.toml - self-protection and global guardrails;</li>
 *   <li>entities.toml - Entity Pressure Relief tuning and important-mob protection;</li>
 *   <li>chunks.toml - Chunk View Pressure tuning;</li>
 *   <li>block_entities.toml - Monitor sampling and early-protection assistance;</li>
 *   <li>create.toml - Create-specific classification and pressure assistance;</li>
 *   <li>diagnostics.toml - slow-statistics self-protection parameters.</li>
 * </ul>
 *
 * <p>All parameters are applied by Java reflection against the existing Laop
 * Optimization classes. Repeated errors disable this module and restore the
 * captured pressure thresholds.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianV07Runtime {
    public static final String VERSION = "1.0";

    /**
     * Relative path, so it resolves against the process working directory, not the game directory
     * as the platform reports it.
     */
    private static final Path CONFIG_DIR = Path.of("config", "laop_optimizer");
    private static final Path ADVANCED_DIR = CONFIG_DIR.resolve("advanced");

    /**
     * Set once by init and never cleared, so config creation and the first load run only once per
     * JVM, even if they fail.
     */
    private static boolean initialized;
    /**
     * True once applyAdvancedOverrides has finished without throwing. It gates
     * updatePressureAssist, and reloadConfigs clears it so the overrides are written again.
     */
    private static boolean applied;
    /**
     * Once true, onTickPost does nothing but count ticks. Only reloadConfigs clears it.
     */
    private static boolean faulted;
    /**
     * Counts errors since the last successful tick or reload. Any tick that completes without
     * throwing resets it to zero, so only consecutive failures can reach maxRuntimeErrors.
     */
    private static int runtimeErrors;
    /**
     * Counts post-ticks seen by this class, separately from
     * GuardianOptimizationRuntime.getTotalTicks(). The hotspot and assist intervals are measured
     * on this counter.
     */
    private static long ticks;

    // Core.
    private static int applyDelayTicks = 40;
    /**
     * The initializers in this block match the fallbacks in loadAdvancedConfigs and the default
     * TOML text. They stay in force if the first load throws before reaching a value.
     */
    private static int maxRuntimeErrors = 3;
    private static boolean coreTuningEnable = true;
    private static double maxGuardianOverheadMs = 1.50;
    private static double recoveryOverheadMs = 0.75;
    private static int tripWindows = 3;
    private static int recoveryWindows = 5;

    // Entities.
    private static boolean entityTuningEnable = true;
    private static double entityFullTickRadius = 128.0;
    private static float entityProtectHealth = 60.0F;
    private static int entityCriticalInterval = 2;
    private static int entityEmergencyInterval = 3;
    private static int entityMaxCanceledPerTick = 1500;
    private static boolean entityProtectNamed = true;
    private static boolean entityProtectPersistent = true;
    private static boolean entityProtectPassengers = true;
    private static boolean entityProtectTamed = true;
    private static boolean entityProtectVillagers = true;
    private static boolean entityProtectEffects = true;
    private static boolean entityProtectWaterOrFire = true;

    // Chunks.
    private static boolean chunkTuningEnable = true;
    private static int minimumViewDistance = 6;
    private static int chunkCriticalReduction = 1;
    private static int chunkEmergencyReduction = 2;
    private static int pendingTaskTrigger = 24;
    private static int chunkRecoveryDelayTicks = 400;
    private static int chunkCooldownTicks = 100;

    // Block entities.
    private static boolean blockEntityTuningEnable = true;
    private static int beSamplingIntervalTicks = 100;
    private static int beMaxChunksPerSample = 64;
    private static int beMinChunksPerSample = 8;
    private static boolean densityAssistEnable = true;
    private static int densityHighPerChunk = 96;
    private static int densitySeverePerChunk = 160;
    private static double densityHighBiasMspt = 1.0;
    private static double densitySevereBiasMspt = 2.0;

    // Diagnostics.
    private static boolean diagnosticsTuningEnable = true;
    private static int diagnosticsSamplingIntervalTicks = 100;
    private static int diagnosticsSelfProtectionMultiplier = 4;

    // Create.
    private static boolean createTuningEnable = true;
    private static int createTrackingIntervalTicks = 100;
    private static int createModerateThreshold = 128;
    private static int createHighThreshold = 384;
    private static int createSevereThreshold = 768;
    private static boolean createHotspotEnable = true;
    private static int createHotspotIntervalTicks = 100;
    private static double kineticWeight = 1.00;
    private static double logisticsWeight = 1.40;
    private static double armDeployerWeight = 2.50;
    private static double processingWeight = 2.00;
    private static double fluidStorageWeight = 1.50;
    private static double redstoneDisplayWeight = 1.20;
    private static double railWeight = 1.80;
    private static double otherWeight = 1.00;
    private static double moderateScore = 250.0;
    private static double highScore = 600.0;
    private static double severeScore = 1200.0;
    private static boolean createPressureAssistEnable = true;
    private static double assistMinimumMspt = 35.0;
    private static double highBiasMspt = 2.0;
    private static double severeBiasMspt = 4.0;
    private static int assistUpdateTicks = 20;

    /**
     * The fields from here to activePressureBiasMspt hold derived state. The tick handler rewrites
     * them, and the public getters expose them.
     */
    private static double createHotspotScore;
    /**
     * Holds one of LOW, MODERATE, HIGH or SEVERE. updatePressureAssist reacts only to HIGH and
     * SEVERE, compared by exact string match.
     */
    private static String createHotspotLevel = "LOW";
    private static String createHotspotCategory = "OTHER";
    private static String densityLevel = "LOW";
    /**
     * The bias in ms currently subtracted from the base thresholds. It is kept so that
     * updatePressureAssist can skip writes when the bias has not changed.
     */
    private static double activePressureBiasMspt;

    /**
     * The four base values below are only meaningful while this flag is true.
     * restoreBasePressureThresholds must not be called before capture, or it would write zeros.
     */
    private static boolean coreThresholdsCaptured;
    private static double basePreventive;
    private static double baseProtection;
    private static double baseCritical;
    private static double baseEmergency;

    /**
     * Static-only holder; the platform event bus finds onTickPost through the class annotation.
     */
    private GuardianV07Runtime() {
    }

    /**
     * Runs after every server tick on the server thread. It does the lazy init, the one-time
     * apply, and the periodic recalculation.
     */
    @SubscribeEvent
    public static void onTickPost(final ServerTickEvent.Post event) {
        // Calling init here means the config files are created and loaded the first time any
        // server tick ends, unless a getter that calls init ran first.
        init();
        // Counted before the faulted check, so the interval phase keeps moving while the module is
        // disabled.
        ticks++;
        if (faulted) return;
        try {
            long gameTicks = GuardianOptimizationRuntime.getTotalTicks();
            // The apply waits for game ticks, not this class's own counter. With the default 40,
            // overrides are written on the first post-tick on which getTotalTicks() returns at
            // least 40.
            if (!applied && gameTicks >= applyDelayTicks) {
                applyAdvancedOverrides();
                applied = true;
            }
            // The floor of 20 keeps the interval at or above 20 ticks. The density level is
            // recalculated here too, so it follows createHotspotEnable rather than
            // densityAssistEnable. Both may run before the overrides are applied.
            if (createHotspotEnable && ticks % Math.max(20, createHotspotIntervalTicks) == 0L) {
                recalculateCreateHotspot();
                recalculateDensityLevel();
            }
            // The floor of 10 matches the lower clamp on assistUpdateTicks. With the default 20,
            // the thresholds are re-evaluated once a second at 20 TPS.
            if (applied && ticks % Math.max(10, assistUpdateTicks) == 0L) {
                updatePressureAssist();
            }
            // Reset only when the whole tick body succeeds, which makes maxRuntimeErrors a limit
            // on back-to-back failing ticks.
            runtimeErrors = 0;
        } catch (final Throwable throwable) {
            // Catches Throwable, so even Errors such as NoSuchFieldError count toward the
            // fail-safe instead of reaching the event bus.
            noteError("advanced runtime", throwable);
        }
    }

    /**
     * Synchronized because reloadConfigs and the public getters can call it from threads other
     * than the server tick thread.
     */
    private static synchronized void init() {
        if (initialized) return;
        // Set before the work, so an exception below is counted once by noteError and not retried
        // on every tick.
        initialized = true;
        try {
            // Order matters: the directories must exist before the default files are written, and
            // every file must exist before loadAdvancedConfigs reads it.
            migrateOldConfigs();
            createAdvancedConfigs();
            loadAdvancedConfigs();
            System.out.println("[Laop Optimizer] Laop Optimization 0.7 advanced tuning runtime active. Snapshot dashboard mode enabled.");
        } catch (final Throwable throwable) {
            noteError("advanced config initialization", throwable);
        }
    }

    /**
     * Re-reads all six files and reapplies them without a restart. It also clears the fault state,
     * so it can bring back a module the fail-safe disabled.
     */
    public static synchronized void reloadConfigs() {
        init();
        try {
            // Thresholds are restored before the re-read so that the next capture sees the
            // unbiased base values. Capturing over biased values would make each reload lower them
            // further.
            if (coreThresholdsCaptured) {
                restoreBasePressureThresholds();
            }
            // If this throws, the state below stays unchanged and the error counts toward the
            // fail-safe. Fields read before the failing line keep their new values.
            loadAdvancedConfigs();
            // Overrides written by an earlier apply are not undone here. Turning a section's
            // enable off only stops later writes to that section.
            applied = false;
            coreThresholdsCaptured = false;
            activePressureBiasMspt = 0.0D;
            faulted = false;
            runtimeErrors = 0;
            // Applies at once when the start delay has already passed. Otherwise applied stays
            // false and onTickPost applies the overrides when the tick count is reached.
            if (GuardianOptimizationRuntime.getTotalTicks() >= applyDelayTicks) {
                applyAdvancedOverrides();
                applied = true;
            }
        } catch (final Throwable throwable) {
            noteError("advanced config reload", throwable);
        }
    }

    /**
     * Runs once per JVM from init. The two files deleted here sit in CONFIG_DIR, not in the
     * advanced folder.
     */
    private static void migrateOldConfigs() throws Exception {
        // createDirectories does not fail when the directory already exists, so this is safe to
        // run on every start.
        Files.createDirectories(CONFIG_DIR);
        Files.createDirectories(ADVANCED_DIR);
        // Remove the old dashboard/advanced files.
        Files.deleteIfExists(CONFIG_DIR.resolve("dashboard.toml"));
        Files.deleteIfExists(CONFIG_DIR.resolve("advanced.toml"));
    }

    /**
     * Only missing files are written, so a file the user edited is never overwritten. Deleting a
     * file brings back its default on the next start, because the write happens only inside init.
     */
    private static void createAdvancedConfigs() throws Exception {
        writeIfMissing("core.toml", defaultCoreConfig());
        writeIfMissing("entities.toml", defaultEntitiesConfig());
        writeIfMissing("chunks.toml", defaultChunksConfig());
        writeIfMissing("block_entities.toml", defaultBlockEntitiesConfig());
        writeIfMissing("create.toml", defaultCreateConfig());
        writeIfMissing("diagnostics.toml", defaultDiagnosticsConfig());
    }

    private static void writeIfMissing(final String name, final String content) throws Exception {
        final Path path = ADVANCED_DIR.resolve(name);
        // CREATE_NEW makes the write throw if the file appears between this check and the write.
        // That exception reaches init and is counted by noteError.
        if (!Files.exists(path)) {
            Files.writeString(path, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        }
    }

    /**
     * Each file is read fully with readString, which throws if a file is missing, and that stops
     * the rest of the load. Each value is clamped by readInt or readDouble, and several lower
     * bounds come from values read just before them, so the order of these lines matters.
     */
    private static void loadAdvancedConfigs() throws Exception {
        final String core = Files.readString(ADVANCED_DIR.resolve("core.toml"), StandardCharsets.UTF_8);
        coreTuningEnable = readBool(core, "guardian_self_protection", "enable", true);
        applyDelayTicks = readInt(core, "advanced_runtime", "applyDelayTicks", 40, 1, 1200);
        maxRuntimeErrors = readInt(core, "advanced_runtime", "maxRuntimeErrors", 3, 1, 100);
        maxGuardianOverheadMs = readDouble(core, "guardian_self_protection", "maxGuardianOverheadMS", 1.50, 0.1, 20.0);
        // The upper bound is the value just read, so recovery can never exceed the trip level. For
        // example, maxGuardianOverheadMS = 1.0 with recoveryOverheadMS = 2.0 loads as 1.0.
        recoveryOverheadMs = readDouble(core, "guardian_self_protection", "recoveryOverheadMS", 0.75, 0.05, maxGuardianOverheadMs);
        tripWindows = readInt(core, "guardian_self_protection", "tripWindows", 3, 1, 100);
        recoveryWindows = readInt(core, "guardian_self_protection", "recoveryWindows", 5, 1, 200);

        final String entities = Files.readString(ADVANCED_DIR.resolve("entities.toml"), StandardCharsets.UTF_8);
        entityTuningEnable = readBool(entities, "pressure_relief_tuning", "enable", true);
        entityFullTickRadius = readDouble(entities, "pressure_relief_tuning", "fullTickRadius", 128.0, 32.0, 512.0);
        // Read as a double and narrowed to float, so setStatic later passes a Float into
        // protectMaxHealthAbove.
        entityProtectHealth = (float) readDouble(entities, "pressure_relief_tuning", "protectMaxHealthAbove", 60.0, 20.0, 10000.0);
        entityCriticalInterval = readInt(entities, "pressure_relief_tuning", "criticalInterval", 2, 1, 20);
        // Clamped to at least criticalInterval. For example, criticalInterval = 5 and
        // emergencyInterval = 3 loads emergencyInterval as 5.
        entityEmergencyInterval = readInt(entities, "pressure_relief_tuning", "emergencyInterval", 3, entityCriticalInterval, 40);
        entityMaxCanceledPerTick = readInt(entities, "pressure_relief_tuning", "maxCanceledPerTick", 1500, 0, 100000);
        entityProtectNamed = readBool(entities, "protection", "named", true);
        entityProtectPersistent = readBool(entities, "protection", "persistent", true);
        entityProtectPassengers = readBool(entities, "protection", "passengers", true);
        entityProtectTamed = readBool(entities, "protection", "tamed", true);
        entityProtectVillagers = readBool(entities, "protection", "villagers", true);
        entityProtectEffects = readBool(entities, "protection", "activeEffects", true);
        entityProtectWaterOrFire = readBool(entities, "protection", "waterOrFire", true);

        final String chunks = Files.readString(ADVANCED_DIR.resolve("chunks.toml"), StandardCharsets.UTF_8);
        chunkTuningEnable = readBool(chunks, "view_pressure_tuning", "enable", true);
        minimumViewDistance = readInt(chunks, "view_pressure_tuning", "minimumViewDistance", 6, 2, 32);
        chunkCriticalReduction = readInt(chunks, "view_pressure_tuning", "criticalReduction", 1, 0, 16);
        // emergencyReduction cannot be lower than criticalReduction. With criticalReduction = 3, a
        // configured 2 becomes 3.
        chunkEmergencyReduction = readInt(chunks, "view_pressure_tuning", "emergencyReduction", 2, chunkCriticalReduction, 24);
        pendingTaskTrigger = readInt(chunks, "view_pressure_tuning", "pendingTaskTrigger", 24, 1, 100000);
        chunkRecoveryDelayTicks = readInt(chunks, "view_pressure_tuning", "recoveryDelayTicks", 400, 20, 72000);
        chunkCooldownTicks = readInt(chunks, "view_pressure_tuning", "adjustmentCooldownTicks", 100, 20, 72000);

        final String be = Files.readString(ADVANCED_DIR.resolve("block_entities.toml"), StandardCharsets.UTF_8);
        blockEntityTuningEnable = readBool(be, "monitor_budget", "enable", true);
        beSamplingIntervalTicks = readInt(be, "monitor_budget", "samplingIntervalTicks", 100, 20, 72000);
        beMaxChunksPerSample = readInt(be, "monitor_budget", "maxChunksPerSample", 64, 1, 4096);
        // The minimum budget is capped by the maximum just read. For example, maxChunksPerSample =
        // 4 forces minimumChunksPerSample to at most 4.
        beMinChunksPerSample = readInt(be, "monitor_budget", "minimumChunksPerSample", 8, 1, beMaxChunksPerSample);
        densityAssistEnable = readBool(be, "density_pressure_assist", "enable", true);
        densityHighPerChunk = readInt(be, "density_pressure_assist", "highBlockEntitiesPerChunk", 96, 16, 4096);
        // Like the bias pair below, the severe threshold is clamped to at least its high
        // counterpart, so SEVERE never starts below HIGH.
        densitySeverePerChunk = readInt(be, "density_pressure_assist", "severeBlockEntitiesPerChunk", 160, densityHighPerChunk, 8192);
        densityHighBiasMspt = readDouble(be, "density_pressure_assist", "highBiasMSPT", 1.0, 0.0, 10.0);
        densitySevereBiasMspt = readDouble(be, "density_pressure_assist", "severeBiasMSPT", 2.0, densityHighBiasMspt, 15.0);

        final String create = Files.readString(ADVANCED_DIR.resolve("create.toml"), StandardCharsets.UTF_8);
        createTuningEnable = readBool(create, "integration_tuning", "enable", true);
        createTrackingIntervalTicks = readInt(create, "integration_tuning", "trackingIntervalTicks", 100, 20, 72000);
        createModerateThreshold = readInt(create, "integration_tuning", "moderateBlockEntities", 128, 16, 1_000_000);
        // The three block-entity thresholds form a chain: high is at least moderate, and severe is
        // at least high.
        createHighThreshold = readInt(create, "integration_tuning", "highBlockEntities", 384, createModerateThreshold, 1_000_000);
        createSevereThreshold = readInt(create, "integration_tuning", "severeBlockEntities", 768, createHighThreshold, 1_000_000);
        createHotspotEnable = readBool(create, "hotspot_engine", "enable", true);
        createHotspotIntervalTicks = readInt(create, "hotspot_engine", "recalculateIntervalTicks", 100, 20, 72000);
        kineticWeight = readDouble(create, "hotspot_engine", "kineticWeight", 1.00, 0.0, 20.0);
        logisticsWeight = readDouble(create, "hotspot_engine", "logisticsWeight", 1.40, 0.0, 20.0);
        armDeployerWeight = readDouble(create, "hotspot_engine", "armDeployerWeight", 2.50, 0.0, 20.0);
        processingWeight = readDouble(create, "hotspot_engine", "processingWeight", 2.00, 0.0, 20.0);
        fluidStorageWeight = readDouble(create, "hotspot_engine", "fluidStorageWeight", 1.50, 0.0, 20.0);
        redstoneDisplayWeight = readDouble(create, "hotspot_engine", "redstoneDisplayWeight", 1.20, 0.0, 20.0);
        railWeight = readDouble(create, "hotspot_engine", "railWeight", 1.80, 0.0, 20.0);
        otherWeight = readDouble(create, "hotspot_engine", "otherWeight", 1.00, 0.0, 20.0);
        moderateScore = readDouble(create, "hotspot_engine", "moderateScore", 250.0, 1.0, 1_000_000.0);
        // Score thresholds are chained the same way, so recalculateCreateHotspot can test from
        // SEVERE down with a simple else-if ladder.
        highScore = readDouble(create, "hotspot_engine", "highScore", 600.0, moderateScore, 1_000_000.0);
        severeScore = readDouble(create, "hotspot_engine", "severeScore", 1200.0, highScore, 1_000_000.0);
        createPressureAssistEnable = readBool(create, "pressure_assist", "enable", true);
        assistMinimumMspt = readDouble(create, "pressure_assist", "minimumAverageMSPT", 35.0, 10.0, 60.0);
        highBiasMspt = readDouble(create, "pressure_assist", "highBiasMSPT", 2.0, 0.0, 10.0);
        // severeBiasMSPT is clamped to at least highBiasMSPT, so a SEVERE hotspot never biases
        // less than a HIGH one.
        severeBiasMspt = readDouble(create, "pressure_assist", "severeBiasMSPT", 4.0, highBiasMspt, 15.0);
        assistUpdateTicks = readInt(create, "pressure_assist", "updateIntervalTicks", 20, 10, 1200);

        final String diagnostics = Files.readString(ADVANCED_DIR.resolve("diagnostics.toml"), StandardCharsets.UTF_8);
        diagnosticsTuningEnable = readBool(diagnostics, "sampling_tuning", "enable", true);
        diagnosticsSamplingIntervalTicks = readInt(diagnostics, "sampling_tuning", "samplingIntervalTicks", 100, 20, 72000);
        diagnosticsSelfProtectionMultiplier = readInt(diagnostics, "sampling_tuning", "selfProtectionMultiplier", 4, 1, 32);
    }

    /**
     * Each enable flag guards one group of reflective writes. Any missing field name or type
     * mismatch throws out of this method before the capture at the end, so applied stays false and
     * the apply is tried again on the next tick.
     */
    private static void applyAdvancedOverrides() throws Exception {
        if (coreTuningEnable) {
            setStatic(GuardianOptimizationRuntime.class, "maxGuardianOverheadMs", maxGuardianOverheadMs);
            setStatic(GuardianOptimizationRuntime.class, "selfProtectionRecoveryMs", recoveryOverheadMs);
            setStatic(GuardianOptimizationRuntime.class, "selfProtectionTripWindows", tripWindows);
            setStatic(GuardianOptimizationRuntime.class, "selfProtectionRecoveryWindows", recoveryWindows);
        }
        if (entityTuningEnable) {
            setStatic(GuardianEntityOptimizer.class, "fullTickRadius", entityFullTickRadius);
            setStatic(GuardianEntityOptimizer.class, "protectMaxHealthAbove", entityProtectHealth);
            setStatic(GuardianEntityOptimizer.class, "criticalInterval", entityCriticalInterval);
            setStatic(GuardianEntityOptimizer.class, "emergencyInterval", entityEmergencyInterval);
            setStatic(GuardianEntityOptimizer.class, "maxCanceledPerTick", entityMaxCanceledPerTick);
            setStatic(GuardianEntityOptimizer.class, "protectNamed", entityProtectNamed);
            setStatic(GuardianEntityOptimizer.class, "protectPersistent", entityProtectPersistent);
            setStatic(GuardianEntityOptimizer.class, "protectPassengers", entityProtectPassengers);
            setStatic(GuardianEntityOptimizer.class, "protectTamed", entityProtectTamed);
            setStatic(GuardianEntityOptimizer.class, "protectVillagers", entityProtectVillagers);
            setStatic(GuardianEntityOptimizer.class, "protectActiveEffects", entityProtectEffects);
            setStatic(GuardianEntityOptimizer.class, "protectWaterOrFire", entityProtectWaterOrFire);
        }
        if (chunkTuningEnable) {
            setStatic(GuardianChunkOptimizer.class, "minimumViewDistance", minimumViewDistance);
            setStatic(GuardianChunkOptimizer.class, "criticalReduction", chunkCriticalReduction);
            setStatic(GuardianChunkOptimizer.class, "emergencyReduction", chunkEmergencyReduction);
            setStatic(GuardianChunkOptimizer.class, "pendingTaskTrigger", pendingTaskTrigger);
            setStatic(GuardianChunkOptimizer.class, "recoveryDelayTicks", chunkRecoveryDelayTicks);
            setStatic(GuardianChunkOptimizer.class, "cooldownTicks", chunkCooldownTicks);
        }
        if (blockEntityTuningEnable) {
            setStatic(GuardianBlockEntityMonitor.class, "samplingIntervalTicks", beSamplingIntervalTicks);
            setStatic(GuardianBlockEntityMonitor.class, "maxChunksPerSample", beMaxChunksPerSample);
            setStatic(GuardianBlockEntityMonitor.class, "minChunksPerSample", beMinChunksPerSample);
        }
        if (createTuningEnable) {
            setStatic(GuardianCreateIntegration.class, "trackingIntervalTicks", createTrackingIntervalTicks);
            setStatic(GuardianCreateIntegration.class, "moderateThreshold", createModerateThreshold);
            setStatic(GuardianCreateIntegration.class, "highThreshold", createHighThreshold);
            setStatic(GuardianCreateIntegration.class, "severeThreshold", createSevereThreshold);
        }
        if (diagnosticsTuningEnable) {
            setStatic(GuardianDiagnosticsRuntime.class, "samplingIntervalTicks", diagnosticsSamplingIntervalTicks);
            setStatic(GuardianDiagnosticsRuntime.class, "selfProtectionMultiplier", diagnosticsSelfProtectionMultiplier);
        }
        // The capture happens after all other overrides so the base values reflect the live
        // thresholds at apply time. The assist always biases from these base values, never from
        // its own earlier output.
        captureBasePressureThresholds();
        System.out.println("[Laop Optimizer] Laop Optimization advanced overrides applied to core/entity/chunk/block-entity/Create/diagnostics modules.");
    }

    /**
     * Reads the four live MSPT thresholds into the base fields. The flag is set last, so a failed
     * read leaves the capture marked as not done.
     */
    private static void captureBasePressureThresholds() throws Exception {
        basePreventive = getStaticDouble(GuardianOptimizationRuntime.class, "preventiveMspt");
        baseProtection = getStaticDouble(GuardianOptimizationRuntime.class, "protectionMspt");
        baseCritical = getStaticDouble(GuardianOptimizationRuntime.class, "criticalMspt");
        baseEmergency = getStaticDouble(GuardianOptimizationRuntime.class, "emergencyMspt");
        coreThresholdsCaptured = true;
    }

    /**
     * Works out the larger of the hotspot bias and the density bias and writes biased thresholds
     * only when that value changes. Neither bias applies until average MSPT reaches
     * assistMinimumMspt.
     */
    private static void updatePressureAssist() throws Exception {
        // This guard skips the update until applyAdvancedOverrides has captured the base
        // thresholds, which are the values the bias is measured from.
        if (!coreThresholdsCaptured) return;
        final double avg = GuardianOptimizationRuntime.getAverageMspt();
        double bias = 0.0D;
        // Both checks share the same MSPT gate. For example, with the default 35.0, an average of
        // 34.9 gives a bias of zero whatever the hotspot and density levels are.
        if (createPressureAssistEnable && avg >= assistMinimumMspt) {
            if ("SEVERE".equals(createHotspotLevel)) bias = severeBiasMspt;
            else if ("HIGH".equals(createHotspotLevel)) bias = highBiasMspt;
        }
        double densityBias = 0.0D;
        if (densityAssistEnable && avg >= assistMinimumMspt) {
            if ("SEVERE".equals(densityLevel)) densityBias = densitySevereBiasMspt;
            else if ("HIGH".equals(densityLevel)) densityBias = densityHighBiasMspt;
        }
        // The two biases are not added together; the larger wins. Hotspot HIGH (2.0) with density
        // SEVERE (2.0) gives 2.0, not 4.0.
        bias = Math.max(bias, densityBias);
        // A zero bias also passes through this check, so when pressure falls, the thresholds go
        // back to their base values once, through applyBiasedPressureThresholds(0).
        if (Math.abs(bias - activePressureBiasMspt) < 0.001D) return;
        activePressureBiasMspt = bias;
        applyBiasedPressureThresholds(bias);
    }

    /**
     * Lowers each threshold by the bias while keeping a floor and a fixed gap to the one below.
     * With base values 40, 45, 50 and 55 and a bias of 4, it writes 36, 41, 46 and 51.
     */
    private static void applyBiasedPressureThresholds(final double bias) throws Exception {
        // The floor of 35.0 holds even when the bias is larger. For example, a base of 37 with a
        // bias of 4 gives 35, not 33.
        final double preventive = Math.max(35.0D, basePreventive - bias);
        // Each lower bound chains from the value just computed, which keeps the order preventive <
        // protection < critical < emergency with gaps of at least 2, 2 and 3 ms. These gaps can
        // raise a threshold above its biased value.
        final double protection = Math.max(preventive + 2.0D, baseProtection - bias);
        final double critical = Math.max(protection + 2.0D, baseCritical - bias);
        final double emergency = Math.max(critical + 3.0D, baseEmergency - bias);
        setStatic(GuardianOptimizationRuntime.class, "preventiveMspt", preventive);
        setStatic(GuardianOptimizationRuntime.class, "protectionMspt", protection);
        setStatic(GuardianOptimizationRuntime.class, "criticalMspt", critical);
        setStatic(GuardianOptimizationRuntime.class, "emergencyMspt", emergency);
    }

    /**
     * Writes back the captured base values. Callers check coreThresholdsCaptured first, because
     * the base fields are zero until the first capture.
     */
    private static void restoreBasePressureThresholds() throws Exception {
        setStatic(GuardianOptimizationRuntime.class, "preventiveMspt", basePreventive);
        setStatic(GuardianOptimizationRuntime.class, "protectionMspt", baseProtection);
        setStatic(GuardianOptimizationRuntime.class, "criticalMspt", baseCritical);
        setStatic(GuardianOptimizationRuntime.class, "emergencyMspt", baseEmergency);
    }

    /**
     * Multiplies each category count by its weight, sums the products into the score, and takes
     * the largest single product as the category. For example, 200 kinetic (200.0) plus 100
     * arm/deployer (250.0) gives a score of 450 and the category ARM_DEPLOYER, which is MODERATE
     * under the default thresholds.
     */
    private static void recalculateCreateHotspot() {
        final double[] values = new double[] {
                GuardianCreateIntegration.getKineticCount() * kineticWeight,
                GuardianCreateIntegration.getLogisticsCount() * logisticsWeight,
                GuardianCreateIntegration.getArmDeployerCount() * armDeployerWeight,
                GuardianCreateIntegration.getProcessingCount() * processingWeight,
                GuardianCreateIntegration.getFluidStorageCount() * fluidStorageWeight,
                GuardianCreateIntegration.getRedstoneDisplayCount() * redstoneDisplayWeight,
                GuardianCreateIntegration.getRailCount() * railWeight,
                GuardianCreateIntegration.getOtherCount() * otherWeight
        };
        final String[] names = {"KINETIC", "LOGISTICS", "ARM_DEPLOYER", "PROCESSING", "FLUID_STORAGE", "REDSTONE_DISPLAY", "RAIL", "OTHER"};
        double score = 0.0;
        // Starting at -1 makes the first entry win when all weighted values are zero, so an empty
        // count reports KINETIC, not the OTHER set just below.
        double max = -1.0;
        String name = "OTHER";
        for (int i = 0; i < values.length; i++) {
            score += values[i];
            // Strict comparison means a tie keeps the earlier category in names order.
            if (values[i] > max) {
                max = values[i];
                name = names[i];
            }
        }
        // Weights are clamped to 0 or more. This floor keeps the stored score at 0 or above even
        // if a count getter returns a negative number.
        createHotspotScore = Math.max(0.0, score);
        createHotspotCategory = name;
        // Checked from the highest threshold down. The loaded thresholds are ordered severe ≥ high
        // ≥ moderate, so the first match is the highest level reached.
        if (createHotspotScore >= severeScore) createHotspotLevel = "SEVERE";
        else if (createHotspotScore >= highScore) createHotspotLevel = "HIGH";
        else if (createHotspotScore >= moderateScore) createHotspotLevel = "MODERATE";
        else createHotspotLevel = "LOW";
    }

    /**
     * Classifies the block-entity count of the densest sampled chunk. The MODERATE level is half
     * of densityHighPerChunk but never below 16, so with the default 96, counts of 48 to 95 are
     * MODERATE.
     */
    private static void recalculateDensityLevel() {
        final int max = GuardianBlockEntityMonitor.getDensestSampledChunkCount();
        // At the lowest allowed high setting of 16, half would be 8, but the floor keeps MODERATE
        // at 16, equal to HIGH, so MODERATE cannot occur there.
        if (max >= densitySeverePerChunk) densityLevel = "SEVERE";
        else if (max >= densityHighPerChunk) densityLevel = "HIGH";
        else if (max >= Math.max(16, densityHighPerChunk / 2)) densityLevel = "MODERATE";
        else densityLevel = "LOW";
    }

    /**
     * Looks up the field by exact name in the owner class only, so inherited fields are not found.
     * Field.set unboxes the value and applies widening conversion; a value that cannot convert to
     * the field type throws IllegalArgumentException.
     */
    private static void setStatic(final Class<?> owner, final String name, final Object value) throws Exception {
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works only for static fields; an instance field name would throw here.
        field.set(null, value);
    }

    /**
     * getDouble also widens int, long or float fields, so the thresholds may be stored as any of
     * those types.
     */
    private static double getStaticDouble(final Class<?> owner, final String name) throws Exception {
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.getDouble(null);
    }

    /**
     * Logs the error with its running count. At the limit it sets faulted and puts the thresholds
     * back to their base values. It is shared by tick, init and reload failures, which all count
     * toward the same limit.
     */
    private static void noteError(final String area, final Throwable throwable) {
        runtimeErrors++;
        System.err.println("[Laop Optimizer] Laop Optimization 0.7 " + area + " error " + runtimeErrors + "/" + maxRuntimeErrors + ": " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        // With the default limit of 3, the third failure in a row with no successful tick in
        // between trips the fail-safe.
        if (runtimeErrors >= maxRuntimeErrors) {
            faulted = true;
            try {
                // Restore errors are swallowed on purpose so the fail-safe always completes and
                // the bias is cleared even if reflection fails.
                if (coreThresholdsCaptured) restoreBasePressureThresholds();
            } catch (final Throwable ignored) {
            }
            activePressureBiasMspt = 0.0D;
            System.err.println("[Laop Optimizer] Advanced tuning / pressure assist disabled by fail-safe. Core Laop Optimization modules remain active.");
        }
    }

    /**
     * The text blocks below give the default file contents. Section and key names must match the
     * find calls in loadAdvancedConfigs exactly, or the reader silently falls back to the coded
     * default.
     */
    private static String defaultCoreConfig() {
        return """
                # Laop Optimization - Advanced Core
                # This folder contains advanced settings. Most servers should start with the defaults.

                [advanced_runtime]
                # Startup delay that lets existing Laop Optimization modules finish initialization first, in ticks.
                applyDelayTicks = 40
                # Disable only the Advanced Runtime after this many consecutive advanced-tuning errors.
                maxRuntimeErrors = 3

                [guardian_self_protection]
                # Enable advanced safety tuning for Laop Optimization overhead.
                enable = true
                # Enter self-protection when Laop Optimization average overhead exceeds this value, in ms. Recommended: 1.0~2.5.
                maxGuardianOverheadMS = 1.50
                # Allow self-protection to recover after staying below this value for a period of time.
                recoveryOverheadMS = 0.75
                # Number of consecutive high-load windows required. Higher values make triggering less sensitive.
                tripWindows = 3
                # Number of consecutive normal windows required. Higher values make recovery more conservative.
                recoveryWindows = 5
                """;
    }

    private static String defaultEntitiesConfig() {
        return """
                # Laop Optimization - Advanced Entity
                [pressure_relief_tuning]
                # Enable advanced parameter overrides for Entity Pressure Relief.
                enable = true
                # Mobs within this distance of a player keep full ticks, in blocks. Recommended: 96~160.
                fullTickRadius = 128.0
                # Treat mobs at or above this maximum health as important/Boss entities.
                protectMaxHealthAbove = 60.0
                # Full-tick interval for ordinary distant mobs during CRITICAL. Higher values throttle more aggressively.
                criticalInterval = 2
                # Full-tick interval during EMERGENCY. Values above 4 are not recommended.
                emergencyInterval = 3
                # Maximum number of mob ticks cancelled per tick.
                maxCanceledPerTick = 1500

                [protection]
                # The protection conditions below are recommended to remain true.
                named = true
                persistent = true
                passengers = true
                tamed = true
                villagers = true
                activeEffects = true
                waterOrFire = true
                """;
    }

    private static String defaultChunksConfig() {
        return """
                # Laop Optimization - Advanced Chunk
                [view_pressure_tuning]
                # Enable advanced Chunk View Pressure overrides. External optimizers are still delegated to automatically when detected.
                enable = true
                # Minimum View Distance Laop Optimization may reduce to. Recommended range: 5~8.
                minimumViewDistance = 6
                # Amount to reduce from the baseline during CRITICAL / EMERGENCY.
                criticalReduction = 1
                emergencyReduction = 2
                # Treat pending chunk tasks as chunk pressure only after reaching this value.
                pendingTaskTrigger = 24
                # Delay after returning to NORMAL before gradual recovery begins.
                recoveryDelayTicks = 400
                # Minimum interval between two View Distance adjustments.
                adjustmentCooldownTicks = 100
                """;
    }

    private static String defaultBlockEntitiesConfig() {
        return """
                # Laop Optimization - Advanced Block Entity
                [monitor_budget]
                # Enable advanced sampling-budget overrides for the Block Entity Monitor.
                enable = true
                # Full sampling interval, in ticks. Recommended: 80~200.
                samplingIntervalTicks = 100
                # Maximum number of chunks rechecked per sample.
                maxChunksPerSample = 64
                # Minimum chunk sampling budget retained under high pressure.
                minimumChunksPerSample = 8

                [density_pressure_assist]
                # Enter Laop Optimization protection earlier when a single chunk has excessive block entities and MSPT is already elevated.
                enable = true
                highBlockEntitiesPerChunk = 96
                severeBlockEntitiesPerChunk = 160
                # MSPT offset for early protection. Higher values intervene earlier; conservative values are recommended.
                highBiasMSPT = 1.0
                severeBiasMSPT = 2.0
                """;
    }

    private static String defaultCreateConfig() {
        return """
                # Laop Optimization - Advanced Create
                [integration_tuning]
                # Enable advanced overrides for Create classification and pressure thresholds.
                enable = true
                trackingIntervalTicks = 100
                moderateBlockEntities = 128
                highBlockEntities = 384
                severeBlockEntities = 768

                [hotspot_engine]
                # Enable Create Hotspot scoring. This is a diagnostic weight, not CPU milliseconds.
                enable = true
                recalculateIntervalTicks = 100
                kineticWeight = 1.00
                logisticsWeight = 1.40
                armDeployerWeight = 2.50
                processingWeight = 2.00
                fluidStorageWeight = 1.50
                redstoneDisplayWeight = 1.20
                railWeight = 1.80
                otherWeight = 1.00
                moderateScore = 250.0
                highScore = 600.0
                severeScore = 1200.0

                [pressure_assist]
                # Start Laop Optimization safety protection earlier when Create hotspots are high and server MSPT is already elevated.
                # Does not directly cancel Create Belt, Train, or Kinetic ticks.
                enable = true
                # Do not trigger early protection from Create density alone below this average MSPT.
                minimumAverageMSPT = 35.0
                # Number of milliseconds to advance Laop Optimization pressure thresholds for HIGH / SEVERE hotspots.
                highBiasMSPT = 2.0
                severeBiasMSPT = 4.0
                updateIntervalTicks = 20
                """;
    }

    private static String defaultDiagnosticsConfig() {
        return """
                # Laop Optimization - Advanced Diagnostics
                [sampling_tuning]
                # Enable advanced diagnostic-sampling overrides.
                enable = true
                # Base sampling interval for heavy Entity/Chunk statistics, in ticks.
                samplingIntervalTicks = 100
                # Heavy-sampling interval multiplier while Laop Optimization self-protection is active.
                selfProtectionMultiplier = 4
                """;
    }

    /**
     * Boolean.parseBoolean returns true only for the text true in any case. A typo such as yes
     * reads as false, not as the fallback.
     */
    private static boolean readBool(final String toml, final String section, final String key, final boolean fallback) {
        final String raw = find(toml, section, key);
        return raw == null ? fallback : Boolean.parseBoolean(raw);
    }

    /**
     * Parses the value and clamps it into [min, max]. For example, applyDelayTicks = 5000 loads as
     * 1200, while a missing or unparsable value gives the fallback unchanged.
     */
    private static int readInt(final String toml, final String section, final String key, final int fallback, final int min, final int max) {
        try {
            final String raw = find(toml, section, key);
            return raw == null ? fallback : Math.max(min, Math.min(max, Integer.parseInt(raw)));
        } catch (final Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same clamping as readInt. Any parse failure, including trailing text after the number,
     * returns the fallback.
     */
    private static double readDouble(final String toml, final String section, final String key, final double fallback, final double min, final double max) {
        try {
            final String raw = find(toml, section, key);
            return raw == null ? fallback : Math.max(min, Math.min(max, Double.parseDouble(raw)));
        } catch (final Exception ignored) {
            return fallback;
        }
    }

    /**
     * A minimal line-based TOML lookup that returns the first value for key inside
     * [targetSection], with quotes removed, or null if the key is absent. It does not support
     * nested tables, inline tables, multi-line values or comments after a value.
     */
    private static String find(final String toml, final String targetSection, final String key) {
        String section = "";
        // The \R pattern splits on any line break, including CRLF, so files saved with Windows
        // line endings still parse.
        for (final String line : toml.split("\\R")) {
            final String clean = line.trim();
            // A header line switches the current section for every following line. Keys before the
            // first header belong to the empty section and are never matched.
            if (clean.startsWith("[") && clean.endsWith("]")) {
                section = clean.substring(1, clean.length() - 1);
                continue;
            }
            // Comment lines and lines without an equals sign are skipped, so the default text's
            // explanation lines are ignored.
            if (!section.equals(targetSection) || clean.startsWith("#") || !clean.contains("=")) continue;
            // The limit of 2 keeps any later equals signs inside the value. A value with a
            // trailing comment such as 40 # note keeps the comment text, and the numeric parse
            // then falls back.
            final String[] parts = clean.split("=", 2);
            if (parts[0].trim().equals(key)) return parts[1].trim().replace("\"", "");
        }
        return null;
    }

    public static boolean isFaulted() {
        return faulted;
    }

    public static boolean isApplied() {
        return applied;
    }

    public static int getRuntimeErrors() {
        return runtimeErrors;
    }

    /**
     * Calls init so the folder and default files exist before a caller uses the returned path.
     */
    public static Path getAdvancedDirectory() {
        init();
        return ADVANCED_DIR;
    }

    /**
     * Counts every regular file in the advanced folder, including extra files, not just the six
     * known names. It returns 0 if listing fails.
     */
    public static int getAdvancedFileCount() {
        init();
        try (final var stream = Files.list(ADVANCED_DIR)) {
            return (int) stream.filter(Files::isRegularFile).count();
        } catch (final Throwable ignored) {
            return 0;
        }
    }

    public static double getCreateHotspotScore() {
        return createHotspotScore;
    }

    public static String getCreateHotspotLevel() {
        return createHotspotLevel;
    }

    public static String getCreateHotspotCategory() {
        return createHotspotCategory;
    }

    public static String getDensityLevel() {
        return densityLevel;
    }

    public static double getActivePressureBiasMspt() {
        return activePressureBiasMspt;
    }

    public static double getAssistMinimumMspt() {
        return assistMinimumMspt;
    }

    public static boolean isCreatePressureAssistEnabled() {
        init();
        return createPressureAssistEnable;
    }

    public static boolean isDensityAssistEnabled() {
        init();
        return densityAssistEnable;
    }

    /**
     * Fixed to true; no config key or state changes it.
     */
    public static boolean isSnapshotDashboardMode() {
        return true;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so 1.5 always
     * formats as 1.50.
     */
    public static String fmt(final double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
