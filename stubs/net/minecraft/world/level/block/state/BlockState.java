// Stand-in for Minecraft's BlockState (host API, not served by any registry): a block name and property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final String block;
    private final Map<Property<?>, Comparable<?>> values = new HashMap<>();

    public BlockState(String block) {
        this.block = block;
    }

    /**
     * Accepts any property, where Minecraft throws for one the block does not have.
     */
    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        BlockState copy = new BlockState(block);
        copy.values.putAll(values);
        copy.values.put(property, value);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }
}
