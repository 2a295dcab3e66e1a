// Stand-in for the game's packet: a player's click on a cell.
package dev.YN.PlantGame.core.packet.player;

public class PlayerClickPacket {
    public int playerId;
    public long chunkIndexX, chunkIndexY;
    public int localX, localY;
    public byte clickType;
}
