// Stand-in for the game's packet part: a rectangle.
package dev.YN.PlantGame.core.packet.snapshot;

public class RectSnapshot {
    public float x, y, width, height;

    public RectSnapshot(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
