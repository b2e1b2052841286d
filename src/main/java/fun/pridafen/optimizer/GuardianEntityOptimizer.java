/*
 * Thins out the full ticks of ordinary server-side mobs while the shared runtime reports CRITICAL
 * or EMERGENCY pressure, by canceling their EntityTickEvent.Pre. Both event handlers run
 * initialize lazily, once, which loads config/laop_optimizer/entities.toml through a small
 * line-based reader and decides whether to hand the job to other detected mods. The entity handler
 * filters out non-mobs, protected mobs and mobs whose turn it is, then cancels the rest up to a
 * per-tick cap. The server-tick handler snapshots and resets the per-tick counters, which the
 * public getters expose along with running totals.
 */
package fun.pridafen.optimizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Entity Pressure Relief.
 *
 * This subsystem is deliberately not a Minecraft Entity Activation Range replacement. It activates
 * only under CRITICAL or EMERGENCY pressure and protects important entity classes.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianEntityOptimizer {
    public static final String VERSION = "1.0";

    /**
     * Set once initialize has run; both handlers check it, so the config loads on whichever event
     * fires first.
     */
    private static boolean initialized;
    private static boolean enable = true;
    private static boolean autoCompatibility = true;
    /**
     * True when autoCompatibility found one of the listed overlapping mods; the entity handler
     * then does nothing for the rest of the run.
     */
    private static boolean delegated;
    /**
     * Latched by the first Throwable out of handleEntityTickPre; nothing in this class clears it.
     */
    private static boolean runtimeFaulted;
    /**
     * These defaults apply until loadConfig runs, and they stay for any key it cannot read.
     */
    private static double fullTickRadius = 128.0D;
    private static float protectMaxHealthAbove = 60.0F;
    /**
     * Tick spacing for each pressure level; a value of 1 turns throttling off for that level,
     * because handleEntityTickPre returns when interval <= 1.
     */
    private static int criticalInterval = 2;
    private static int emergencyInterval = 3;
    /**
     * Cap on cancellations within one server tick; 0 means no mob is ever canceled.
     */
    private static int maxCanceledPerTick = 1500;
    private static boolean protectNamed = true;
    private static boolean protectPersistent = true;
    private static boolean protectPassengers = true;
    private static boolean protectTamed = true;
    private static boolean protectVillagers = true;
    private static boolean protectActiveEffects = true;
    private static boolean protectWaterOrFire = true;

    /**
     * Per-tick counters are reset in onServerTickPre, while the totals only grow.
     */
    private static long seenThisTick;
    private static long canceledThisTick;
    private static long seenTotal;
    private static long canceledTotal;
    /**
     * Snapshots of the previous tick's counters, volatile so that a thread reading the getters
     * sees the latest values the tick handler wrote.
     */
    private static volatile long lastTickSeen;
    private static volatile long lastTickCanceled;

    private GuardianEntityOptimizer() {
    }

    @SubscribeEvent
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        if (!initialized) {
            initialize();
        }
        // Copied before the reset so the getters report the whole tick that just ended, not a
        // partly counted one.
        lastTickSeen = seenThisTick;
        lastTickCanceled = canceledThisTick;
        seenThisTick = 0L;
        canceledThisTick = 0L;
    }

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        if (!initialized) {
            initialize();
        }
        if (!enable || delegated || runtimeFaulted) {
            return;
        }
        // Any failure inside the handler, including one from the runtime classes it calls, latches
        // runtimeFaulted, so the hook switches itself off instead of failing on every entity tick.
        try {
            handleEntityTickPre(event);
        } catch (Throwable t) {
            runtimeFaulted = true;
            System.err.println("[Laop Optimizer] Entity pressure relief disabled after runtime incompatibility: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void handleEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Only Mob instances are considered; every other entity ticks in full.
        if (!(entity instanceof Mob mob)) {
            return;
        }
        if (entity instanceof Player) {
            return;
        }
        Level level = entity.level();
        // Client-side levels are skipped, so counting and canceling happen only on the logical
        // server.
        if (level == null || level.isClientSide()) {
            return;
        }
        // Counted before the pressure check, so the seen figures include mobs that were never
        // candidates for throttling.
        seenThisTick++;
        seenTotal++;

        // Any pressure value other than the two named ones maps to 1, which lets every mob tick in
        // full.
        int interval = switch (GuardianOptimizationRuntime.getPressure()) {
            case "CRITICAL" -> criticalInterval;
            case "EMERGENCY" -> emergencyInterval;
            default -> 1;
        };
        if (interval <= 1) {
            return;
        }
        // The cap is tested before the protection checks, so once it is reached no protection test
        // or player scan runs for the rest of the tick.
        if (canceledThisTick >= maxCanceledPerTick) {
            return;
        }
        if (isProtected(entity, mob, level)) {
            return;
        }

        // Each mob runs in full once every interval ticks, on the tick whose remainder matches its
        // id's remainder. With interval 3 and id 7 the slot is 1, so ticks 1, 4 and 7 run and the
        // other two of every three are canceled. floorMod keeps slots in 0..interval-1 even for
        // negative values.
        long tick = GuardianOptimizationRuntime.getTotalTicks();
        int slot = Math.floorMod(entity.getId(), interval);
        if (Math.floorMod(tick, interval) == slot) {
            return;
        }

        // Canceling the Pre event skips this mob's tick for the current server tick.
        event.setCanceled(true);
        canceledThisTick++;
        canceledTotal++;
    }

    /**
     * Returns true for mobs that must keep full ticks. A mob with a target, and one at or above
     * the health threshold, is protected whatever the toggles say. The nearest-player search comes
     * last, so it runs only after every cheaper rule has passed.
     */
    private static boolean isProtected(Entity entity, Mob mob, Level level) {
        if (mob.getTarget() != null) return true;
        if (protectNamed && entity.hasCustomName()) return true;
        if (protectPersistent && mob.isPersistenceRequired()) return true;
        if (protectPassengers && (entity.isPassenger() || !entity.getPassengers().isEmpty())) return true;
        if (protectTamed && entity instanceof TamableAnimal) return true;
        if (protectVillagers && isVillagerLike(entity)) return true;
        // With the default of 60, a mob whose max health is 60 or more is never throttled;
        // loadConfig clamps this threshold to 20..10000.
        if (mob.getMaxHealth() >= protectMaxHealthAbove) return true;
        if (protectActiveEffects && !mob.getActiveEffects().isEmpty()) return true;
        if (protectWaterOrFire && (entity.getRemainingFireTicks() > 0 || entity.isInWaterOrBubble())) return true;
        return level.getNearestPlayer(entity, fullTickRadius) != null;
    }

    private static boolean isVillagerLike(Entity entity) {
        // Matches on the fully qualified class name, so any entity class whose package or simple
        // name contains either fragment counts as villager-like.
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("villager") || className.contains("wanderingtrader");
    }

    /**
     * The config loads first because delegated depends on autoCompatibility; initialized is set
     * even when loading failed, so later events skip this.
     */
    private static void initialize() {
        loadConfig();
        delegated = autoCompatibility && (isLoaded("servercore") || isAptLoaded());
        initialized = true;
        if (delegated) {
            System.out.println("[Laop Optimizer] Entity pressure relief delegated to ServerCore/APTweaks.");
        } else if (enable) {
            System.out.println("[Laop Optimizer] Entity pressure relief armed (CRITICAL/EMERGENCY only, radius="
                    + (int) fullTickRadius + ").");
        }
    }

    private static boolean isAptLoaded() {
        return isLoaded("adaptive_performance_tweaks")
                || isLoaded("adaptiveperformancetweaks")
                || isLoaded("aptweaks");
    }

    /**
     * Any Throwable from the mod list, for example when it is not yet available, reads as not
     * loaded.
     */
    private static boolean isLoaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes the default file only when none exists, then reads each key back, and every read
     * rereads the whole file. On IOException the fields keep their current values.
     */
    private static void loadConfig() {
        Path path = Path.of("config", "laop_optimizer", "entities.toml");
        try {
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                Files.writeString(path, defaultConfig(), StandardCharsets.UTF_8);
            }
            enable = readBoolean(path, "entity_optimization.pressure_relief", "enable", true);
            autoCompatibility = readBoolean(path, "entity_optimization.pressure_relief", "autoCompatibility", true);
            fullTickRadius = readDouble(path, "entity_optimization.pressure_relief", "fullTickRadius", 128.0D, 32.0D, 512.0D);
            protectMaxHealthAbove = (float) readDouble(path, "entity_optimization.pressure_relief", "protectMaxHealthAbove", 60.0D, 20.0D, 10000.0D);
            criticalInterval = readInt(path, "entity_optimization.pressure_relief", "criticalInterval", 2, 1, 20);
            emergencyInterval = readInt(path, "entity_optimization.pressure_relief", "emergencyInterval", 3, 1, 40);
            maxCanceledPerTick = readInt(path, "entity_optimization.pressure_relief", "maxCanceledPerTick", 1500, 0, 100000);
            protectNamed = readBoolean(path, "entity_optimization.protection", "named", true);
            protectPersistent = readBoolean(path, "entity_optimization.protection", "persistent", true);
            protectPassengers = readBoolean(path, "entity_optimization.protection", "passengers", true);
            protectTamed = readBoolean(path, "entity_optimization.protection", "tamed", true);
            protectVillagers = readBoolean(path, "entity_optimization.protection", "villagers", true);
            protectActiveEffects = readBoolean(path, "entity_optimization.protection", "activeEffects", true);
            protectWaterOrFire = readBoolean(path, "entity_optimization.protection", "waterOrFire", true);
        } catch (IOException ex) {
            System.err.println("[Laop Optimizer] Could not load entities.toml: " + ex.getMessage());
        }
    }

    /**
     * The section names and keys here must match the strings loadConfig passes to the readers; a
     * mismatch silently falls back to the defaults.
     */
    private static String defaultConfig() {
        return "# Laop Optimization - Entity Optimization\n"
                + "# This is high-load protection, not a normal Entity Activation Range replacement.\n"
                + "[entity_optimization.pressure_relief]\n"
                + "# Reduce full ticks for ordinary distant mobs only during CRITICAL / EMERGENCY.\n"
                + "enable = true\n"
                + "# Automatically delegate when ServerCore / Adaptive Performance Tweaks is detected.\n"
                + "autoCompatibility = true\n"
                + "# Keep full ticks while a player is within this distance, in blocks.\n"
                + "fullTickRadius = 128\n"
                + "# Mobs above this maximum-health threshold are treated as important/Boss entities and are not throttled.\n"
                + "protectMaxHealthAbove = 60\n"
                + "# CRITICAL: Execute at least one full tick every N ticks.\n"
                + "criticalInterval = 2\n"
                + "# EMERGENCY: Execute at least one full tick every N ticks.\n"
                + "emergencyInterval = 3\n"
                + "# Maximum number of distant mob ticks cancelled per server tick.\n"
                + "maxCanceledPerTick = 1500\n\n"
                + "[entity_optimization.protection]\n"
                + "# The entity types below are never throttled by default.\n"
                + "named = true\n"
                + "persistent = true\n"
                + "passengers = true\n"
                + "tamed = true\n"
                + "villagers = true\n"
                + "activeEffects = true\n"
                + "waterOrFire = true\n";
    }

    /**
     * Reads a subset of TOML line by line: [section] headers switch the current section, and the
     * first key = value line in the wanted section wins. Text after a # in the value is dropped
     * and every double quote is removed, so fullTickRadius = "256" # far yields 256. A missing
     * file, a missing key or a read error gives null, which the readers turn into their defaults.
     */
    private static String findValue(Path path, String section, String key) {
        if (Files.notExists(path)) return null;
        String currentSection = "";
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    currentSection = trimmed.substring(1, trimmed.length() - 1).trim();
                    continue;
                }
                if (!currentSection.equals(section)) continue;
                int eq = trimmed.indexOf('=');
                // An eq of 0 means the line starts with =, so it has no key.
                if (eq <= 0) continue;
                if (!trimmed.substring(0, eq).trim().equals(key)) continue;
                String value = trimmed.substring(eq + 1).trim();
                int hash = value.indexOf('#');
                if (hash >= 0) value = value.substring(0, hash).trim();
                return value.replace("\"", "").trim();
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Boolean.parseBoolean accepts only true, in any letter case; yes or 1 read as false, not as
     * the default.
     */
    private static boolean readBoolean(Path path, String section, String key, boolean defaultValue) {
        String raw = findValue(path, section, key);
        return raw == null ? defaultValue : Boolean.parseBoolean(raw);
    }

    /**
     * Out-of-range numbers are clamped, not rejected: fullTickRadius = 1000 becomes 512 and 10
     * becomes 32. Unparseable text gives the default.
     */
    private static double readDouble(Path path, String section, String key, double defaultValue, double min, double max) {
        String raw = findValue(path, section, key);
        if (raw == null) return defaultValue;
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(raw)));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Integer.parseInt rejects decimals, so criticalInterval = 2.5 falls back to 2, while 50
     * clamps to 20.
     */
    private static int readInt(Path path, String section, String key, int defaultValue, int min, int max) {
        String raw = findValue(path, section, key);
        if (raw == null) return defaultValue;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(raw)));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Read-only accessors; the last-tick values describe the most recently completed server tick.
     */
    public static boolean isDelegated() { return delegated; }
    public static boolean isRuntimeFaulted() { return runtimeFaulted; }
    public static long getLastTickSeen() { return lastTickSeen; }
    public static long getLastTickCanceled() { return lastTickCanceled; }
    public static long getSeenTotal() { return seenTotal; }
    public static long getCanceledTotal() { return canceledTotal; }
}
