package dev.YN.PlantGame;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README start: the built jars in a child JVM, commands typed on standard input. */
class StandInGameTest {

    static String start(Path dir, String commands) throws Exception {
        Path target = Path.of(System.getProperty("plant.target"));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + target.resolve("plant-mod.jar"),
                "-cp", target.resolve("plantgame-stub.jar") + File.pathSeparator + target.resolve("lib") + File.separator + "*",
                "dev.YN.PlantGame.StandInGame")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing standard input after the script also ends the game's read loop if quit were
        // missing, since readLine then returns null.
        try (OutputStream in = p.getOutputStream()) {
            in.write(commands.getBytes(UTF_8));
        }
        // readAllBytes returns only when the child closes its output, normally when it exits;
        // standard error is merged in by redirectErrorStream.
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        // The collected output is the failure message, so a failing run shows what the game
        // printed.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        System.out.print(out);
        return out;
    }

    @Test
    void startInjectsBothWorldsAndAnswersEachCommand(@TempDir Path dir) throws Exception {
        String out = start(dir, "join alice\ngen 0 0\nset 0 0 3 9 stone\ntick\nshow 0 0 3 9\nbogus\nquit\n");
        assertTrue(out.contains("[PlantMod] injected: dev.YN.PlantGame.core.server.world.GameWorld"), out);
        assertTrue(out.contains("[PlantMod] injected: dev.YN.PlantGame.core.client.gameScreen.World"), out);
        assertTrue(out.contains("[game] player alice joined"), out);
        // (?s) lets .* cross line ends; each type takes the first letter of its name not yet used,
        // so grass_block gets g, dirt d and stone s.
        assertTrue(out.matches("(?s).*legend: \\. empty.*, g grass_block, d dirt, s stone.*"), out);
        assertTrue(out.contains("[game] set stone at 0 0 3 9"), out);
        assertTrue(out.contains("[game] ticked 1"), out);
        // Cell (3, 9) of chunk (0, 0) with 16-unit cells gives collision x 3*16 = 48 and y 9*16 =
        // 144.
        assertTrue(out.contains("[game] client block stone solid=true collision=[48.0,144.0,16.0,16.0]"), out);
        // The leading newline skips the ready line, which also contains "usage:", so this matches
        // only the answer to bogus.
        assertTrue(out.contains("\nusage: join NAME"), out);
    }

    @Test
    void exampleModLoadsGetsTicksSendsAndTakesItsClicks(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.copy(Path.of(System.getProperty("plant.target"), "mods", "example-mod.jar"), dir.resolve("mods/example-mod.jar"));
        String out = start(dir, "tick 40\nclick 0 0 1 1 2\nclick 0 0 1 1 0\nquit\n");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences; this asserts exactly one registration per side.
        assertEquals(1, out.split("Mod registered on server: ExampleMod", -1).length - 1, out);
        assertEquals(1, out.split("Mod registered on client: ExampleMod", -1).length - 1, out);
        assertTrue(out.contains("[ExampleMod] received: hello from the client"), out);
        // tick 40 with a broadcast every 20 ticks sends ticks 20 and 40, which the client listener
        // receives in that order.
        assertTrue(out.contains("[ExampleMod] received: server tick 20\n[ExampleMod] received: server tick 40\n"), out);
        // The type 2 click is answered by the mod and never reaches the game, while the type 0
        // click right after it is handled by the game.
        assertTrue(out.contains("[ExampleMod] received: click taken at 0 0 1 1\n[game] click handled: player 0 chunk (0,0) cell (1,1) type 0\n"), out);
        assertFalse(out.contains("type 2"), out);
    }
}
