// Stand-in for the game's mod API: the server world implements it.
package dev.YN.PlantGame.core.api.server;

public interface ServerAPI {
}
