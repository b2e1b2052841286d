package fun.pridafen.optimizer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Six-row chest menu used by laop dashboards.
 * <p>
 * Clicks on the dashboard slots are ignored and shift-clicking moves nothing,
 * so items cannot be moved in or out of the dashboard itself.
 */
public final class GuardianSafeMenu extends ChestMenu {
    static final int DASHBOARD_SLOTS = 54;

    private GuardianSafeMenu(int containerId, Inventory playerInventory, Container container) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory, container, 6);
    }

    public static ChestMenu sixRows(int containerId, Inventory playerInventory, Container container) {
        return new GuardianSafeMenu(containerId, playerInventory, container);
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Slots 0 to 53 are the six dashboard rows and swallow every click. Negative ids, such as
        // clicks outside the window, and the player inventory slots after 53 still get normal
        // handling.
        if (slotId >= 0 && slotId < DASHBOARD_SLOTS) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
