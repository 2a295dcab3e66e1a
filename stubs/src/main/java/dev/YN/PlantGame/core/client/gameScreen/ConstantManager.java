// Stand-in for the game's client constants.
package dev.YN.PlantGame.core.client.gameScreen;

public class ConstantManager {
    public int getBlockSize() {
        return 16;
    }
}
