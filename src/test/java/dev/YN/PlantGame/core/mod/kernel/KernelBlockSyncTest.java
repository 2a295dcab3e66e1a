/*
 * Places blocks in the shared server world and checks what the client's BlockManager shows. A
 * block appears only after a tick, solid and with a collision rectangle at its cell. A type with
 * no texture is drawn as its ore form or not at all. A background block arrives without a
 * collision rectangle. Each test uses its own chunk, so blocks from the other tests don't
 * interfere.
 */
package dev.YN.PlantGame.core.mod.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Rectangle;

import dev.YN.PlantGame.StandInGame;
import dev.YN.PlantGame.core.client.gameScreen.Block;
import dev.YN.PlantGame.core.server.context.WorldContext;

import org.junit.jupiter.api.Test;

/** The kernel syncs the one server and client of its process, so the tests share one game. */
class KernelBlockSyncTest {

    private static final StandInGame game = new StandInGame();

    @Test
    void serverSetBlockIsDrawnOnTheClientAfterATick() {
        game.run("set 0 0 3 9 stone");
        // Before the tick, the client has nothing at this cell yet.
        assertNull(game.blockManager.getBlock(0, 0, 3, 9));
        game.run("tick");
        Block block = game.blockManager.getBlock(0, 0, 3, 9);
        assertEquals("stone", block.getBlockType());
        assertTrue(block.isSolid());
        assertEquals(new Rectangle(48, 144, 16, 16), block.getCollisionRect());
    }

    @Test
    void typeWithoutTextureIsDrawnAsItsOreOrNotAtAll() {
        game.run("set 1 0 4 9 iron");
        game.run("set 1 0 5 9 foo");
        game.run("tick");
        assertEquals("iron_ore", game.blockManager.getBlock(1, 0, 4, 9).getBlockType());
        // foo has no client form, so no block is made at that cell.
        assertNull(game.blockManager.getBlock(1, 0, 5, 9));
    }

    @Test
    void backgroundBlockIsSentWithoutCollisionRect() {
        // Built by hand because the set command cannot mark a block as background.
        var wall = new dev.YN.PlantGame.core.server.block.Block("dirt", 2, 3, new WorldContext(16));
        wall.isBackground = true;
        // The server block gets a rectangle computed anyway; the assertion below shows it does not
        // reach the client.
        wall.computeCollisionRect(2, 0);
        game.gameWorld.getBlockManager().setBlock(2, 0, 2, 3, wall);
        game.run("tick");
        Block block = game.blockManager.getBlock(2, 0, 2, 3);
        assertEquals("dirt", block.getBlockType());
        assertNull(block.getCollisionRect());
    }
}
