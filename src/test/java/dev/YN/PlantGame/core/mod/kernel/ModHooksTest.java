/*
 * Registers three click hooks on one game, one through ModNet and two through ModHooks. Each click
 * must reach every hook in order, a hook that throws must not stop the hooks after it, and one
 * true answer from any hook skips the game's handling.
 */
package dev.YN.PlantGame.core.mod.kernel;

import static dev.YN.PlantGame.TestSupport.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.YN.PlantGame.StandInGame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModHooksTest {

    @Test
    void hooksSeeEachClickAndAnyTrueSkipsTheGamesHandling() {
        StandInGame game = new StandInGame();
        List<String> seen = new ArrayList<>();
        ModNet.onServerClick((connection, packet, playerId, cx, cy, lx, ly, type) -> {
            seen.add(cx + " " + cy + " " + lx + " " + ly + " " + type);
            return type == 2;
        });
        ModHooks.addClickHook((connection, packet, playerId, cx, cy, lx, ly, type) -> {
            throw new IllegalStateException("a broken mod");
        });
        // seen.add returns true here, so "&& false" both records the call and answers false.
        ModHooks.addClickHook((connection, packet, playerId, cx, cy, lx, ly, type) -> seen.add("last") && false);

        assertFalse(output(() -> game.run("click 3 -1 4 5 2")).contains("[game] click handled"));
        assertTrue(output(() -> game.run("click 0 0 1 1 0")).contains("[game] click handled"));
        // "last" follows the type 2 click even though the first hook returned true, so a true
        // answer does not stop the remaining hooks.
        assertEquals(List.of("3 -1 4 5 2", "last", "0 0 1 1 0", "last"), seen);
    }
}
