// Stand-in for the game's network listener.
package dev.YN.PlantGame.core.network;

public interface Listener {
    void received(Connection connection, Object packet);
}
