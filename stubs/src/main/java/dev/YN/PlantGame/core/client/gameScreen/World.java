// Stand-in for the game's client world.
package dev.YN.PlantGame.core.client.gameScreen;

import dev.YN.PlantGame.core.api.client.ClientAPI;
import dev.YN.PlantGame.core.packet.player.PlayerClickPacket;
import dev.YN.PlantGame.core.packet.player.RequestJoinPlayerPacket;

public class World implements ClientAPI {

    public final GameContext gameContext;

    public World(GameContext gameContext) {
        this.gameContext = gameContext;
        gameContext.networkClient.register(RequestJoinPlayerPacket.class, 1, 1);
        gameContext.networkClient.register(PlayerClickPacket.class, 2, 1);
    }
}
