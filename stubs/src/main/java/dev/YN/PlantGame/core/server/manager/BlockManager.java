// Stand-in for the game's server block manager: chunks are generated the first time they are used.
package dev.YN.PlantGame.core.server.manager;

import dev.YN.PlantGame.core.server.BlockOutputter;
import dev.YN.PlantGame.core.server.Chunk;
import dev.YN.PlantGame.core.server.NetworkServer;
import dev.YN.PlantGame.core.server.block.Block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockManager {

    private static final int CHUNK_SIZE = 16;

    public final NetworkServer networkServer;
    private final BlockOutputter blockOutputter;
    private final Map<String, Chunk> chunks = new ConcurrentHashMap<>();

    public BlockManager(NetworkServer networkServer, BlockOutputter blockOutputter) {
        this.networkServer = networkServer;
        this.blockOutputter = blockOutputter;
    }

    /** The game's per-tick block work; the stand-in has none of its own. */
    public void onUpdate() {
    }

    public void setBlock(long chunkX, long chunkY, int localX, int localY, Block block) {
        chunk(chunkX, chunkY).setForegroundBlock(localX, localY, block);
    }

    public Block getBlock(long chunkX, long chunkY, int localX, int localY) {
        return chunk(chunkX, chunkY).getForegroundBlock(localX, localY);
    }

    private Chunk chunk(long chunkX, long chunkY) {
        return chunks.computeIfAbsent(chunkX + "," + chunkY, k -> {
            Chunk chunk = new Chunk(chunkX, chunkY, CHUNK_SIZE);
            blockOutputter.generateChunk(chunk, CHUNK_SIZE);
            return chunk;
        });
    }
}
