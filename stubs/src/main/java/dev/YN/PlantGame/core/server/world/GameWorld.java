// Stand-in for the game's server world: makes the managers and the chunk generator, runs ticks.
package dev.YN.PlantGame.core.server.world;

import dev.YN.PlantGame.core.api.server.ServerAPI;
import dev.YN.PlantGame.core.packet.player.PlayerClickPacket;
import dev.YN.PlantGame.core.packet.player.RequestJoinPlayerPacket;
import dev.YN.PlantGame.core.server.BlockOutputter;
import dev.YN.PlantGame.core.server.NetworkServer;
import dev.YN.PlantGame.core.server.context.WorldContext;
import dev.YN.PlantGame.core.server.manager.BlockManager;
import dev.YN.PlantGame.core.server.manager.PlayerManager;

public class GameWorld extends World implements ServerAPI {

    private final BlockManager blockManager;
    private final PlayerManager playerManager = new PlayerManager();

    public GameWorld(NetworkServer networkServer) {
        super(networkServer);
        blockManager = new BlockManager(networkServer, new BlockOutputter(new WorldContext(16)));
        networkServer.register(RequestJoinPlayerPacket.class, 1, 1);
        networkServer.register(PlayerClickPacket.class, 2, 1);
        networkServer.addListener(1, (connection, packet) -> {
            if (packet instanceof RequestJoinPlayerPacket join) {
                playerManager.handleRequestJoinPlayerPacket(connection, join);
            } else if (packet instanceof PlayerClickPacket click) {
                playerManager.handlePlayerClickPacket(connection, click);
            }
        });
    }

    public BlockManager getBlockManager() {
        return blockManager;
    }

    public void onTick() {
        blockManager.onUpdate();
    }
}
