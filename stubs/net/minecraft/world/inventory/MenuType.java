// Stand-in for Minecraft's MenuType (host API, not served by any registry).
package net.minecraft.world.inventory;

public final class MenuType {
    public static final MenuType GENERIC_9x6 = new MenuType();

    private MenuType() {
    }
}
