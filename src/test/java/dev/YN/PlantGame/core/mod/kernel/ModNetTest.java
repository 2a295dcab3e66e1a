/*
 * Tests ModNet's messages over one shared game whose client is connected in process to its server.
 * The method order is fixed because ModNet's bindings are static. The first test starts unbound
 * and binds step by step, and the later tests bind both sides themselves. The last test shows that
 * register adds a type on the client only, so the server drops that type until it registers it
 * too.
 */
package dev.YN.PlantGame.core.mod.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.YN.PlantGame.StandInGame;
import dev.YN.PlantGame.core.client.gameScreen.GameContext;
import dev.YN.PlantGame.core.client.gameScreen.NetworkClient;
import dev.YN.PlantGame.core.client.gameScreen.World;
import dev.YN.PlantGame.core.network.Connection;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModNetTest {

    private static final StandInGame game = new StandInGame();

    @Test
    @Order(1)
    void sendIsFalseWhenUnboundDisconnectedOrGivenNull() {
        // Nothing is bound yet, so send fails.
        assertFalse(ModNet.send("hello"));
        // A client whose NetworkClient never connected still makes send return false.
        ModNet.bindClient(new World(new GameContext(new NetworkClient())));
        assertFalse(ModNet.send("hello"));
        ModNet.bindClient(game.world);
        // A null message is refused even when a connected client is bound.
        assertFalse(ModNet.send(null));
        assertTrue(ModNet.send("hello"));
    }

    @Test
    @Order(2)
    void sendSendToAndBroadcastEachArriveOnce() {
        ModNet.bindServer(game.gameWorld);
        ModNet.bindClient(game.world);
        List<Object> received = new ArrayList<>();
        List<Connection> from = new ArrayList<>();
        // One listener hears both directions: the client's send arrives on the server, while
        // sendTo and broadcast arrive on the client.
        ModNet.listen(700, 70, String.class, (connection, packet) -> {
            received.add(packet);
            from.add(connection);
        });
        assertTrue(ModNet.send("to the server"));
        // The connection the first message came in on is used to answer that one client.
        ModNet.sendTo(from.get(0), "to one client");
        ModNet.broadcast("to every client");
        // Comparing the whole list shows each message arrived exactly once and in sending order.
        assertEquals(List.of("to the server", "to one client", "to every client"), received);
    }

    @Test
    @Order(3)
    void registerRegistersTheClientSideOnly() {
        ModNet.bindServer(game.gameWorld);
        ModNet.bindClient(game.world);
        List<Object> received = new ArrayList<>();
        ModNet.server().addListener(71, (connection, packet) -> received.add(packet));
        ModNet.register(701, 71, Integer.class);
        ModNet.send(1);
        // The server does not know type 701 yet, so its listener on 71 gets nothing.
        assertEquals(List.of(), received);
        ModNet.server().register(Integer.class, 701, 71);
        ModNet.send(2);
        // Once the server registers Integer under the same ids, the next send arrives.
        assertEquals(List.of(2), received);
    }
}
