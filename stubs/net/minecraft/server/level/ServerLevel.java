// Stand-in for Minecraft's ServerLevel (host API, not served by any registry).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ServerLevel extends Level {
    public final List<ChunkAccess> chunks = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(chunks);

    public ServerLevel(String dimension) {
        super(dimension);
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    /**
     * Gives the level's own mutable list; Minecraft returns an Iterable.
     */
    public List<Entity> getAllEntities() { return entities; }
}
