/*
 * Adds two operator-only /laop subcommands that print multi-line status reports. One covers
 * MineColonies integration and the other covers the Create fast paths. Each report sends one chat
 * message per translation key through the send helper. It takes values from both
 * GuardianV08Runtime and GuardianV09Runtime, which makes this class depend on both runtimes. The
 * helper methods collapse several runtime flags into a single translated module status.
 */
package fun.pridafen.optimizer;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianV08Commands {
    private GuardianV08Commands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // These literals join the same "laop" node that other command classes register. So their
        // names must not clash with subcommands registered elsewhere.
        event.getDispatcher().register(Commands.literal("laop").requires(src -> src.hasPermission(2))
                .then(Commands.literal("minecolonies").executes(GuardianV08Commands::minecolonies))
                .then(Commands.literal("createfastpath").executes(GuardianV08Commands::createFastPath)));
    }

    private static int minecolonies(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Each send produces a separate chat line, so the report appears in the order of these
        // calls.
        send(src, "guardian.command.minecolonies_v09.title");
        send(src, "guardian.command.minecolonies_v09.integration",
                bool(GuardianV08Runtime.isMineColoniesPresent()),
                module(GuardianV08Runtime.isMineColoniesEnabled(), GuardianV08Runtime.isFaulted()));
        send(src, "guardian.command.minecolonies_v09.population",
                GuardianV08Runtime.getSampledCitizens(),
                GuardianLocalization.tr("guardian.minecolonies_pressure." + GuardianV08Runtime.getCitizenPressure().toLowerCase(Locale.ROOT)),
                GuardianV08Runtime.getMineColoniesPathThreads());
        send(src, "guardian.command.minecolonies_v09.pickup",
                GuardianV08Runtime.getPickupCallsLastTick(),
                GuardianV08Runtime.getPickupSkippedLastTick(),
                GuardianV08Runtime.getPickupSkippedTotal());
        // The path-assist data comes from GuardianV09Runtime, even though this line is part of the
        // MineColonies report built mostly from GuardianV08Runtime.
        send(src, "guardian.command.minecolonies_v09.pathassist",
                bool(GuardianV09Runtime.isPathSaturationAssistEnabled()),
                bool(GuardianV09Runtime.isPathAssistActive()),
                GuardianLocalization.tr("guardian.minecolonies_path_pressure." + GuardianV09Runtime.getPathSaturationLevel().toLowerCase(Locale.ROOT)));
        send(src, "guardian.command.minecolonies_v09.audit",
                GuardianV08Runtime.getMineColoniesConfigWarnings(),
                GuardianV08Runtime.getMineColoniesConfigPath());
        return Command.SINGLE_SUCCESS;
    }

    private static int createFastPath(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        send(src, "guardian.command.create_fastpath_v09.title");
        send(src, "guardian.command.create_fastpath_v09.detected", bool(GuardianCreateIntegration.isCreatePresent()));
        // Shows both the most recent tick's skip count and the running total. This makes a
        // currently idle fast path distinguishable from one that has never acted.
        send(src, "guardian.command.create_fastpath_v09.funnel",
                createFunnelMode(),
                GuardianV08Runtime.getCreatePausedFunnelSkipsLastTick(),
                GuardianV08Runtime.getCreatePausedFunnelSkipsTotal());
        send(src, "guardian.command.create_fastpath_v09.displaylink",
                displayLinkMode(),
                GuardianV09Runtime.getDisplayLinkSkipsLastTick(),
                GuardianV09Runtime.getDisplayLinkSkipsTotal());
        send(src, "guardian.command.create_fastpath_v09.cao", bool(GuardianCreateIntegration.isAdvancedOptimizationPresent()));
        return Command.SINGLE_SUCCESS;
    }

    private static void send(CommandSourceStack src, String key, Object... args) {
        // The varargs array is captured by the supplier and passed straight to tr as positional
        // arguments. The false flag keeps the message out of operator broadcasts.
        src.sendSuccess(() -> GuardianLocalization.tr(key, args), false);
    }

    /**
     * The status checks run in a fixed order of precedence: faulted, then disabled, then
     * delegated, then active. A faulted path reads as faulted even when it is also disabled.
     */
    private static MutableComponent createFunnelMode() {
        if (GuardianV08Runtime.isCreatePausedFunnelFaulted()) return GuardianLocalization.tr("guardian.module.faulted");
        if (!GuardianV08Runtime.isCreatePausedFunnelFastPathEnabled()) return GuardianLocalization.tr("guardian.module.disabled");
        if (GuardianV08Runtime.isCreatePausedFunnelDelegated()) return GuardianLocalization.tr("guardian.module.delegated");
        return GuardianLocalization.tr("guardian.module.active");
    }

    private static MutableComponent displayLinkMode() {
        if (GuardianV09Runtime.isDisplayLinkFastPathFaulted()) return GuardianLocalization.tr("guardian.module.faulted");
        if (!GuardianV09Runtime.isDisplayLinkFastPathEnabled()) return GuardianLocalization.tr("guardian.module.disabled");
        if (GuardianV09Runtime.isDisplayLinkFastPathDelegated()) return GuardianLocalization.tr("guardian.module.delegated");
        // Safe mode is checked only after delegation. A delegated display-link path therefore
        // never reports safe mode.
        if (GuardianV09Runtime.isSafeMode()) return GuardianLocalization.tr("guardian.module.safe_mode");
        return GuardianLocalization.tr("guardian.module.active");
    }

    private static MutableComponent module(boolean active, boolean faulted) {
        // A fault overrides the enabled flag, so this returns faulted whatever the value of
        // active.
        return GuardianLocalization.tr(faulted ? "guardian.module.faulted" : active ? "guardian.module.active" : "guardian.module.disabled");
    }

    private static MutableComponent bool(boolean value) {
        return GuardianLocalization.tr(value ? "guardian.bool.true" : "guardian.bool.false");
    }
}
