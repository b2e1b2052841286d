// Stand-in for Minecraft's Slot (host API, not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Container container;
    private final int index;

    public Slot(Container container, int index) {
        this.container = container;
        this.index = index;
    }

    public ItemStack getItem() { return container.getItem(index); }
    public void set(ItemStack stack) { container.setItem(index, stack); }
    /**
     * Takes no amount and empties the slot, unlike Minecraft's remove(int).
     */
    public ItemStack remove() { return container.removeItemNoUpdate(index); }
    public boolean mayPlace(ItemStack stack) { return container.canPlaceItem(index, stack); }
}
