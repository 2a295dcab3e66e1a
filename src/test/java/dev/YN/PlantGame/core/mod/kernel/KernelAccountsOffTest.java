/*
 * Deletes accounts.properties before starting the game so that earlyInit takes the no-file branch.
 * Without an answer, checks stay off and enabled=false is saved, so alice gets in under two
 * different tokens.
 */
package dev.YN.PlantGame.core.mod.kernel;

import static dev.YN.PlantGame.core.mod.kernel.KernelAccountsTest.CONFIG;
import static dev.YN.PlantGame.core.mod.kernel.KernelAccountsTest.TOKEN;
import static dev.YN.PlantGame.core.mod.kernel.KernelAccountsTest.join;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.YN.PlantGame.StandInGame;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class KernelAccountsOffTest {

    @Test
    void withNoConfigAndNoConsoleChecksAreOffAndEveryJoinGetsIn() throws IOException {
        Files.deleteIfExists(CONFIG);
        StandInGame game = new StandInGame();
        // The client reads account.token on each join, so rewriting the file changes the token
        // that is sent.
        Files.writeString(TOKEN, "token-a");
        assertTrue(join(game, "alice").contains("[game] player alice joined"));
        Files.writeString(TOKEN, "token-b");
        assertTrue(join(game, "alice").contains("[game] player alice joined"));
        assertTrue(Files.readString(CONFIG).contains("enabled=false"));
    }
}
