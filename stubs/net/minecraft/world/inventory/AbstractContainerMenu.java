// Stand-in for Minecraft's AbstractContainerMenu (host API, not served by any registry): slots and the
// carried stack; a plain click picks up, places or swaps, a shift-click quick-moves.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType menuType, int containerId) {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        Slot slot = slots.get(slotId);
        if (carried.isEmpty()) carried = slot.remove();
        else if (slot.mayPlace(carried)) {
            ItemStack previous = slot.remove();
            slot.set(carried);
            carried = previous;
        }
    }

    public ItemStack getCarried() {
        return carried;
    }
}
