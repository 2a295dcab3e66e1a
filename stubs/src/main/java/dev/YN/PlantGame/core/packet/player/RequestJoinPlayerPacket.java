// Stand-in for the game's packet: a client asks to join as a player.
package dev.YN.PlantGame.core.packet.player;

public class RequestJoinPlayerPacket {
    public String playerName;
    public String token;
}
