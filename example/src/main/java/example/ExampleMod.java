package example;

import dev.YN.PlantGame.core.api.client.ClientAPI;
import dev.YN.PlantGame.core.api.mod.IMod;
import dev.YN.PlantGame.core.api.server.ServerAPI;
import dev.YN.PlantGame.core.mod.ModLoader;
import dev.YN.PlantGame.core.mod.kernel.ModNet;

/**
 * 示例模组：每种模组调用各做一次。打成 jar 放进 mods/ 即可加载（没有 META-INF/services 时由扫描找到）。
 */
public class ExampleMod implements IMod {

    /** The packet id and the channel of this mod's String messages. */
    private static final int CHANNEL = 900;

    @Override
    public void registerServer(ServerAPI server) {
        ModNet.bindServer(server);
        ModLoader.registerTick((tick, api) -> {
            if (tick % 20 == 0) ModNet.broadcast("server tick " + tick);
        });
        // Clicks of type 2 are the mod's: the clicker gets an answer and the game's handling is skipped.
        ModNet.onServerClick((connection, packet, playerId, chunkX, chunkY, localX, localY, clickType) -> {
            if (clickType != 2) return false;
            ModNet.sendTo(connection, "click taken at " + chunkX + " " + chunkY + " " + localX + " " + localY);
            return true;
        });
    }

    @Override
    public void registerClient(ClientAPI client) {
        ModNet.bindClient(client);
        ModNet.listen(CHANNEL, CHANNEL, String.class,
                (connection, packet) -> System.out.println("[ExampleMod] received: " + packet));
        ModNet.send("hello from the client");
    }
}
