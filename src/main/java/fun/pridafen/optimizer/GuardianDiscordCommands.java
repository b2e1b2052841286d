/*
 * Registers a /laop discord command tree for sources with permission level 2 and shows
 * GuardianDiscordRuntime state as localized chat lines. The bare discord node prints a status
 * report, test asks the runtime to queue a test notification, and history lists stored entries
 * under a count header. All output goes through send, which builds each line from a translation
 * key and arguments.
 */
package fun.pridafen.optimizer;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "laop_optimizer")
public final class GuardianDiscordCommands {

    private GuardianDiscordCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every sub-command under it inherits
        // the level 2 requirement.
        event.getDispatcher().register(Commands.literal("laop")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("discord")
                        .executes(GuardianDiscordCommands::status)
                        .then(Commands.literal("test").executes(GuardianDiscordCommands::test))
                        .then(Commands.literal("history")
                                .executes(GuardianDiscordCommands::history))));
    }

    /**
     * Each send is a separate chat line, so the report prints in this fixed order.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        send(source, "guardian.command.discord_v092.title");
        // Flags are passed as translated components instead of raw booleans, so they show in the
        // player's language.
        send(source, "guardian.command.discord_v092.state", bool(GuardianDiscordRuntime.isEnabled()), configured(GuardianDiscordRuntime.isConfigured()), GuardianDiscordRuntime.getLanguage());
        send(source, "guardian.command.discord_v093.server", GuardianDiscordRuntime.getServerName(), GuardianDiscordRuntime.getHistorySize(), GuardianDiscordRuntime.getHistoryMaxEntries());
        send(source, "guardian.command.discord_v092.delivery", GuardianDiscordRuntime.getLastDelivery(), GuardianDiscordRuntime.getLastHttpStatus());
        send(source, "guardian.command.discord_v092.queue", GuardianDiscordRuntime.getQueueSize(), GuardianDiscordRuntime.getMaxQueueSize(), GuardianDiscordRuntime.getSent(), GuardianDiscordRuntime.getFailed(), GuardianDiscordRuntime.getDropped());
        send(source, "guardian.command.discord_v093.stability", GuardianDiscordRuntime.getRecoveryStableSeconds(), GuardianDiscordRuntime.getHotspotStableSeconds(), GuardianDiscordRuntime.getUrgentRepeatSuppressSeconds());
        send(source, "guardian.command.discord_v092.periodic", bool(GuardianDiscordRuntime.isPeriodicEnabled()), GuardianDiscordRuntime.getPeriodicMinutes());
        return Command.SINGLE_SUCCESS;
    }

    private static int test(CommandContext<CommandSourceStack> context) {
        boolean queued = GuardianDiscordRuntime.queueTestNotification();
        send(context.getSource(), queued ? "guardian.command.discord_v092.test_queued" : "guardian.command.discord_v092.test_unavailable");
        // Returning 0 when nothing was queued makes the command report failure to command blocks
        // and functions.
        return queued ? Command.SINGLE_SUCCESS : 0;
    }

    private static int history(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String[] entries = GuardianDiscordRuntime.getHistoryEntries();
        // The header shows how many entries are stored against the configured maximum before any
        // rows print.
        send(source, "guardian.command.discord_v093.history_title", entries.length, GuardianDiscordRuntime.getHistoryMaxEntries());
        if (entries.length == 0) {
            send(source, "guardian.command.discord_v093.history_empty");
            return Command.SINGLE_SUCCESS;
        }
        for (String entry : entries) send(source, "guardian.command.discord_v093.history_row", entry);
        return Command.SINGLE_SUCCESS;
    }

    private static void send(CommandSourceStack source, String key, Object... args) {
        // The message is built lazily through a supplier, and false keeps it from being broadcast
        // to other operators.
        source.sendSuccess(() -> GuardianLocalization.tr(key, args), false);
    }

    private static MutableComponent bool(boolean value) {
        // Maps a boolean to the shared localized yes/no wording.
        return GuardianLocalization.tr(value ? "guardian.bool.true" : "guardian.bool.false");
    }

    private static MutableComponent configured(boolean value) {
        return GuardianLocalization.tr(value ? "guardian.discord.configured" : "guardian.discord.not_configured");
    }
}
