// Stand-in for the game's server block.
package dev.YN.PlantGame.core.server.block;

import com.badlogic.gdx.math.Rectangle;

import dev.YN.PlantGame.core.server.context.WorldContext;

public class Block {
    public String blockType;
    public int x, y;
    public boolean isBackground = false;
    public boolean solid = true;
    public int textureVariant = 0;
    public Rectangle cutRect;
    public Rectangle localCollisionRect;
    private final int blockSize;

    public Block(String blockType, int x, int y, WorldContext ctx) {
        this.blockType = blockType;
        this.x = x;
        this.y = y;
        this.blockSize = ctx.getBlockSize();
        this.cutRect = new Rectangle(0, 0, blockSize, blockSize);
    }

    /** The cell, in the chunk's own coordinates, for a solid block. */
    public void computeCollisionRect(long chunkX, long chunkY) {
        localCollisionRect = solid ? new Rectangle(x * blockSize, y * blockSize, blockSize, blockSize) : null;
    }
}
