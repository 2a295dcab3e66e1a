// Stand-in for the game's start (the game is the host and is not rebuilt): one in-process server and
// one client, driven by typed commands instead of a screen.
package dev.YN.PlantGame;

import dev.YN.PlantGame.core.client.gameScreen.GameContext;
import dev.YN.PlantGame.core.client.gameScreen.NetworkClient;
import dev.YN.PlantGame.core.client.gameScreen.World;
import dev.YN.PlantGame.core.client.gameScreen.manager.BlockManager;
import dev.YN.PlantGame.core.packet.player.PlayerClickPacket;
import dev.YN.PlantGame.core.packet.player.RequestJoinPlayerPacket;
import dev.YN.PlantGame.core.server.NetworkServer;
import dev.YN.PlantGame.core.server.block.Block;
import dev.YN.PlantGame.core.server.context.WorldContext;
import dev.YN.PlantGame.core.server.world.GameWorld;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInGame {

    private static final String USAGE = "usage: join NAME | click CX CY LX LY TYPE | set CX CY LX LY TYPE"
            + " | gen CX CY | tick [N] | show CX CY LX LY | quit";

    public final NetworkServer networkServer = new NetworkServer();
    public final GameWorld gameWorld = new GameWorld(networkServer);
    public final NetworkClient networkClient = new NetworkClient();
    public final GameContext gameContext = new GameContext(networkClient);
    public final World world;
    public final BlockManager blockManager;

    public StandInGame() {
        networkClient.connect(networkServer);
        world = new World(gameContext);
        blockManager = new BlockManager(gameContext);
        blockManager.register();
    }

    public static void main(String[] args) throws IOException {
        StandInGame game = new StandInGame();
        System.out.println("[game] ready; " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && game.run(line)) {
        }
    }

    /** Runs one typed command; false after quit. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "quit":
                    return false;
                case "join": {
                    RequestJoinPlayerPacket packet = new RequestJoinPlayerPacket();
                    packet.playerName = w[1];
                    networkClient.sendTCP(packet);
                    break;
                }
                case "click": {
                    PlayerClickPacket packet = new PlayerClickPacket();
                    packet.chunkIndexX = Long.parseLong(w[1]);
                    packet.chunkIndexY = Long.parseLong(w[2]);
                    packet.localX = Integer.parseInt(w[3]);
                    packet.localY = Integer.parseInt(w[4]);
                    packet.clickType = Byte.parseByte(w[5]);
                    networkClient.sendTCP(packet);
                    break;
                }
                case "set": {
                    long cx = Long.parseLong(w[1]), cy = Long.parseLong(w[2]);
                    int x = Integer.parseInt(w[3]), y = Integer.parseInt(w[4]);
                    Block block = new Block(w[5], x, y, new WorldContext(16));
                    block.computeCollisionRect(cx, cy);
                    gameWorld.getBlockManager().setBlock(cx, cy, x, y, block);
                    System.out.println("[game] set " + w[5] + " at " + w[1] + " " + w[2] + " " + x + " " + y);
                    break;
                }
                case "gen":
                    printChunk(Long.parseLong(w[1]), Long.parseLong(w[2]));
                    break;
                case "tick": {
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    for (int i = 0; i < n; i++) {
                        gameWorld.onTick();
                        blockManager.update();
                    }
                    System.out.println("[game] ticked " + n);
                    break;
                }
                case "show": {
                    dev.YN.PlantGame.core.client.gameScreen.Block block = blockManager.getBlock(Long.parseLong(w[1]),
                            Long.parseLong(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    System.out.println(block == null ? "[game] client has no block there"
                            : "[game] client block " + block.getBlockType() + " solid=" + block.isSolid()
                            + " collision=" + block.getCollisionRect());
                    break;
                }
                default:
                    System.out.println(USAGE);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println(USAGE);
        }
        return true;
    }

    /** Top row first, one character a cell: the first letter of the type's name not yet taken. */
    private void printChunk(long chunkX, long chunkY) {
        Map<String, Character> legend = new LinkedHashMap<>();
        StringBuilder rows = new StringBuilder();
        for (int y = 15; y >= 0; y--) {
            for (int x = 0; x < 16; x++) {
                Block block = gameWorld.getBlockManager().getBlock(chunkX, chunkY, x, y);
                rows.append(block == null ? '.' : legend.computeIfAbsent(block.blockType, t -> t.chars()
                        .mapToObj(c -> (char) c).filter(c -> !legend.containsValue(c)).findFirst().orElse('?')));
            }
            rows.append('\n');
        }
        System.out.print(rows);
        StringBuilder line = new StringBuilder("legend: . empty");
        legend.forEach((type, c) -> line.append(", ").append(c).append(' ').append(type));
        System.out.println(line);
    }
}
