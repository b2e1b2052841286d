// Stand-in for Minecraft's ChestMenu (host API, not served by any registry): the container's rows, then the
// player inventory's 36 slots; a shift-click moves a stack to the first free slot of the other part.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerSlots;

    public ChestMenu(MenuType type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        containerSlots = rows * 9;
        for (int i = 0; i < containerSlots; i++) slots.add(new Slot(container, i));
        for (int i = 0; i < playerInventory.getContainerSize(); i++) slots.add(new Slot(playerInventory, i));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = slots.get(index).getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        boolean fromContainer = index < containerSlots;
        for (int i = fromContainer ? containerSlots : 0; i < (fromContainer ? slots.size() : containerSlots); i++) {
            Slot target = slots.get(i);
            if (target.getItem().isEmpty() && target.mayPlace(stack)) {
                target.set(slots.get(index).remove());
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }
}
