// Stand-in for the game's client context.
package dev.YN.PlantGame.core.client.gameScreen;

public class GameContext {
    public final NetworkClient networkClient;
    public final ConstantManager constantManager = new ConstantManager();
    public final ResourcePackLoader resourcePackLoader = new ResourcePackLoader();

    public GameContext(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }
}
