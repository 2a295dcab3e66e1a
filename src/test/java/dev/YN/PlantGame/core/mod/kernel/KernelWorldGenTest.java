/*
 * Builds the kernel's terrain in chunk (0, 0) and the chunk below it just by constructing
 * StandInGame, then scans every cell of its server BlockManager. Ores must stay in the stone rows,
 * every log must stand on grass_block or another log, leaves must exist, and the dirt and grass
 * rows must be unchanged. A second world built the same way must produce identical chunks, so
 * generation repeats exactly between worlds.
 */
package dev.YN.PlantGame.core.mod.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.YN.PlantGame.StandInGame;
import dev.YN.PlantGame.core.server.block.Block;
import dev.YN.PlantGame.core.server.manager.BlockManager;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The stand-in's plain terrain in chunk (0, 0): stone up to y 5, dirt at 6 and 7, grass_block at 8. */
class KernelWorldGenTest {

    private static final List<String> ORES = Arrays.asList(KernelWorldGen.ORE_TYPES);

    private static String type(BlockManager blocks, long cy, int x, int y) {
        Block block = blocks.getBlock(0, cy, x, y);
        // Null stands for an empty cell, so the comparisons below work on empty cells as well.
        return block == null ? null : block.blockType;
    }

    @Test
    void chunkGetsOreVeinsOnlyInStoneAndTreesOnTheGround() {
        BlockManager blocks = new StandInGame().gameWorld.getBlockManager();
        int ores = 0, logs = 0, leaves = 0;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                String type = type(blocks, 0, x, y);
                if (ORES.contains(type)) {
                    ores++;
                    assertTrue(y <= 5, "ore outside the stone at " + x + "," + y);
                } else if ("log".equals(type)) {
                    logs++;
                    // Each log must rest on grass or on the log below it, so trunks rise from the
                    // surface without gaps.
                    assertTrue(List.of("grass_block", "log").contains(type(blocks, 0, x, y - 1)), "log floats at " + x + "," + y);
                } else if ("leaves".equals(type)) {
                    leaves++;
                }
            }
            assertEquals(List.of("dirt", "dirt", "grass_block"),
                    List.of(type(blocks, 0, x, 6), type(blocks, 0, x, 7), type(blocks, 0, x, 8)));
            // In the all-stone chunk below, the top row has no block above it inside the chunk.
            assertEquals("stone", type(blocks, -1, x, 15));
        }
        assertTrue(ores > 0);
        // Exactly four logs across the chunk's 16 by 16 cells.
        assertEquals(4, logs);
        assertTrue(leaves > 0);
    }

    @Test
    void sameChunkComesOutTheSameInAnotherWorld() {
        BlockManager first = new StandInGame().gameWorld.getBlockManager();
        BlockManager second = new StandInGame().gameWorld.getBlockManager();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                // Two games built one after the other must agree cell by cell, empty cells
                // included.
                assertEquals(type(first, -1, x, y), type(second, -1, x, y));
                assertEquals(type(first, 0, x, y), type(second, 0, x, y));
            }
        }
    }
}
