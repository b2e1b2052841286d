// Stand-in for Minecraft's ServerChunkCache (host API, not served by any registry).
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ServerChunkCache {
    private final List<ChunkAccess> chunks;
    public int pendingTasks;

    ServerChunkCache(List<ChunkAccess> chunks) {
        this.chunks = chunks;
    }

    public int getLoadedChunksCount() { return chunks.size(); }
    public int getPendingTasksCount() { return pendingTasks; }
}
