// Stand-in for the game's server player manager.
package dev.YN.PlantGame.core.server.manager;

import dev.YN.PlantGame.core.network.Connection;
import dev.YN.PlantGame.core.packet.player.PlayerClickPacket;
import dev.YN.PlantGame.core.packet.player.RequestJoinPlayerPacket;

import java.util.ArrayList;
import java.util.List;

public class PlayerManager {

    private final List<String> players = new ArrayList<>();

    public void handleRequestJoinPlayerPacket(Connection connection, RequestJoinPlayerPacket packet) {
        players.add(packet.playerName);
        System.out.println("[game] player " + packet.playerName + " joined (" + players.size() + " online)");
    }

    public void handlePlayerClickPacket(Connection connection, PlayerClickPacket packet) {
        System.out.println("[game] click handled: player " + packet.playerId + " chunk (" + packet.chunkIndexX + ","
                + packet.chunkIndexY + ") cell (" + packet.localX + "," + packet.localY + ") type " + packet.clickType);
    }
}
