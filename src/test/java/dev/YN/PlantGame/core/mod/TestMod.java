package dev.YN.PlantGame.core.mod;

import dev.YN.PlantGame.core.api.client.ClientAPI;
import dev.YN.PlantGame.core.api.mod.IMod;
import dev.YN.PlantGame.core.api.server.ServerAPI;

/** The mod that the discovery tests put in mods/: it counts its registrations. */
public class TestMod implements IMod {

    public static int servers, clients;

    @Override
    public void registerServer(ServerAPI server) {
        servers++;
    }

    @Override
    public void registerClient(ClientAPI client) {
        clients++;
    }
}
