// Stand-in for the game's mod API: the client world implements it.
package dev.YN.PlantGame.core.api.client;

public interface ClientAPI {
}
