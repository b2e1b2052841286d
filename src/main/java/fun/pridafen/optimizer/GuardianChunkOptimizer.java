package fun.pridafen.optimizer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Chunk view pressure: the view-distance twin of the simulation-distance controller in
 * GuardianOptimizationRuntime. Under CRITICAL/EMERGENCY pressure with enough pending chunk tasks
 * it lowers the view distance from its baseline, and climbs back one step at a time after the
 * pressure has been NORMAL for the recovery delay. It has no config file of its own.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianChunkOptimizer {
    /**
     * Written by GuardianV07Runtime through reflection from advanced/chunks.toml, so the names and
     * the int type must stay as they are. Defaults match that file.
     */
    private static int minimumViewDistance = 6;
    private static int criticalReduction = 1;
    private static int emergencyReduction = 2;
    private static int pendingTaskTrigger = 24;
    private static int recoveryDelayTicks = 400;
    private static int cooldownTicks = 100;

    private static boolean initialized;
    private static boolean delegated;
    private static boolean faulted;
    private static long ticks;
    /**
     * -1 means not captured yet; it is taken from the player list the first time it is seen.
     */
    private static int baselineViewDistance = -1;
    /**
     * Starts far in the past so the first cooldown check passes without overflowing.
     */
    private static long lastAdjustmentTick = Long.MIN_VALUE / 4;
    private static long normalSinceTick = -1;

    private GuardianChunkOptimizer() {
    }

    @SubscribeEvent
    public static void onTickPost(ServerTickEvent.Post event) {
        init();
        if (delegated || faulted) return;
        ticks++;
        if (ticks % 20 != 0) return;
        try {
            applyViewController(event.getServer());
        } catch (Throwable throwable) {
            // Nothing clears faulted, so the controller stays off until restart.
            faulted = true;
            System.err.println("[Laop Optimizer] Chunk View Pressure disabled after runtime incompatibility: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Reductions are offsets from the baseline, floored at minimumViewDistance and never above the
     * baseline. Example: baseline 10 under CRITICAL with reduction 1 targets 9. Other pressures
     * hold the current distance; NORMAL climbs one step after the recovery delay.
     */
    private static void applyViewController(MinecraftServer server) {
        PlayerList players = server.getPlayerList();
        if (players == null) return;
        int current = players.getViewDistance();
        if (baselineViewDistance < 0) {
            baselineViewDistance = Math.max(2, current);
            System.out.println("[Laop Optimizer] Chunk View Pressure armed; baseline=" + baselineViewDistance + ".");
        }

        String pressure = GuardianOptimizationRuntime.getPressure();
        int target;
        if ("NORMAL".equals(pressure)) {
            if (normalSinceTick < 0) normalSinceTick = ticks;
            if (ticks - normalSinceTick < recoveryDelayTicks) return;
            target = current < baselineViewDistance ? current + 1 : current;
        } else {
            normalSinceTick = -1;
            if (GuardianDiagnosticsRuntime.getPendingChunkTasks() < pendingTaskTrigger) return;
            int reduction;
            if ("CRITICAL".equals(pressure)) reduction = criticalReduction;
            else if ("EMERGENCY".equals(pressure)) reduction = emergencyReduction;
            else return;
            target = Math.min(baselineViewDistance, Math.max(minimumViewDistance, baselineViewDistance - reduction));
        }

        if (target == current) return;
        // Checked after the target test, so the cooldown only delays real changes.
        if (ticks - lastAdjustmentTick < cooldownTicks) return;

        players.setViewDistance(target);
        lastAdjustmentTick = ticks;
        System.out.println("[Laop Optimizer] View Distance " + current + " -> " + target + " (" + pressure + ")");
    }

    /**
     * Delegation is decided once: with ServerCore or Adaptive Performance Tweaks loaded this class
     * never changes the view distance.
     */
    private static synchronized void init() {
        if (initialized) return;
        initialized = true;
        delegated = isLoaded("servercore") || isAptLoaded();
        if (delegated) System.out.println("[Laop Optimizer] Chunk View Pressure delegated to ServerCore/APT.");
    }

    private static boolean isAptLoaded() {
        return isLoaded("adaptive_performance_tweaks") || isLoaded("adaptiveperformancetweaks") || isLoaded("aptweaks");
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

    public static boolean isDelegated() {
        init();
        return delegated;
    }

    public static boolean isFaulted() {
        return faulted;
    }
}
