/*
 * Registers five /laop subcommands (overview, blockentities, create, modules and safety), and each
 * one sends the caller a single localized status message. Every handler calls static getters on
 * the other runtime, monitor and integration classes inside a supplier, and this class holds no
 * fields of its own. Boolean flags become translated labels through ternaries, and status strings
 * become translation keys through the small helper methods. Doubles pass through fmt so they show
 * exactly two decimals, and every handler returns Brigadier's single-success count after sending.
 */
package fun.pridafen.optimizer;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Handlers are static and found through the annotation, so the private constructor only blocks
 * instantiation.
 */
@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianV05Commands {
    private GuardianV05Commands() {
    }

    /**
     * LOWEST priority runs this after higher-priority handlers of the event. Brigadier merges a
     * repeated "laop" literal into the node that already exists. Permission level 2 gates every
     * subcommand below it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Each literal passed to then becomes a child of "laop" with no arguments. Because the
        // requires check sits on the parent node, a source below level 2 cannot see any of these
        // children, and the command tests expect such a player to get "Unknown or incomplete
        // command". No executes is attached to "laop" itself, so this registration gives the bare
        // literal no action of its own.
        event.getDispatcher().register(Commands.literal("laop")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("overview").executes(GuardianV05Commands::overview))
                .then(Commands.literal("blockentities").executes(GuardianV05Commands::blockentities))
                .then(Commands.literal("create").executes(GuardianV05Commands::create))
                .then(Commands.literal("modules").executes(GuardianV05Commands::modules))
                .then(Commands.literal("safety").executes(GuardianV05Commands::safety)));
    }

    /**
     * The supplier is evaluated only when the message is actually sent, so values are read at that
     * moment. Passing false keeps the message from being broadcast to other operators.
     */
    private static int overview(CommandContext<CommandSourceStack> context) {
        // The Create count shown in brackets is core plus addon block entities, so 400 core and 0
        // addon entries render as "(Create: 400)". The cause string is not shown as it is;
        // causeComponent turns it into a translation key first.
        context.getSource().sendSuccess(() -> GuardianLocalization.tr("guardian.command.overview_v05",
                GuardianLocalization.state(GuardianOptimizationRuntime.getPressure()),
                GuardianV05Runtime.getHealthScore(),
                causeComponent(GuardianV05Runtime.getPrimaryCause()),
                fmt(GuardianOptimizationRuntime.getAverageMspt()),
                fmt(GuardianOptimizationRuntime.getP95Mspt()),
                GuardianDiagnosticsRuntime.getLoadedChunks(),
                GuardianDiagnosticsRuntime.getPendingChunkTasks(),
                GuardianDiagnosticsRuntime.getEntityCount(),
                GuardianBlockEntityMonitor.getTotalBlockEntities(),
                GuardianBlockEntityMonitor.getCreateBlockEntities() + GuardianBlockEntityMonitor.getCreateAddonBlockEntities(),
                fmt(GuardianOptimizationRuntime.getOverheadMs())), false);
        // Brigadier treats the returned int as the command's result count, and SINGLE_SUCCESS is
        // 1. Nothing here can report failure, because every handler sends its message and then
        // returns the same value.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Argument order must match the placeholder order of the translation key. Reordering shifts
     * every later value into the wrong slot.
     */
    private static int blockentities(CommandContext<CommandSourceStack> context) {
        // The top type is passed as a raw string and is not translated, while the fault flag is.
        // Scan times go through fmt, but the counters are passed as integers and the translation
        // decides how they appear.
        context.getSource().sendSuccess(() -> GuardianLocalization.tr("guardian.command.blockentities_v05",
                GuardianBlockEntityMonitor.getTotalBlockEntities(),
                GuardianBlockEntityMonitor.getTrackedChunks(),
                GuardianBlockEntityMonitor.getVanillaIdleCandidates(),
                GuardianVanillaBlockEntityOptimizer.getSkippedFurnaceTicks(),
                GuardianVanillaBlockEntityOptimizer.getSkippedBrewingTicks(),
                GuardianVanillaBlockEntityOptimizer.getSkippedCampfireTicks(),
                GuardianBlockEntityMonitor.getProtectedModBlockEntities(),
                GuardianBlockEntityMonitor.getDensestSampledChunkCount(),
                GuardianBlockEntityMonitor.getLastEffectiveSampleBudget(),
                fmt(GuardianBlockEntityMonitor.getLastScanMs()),
                fmt(GuardianBlockEntityMonitor.getAverageScanMs()),
                GuardianBlockEntityMonitor.getTopType(),
                GuardianBlockEntityMonitor.isFaulted() ? GuardianLocalization.tr("guardian.module.faulted") : GuardianLocalization.tr("guardian.module.active")), false);
        // The return value does not depend on the fault flag, so a faulted monitor still counts as
        // a successful command.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Twenty-four arguments fill the create_v05 placeholders in order. Seven of them are presence
     * or delegation flags shown as yes/no or delegated/active, three are status strings mapped
     * through the helpers, and the rest are raw counts or type names.
     */
    private static int create(CommandContext<CommandSourceStack> context) {
        // The mode, pressure and dominant category each go through their own helper, so they are
        // shown as translated text. For example, a mode of "SAFE_TRACKING" becomes the key
        // guardian.create_mode.safe_tracking, which the tests expect to read as "safe tracking".
        context.getSource().sendSuccess(() -> GuardianLocalization.tr("guardian.command.create_v05",
                GuardianCreateIntegration.isCreatePresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                createModeComponent(GuardianCreateIntegration.getMode()),
                createPressureComponent(GuardianCreateIntegration.getPressure()),
                GuardianCreateIntegration.getCoreBlockEntities(),
                GuardianCreateIntegration.getAddonBlockEntities(),
                GuardianCreateIntegration.getKineticCount(),
                GuardianCreateIntegration.getLogisticsCount(),
                GuardianCreateIntegration.getArmDeployerCount(),
                GuardianCreateIntegration.getProcessingCount(),
                GuardianCreateIntegration.getFluidStorageCount(),
                GuardianCreateIntegration.getRedstoneDisplayCount(),
                GuardianCreateIntegration.getRailCount(),
                GuardianCreateIntegration.getOtherCount(),
                createCategoryComponent(GuardianCreateIntegration.getDominantCategory()),
                GuardianCreateIntegration.getTopCreateType(),
                GuardianCreateIntegration.isAdvancedOptimizationPresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianCreateIntegration.isProcessingOverlapDelegated() ? GuardianLocalization.tr("guardian.module.delegated") : GuardianLocalization.tr("guardian.module.active"),
                GuardianCreateIntegration.isLogisticsMicroOverlapDelegated() ? GuardianLocalization.tr("guardian.module.delegated") : GuardianLocalization.tr("guardian.module.active"),
                GuardianCreateIntegration.isCreateAdditionPresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianCreateIntegration.isCreateNewAgePresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianCreateIntegration.isCreateConnectedPresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianCreateIntegration.isCreateColoniesPresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianCreateIntegration.isCreateBetterFpsPresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false")), false);
        // Like the other handlers, this one succeeds even when Create is not installed. In that
        // case the presence flag simply renders as the false label.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Delegation is checked before faults, so a delegated module shows DELEGATED even if it also
     * faulted. Create shows DISABLED whenever it is absent, whatever its fault flag says.
     */
    private static int modules(CommandContext<CommandSourceStack> context) {
        // Each of the seven arguments is one module's state string handed to moduleState. The
        // modules do not all have the same set of states: simulation can only be DELEGATED or
        // ACTIVE, and the block-entity monitor, the vanilla optimizer and the V05 runtime can only
        // be FAULTED or ACTIVE.
        context.getSource().sendSuccess(() -> GuardianLocalization.tr("guardian.command.modules_v05",
                GuardianLocalization.moduleState(GuardianOptimizationRuntime.isSimulationDelegated() ? "DELEGATED" : "ACTIVE"),
                GuardianLocalization.moduleState(GuardianEntityOptimizer.isDelegated() ? "DELEGATED" : (GuardianEntityOptimizer.isRuntimeFaulted() ? "FAULTED" : "ACTIVE")),
                GuardianLocalization.moduleState(GuardianChunkOptimizer.isDelegated() ? "DELEGATED" : (GuardianChunkOptimizer.isFaulted() ? "FAULTED" : "ACTIVE")),
                GuardianLocalization.moduleState(GuardianBlockEntityMonitor.isFaulted() ? "FAULTED" : "ACTIVE"),
                GuardianLocalization.moduleState(GuardianVanillaBlockEntityOptimizer.isFaulted() ? "FAULTED" : "ACTIVE"),
                GuardianLocalization.moduleState(GuardianCreateIntegration.isCreatePresent() ? (GuardianCreateIntegration.isFaulted() ? "FAULTED" : "ACTIVE") : "DISABLED"),
                GuardianLocalization.moduleState(GuardianV05Runtime.isFaulted() ? "FAULTED" : "ACTIVE")), false);
        // The state strings are fixed literals chosen by the ternaries, so moduleState only ever
        // receives one of ACTIVE, DELEGATED, FAULTED or DISABLED from this method.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike the modules view, the Create fault flag is shown here whether or not Create is
     * present.
     */
    private static int safety(CommandContext<CommandSourceStack> context) {
        // The pressure transition count and the stable tick count are passed as raw integers.
        // Every other flag is turned into a yes/no, delegated/active or faulted/active label,
        // depending on what the flag describes.
        context.getSource().sendSuccess(() -> GuardianLocalization.tr("guardian.command.safety_v05",
                GuardianOptimizationRuntime.isSelfProtecting() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianEntityOptimizer.isDelegated() ? GuardianLocalization.tr("guardian.module.delegated") : GuardianLocalization.tr("guardian.module.active"),
                GuardianChunkOptimizer.isDelegated() ? GuardianLocalization.tr("guardian.module.delegated") : GuardianLocalization.tr("guardian.module.active"),
                GuardianCreateIntegration.isAdvancedOptimizationPresent() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianBlockEntityMonitor.getProtectedModBlockEntities(),
                GuardianV05Runtime.getPressureTransitions(),
                GuardianV05Runtime.getStableTicks(),
                GuardianV05Runtime.isAutoReportsEnabled() ? GuardianLocalization.tr("guardian.bool.true") : GuardianLocalization.tr("guardian.bool.false"),
                GuardianBlockEntityMonitor.isFaulted() ? GuardianLocalization.tr("guardian.module.faulted") : GuardianLocalization.tr("guardian.module.active"),
                GuardianCreateIntegration.isFaulted() ? GuardianLocalization.tr("guardian.module.faulted") : GuardianLocalization.tr("guardian.module.active"),
                GuardianV05Runtime.isFaulted() ? GuardianLocalization.tr("guardian.module.faulted") : GuardianLocalization.tr("guardian.module.active")), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The key is the lowercased cause name. A null cause throws NullPointerException.
     */
    private static MutableComponent causeComponent(String cause) {
        return GuardianLocalization.tr("guardian.cause." + cause.toLowerCase(Locale.ROOT));
    }

    /**
     * Any mode outside the five listed names maps to the "faulted" key. A null mode throws
     * NullPointerException from the switch.
     */
    private static MutableComponent createModeComponent(String mode) {
        // Matching is exact and case-sensitive, so an already lowercase "coordinated" does not
        // match any case and falls through to the faulted key.
        String key = switch (mode) {
            case "COORDINATED" -> "coordinated";
            case "SAFE_TRACKING" -> "safe_tracking";
            case "SAFE_BACKOFF" -> "safe_backoff";
            case "DISABLED" -> "disabled";
            case "NOT_PRESENT" -> "not_present";
            // A mode of "FAULTED" also lands here, as does any unknown value, so a real fault and
            // an unrecognised mode display the same text.
            default -> "faulted";
        };
        // Only the six fixed suffixes above can reach this line, so the mode key set is closed,
        // unlike the pressure and category keys.
        return GuardianLocalization.tr("guardian.create_mode." + key);
    }

    /**
     * A null pressure or category throws NullPointerException. Any other string produces a key
     * even if no translation exists for it.
     */
    private static MutableComponent createPressureComponent(String pressure) {
        // For example, "LOW" becomes guardian.create_pressure.low. No check is made that the key
        // exists, so an unexpected pressure value produces an untranslated key.
        return GuardianLocalization.tr("guardian.create_pressure." + pressure.toLowerCase(Locale.ROOT));
    }

    private static MutableComponent createCategoryComponent(String category) {
        // This uses the same ROOT lowercasing as the pressure key. A dominant category of
        // "KINETIC" yields guardian.create_category.kinetic, which the tests expect to read as
        // "kinetic".
        return GuardianLocalization.tr("guardian.create_category." + category.toLowerCase(Locale.ROOT));
    }

    /**
     * Locale.ROOT always uses a dot separator with two decimals, for example 3.14159 becomes
     * "3.14" in every server locale.
     */
    private static String fmt(double value) {
        // Formatter rounds half-up on the double's exact binary value. NaN and infinite inputs
        // come out as "NaN" and "Infinity" and are not numbers.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
