// Stand-in for the game's mod API (the game is the host and is not rebuilt): a mod's entry point.
package dev.YN.PlantGame.core.api.mod;

import dev.YN.PlantGame.core.api.client.ClientAPI;
import dev.YN.PlantGame.core.api.server.ServerAPI;

public interface IMod {
    void registerServer(ServerAPI server);

    void registerClient(ClientAPI client);
}
