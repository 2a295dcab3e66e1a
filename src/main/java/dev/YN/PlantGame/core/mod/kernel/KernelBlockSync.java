/*
 * Pushes single-cell block changes from the server to clients, reaching every game object through
 * reflection. On the server, the setBlock hook records chunk and local coordinates as string keys,
 * and the onUpdate hook drains them. For each key it reads the block back through getBlock, copies
 * its fields into a KernelBlockAdd and broadcasts it over TCP. On the client, armClient registers
 * the same packet type and adds a proxy listener that only queues packets. flushClientAdds, called
 * from the update hook, then replaces each cell through removeBlock and addBlock. Neither side
 * acts until its one-time setup has resolved every method it needs.
 */
package dev.YN.PlantGame.core.mod.kernel;

import com.badlogic.gdx.math.Rectangle;

import dev.YN.PlantGame.core.packet.snapshot.BlockSnapshot;
import dev.YN.PlantGame.core.packet.snapshot.RectSnapshot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 方块增量广播：服务端 BlockManager.setBlock 记录 -> onUpdate 里一次性广播；
 * 客户端读进 ConcurrentLinkedQueue，渲染线程 update() 开头画进 BlockManager。
 *
 * 全部走反射。
 */
public final class KernelBlockSync {

    /**
     * Both ids are passed to register on the server and on the client, and TYPE_ID is also the
     * client listener id, so each side uses the same pair.
     */
    public static final int TYPE_ID = 310;
    public static final int GROUP_ID = 310;

    private KernelBlockSync() {}

    // ===================== 服务端 =====================

    private static final Set<String> PENDING = new LinkedHashSet<>();
    /**
     * Set only after initServer has registered the packet and resolved both methods; until then
     * every flush tries initServer again.
     */
    private static boolean serverReady = false;
    private static Object serverRef;
    private static Method mRegister;
    private static Method mBroadcast;
    private static Method mGetBlock;
    /**
     * Counts solid foreground blocks sent without a collision rectangle; only the first three
     * print a warning.
     */
    private static int collisionMissing = 0;

    /** 在 setBlock 开头插入——记一笔待广播格子 */
    public static void beforeServerSetBlock(Object bm, long cx, long cy, int lx, int ly) {
        synchronized (PENDING) {
            // The key has the form "cx,cy,lx,ly", and the set drops repeats. Two setBlock calls on
            // chunk (0,0), cell (3,5) in one tick leave one key "0,0,3,5" and so one packet.
            // Because the hook runs before setBlock writes, the block itself is read later, at
            // flush time.
            PENDING.add(cx + "," + cy + "," + lx + "," + ly);
        }
    }

