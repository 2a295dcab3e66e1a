// Stand-in for the game's packet part: one block as the client draws it.
package dev.YN.PlantGame.core.packet.snapshot;

public class BlockSnapshot {
    public String blockType;
    public int x, y;
    public boolean isBackground, solid;
    public int textureVariant;
    public RectSnapshot cutRect, collisionRect;

    public BlockSnapshot(String blockType, int x, int y) {
        this.blockType = blockType;
        this.x = x;
        this.y = y;
    }
}
