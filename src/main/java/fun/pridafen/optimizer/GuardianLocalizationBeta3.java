package fun.pridafen.optimizer;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GuardianLocalizationBeta3 {
    private GuardianLocalizationBeta3() {
    }

    public static MutableComponent component(String raw) {
        return GuardianLocalization.component(raw);
    }

    /**
     * Only these three exact, case-sensitive labels get names built from live runtime state. Any
     * other text, including null, is passed unchanged to GuardianLocalization.named.
     */
    public static ItemStack named(Item item, String raw) {
        if ("Config: config/laop_optimizer/".equals(raw)) {
            return namedComponent(item, GuardianLocalization.tr("guardian.gui.beta3.config", bool(GuardianV09Runtime.isSafeMode()), GuardianV09Runtime.getSafeModeReason()));
        }
        // Both Create labels map to the same key because presence is read again here, not taken
        // from the label text.
        if ("Create: Detected".equals(raw) || "Create: Not detected".equals(raw)) {
            return namedComponent(item, GuardianLocalization.tr("guardian.gui.beta3.create", bool(GuardianCreateIntegration.isCreatePresent()), owner(GuardianV09Runtime.getCreateFunnelOwner()), owner(GuardianV09Runtime.getDisplayLinkOwner())));
        }
        if ("Compatibility: auto delegate overlaps".equals(raw)) {
            return namedComponent(item, GuardianLocalization.tr("guardian.gui.beta3.ownership", owner(GuardianV09Runtime.getSimulationOwner()), owner(GuardianV09Runtime.getEntityOwner()), owner(GuardianV09Runtime.getChunkOwner()), bool(GuardianDiscordRuntime.isEnabled() && GuardianDiscordRuntime.isConfigured())));
        }
        return GuardianLocalization.named(item, raw);
    }

    private static ItemStack namedComponent(Item item, MutableComponent component) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, component);
        return stack;
    }

    private static MutableComponent bool(boolean value) {
        return GuardianLocalization.tr(value ? "guardian.bool.true" : "guardian.bool.false");
    }

    /**
     * A null owner selects the "disabled" key. Locale.ROOT keeps the key ASCII even when the
     * default locale lowercases differently, such as Turkish dotless i.
     */
    private static MutableComponent owner(String owner) {
        return GuardianLocalization.tr("guardian.owner." + (owner == null ? "disabled" : owner.toLowerCase(Locale.ROOT)));
    }
}
