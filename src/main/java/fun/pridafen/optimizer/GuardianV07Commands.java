/*
 * Adds three operator-only subcommands under /laop. Two of them report the state of
 * GuardianV07Runtime as localized chat messages. The third reloads the config of several runtimes
 * at once. Each handler builds one translated component through GuardianLocalization.tr, passing
 * its values in the positional order the translation key expects.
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
public final class GuardianV07Commands {
    private GuardianV07Commands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 limits these commands to operators. Brigadier merges children
        // registered under the same "laop" literal, so other classes can add their own subcommands
        // to this node.
        event.getDispatcher().register(Commands.literal("laop").requires(src -> src.hasPermission(2))
                .then(Commands.literal("advanced").executes(GuardianV07Commands::advanced))
                .then(Commands.literal("configreload").executes(GuardianV07Commands::reload))
                .then(Commands.literal("pressureassist").executes(GuardianV07Commands::pressureAssist)));
    }

    private static int advanced(CommandContext<CommandSourceStack> ctx) {
        // The supplier builds the message only when it is sent. The false flag keeps it from being
        // broadcast to other operators. Arguments must stay in this order to match the
        // placeholders of the "advanced_v07" translation.
        ctx.getSource().sendSuccess(() -> GuardianLocalization.tr(
                "guardian.command.advanced_v07",
                GuardianV07Runtime.getAdvancedFileCount(),
                GuardianV07Runtime.isApplied() ? GuardianLocalization.tr("guardian.module.active") : GuardianLocalization.tr("guardian.module.disabled"),
                GuardianV07Runtime.isFaulted() ? GuardianLocalization.tr("guardian.module.faulted") : GuardianLocalization.tr("guardian.module.active"),
                GuardianV07Runtime.fmt(GuardianV07Runtime.getCreateHotspotScore()),
                GuardianLocalization.tr("guardian.create_pressure." + GuardianV07Runtime.getCreateHotspotLevel().toLowerCase(Locale.ROOT)),
                GuardianLocalization.tr("guardian.create_category." + GuardianV07Runtime.getCreateHotspotCategory().toLowerCase(Locale.ROOT)),
                GuardianLocalization.tr("guardian.density." + GuardianV07Runtime.getDensityLevel().toLowerCase(Locale.ROOT)),
                GuardianV07Runtime.fmt(GuardianV07Runtime.getActivePressureBiasMspt()),
                GuardianV07Runtime.getRuntimeErrors()
        ), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int pressureAssist(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> GuardianLocalization.tr(
                "guardian.command.pressure_assist_v07",
                bool(GuardianV07Runtime.isCreatePressureAssistEnabled()),
                bool(GuardianV07Runtime.isDensityAssistEnabled()),
                GuardianV07Runtime.fmt(GuardianV07Runtime.getAssistMinimumMspt()),
                GuardianV07Runtime.fmt(GuardianV07Runtime.getCreateHotspotScore()),
                GuardianLocalization.tr("guardian.create_pressure." + GuardianV07Runtime.getCreateHotspotLevel().toLowerCase(Locale.ROOT)),
                GuardianLocalization.tr("guardian.density." + GuardianV07Runtime.getDensityLevel().toLowerCase(Locale.ROOT)),
                GuardianV07Runtime.fmt(GuardianV07Runtime.getActivePressureBiasMspt())
        ), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // The reloads run one after another, before the reply is sent. The file count in the reply
        // is therefore read after the V07 reload has finished.
        GuardianV07Runtime.reloadConfigs();
        GuardianV08Runtime.reloadConfigs();
        GuardianV09Runtime.reloadConfigs();
        GuardianDiscordRuntime.reloadConfigs();
        GuardianBeta3Runtime.reloadConfigs();
        ctx.getSource().sendSuccess(() -> GuardianLocalization.tr("guardian.command.config_reloaded_v07", GuardianV07Runtime.getAdvancedFileCount()), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Turns a boolean into a translated yes or no, not a raw true or false.
     */
    private static MutableComponent bool(boolean value) {
        return GuardianLocalization.tr(value ? "guardian.bool.true" : "guardian.bool.false");
    }
}
