// Stand-in for the game's block type registry.
package dev.YN.PlantGame.core.server;

import dev.YN.PlantGame.core.server.block.Block;
import dev.YN.PlantGame.core.server.context.WorldContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockTypeRegistry {

    public interface Factory {
        Block create(int x, int y, WorldContext ctx);
    }

    private static final Map<String, Factory> TYPES = new ConcurrentHashMap<>();

    static {
        for (String type : new String[] {"stone", "dirt", "grass_block"}) {
            register(type, (x, y, ctx) -> new Block(type, x, y, ctx));
        }
    }

    private BlockTypeRegistry() {
    }

    public static void register(String type, Factory factory) {
        TYPES.put(type, factory);
    }

    /** Null for an unknown type. */
    public static Block create(String type, int x, int y, WorldContext ctx) {
        Factory factory = TYPES.get(type);
        return factory == null ? null : factory.create(x, y, ctx);
    }
}
