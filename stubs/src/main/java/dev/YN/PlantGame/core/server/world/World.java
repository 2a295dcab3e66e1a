// Stand-in for the game's server world base.
package dev.YN.PlantGame.core.server.world;

import dev.YN.PlantGame.core.server.NetworkServer;

public class World {

    private final NetworkServer networkServer;

    public World(NetworkServer networkServer) {
        this.networkServer = networkServer;
    }

    public NetworkServer getNetworkServer() {
        return networkServer;
    }
}
