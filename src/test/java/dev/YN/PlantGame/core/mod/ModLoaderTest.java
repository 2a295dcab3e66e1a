/*
 * Loads mods from a jar whose services file names a class that does not exist ahead of TestMod,
 * and starts one shared game before the tests run. The tests assert three things. The missing name
 * does not stop discovery. A further game in the same process registers nothing again. Tick
 * listeners are numbered from one, each is still called when another throws, and a listener added
 * during a tick runs only from the next tick.
 */
package dev.YN.PlantGame.core.mod;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.YN.PlantGame.StandInGame;
import dev.YN.PlantGame.TestSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A mod jar that names its mod, after a missing one, in META-INF/services and holds no class of its own. */
class ModLoaderTest {

    private static StandInGame game;

    @BeforeAll
    static void start() throws IOException {
        TestSupport.modJar(Map.of("META-INF/services/dev.YN.PlantGame.core.api.mod.IMod",
                ("example.MissingMod\n" + TestMod.class.getName()).getBytes(UTF_8)));
        game = new StandInGame();
    }

    @Test
    void modIsFoundThroughServicesPastAMissingOneAndRegisteredOnBothWorldsOncePerProcess() {
        // A second game in the same JVM must not register the mod again, so both counts stay at 1.
        new StandInGame();
        assertEquals(1, TestMod.servers);
        assertEquals(1, TestMod.clients);
        assertEquals(1, ModLoader.getMods().size());
    }

    @Test
    void ticksAreCountedFromOneAndAThrowingListenerDoesNotStopTheOthers() {
        List<Integer> ticks = new ArrayList<>();
        ModLoader.registerTick((tick, api) -> {
            throw new IllegalStateException("a broken mod");
        });
        ModLoader.registerTick((tick, api) -> ticks.add(tick));
        game.run("tick 3");
        assertEquals(List.of(1, 2, 3), ticks);
    }

    @Test
    void aListenerRegisteredDuringATickGetsTheNextTick() {
        List<Integer> ticks = new ArrayList<>();
        ModLoader.registerTick((tick, api) -> {
            if (ticks.isEmpty()) ModLoader.registerTick((next, same) -> ticks.add(next));
        });
        game.run("tick 2");
        // Over two ticks, the listener added during the first tick is called only on the second,
        // so exactly one entry is recorded and it equals the current tick count.
        assertEquals(List.of(ModLoader.getTickCount()), ticks);
    }
}
