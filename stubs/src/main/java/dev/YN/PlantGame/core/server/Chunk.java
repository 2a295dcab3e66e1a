// Stand-in for the game's server chunk: a square of foreground blocks, y up.
package dev.YN.PlantGame.core.server;

import dev.YN.PlantGame.core.server.block.Block;

public class Chunk {

    private final long indexX, indexY;
    private final int size;
    private final Block[][] foreground;

    public Chunk(long indexX, long indexY, int size) {
        this.indexX = indexX;
        this.indexY = indexY;
        this.size = size;
        this.foreground = new Block[size][size];
    }

    public long getIndexX() {
        return indexX;
    }

    public long getIndexY() {
        return indexY;
    }

    public int getSize() {
        return size;
    }

    public Block getForegroundBlock(int x, int y) {
        return foreground[x][y];
    }

    public void setForegroundBlock(int x, int y, Block block) {
        foreground[x][y] = block;
    }
}
