// Stand-in for the game's resource packs: the texture keys that the game ships.
package dev.YN.PlantGame.core.client.gameScreen;

import java.util.Set;

public class ResourcePackLoader {

    private static final Set<String> FINAL_MAPPER = Set.of("block.stone", "block.dirt", "block.grass_block",
            "block.coal_ore", "block.iron_ore", "block.gold_ore", "block.diamond_ore", "block.log", "block.leaves");

    public boolean inFinalMapper(String key) {
        return FINAL_MAPPER.contains(key);
    }
}
