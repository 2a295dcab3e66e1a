/*
 * Holds the server and client network endpoints a mod talks through, bound from the world and the
 * gameplay panel. It wraps packet registration, listening and sending on top of them. bindServer
 * and bindClient must run before listen or register, because those act only on a side that is
 * already bound. The sending methods do nothing or return false when their side is unbound.
 */
package dev.YN.PlantGame.core.mod.kernel;

import dev.YN.PlantGame.core.client.gameScreen.NetworkClient;
import dev.YN.PlantGame.core.network.Connection;
import dev.YN.PlantGame.core.server.NetworkServer;
import dev.YN.PlantGame.core.server.world.World;

import java.lang.reflect.Field;

/**
 * 模组向内核网络层注册数据包与监听通道，并在服务端/客户端收发数据包。
 */
public final class ModNet {

    /**
     * volatile, so a binding made on one thread is seen by the threads that later send or listen.
     */
    private static volatile NetworkServer server;
    private static volatile NetworkClient client;

    private ModNet() {}

    /** 绑定内核服务器端（类型不符则不绑定）。 */
    public static void bindServer(Object serverWorld) {
        try {
            if (serverWorld instanceof World) {
                server = ((World) serverWorld).getNetworkServer();
            }
        } catch (Throwable t) {
            System.out.println("[PlantMod] ModNet.bindServer 失败: " + t);
        }
    }

    /** 绑定内核客户端（通过反射读取 gameContext.networkClient）。 */
    public static void bindClient(Object gamePlayPanel) {
        try {
            // Looks only at fields declared by the panel's own class, not its superclasses;
            // networkClient must be a public field of the context.
            Field f = gamePlayPanel.getClass().getDeclaredField("gameContext");
            f.setAccessible(true);
            Object ctx = f.get(gamePlayPanel);
            Object nc = ctx.getClass().getField("networkClient").get(ctx);
            // On any type mismatch or failure, the previous client binding is kept.
            if (nc instanceof NetworkClient) client = (NetworkClient) nc;
        } catch (Throwable t) {
            System.out.println("[PlantMod] ModNet.bindClient 失败（是不是在无头环境里跑的？）: " + t);
        }
    }

    public static NetworkServer server() { return server; }
    public static NetworkClient client() { return client; }

    /** 注册数据包类 + 在 server/client 双边监听该通道，业务分发由 handler 自管。 */
    public static void listen(int id, int channel, Class<?> messageType, PacketHandler handler) {
        // Each side registers and listens only if it is bound at the time of this call; binding
        // later does not add these listeners.
        if (server != null) {
            server.register(messageType, id, channel);
            server.addListener(channel, (conn, obj) -> {
                // Handler exceptions are caught and logged here, so they do not propagate out of
                // the listener.
                try { handler.received(conn, obj); }
                catch (Throwable t) { System.out.println("[PlantMod] 模组包处理异常: " + t); t.printStackTrace(); }
            });
        }
        if (client != null) {
            client.register(messageType, id, channel);
            client.addListener(channel, (conn, obj) -> {
                try { handler.received(conn, obj); }
                catch (Throwable t) { System.out.println("[PlantMod] 模组包处理异常: " + t); t.printStackTrace(); }
            });
        }
    }

    /** 仅在客户端注册数据包类（不设监听）。 */
    public static void register(int id, int channel, Class<?> messageType) {
        if (client != null) client.register(messageType, id, channel);
    }

    /** 客户端发送。 */
    public static boolean send(Object msg) {
        // Reads the volatile field once, so the null check and the send use the same client.
        NetworkClient c = client;
        // Returns false when the client is unbound, the message is null, the client is
        // disconnected, or sendTCP throws; it returns true only after sendTCP returns.
        if (c == null || msg == null || !c.isConnected()) return false;
        try { c.sendTCP(msg); return true; } catch (Throwable t) {
            System.out.println("[PlantMod] ModNet.send 失败: " + t); return false;
        }
    }

    /** 服务端发送给指定 Connection。 */
    public static void sendTo(Connection conn, Object msg) {
        NetworkServer s = server;
        if (s == null || conn == null || msg == null) return;
        // Exceptions from sendTCP propagate to the caller here.
        s.sendTCP(conn, msg);
    }

    /** 服务端广播。 */
    public static void broadcast(Object msg) {
        NetworkServer s = server;
        if (s == null || msg == null) return;
        s.broadcastTCP(msg);
    }

    /** 服务端添加一个新的点击钩子。 */
    public static void onServerClick(ModHooks.ClickHook hook) {
        ModHooks.addClickHook(hook);
    }

    public interface PacketHandler {
        void received(Connection connection, Object packet);
    }
}
