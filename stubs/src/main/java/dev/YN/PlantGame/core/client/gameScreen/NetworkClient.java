// Stand-in for the game's network client: connects in-process to a NetworkServer.
package dev.YN.PlantGame.core.client.gameScreen;

import dev.YN.PlantGame.core.network.Connection;
import dev.YN.PlantGame.core.network.Listener;
import dev.YN.PlantGame.core.server.NetworkServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkClient {

    private final Map<Class<?>, int[]> types = new ConcurrentHashMap<>();
    private final Map<Integer, List<Listener>> listeners = new ConcurrentHashMap<>();
    private Connection connection;

    public void register(Class<?> type, int typeId, int groupId) {
        types.put(type, new int[] {typeId, groupId});
    }

    public void addListener(int groupId, Listener listener) {
        listeners.computeIfAbsent(groupId, g -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void connect(NetworkServer server) {
        connection = server.accept(this);
    }

    public boolean isConnected() {
        return connection != null;
    }

    public void sendTCP(Object packet) {
        if (connection == null) throw new IllegalStateException("not connected");
        connection.getServer().receive(connection, packet, types.get(packet.getClass()));
    }

    public void receive(Connection connection, Object packet, int[] sent) {
        connection.deliver(packet, sent, types, listeners);
    }
}
