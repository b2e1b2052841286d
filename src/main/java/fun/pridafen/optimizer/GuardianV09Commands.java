/*
 * Registers an operator-only /laop command whose three subcommands, safemode, ownership and beta,
 * report status from GuardianV09Runtime (plus one flag from GuardianV07Runtime) to the sender as
 * translated chat lines. Each handler sends a title line, then lines built from localization keys
 * whose arguments are runtime values. Small helpers turn booleans, owner names and the
 * display-link state into translated components. The handlers only call runtime getters and send
 * messages, and each returns a single success.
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
public final class GuardianV09Commands {
    private GuardianV09Commands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand needs level 2. The
        // root has no executes, so a bare /laop is rejected as an incomplete command.
        event.getDispatcher().register(Commands.literal("laop")
                .requires(stack -> stack.hasPermission(2))
                .then(Commands.literal("safemode").executes(GuardianV09Commands::safeMode))
                .then(Commands.literal("ownership").executes(GuardianV09Commands::ownership))
                .then(Commands.literal("beta").executes(GuardianV09Commands::beta)));
    }

    private static int safeMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        send(source, "guardian.command.safemode_v09.title");
        send(source, "guardian.command.safemode_v09.state",
                bool(GuardianV09Runtime.isSafeMode()),
                GuardianV09Runtime.getSafeModeReason());
        // The policy line always reports true rather than reading a runtime value.
        send(source, "guardian.command.safemode_v09.policy", bool(true));
        send(source, "guardian.command.safemode_v09.runtime",
                GuardianV09Runtime.getRuntimeErrors());
        return Command.SINGLE_SUCCESS;
    }

    private static int ownership(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        send(source, "guardian.command.ownership_v09.title");
        send(source, "guardian.command.ownership_v09.simulation",
                owner(GuardianV09Runtime.getSimulationOwner()));
        send(source, "guardian.command.ownership_v09.entity",
                owner(GuardianV09Runtime.getEntityOwner()));
        send(source, "guardian.command.ownership_v09.chunk",
                owner(GuardianV09Runtime.getChunkOwner()));
        send(source, "guardian.command.ownership_v09.minecolonies",
                owner(GuardianV09Runtime.getMineColoniesPickupOwner()));
        send(source, "guardian.command.ownership_v09.funnel",
                owner(GuardianV09Runtime.getCreateFunnelOwner()));
        send(source, "guardian.command.ownership_v09.displaylink",
                owner(GuardianV09Runtime.getDisplayLinkOwner()));
        return Command.SINGLE_SUCCESS;
    }

    private static int beta(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        send(source, "guardian.command.beta_v09.title");
        // This flag is read from the V07 runtime, not the V09 one.
        send(source, "guardian.command.beta_v09.snapshot",
                bool(GuardianV07Runtime.isSnapshotDashboardMode()));
        // The languages line takes no arguments, so its text comes entirely from the translation.
        send(source, "guardian.command.beta_v09.languages");
        send(source, "guardian.command.beta_v09.path",
                bool(GuardianV09Runtime.isPathSaturationAssistEnabled()),
                bool(GuardianV09Runtime.isPathAssistActive()));
        send(source, "guardian.command.beta_v09.display",
                displayLinkMode(),
                GuardianV09Runtime.getDisplayLinkSkipsTotal());
        return Command.SINGLE_SUCCESS;
    }

    private static void send(CommandSourceStack source, String key, Object... args) {
        // sendSuccess takes a supplier, so the component is only built when the message is
        // delivered. False keeps the line from being broadcast to other operators.
        source.sendSuccess(() -> GuardianLocalization.tr(key, args), false);
    }

    private static MutableComponent bool(boolean value) {
        return GuardianLocalization.tr(value ? "guardian.bool.true" : "guardian.bool.false");
    }

    private static MutableComponent owner(String owner) {
        // The owner name must be non-null and is lowercased with Locale.ROOT, so a value like
        // ENTITY maps to guardian.owner.entity under any default locale.
        return GuardianLocalization.tr("guardian.owner." + owner.toLowerCase(Locale.ROOT));
    }

    /**
     * Checks run in priority order: faulted, then safe mode, then disabled, then delegated,
     * otherwise active. For example, a fast path that is both faulted and in safe mode reports
     * faulted.
     */
    private static MutableComponent displayLinkMode() {
        if (GuardianV09Runtime.isDisplayLinkFastPathFaulted()) {
            return GuardianLocalization.tr("guardian.module.faulted");
        }
        if (GuardianV09Runtime.isSafeMode()) {
            return GuardianLocalization.tr("guardian.module.safe_mode");
        }
        if (!GuardianV09Runtime.isDisplayLinkFastPathEnabled()) {
            return GuardianLocalization.tr("guardian.module.disabled");
        }
        if (GuardianV09Runtime.isDisplayLinkFastPathDelegated()) {
            return GuardianLocalization.tr("guardian.module.delegated");
        }
        return GuardianLocalization.tr("guardian.module.active");
    }
}
