// Stand-in for Minecraft's ClickType (host API, not served by any registry).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
