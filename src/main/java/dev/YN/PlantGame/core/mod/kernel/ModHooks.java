/*
 * Keeps a process-wide list of server click hooks and offers each received PlayerClickPacket to
 * them, unpacking the packet's fields into the hook arguments.
 */
package dev.YN.PlantGame.core.mod.kernel;

import dev.YN.PlantGame.core.network.Connection;
import dev.YN.PlantGame.core.packet.player.PlayerClickPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 服务器端钩子注册表。
 * 默认空集合 —— 没有注册钩子时不会调用任何钩子。
 */
public final class ModHooks {

    private ModHooks() {}

    public interface ClickHook {
        /**
         * 在服务端收到 PlayerClickPacket 时被调用。返回 true 表示已被模组处理。
         */
        boolean onServerClick(Connection connection, PlayerClickPacket packet,
                              int playerId, long chunkX, long chunkY, int localX, int localY, byte clickType);
    }

    /**
     * A copy-on-write list, so hooks can be added or cleared from other threads while
     * onServerClick iterates over its snapshot.
     */
    private static final List<ClickHook> CLICK_HOOKS = new CopyOnWriteArrayList<>();

    public static void addClickHook(ClickHook hook) {
        // Null hooks are dropped.
        if (hook != null) CLICK_HOOKS.add(hook);
    }

    public static void clearClickHooks() {
        CLICK_HOOKS.clear();
    }

    /** 让所有钩子处理此次点击；任一钩子返回 true 即返回 true。 */
    public static boolean onServerClick(Connection connection, PlayerClickPacket p) {
        if (CLICK_HOOKS.isEmpty()) return false;
        if (p == null) return false;
        boolean handled = false;
        // Every hook runs, even after an earlier one returns true. An exception in one hook is
        // logged and the remaining hooks still run.
        for (ClickHook h : CLICK_HOOKS) {
            try {
                if (h.onServerClick(connection, p, p.playerId, p.chunkIndexX, p.chunkIndexY,
                        p.localX, p.localY, p.clickType)) {
                    handled = true;
                }
            } catch (Throwable t) {
                System.out.println("[PlantMod] 点击钩子异常: " + t);
                t.printStackTrace();
            }
        }
        return handled;
    }

    public static int clickHookCount() { return CLICK_HOOKS.size(); }
}
