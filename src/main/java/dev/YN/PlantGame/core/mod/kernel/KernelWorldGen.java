/*
 * Decorates a generated chunk with ore clusters and small trees. Every placement is derived from
 * the chunk's indices through hash and rnd, so the same chunk always gets the same layout.
 * decorate reads the WorldContext from the generator by reflection and makes sure the new block
 * types are registered once. It then places ores over stone and calls plantTrees, which relies on
 * put to fill only empty cells. Static counters keep running totals across all chunks.
 */
package dev.YN.PlantGame.core.mod.kernel;

import dev.YN.PlantGame.core.server.BlockTypeRegistry;
import dev.YN.PlantGame.core.server.Chunk;
import dev.YN.PlantGame.core.server.block.Block;
import dev.YN.PlantGame.core.server.context.WorldContext;

import java.lang.reflect.Field;

/**
 * 内核端世界生成。
 * 简化版矿脉：以区块种子为起点，生成若干小团块方块；另在地面上种树。
 */
public final class KernelWorldGen {

    private KernelWorldGen() {}

    /**
     * The order matches ORE_VEINS row by row, so the index t selects both the type and its cluster
     * count and radius.
     */
    public static final String[] ORE_TYPES = {"coal_ore", "iron_ore", "gold_ore", "diamond_ore"};
    /**
     * Every type that decorate or plantTrees creates must appear here, because ensureRegistered
     * registers only these names.
     */
    private static final String[] NEW_TYPES = {"coal_ore", "iron_ore", "gold_ore", "diamond_ore", "log", "leaves"};
    // 每个矿种的团块数 / 半径
    private static final int[][] ORE_VEINS = {
        {6, 2}, // coal: 6 块, r=2
        {4, 2}, // iron
        {2, 1}, // gold (rare)
        {1, 1}, // diamond (rarest)
    };

    private static final String TAG = "[PlantMod] 内核世界生成：";
    private static boolean registered = false;
    private static long orePlaced = 0;
    private static long treesPlanted = 0;

