// Stand-in for Minecraft's BlockStateProperties (host API, not served by any registry).
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final Property<Boolean> POWERED = new Property<>("powered");

    private BlockStateProperties() {
    }
}