    /** 在 onUpdate 开头插入——只要有新格子，就广播到所有人 */
    public static void flushServerBlockAdds(Object bm) {
        String[] snap;
        // The batch is copied and cleared under the lock, so setBlock calls made during the
        // broadcast go into the next batch instead of being lost or sent twice. If initServer then
        // returns false, this copied batch is discarded.
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            snap = PENDING.toArray(new String[0]);
            PENDING.clear();
        }
        try {
            if (!serverReady) {
                if (!initServer(bm)) return;
            }
            for (String key : snap) {
                try {
                    // Splitting on commas reverses the key format, and negative chunk indexes such
                    // as "-1" parse normally.
                    String[] p = key.split(",");
                    long cx = Long.parseLong(p[0]);
                    long cy = Long.parseLong(p[1]);
                    int lx = Integer.parseInt(p[2]);
                    int ly = Integer.parseInt(p[3]);
                    // Reading the cell now means the packet carries the last state written in the
                    // tick; a cell that reads back null sends nothing.
                    Object cell = mGetBlock.invoke(bm, cx, cy, lx, ly);
                    if (cell == null) continue;
                    Object pkt = toPacket(cell, cx, cy, lx, ly);
                    mBroadcast.invoke(serverRef, pkt);
                } catch (Throwable t) {
                    System.out.println("[PlantMod] 内核方块同步：单个格子广播失败（已跳过）: " + t);
                }
            }
        } catch (Throwable t) {
            System.out.println("[PlantMod] 内核方块同步：服务端广播失败: " + t);
        }
    }

    /**
     * Returns false with nothing changed when the block manager has no networkServer, or when it
     * is null. readField gives null in both cases.
     */
    private static boolean initServer(Object blockManager) throws Exception {
        Object server = readField(blockManager, "networkServer");
        if (server == null) return false;
        mRegister = server.getClass().getMethod("register", Class.class, int.class, int.class);
        mRegister.invoke(server, KernelBlockAdd.class, TYPE_ID, GROUP_ID);
        mBroadcast = server.getClass().getMethod("broadcastTCP", Object.class);
        mGetBlock = blockManager.getClass().getMethod("getBlock", long.class, long.class, int.class, int.class);
        serverRef = server;
        serverReady = true;
        System.out.println("[PlantMod] 内核方块同步：服务端已就绪（typeId=" + TYPE_ID + ", groupId=" + GROUP_ID + "）");
        return true;
    }

    /** 从服务端 Block 拷贝所有可序列化字段到增量包 */
    private static KernelBlockAdd toPacket(Object b, long cx, long cy, int lx, int ly) throws Exception {
        String bt = (String) readField(b, "blockType");
        Boolean bg = (Boolean) readField(b, "isBackground");
        Boolean solid = (Boolean) readField(b, "solid");
        Integer tv = (Integer) readField(b, "textureVariant");

        // When cutRect is absent or not a Rectangle, the cut defaults to 16x16 at the origin.
        float cutX = 0, cutY = 0, cutW = 16, cutH = 16;
        Object cutObj = readField(b, "cutRect");
        if (cutObj instanceof Rectangle) {
            Rectangle r = (Rectangle) cutObj;
            cutX = r.x; cutY = r.y; cutW = r.width; cutH = r.height;
        }

        float colX = 0, colY = 0, colW = 0, colH = 0;
        // A missing solid flag counts as solid, and a missing isBackground counts as foreground.
        boolean solidBlock = solid == null || solid;
        boolean bgBlock = bg != null && bg;
        Object colObj = readField(b, "localCollisionRect");
        // A collision rectangle is copied only for solid foreground blocks. In every other case
        // all four values stay zero, and the client treats zero size as "compute from the cell".
        if (colObj instanceof Rectangle && solidBlock && !bgBlock) {
            Rectangle r = (Rectangle) colObj;
            colX = r.x; colY = r.y; colW = r.width; colH = r.height;
        } else if (!bgBlock && solidBlock) {
            collisionMissing++;
            if (collisionMissing <= 3) {
                System.out.println("[PlantMod] 内核方块同步：警告：服务端方块没有 localCollisionRect，客户端将按格子坐标兜底计算");
            }
        }

        return new KernelBlockAdd(cx, cy, lx, ly,
                bt,
                bgBlock,
                solidBlock,
                tv == null ? 0 : tv,
                cutX, cutY, cutW, cutH,
                colX, colY, colW, colH);
    }

    // ===================== 客户端 =====================

    private static final ConcurrentLinkedQueue<KernelBlockAdd> CLIENT_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Set last in armClient, after every method has been resolved, so flushClientAdds does nothing
     * until then even if packets are already queued.
     */
    private static boolean clientArmed = false;
    private static Object clientBlockManager;
    private static Method mAddBlock, mRemoveBlock, mGetClientBlock;
    private static Method mIsSolid, mGetCollisionRect;
    private static Method mGetBlockSize;
    private static Object constantManager;
    /**
     * These counters only throttle diagnostic output and play no part in applying blocks.
     */
    private static int appliedCount = 0;
    private static int errorCount = 0;
    private static int rectMismatch = 0;
    private static Object resourcePackLoader;
    private static Method mInFinalMapper;
    /**
     * Holds each block type already warned about, so every type is reported at most once.
     */
    private static final Set<String> warnedTypes = new LinkedHashSet<>();
    private static int typeRepaired = 0;
    private static int typeUnknown = 0;

    /**
     * 反射接入客户端 BlockManager（在 BlockManager.register 开头插入）。
     */
    public static void armClient(Object bm) {
        // Once armed, later register calls return at once, so the packet and listener are added
        // only on the successful call.
        if (clientArmed) return;
        try {
            Object client = readField(bm, "networkClient");
            if (client == null) return;

            mRegister = client.getClass().getMethod("register", Class.class, int.class, int.class);
            mRegister.invoke(client, KernelBlockAdd.class, TYPE_ID, GROUP_ID);

            // 用 Proxy 实现游戏原生 Listener 接口
            Class<?> listenerIf = Class.forName("dev.YN.PlantGame.core.network.Listener");
            Method addListener = client.getClass().getMethod("addListener", int.class, listenerIf);
            // The proxy uses the listener interface's class loader, and falls back to this class's
            // loader when that one is null.
            Object listenerProxy = Proxy.newProxyInstance(
                    listenerIf.getClassLoader() != null ? listenerIf.getClassLoader()
                            : KernelBlockSync.class.getClassLoader(),
                    new Class<?>[] { listenerIf },
                    (proxy, method, args) -> {
                        // Only received(connection, KernelBlockAdd) enqueues; the network thread
                        // never touches the block manager, which flushClientAdds alone changes.
                        if ("received".equals(method.getName()) && args != null
                                && args.length == 2 && args[1] instanceof KernelBlockAdd) {
                            CLIENT_QUEUE.add((KernelBlockAdd) args[1]);
                        }
                        return null;
                    });
            addListener.invoke(client, TYPE_ID, listenerProxy);

            mAddBlock = bm.getClass().getMethod("addBlock",
                    long.class, long.class, BlockSnapshot.class, int.class);
            mRemoveBlock = bm.getClass().getMethod("removeBlock",
                    long.class, long.class, int.class, int.class, boolean.class);
            mGetClientBlock = bm.getClass().getMethod("getBlock",
                    long.class, long.class, int.class, int.class);

            // 诊断用：读回去校验客户端方块 solid / 碰撞矩形
            try {
                // The diagnostics are optional: without these methods, verify reports "?" instead
                // of reading the block back.
                Class<?> blockCls = Class.forName("dev.YN.PlantGame.core.client.gameScreen.Block");
                mIsSolid = blockCls.getMethod("isSolid");
                mGetCollisionRect = blockCls.getMethod("getCollisionRect");
            } catch (Throwable t) {
                mIsSolid = null;
                mGetCollisionRect = null;
            }

            // Without gameContext, blockSize falls back to 16 and safeType accepts every type
            // without a texture check.
            Object gameContext = readField(bm, "gameContext");
            if (gameContext != null) {
                constantManager = readField(gameContext, "constantManager");
                if (constantManager != null) {
                    mGetBlockSize = constantManager.getClass().getMethod("getBlockSize");
                }
                try {
                    resourcePackLoader = readField(gameContext, "resourcePackLoader");
                    if (resourcePackLoader != null) {
                        mInFinalMapper = resourcePackLoader.getClass().getMethod("inFinalMapper", String.class);
                    }
                } catch (Throwable ignore) { resourcePackLoader = null; mInFinalMapper = null; }
            }

            clientBlockManager = bm;
            clientArmed = true;
            System.out.println("[PlantMod] 内核方块同步：客户端已就绪（typeId=" + TYPE_ID + ", groupId=" + GROUP_ID + "）");
        } catch (Throwable t) {
            System.out.println("[PlantMod] 内核方块同步：客户端接入失败: " + t);
            t.printStackTrace();
        }
    }


    /**
     * The loop runs until poll returns null, so packets that arrive while it runs are applied in
     * the same call.
     */
    public static void flushClientAdds() {
        if (!clientArmed) return;

        KernelBlockAdd p;
        while ((p = CLIENT_QUEUE.poll()) != null) {
            applyOne(p);
        }
    }

    private static void applyOne(KernelBlockAdd p) {
        try {
            String clientType = safeType(p);
            if (clientType == null) return;

            // The flag passed to removeBlock comes only from isBackground, not from the packet's
            // solid value. A failed removal is ignored, so empty cells are still added.
            boolean isSolid = !p.isBackground;

            try {
                mRemoveBlock.invoke(clientBlockManager,
                        p.chunkIndexX, p.chunkIndexY, p.localX, p.localY, isSolid);
            } catch (Throwable ignore) {}

            BlockSnapshot snap = new BlockSnapshot(clientType, p.localX, p.localY);
            snap.isBackground = p.isBackground;
            snap.solid = p.solid;
            snap.textureVariant = p.textureVariant;
            snap.cutRect = new RectSnapshot(p.cutX, p.cutY, p.cutW, p.cutH);
            // Example with block size 16: a solid foreground packet for cell (3,5) with zero
            // collision width gets the cell rectangle (48,80,16,16).
            if (p.solid && !p.isBackground) {
                // 包里没有碰撞尺寸时按格子坐标兜底
                snap.collisionRect = p.localColW > 0 && p.localColH > 0
                        ? new RectSnapshot(p.localColX, p.localColY, p.localColW, p.localColH)
                        : cellLocalRect(p);
            } else {
                snap.collisionRect = null;
            }
            mAddBlock.invoke(clientBlockManager,
                    p.chunkIndexX, p.chunkIndexY, snap, blockSize());

            appliedCount++;
            // Logs the first 20 blocks, then every 50th (50, 100, ...).
            if (appliedCount <= 20 || appliedCount % 50 == 0) {
                String col = snap.collisionRect == null ? "null"
                        : "(" + snap.collisionRect.x + "," + snap.collisionRect.y +
                        "," + snap.collisionRect.width + "," + snap.collisionRect.height + ")";
                System.out.println("[PlantMod] 内核方块同步：已渲染 #" + appliedCount + " " + p + " 碰撞=" + col + " " + verify(p));
            }
        } catch (Throwable t) {
            errorCount++;
            if (errorCount <= 5) {
                System.out.println("[PlantMod] 内核方块同步：渲染方块失败 " + p + " : " + t);
                t.printStackTrace();
            }
        }
    }

    /** 客户端资源里没有该方块纹理时先试 "_ore" 后缀，仍没有就跳过渲染 */
    private static String safeType(KernelBlockAdd p) {
        // A null type drops the packet. With no mapper resolved, every type passes unchanged.
        // Otherwise a missing "copper" is retried as "copper_ore", and dropped if that is missing
        // too.
        String t = p.blockType;
        if (t == null) return null;
        if (mInFinalMapper == null) return t;
        if (hasTexture(t)) return t;
        String w = t + "_ore";
        if (hasTexture(w)) {
            typeRepaired++;
            warnType(t, "mapper 里没有 block." + t + "，已按 block." + w + " 渲染（材料名被当成方块放了？）");
            return w;
        }
        typeUnknown++;
        warnType(t, "mapper 里没有 block." + t + "，已跳过渲染（否则客户端会画出乱码块）");
        return null;
    }

    /**
     * Looks up "block." plus the name. Lookup errors count as present, and a non-Boolean result
     * counts as absent.
     */
    private static boolean hasTexture(String s) {
        if (mInFinalMapper == null) return true;
        if (resourcePackLoader == null) return true;
        try {
            Object r = mInFinalMapper.invoke(resourcePackLoader, "block." + s);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) { return true; }
    }

    private static void warnType(String t, String msg) {
        synchronized (warnedTypes) {
            // add returns false for a type already warned about; the print happens outside the
            // lock.
            if (!warnedTypes.add(t)) return;
        }
        System.out.println("[PlantMod] 内核方块同步：!! 方块类型 \"" + t + "\" " + msg);
    }

    /** 按格子坐标算出与格子同尺寸的碰撞矩形 */
    private static RectSnapshot cellLocalRect(KernelBlockAdd p) {
        // The products are computed in long, so large local indexes times the block size do not
        // overflow int.
        int bs = blockSize();
        return new RectSnapshot(p.localX * (long) bs, p.localY * (long) bs, bs, bs);
    }

    /** 读回客户端方块，校验 solid 与 collisionRect：矩形期望 (localX*bs, localY*bs, bs, bs) */
    private static String verify(KernelBlockAdd p) {
        // The expected rectangle is always the full cell, whatever collision values the packet
        // carried, and the floats are compared exactly.
        if (mGetClientBlock == null || mIsSolid == null) return "实体=?";
        try {
            Object block = mGetClientBlock.invoke(clientBlockManager,
                    p.chunkIndexX, p.chunkIndexY, p.localX, p.localY);
            if (block == null) return "实体=读不到";
            String solid = String.valueOf(mIsSolid.invoke(block));
            int bs = blockSize();
            float ex = p.localX * (long) bs;
            float ey = p.localY * (long) bs;
            if (mGetCollisionRect == null) return "实体=" + solid;
            // getCollisionRect 返回 com.badlogic.gdx.math.Rectangle
            Object r = mGetCollisionRect.invoke(block);
            if (!(r instanceof Rectangle)) return "实体=" + solid + " 矩形=null";
            Rectangle cr = (Rectangle) r;
            boolean ok = cr.x == ex && cr.y == ey && cr.width == bs && cr.height == bs;
            if (!ok) {
                rectMismatch++;
                if (rectMismatch <= 5) {
                    System.out.println("[PlantMod] 内核方块同步：!! 碰撞矩形不对：读回 (" + cr.x + "," + cr.y + "," + cr.width + "," + cr.height + ") 期望 (" + ex + "," + ey + "," + bs + "," + bs + ")  " + p);
                }
            }
            return "实体=" + solid + " 矩形" + (ok ? "对" : "错");
        } catch (Throwable t) {
            return "实体=?(" + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Returns 16 when the size method is unresolved, fails, or gives a non-Integer or non-positive
     * value.
     */
    private static int blockSize() {
        try {
            if (mGetBlockSize == null || constantManager == null) return 16;
            Object r = mGetBlockSize.invoke(constantManager);
            return r instanceof Integer && (Integer) r > 0 ? (Integer) r : 16;
        } catch (Throwable ignore) { return 16; }
    }

    /**
     * Walks up the superclass chain, so the first class declaring the name wins. Null means either
     * no such field or a null value; a failing setAccessible or get is thrown to the caller.
     */
    private static Object readField(Object obj, String name) throws Exception {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}