    // 参数用 Object 传入，内部再转型。
    public static void decorate(Object mapGenerator, Object chunk, int chunkSize) {
        try {
            if (!(chunk instanceof Chunk)) return;
            // A generator without a worldContext field yields null and the chunk is left
            // unchanged; a null generator throws and is caught below.
            WorldContext ctx = worldContextOf(mapGenerator);
            if (ctx == null) return;
            ensureRegistered();
            Chunk c = (Chunk) chunk;
            long idxX = c.getIndexX();
            long idxY = c.getIndexY();
            // A non-positive chunkSize falls back to the chunk's own size.
            int size = chunkSize > 0 ? chunkSize : c.getSize();

            for (int t = 0; t < ORE_TYPES.length; t++) {
                String type = ORE_TYPES[t];
                int veins = ORE_VEINS[t][0];
                int r = ORE_VEINS[t][1];
                for (int v = 0; v < veins; v++) {
                    // The seed mixes the chunk indices with the type index and the cluster number,
                    // so each cluster in each chunk gets its own stable seed.
                    long s = hash(idxX * 31 + t, idxY * 17 + v, t * 7 + v * 3);
                    // rnd is in [0,1), so the centre stays one cell in from the edges: with size
                    // 16, cx and cy fall in 1..14.
                    int cx = 1 + (int) (rnd(s, 1) * (size - 2));
                    int cy = 1 + (int) (rnd(s, 2) * (size - 2));
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dy = -r; dy <= r; dy++) {
                            // Jitters the circle edge by up to 1.5. For r=2, offset (1,2) gives 5,
                            // which exceeds 4 plus rnd*1.5 unless rnd reaches 2/3, so it is kept
                            // only then; (2,2) gives 8 and is always skipped.
                            if (dx * dx + dy * dy > r * r + rnd(s, 16 + dx * 7 + dy) * 1.5f) continue;
                            int x = cx + dx, y = cy + dy;
                            if (x < 0 || y < 0 || x >= size || y >= size) continue;
                            // Keeps the y+1 lookup below inside the chunk.
                            if (y + 1 >= size) continue;
                            Block existing = c.getForegroundBlock(x, y);
                            if (existing == null) continue;
                            // 只在石头位置放矿，且相邻的 y+1 位置也要有方块
                            if (!"stone".equals(existing.blockType)) continue;
                            Block below = c.getForegroundBlock(x, y + 1);
                            if (below == null) continue;
                            Block ore = BlockTypeRegistry.create(type, x, y, ctx);
                            if (ore == null) continue;
                            // The collision rect is computed from the chunk indices before the
                            // block is stored, the same as in put.
                            ore.computeCollisionRect(idxX, idxY);
                            c.setForegroundBlock(x, y, ore);
                            orePlaced++;
                        }
                    }
                }
            }
            // 首次有内容时打一条日志便于确认生效
            if (orePlaced > 0 && orePlaced <= 8) {
                System.out.println(TAG + "已种下首批矿脉（累计 " + orePlaced + " 块）");
            }
            plantTrees(c, ctx, idxX, idxY, size);
        } catch (Throwable t) {
            System.out.println(TAG + "种矿脉/种树失败（已跳过该区块）: " + t);
        }
    }

    // 种树：放圆木 + 树叶
    private static void plantTrees(Chunk c, WorldContext ctx, long idxX, long idxY, int size) {
        // Makes two attempts per chunk. Each attempt is skipped silently if its column does not
        // end in grass or dirt with room above.
        for (int t = 0; t < 2; t++) {
            long s = hash(idxX * 131 + t, idxY * 137 + 7, 2030);
            // With size 16, column falls in 2..13, which leaves room for the one-cell side spread
            // of the canopy. Math.max keeps the multiplier at least 1 for tiny chunks.
            int column = 2 + (int) (rnd(s, 1) * Math.max(1, size - 4));
            // 找地面
            int ground = -1;
            // Scans from the highest y index down and stops at the first occupied cell, so every
            // cell above ground in this column is empty.
            for (int y = size - 1; y >= 0; y--) {
                if (c.getForegroundBlock(column, y) != null) { ground = y; break; }
            }
            // ground+3 must lie inside the chunk to fit two trunk cells plus the top leaf.
            if (ground < 1 || ground + 3 >= size) continue;
            Block groundBlock = c.getForegroundBlock(column, ground);
            if (groundBlock == null) continue;
            if (!"grass_block".equals(groundBlock.blockType) && !"dirt".equals(groundBlock.blockType)) continue;
            // 树干
            for (int h = 1; h <= 2; h++) {
                put(c, ctx, idxX, idxY, "log", column, ground + h);
            }
            // 树冠 3x3（顶部 1x1 + 中层 3x3）
            int topY = ground + 2;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    // Each of the four diagonal corners is dropped with probability about one
                    // half.
                    if (Math.abs(dx) == 1 && Math.abs(dy) == 1) {
                        if (rnd(s, 20 + dx * 3 + dy) < 0.5f) continue;
                    }
                    int x = column + dx, y = topY + dy;
                    if (x < 0 || y < 0 || x >= size || y >= size) continue;
                    put(c, ctx, idxX, idxY, "leaves", x, y);
                }
            }
            if (topY + 1 < size) put(c, ctx, idxX, idxY, "leaves", column, topY + 1);
            // Counted for each attempt that passes the ground checks, even if put skipped some
            // cells.
            treesPlanted++;
        }
    }

    /**
     * Fills a cell only if it is empty and the registry returns a block; existing blocks are never
     * overwritten.
     */
    private static void put(Chunk c, WorldContext ctx, long idxX, long idxY, String type, int x, int y) {
        if (c.getForegroundBlock(x, y) != null) return;
        Block b = BlockTypeRegistry.create(type, x, y, ctx);
        if (b == null) return;
        b.computeCollisionRect(idxX, idxY);
        c.setForegroundBlock(x, y, b);
    }

    public static synchronized void ensureRegistered() {
        if (registered) return;
        // The flag is set before registering, so a failure inside register is not retried on later
        // calls.
        registered = true;
        for (String type : NEW_TYPES) {
            // Each factory captures its own type name, so every registered type builds a plain
            // Block tagged with that name.
            BlockTypeRegistry.register(type, (x, y, ctx) -> new Block(type, x, y, ctx));
        }
        System.out.println(TAG + "已注册方块类型: " + String.join(", ", NEW_TYPES));
    }

    public static long orePlaced() { return orePlaced; }

    public static long treesPlanted() { return treesPlanted; }

    /**
     * Walks up the class hierarchy looking for a declared field named worldContext. Returns null
     * if no class declares it or if its value is not a WorldContext.
     */
    private static WorldContext worldContextOf(Object generator) throws Exception {
        Class<?> c = generator.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField("worldContext");
                f.setAccessible(true);
                Object ctx = f.get(generator);
                return (ctx instanceof WorldContext) ? (WorldContext) ctx : null;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    private static long hash(long a, long b, long c) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779B9L;
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 32);
    }

    private static float rnd(long seed, int salt) {
        // Takes 24 bits of the mixed hash and divides them by 2^24, giving a float in [0,1) in
        // steps of 1/16777216.
        return ((hash(seed, salt, 0x2545F4914F6CDD1DL) >>> 11) & 0xFFFFFFL) / 16777216.0f;
    }
}
