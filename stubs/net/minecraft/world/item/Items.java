// Stand-in for Minecraft's Items (host API, not served by any registry): the items the mod names.
package net.minecraft.world.item;

/**
 * Each item holds a fixed English name here; Minecraft registers items and names them by
 * translation key.
 */
public final class Items {
    public static final Item GRAY_STAINED_GLASS_PANE = new Item("Gray Stained Glass Pane");
    public static final Item LIME_STAINED_GLASS_PANE = new Item("Lime Stained Glass Pane");
    public static final Item YELLOW_STAINED_GLASS_PANE = new Item("Yellow Stained Glass Pane");
    public static final Item ORANGE_STAINED_GLASS_PANE = new Item("Orange Stained Glass Pane");
    public static final Item RED_STAINED_GLASS_PANE = new Item("Red Stained Glass Pane");
    public static final Item CLOCK = new Item("Clock");
    public static final Item REPEATER = new Item("Redstone Repeater");
    public static final Item COMPARATOR = new Item("Redstone Comparator");
    public static final Item SHIELD = new Item("Shield");
    public static final Item BOOK = new Item("Book");
    public static final Item COPPER_INGOT = new Item("Copper Ingot");
    public static final Item CHAIN = new Item("Chain");
    public static final Item EMERALD = new Item("Emerald");
    public static final Item NETHER_STAR = new Item("Nether Star");

    private Items() {
    }
}
