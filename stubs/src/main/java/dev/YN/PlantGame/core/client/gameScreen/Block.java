// Stand-in for the game's client block, made from a BlockSnapshot.
package dev.YN.PlantGame.core.client.gameScreen;

import com.badlogic.gdx.math.Rectangle;

import dev.YN.PlantGame.core.packet.snapshot.BlockSnapshot;
import dev.YN.PlantGame.core.packet.snapshot.RectSnapshot;

public class Block {

    private final String blockType;
    private final boolean solid;
    private final Rectangle collisionRect;

    public Block(BlockSnapshot snapshot) {
        blockType = snapshot.blockType;
        solid = snapshot.solid;
        RectSnapshot r = snapshot.collisionRect;
        collisionRect = r == null ? null : new Rectangle(r.x, r.y, r.width, r.height);
    }

    public String getBlockType() {
        return blockType;
    }

    public boolean isSolid() {
        return solid;
    }

    /** Null when the snapshot had none. */
    public Rectangle getCollisionRect() {
        return collisionRect;
    }
}
