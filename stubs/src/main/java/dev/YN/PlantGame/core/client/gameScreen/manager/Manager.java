// Stand-in for the game's client manager base, updated once a frame.
package dev.YN.PlantGame.core.client.gameScreen.manager;

public class Manager {
    /** The game's per-frame work; the stand-in has none of its own. */
    public void update() {
    }
}
