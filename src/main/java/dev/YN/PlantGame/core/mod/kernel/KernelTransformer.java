/*
 * Patches game classes as they load, using javassist to insert each TARGETS hook source at the
 * start of its method, or at the end when after is set. One class can match several targets, and
 * BlockManager.onUpdate receives two start hooks. Since insertBefore puts each new hook at the
 * very start, the one listed later runs first. Each class loader gets its own cached ClassPool. A
 * failing method is logged and skipped while the class's other targets still apply. Returning null
 * leaves the class bytes as loaded.
 */
package dev.YN.PlantGame.core.mod.kernel;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;

/**
 * 内核注入器：加载游戏类时，用 javassist 在指定方法的开头或末尾插入钩子代码。
 */
public final class KernelTransformer implements ClassFileTransformer {

    /**
     * slash holds the internal name with slashes that transform receives and is used for matching;
     * dotted is used only in logs.
     */
    private static final class Target {
        final String slash, dotted, method, hook, label;
        final boolean after;
        Target(String d, String m, String h, String l) { this(d, m, h, l, false); }
        Target(String d, String m, String h, String l, boolean af) {
            dotted = d; slash = d.replace('.', '/'); method = m; hook = h; label = l; after = af;
        }
    }

    /**
     * In the hook sources, $0 is this and $1..$n are the method arguments. The hooks that end in
     * "return;" stop the original method when their callback returns true.
     */
    private static final Target[] TARGETS = {
        new Target(
                "dev.YN.PlantGame.core.server.manager.PlayerManager",
                "handlePlayerClickPacket",
                "if (dev.YN.PlantGame.core.mod.kernel.ModHooks.onServerClick($1, $2)) return;",
                "服务端点击钩子"),
        new Target(
                "dev.YN.PlantGame.core.server.manager.PlayerManager",
                "handleRequestJoinPlayerPacket",
                "if (dev.YN.PlantGame.core.mod.kernel.KernelAccounts.onJoin($1, $2)) return;",
                "服务端账号校验"),
        new Target(
                "dev.YN.PlantGame.core.server.manager.BlockManager",
                "onUpdate",
                "dev.YN.PlantGame.core.mod.kernel.KernelAccounts.earlyInit();",
                "账号：启动时读配置/首次询问"),
        new Target(
                "dev.YN.PlantGame.core.client.gameScreen.NetworkClient",
                "sendTCP",
                "dev.YN.PlantGame.core.mod.kernel.KernelAccounts.beforeClientSendTCP($1);",
                "客户端注入账号 token"),
        new Target(
                "dev.YN.PlantGame.core.server.manager.BlockManager",
                "setBlock",
                "dev.YN.PlantGame.core.mod.kernel.KernelBlockSync.beforeServerSetBlock($0, $1, $2, $3, $4);",
                "服务端记录方块变更"),
        new Target(
                "dev.YN.PlantGame.core.server.manager.BlockManager",
                "onUpdate",
                "dev.YN.PlantGame.core.mod.kernel.KernelBlockSync.flushServerBlockAdds($0);",
                "服务端广播方块新增"),
        new Target(
                "dev.YN.PlantGame.core.client.gameScreen.manager.BlockManager",
                "register",
                "dev.YN.PlantGame.core.mod.kernel.KernelBlockSync.armClient($0);",
                "客户端接入方块同步"),
        new Target(
                "dev.YN.PlantGame.core.client.gameScreen.manager.Manager",
                "update",
                "dev.YN.PlantGame.core.mod.kernel.KernelBlockSync.flushClientAdds();",
                "客户端渲染线程落地"),
        new Target(
                "dev.YN.PlantGame.core.server.BlockOutputter",
                "generateChunk",
                "dev.YN.PlantGame.core.mod.kernel.KernelWorldGen.decorate($0, $1, $2);",
                "世界生成：种矿脉",
                true)
    };

    /**
     * Weak keys let a pool be dropped once its loader is collected; the null key stands for the
     * bootstrap loader.
     */
    private final Map<ClassLoader, ClassPool> pools = new WeakHashMap<>();

    private synchronized ClassPool poolFor(ClassLoader loader) {
        ClassPool p = pools.get(loader);
        if (p == null) {
            // ClassPool(true) includes the system class path, and the loader path is added only
            // when a loader exists.
            p = new ClassPool(true);
            if (loader != null) p.appendClassPath(new LoaderClassPath(loader));
            pools.put(loader, p);
        }
        return p;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A null className matches no target; returning null means no change.
        if (className == null) return null;

        List<Target> todo = new ArrayList<>(2);
        for (Target t : TARGETS) if (t.slash.equals(className)) todo.add(t);
        if (todo.isEmpty()) return null;

        CtClass ct = null;
        try {
            // The class is parsed from the given buffer, not looked up by name, so changes from
            // earlier transformers are kept.
            ct = poolFor(loader).makeClass(new ByteArrayInputStream(classfileBuffer));
            boolean changed = false;
            for (Target t : todo) {
                try {
                    // Looked up by name only; a missing method throws and is logged in the catch
                    // below.
                    CtMethod m = ct.getDeclaredMethod(t.method);
                    // 一般在方法开头插钩子；世界生成这种在末尾插。
                    if (t.after) m.insertAfter(t.hook);
                    else m.insertBefore(t.hook);
                    changed = true;
                    System.out.println("[PlantMod] 内核注入: " + t.dotted + "#" + t.method +
                            "（" + t.label + "，" + (t.after ? "末尾" : "开头") + "）");
                } catch (Throwable e) {
                    System.out.println("[PlantMod] 内核注入失败（" + t.dotted + "#" + t.method + "），已跳过: " + e);
                }
            }
            // If no hook was inserted, the original bytes are kept.
            if (!changed) return null;
            return ct.toBytecode();
        } catch (Throwable t) {
            System.out.println("[PlantMod] 内核注入失败（" + className + "），已跳过: " + t);
            t.printStackTrace();
            return null;
        } finally {
            // Detaching removes the class from the cached pool, so the pool does not keep it in
            // memory.
            if (ct != null) ct.detach();
        }
    }
}
