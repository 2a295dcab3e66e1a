/*
 * Plain data record of one block placement: the constructor copies each argument into the public
 * field of the same name, and nothing is checked or computed, so a null type or any numbers pass
 * through as given.
 */
package dev.YN.PlantGame.core.mod.kernel;

/**
 * 方块增量包：服务端 KernelBlockSync 广播，客户端排队后画进 BlockManager。
 * 碰撞矩形宽或高为 0 时，客户端按格子坐标兜底。
 */
public final class KernelBlockAdd {

    /**
     * Chunk indices are long while the cell inside the chunk is int, the same split the block
     * managers use in setBlock(cx, cy, x, y, block).
     */
    public long chunkIndexX, chunkIndexY;
    public int localX, localY;
    public String blockType;
    public boolean isBackground, solid;
    public int textureVariant;
    public float cutX, cutY, cutW, cutH;
    public float localColX, localColY, localColW, localColH;

    public KernelBlockAdd(long chunkIndexX, long chunkIndexY, int localX, int localY,
                          String blockType, boolean isBackground, boolean solid, int textureVariant,
                          float cutX, float cutY, float cutW, float cutH,
                          float localColX, float localColY, float localColW, float localColH) {
        this.chunkIndexX = chunkIndexX; this.chunkIndexY = chunkIndexY;
        this.localX = localX; this.localY = localY;
        this.blockType = blockType;
        this.isBackground = isBackground; this.solid = solid;
        this.textureVariant = textureVariant;
        this.cutX = cutX; this.cutY = cutY; this.cutW = cutW; this.cutH = cutH;
        this.localColX = localColX; this.localColY = localColY; this.localColW = localColW; this.localColH = localColH;
    }

    @Override
    public String toString() {
        // Prints only position and type, leaving out the flags and rectangles; for example
        // KernelBlockAdd(0,0,3,9 stone).
        return "KernelBlockAdd(" + chunkIndexX + "," + chunkIndexY + "," + localX + "," + localY + " " + blockType + ")";
    }
}
