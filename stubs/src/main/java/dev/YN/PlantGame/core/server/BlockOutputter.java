// Stand-in for the game's chunk generator: plain terrain, y up.
package dev.YN.PlantGame.core.server;

import dev.YN.PlantGame.core.server.block.Block;
import dev.YN.PlantGame.core.server.context.WorldContext;

public class BlockOutputter {

    /** The world y of the grass; two rows of dirt lie under it, stone below that. */
    private static final int SURFACE = 8;

    public final WorldContext worldContext;

    public BlockOutputter(WorldContext worldContext) {
        this.worldContext = worldContext;
    }

    public void generateChunk(Chunk chunk, int chunkSize) {
        for (int x = 0; x < chunkSize; x++) {
            for (int y = 0; y < chunkSize; y++) {
                long worldY = chunk.getIndexY() * chunkSize + y;
                if (worldY > SURFACE) continue;
                String type = worldY == SURFACE ? "grass_block" : worldY >= SURFACE - 2 ? "dirt" : "stone";
                Block block = BlockTypeRegistry.create(type, x, y, worldContext);
                block.computeCollisionRect(chunk.getIndexX(), chunk.getIndexY());
                chunk.setForegroundBlock(x, y, block);
            }
        }
    }
}
