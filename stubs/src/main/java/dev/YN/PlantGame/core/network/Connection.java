// Stand-in for the game's class: one client's link to the server, in-process and synchronous.
package dev.YN.PlantGame.core.network;

import dev.YN.PlantGame.core.client.gameScreen.NetworkClient;
import dev.YN.PlantGame.core.server.NetworkServer;

import java.util.List;
import java.util.Map;

public class Connection {

    private final NetworkServer server;
    private final NetworkClient client;

    public Connection(NetworkServer server, NetworkClient client) {
        this.server = server;
        this.client = client;
    }

    public NetworkServer getServer() {
        return server;
    }

    public NetworkClient getClient() {
        return client;
    }

    /**
     * A packet arrives only when its class is registered on both sides ({typeId, groupId}) under
     * the same typeId; then each listener of the receiver's groupId gets it.
     */
    public void deliver(Object packet, int[] sent, Map<Class<?>, int[]> types, Map<Integer, List<Listener>> listeners) {
        int[] here = types.get(packet.getClass());
        if (sent == null || here == null || sent[0] != here[0]) {
            System.out.println("[game] dropped unregistered packet " + packet.getClass().getName());
            return;
        }
        for (Listener listener : listeners.getOrDefault(here[1], List.of())) {
            listener.received(this, packet);
        }
    }
}
