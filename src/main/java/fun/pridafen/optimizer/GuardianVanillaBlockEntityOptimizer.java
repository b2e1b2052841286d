/*
 * Decides, for each tick of a vanilla furnace, brewing stand or campfire, whether that tick can be
 * skipped because the block is idle. Each shouldSkip method first calls init, which runs once.
 * init reads the enable switches from an optional TOML file and resolves the private fields that
 * the checks read through reflection. A category is switched off by its config flag, by the master
 * switch, or by its own fault flag, which the first exception sets. Skipped ticks are counted per
 * category in lock-free counters that the getters sum.
 */
package fun.pridafen.optimizer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;

/**
 * Idle fast path for vanilla furnaces, brewing stands and campfires.
 *
 * Each check reads the relevant state through reflection and disables itself permanently
 * after the first runtime failure.
 */
public final class GuardianVanillaBlockEntityOptimizer {
    /**
     * Set at the start of the synchronized init, so later callers return at once, even after a
     * failed first run.
     */
    private static boolean initialized;
    /**
     * These default to on and stay on when the config file is absent or a key is missing.
     */
    private static boolean enable = true;
    private static boolean furnaceEnable = true;
    private static boolean brewingEnable = true;
    private static boolean campfireEnable = true;

    /**
     * Volatile so that a fault raised on one thread turns the category off for every thread.
     */
    private static volatile boolean furnaceFaulted;
    private static volatile boolean brewingFaulted;
    private static volatile boolean campfireFaulted;

    /**
     * Resolved once in init; every check reads the live values from the block entity through
     * these.
     */
    private static Field furnaceLitTime;
    private static Field furnaceCookingProgress;
    private static Field brewingTime;
    private static Field campfireItems;

    /**
     * LongAdder keeps increments from concurrent ticks cheap; reads are done only through the
     * getters below.
     */
    private static final LongAdder SKIPPED_FURNACE = new LongAdder();
    private static final LongAdder SKIPPED_BREWING = new LongAdder();
    private static final LongAdder SKIPPED_CAMPFIRE = new LongAdder();

    private GuardianVanillaBlockEntityOptimizer() {
    }

    /** Returns true when slots 0 and 1 are empty and the furnace is neither lit nor cooking. */
    public static boolean shouldSkipFurnace(AbstractFurnaceBlockEntity tile) {
        // After the first call, init only enters the monitor and tests a flag.
        init();
        if (!enable || !furnaceEnable || furnaceFaulted) return false;
        try {
            // Any item in either slot means the furnace may start or continue work, so the tick
            // must run.
            if (!tile.getItem(0).isEmpty() || !tile.getItem(1).isEmpty()) return false;
            if (furnaceLitTime.getInt(tile) != 0 || furnaceCookingProgress.getInt(tile) != 0) return false;
            SKIPPED_FURNACE.increment();
            return true;
        } catch (Throwable t) {
            furnaceFaulted = true;
            warn("furnace", t);
            return false;
        }
    }

    /** Returns true when slots 3 and 4 are empty and no brew is in progress. */
    public static boolean shouldSkipBrewing(BrewingStandBlockEntity tile) {
        init();
        if (!enable || !brewingEnable || brewingFaulted) return false;
        try {
            if (!tile.getItem(3).isEmpty() || !tile.getItem(4).isEmpty()) return false;
            if (brewingTime.getInt(tile) != 0) return false;
            SKIPPED_BREWING.increment();
            return true;
        } catch (Throwable t) {
            brewingFaulted = true;
            warn("brewing", t);
            return false;
        }
    }

    /** Returns true when the campfire holds no non-empty item. */
    public static boolean shouldSkipCampfire(CampfireBlockEntity tile) {
        init();
        if (!enable || !campfireEnable || campfireFaulted) return false;
        try {
            // If the field holds anything that is not a List, the tick is not skipped. An empty
            // list counts as idle.
            if (!(campfireItems.get(tile) instanceof List<?> items)) return false;
            for (Object item : items) {
                // Entries that are not ItemStacks are ignored, so only a non-empty stack blocks
                // the skip.
                if (item instanceof ItemStack stack && !stack.isEmpty()) return false;
            }
            SKIPPED_CAMPFIRE.increment();
            return true;
        } catch (Throwable t) {
            campfireFaulted = true;
            warn("campfire", t);
            return false;
        }
    }

    private static synchronized void init() {
        if (initialized) return;
        initialized = true;
        try {
            // The path is relative, so it resolves against the process working directory.
            Path config = Path.of("config", "laop_optimizer", "block_entities.toml");
            if (Files.exists(config)) {
                String toml = Files.readString(config, StandardCharsets.UTF_8);
                enable = readSectionBool(toml, "vanilla_idle_fast_path", "enable", true);
                furnaceEnable = readSectionBool(toml, "furnace_idle_fast_path", "enable", true);
                brewingEnable = readSectionBool(toml, "brewing_idle_fast_path", "enable", true);
                campfireEnable = readSectionBool(toml, "campfire_idle_fast_path", "enable", true);
            }
            furnaceLitTime = findField(AbstractFurnaceBlockEntity.class, "litTime");
            furnaceCookingProgress = findField(AbstractFurnaceBlockEntity.class, "cookingProgress");
            brewingTime = findField(BrewingStandBlockEntity.class, "brewTime");
            campfireItems = findField(CampfireBlockEntity.class, "items");
        } catch (Throwable t) {
            // Any failure while reading the config or finding a field clears the master switch.
            // That stops all three checks, not only the one whose field is missing.
            enable = false;
            System.err.println("[Laop Optimizer] Vanilla Block Entity fast-path disabled: " + t);
        }
    }

    private static Field findField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Scans line by line and tracks the most recent "[section]" header. The first "key = value"
     * line inside the wanted section decides the result, parsed with Boolean.parseBoolean. For
     * example "enable = TRUE" gives true and "enable = yes" gives false. If no line matches, the
     * fallback is returned.
     */
    private static boolean readSectionBool(String toml, String wantedSection, String key, boolean fallback) {
        String section = "";
        for (String line : toml.split("\\R")) {
            String trim = line.trim();
            if (trim.startsWith("[") && trim.endsWith("]")) {
                section = trim.substring(1, trim.length() - 1);
                continue;
            }
            // Lines before any header fall under the empty section name, so they never match a
            // named section.
            if (!section.equals(wantedSection) || trim.startsWith("#") || !trim.contains("=")) continue;
            String[] parts = trim.split("=", 2);
            if (parts[0].trim().equals(key)) return Boolean.parseBoolean(parts[1].trim());
        }
        return fallback;
    }

    private static void warn(String category, Throwable t) {
        System.err.println("[Laop Optimizer] " + category
                + " idle fast-path disabled after runtime incompatibility: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
    }

    /**
     * sum() adds up the counter cells as they are read, so a value taken while ticks are running
     * may miss increments that are in progress.
     */
    public static long getSkippedFurnaceTicks() {
        return SKIPPED_FURNACE.sum();
    }

    public static long getSkippedBrewingTicks() {
        return SKIPPED_BREWING.sum();
    }

    public static long getSkippedCampfireTicks() {
        return SKIPPED_CAMPFIRE.sum();
    }

    /**
     * Reports only the master switch; the per-category and fault flags are not included.
     */
    public static boolean isEnabled() {
        init();
        return enable;
    }

    /**
     * True if any one of the three categories has hit a runtime failure.
     */
    public static boolean isFaulted() {
        return furnaceFaulted || brewingFaulted || campfireFaulted;
    }
}
