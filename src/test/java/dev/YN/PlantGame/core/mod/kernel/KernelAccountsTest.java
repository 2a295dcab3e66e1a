/*
 * Writes enabled=true to accounts.properties before the shared game starts, then drives joins
 * through that game and reads account.token and accounts.properties directly from the working
 * directory. join returns only what was printed during that one command, so each assertion sees a
 * single join.
 */
package dev.YN.PlantGame.core.mod.kernel;

import static dev.YN.PlantGame.TestSupport.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.YN.PlantGame.StandInGame;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Account checks on, as accounts.properties in the working directory says. */
class KernelAccountsTest {

    static final Path CONFIG = Path.of("accounts.properties");
    static final Path TOKEN = Path.of("account.token");
    private static StandInGame game;

    @BeforeAll
    static void checksOn() throws IOException {
        // Must exist before the first join in this JVM, because KernelAccounts reads the file only
        // once.
        Files.writeString(CONFIG, "enabled=true\n");
        game = new StandInGame();
    }

    static String join(StandInGame game, String name) {
        return output(() -> game.run("join " + name));
    }

    private static Properties accounts() throws IOException {
        Properties accounts = new Properties();
        try (Reader r = Files.newBufferedReader(CONFIG)) {
            accounts.load(r);
        }
        return accounts;
    }

    @Test
    void firstJoinBindsTheTokenAndAnotherTokenIsRefused() throws IOException {
        Files.writeString(TOKEN, "token-a");
        assertTrue(join(game, "alice").contains("[game] player alice joined"));
        // The second join with the same token passes against the binding the first join made.
        assertTrue(join(game, "alice").contains("[game] player alice joined"));
        Files.writeString(TOKEN, "token-b");
        String refused = join(game, "alice");
        // The refusal line names the player, and the game's own join line is absent because the
        // hook skipped it.
        assertTrue(refused.contains("alice"), refused);
        assertFalse(refused.contains("[game] player alice joined"), refused);
    }

    @Test
    void clientSendsItsSavedTokenOrMakesAndSavesOne() throws IOException {
        Files.writeString(TOKEN, "token-c");
        join(game, "carol");
        assertEquals("token-c", accounts().getProperty("account.carol"));

        // With no token file, the client makes one holding a random UUID before sending.
        Files.delete(TOKEN);
        assertTrue(join(game, "dave").contains("[game] player dave joined"));
        String made = Files.readString(TOKEN);
        // Round-tripping through UUID.fromString shows the file holds exactly one canonical UUID
        // with no trailing newline.
        assertEquals(made, UUID.fromString(made).toString());
        assertEquals(made, accounts().getProperty("account.dave"));
    }
}
