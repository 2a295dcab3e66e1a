// Stand-in for the game's network server: in-process, delivers to the connected NetworkClients.
package dev.YN.PlantGame.core.server;

import dev.YN.PlantGame.core.client.gameScreen.NetworkClient;
import dev.YN.PlantGame.core.network.Connection;
import dev.YN.PlantGame.core.network.Listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkServer {

    private final Map<Class<?>, int[]> types = new ConcurrentHashMap<>();
    private final Map<Integer, List<Listener>> listeners = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public void register(Class<?> type, int typeId, int groupId) {
        types.put(type, new int[] {typeId, groupId});
    }

    public void addListener(int groupId, Listener listener) {
        listeners.computeIfAbsent(groupId, g -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public Connection accept(NetworkClient client) {
        Connection connection = new Connection(this, client);
        connections.add(connection);
        return connection;
    }

    public void sendTCP(Connection connection, Object packet) {
        connection.getClient().receive(connection, packet, types.get(packet.getClass()));
    }

    public void broadcastTCP(Object packet) {
        for (Connection connection : connections) sendTCP(connection, packet);
    }

    public void receive(Connection connection, Object packet, int[] sent) {
        connection.deliver(packet, sent, types, listeners);
    }
}
