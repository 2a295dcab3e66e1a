// Stand-in for the game's world settings that the generator holds.
package dev.YN.PlantGame.core.server.context;

public class WorldContext {

    private final int blockSize;

    public WorldContext(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
