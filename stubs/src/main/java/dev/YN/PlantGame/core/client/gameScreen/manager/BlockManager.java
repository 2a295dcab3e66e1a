// Stand-in for the game's client block manager.
package dev.YN.PlantGame.core.client.gameScreen.manager;

import dev.YN.PlantGame.core.client.gameScreen.Block;
import dev.YN.PlantGame.core.client.gameScreen.GameContext;
import dev.YN.PlantGame.core.client.gameScreen.NetworkClient;
import dev.YN.PlantGame.core.packet.snapshot.BlockSnapshot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockManager extends Manager {

    public final GameContext gameContext;
    public final NetworkClient networkClient;
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();

    public BlockManager(GameContext gameContext) {
        this.gameContext = gameContext;
        this.networkClient = gameContext.networkClient;
    }

    /** The game registers its block packets here; the stand-in sends none. */
    public void register() {
    }

    public void addBlock(long chunkX, long chunkY, BlockSnapshot snapshot, int blockSize) {
        blocks.put(key(chunkX, chunkY, snapshot.x, snapshot.y), new Block(snapshot));
    }

    public void removeBlock(long chunkX, long chunkY, int localX, int localY, boolean solid) {
        blocks.remove(key(chunkX, chunkY, localX, localY));
    }

    public Block getBlock(long chunkX, long chunkY, int localX, int localY) {
        return blocks.get(key(chunkX, chunkY, localX, localY));
    }

    private static String key(long chunkX, long chunkY, int localX, int localY) {
        return chunkX + "," + chunkY + "," + localX + "," + localY;
    }
}
