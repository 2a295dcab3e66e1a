/*
 * A Java agent that rewrites two world classes as they load, so that their constructors pass the
 * new instance to ModLoader and the server world's onTick ends by calling ModLoader.tickAll.
 * premain first adds the agent jar to the system class loader search, then registers
 * WorldTransformer and KernelTransformer with retransformation allowed. WorldTransformer edits
 * bytecode through Javassist, using a ClassPool cached per class loader by poolFor. agentmain runs
 * the same setup when the agent is attached to a running JVM.
 */
package dev.YN.PlantGame.core.mod;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.LoaderClassPath;

import dev.YN.PlantGame.core.mod.kernel.KernelTransformer;

/**
 * Java Agent：在两个世界类的构造函数末尾插入加载逻辑。
 * 客户端与服务器模组分别进入相应构造函数完成注册。
 */
public final class ModAgent {

    private static final String SERVER_WORLD = "dev.YN.PlantGame.core.server.world.GameWorld";
    private static final String CLIENT_WORLD = "dev.YN.PlantGame.core.client.gameScreen.World";
    private static final String LOADER = "dev.YN.PlantGame.core.mod.ModLoader";

    /**
     * One Javassist pool per defining class loader, so each lookup sees the classes that loader
     * can reach; a concurrent map because classes may load on several threads at once.
     */
    private static final Map<ClassLoader, ClassPool> pools = new ConcurrentHashMap<>();

    private ModAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        System.out.println("[PlantMod] agent premain, injecting mod engine ...");
        try {
            // Makes the agent jar's classes, ModLoader among them, findable through the system
            // class loader, where the rewritten world classes look up ModLoader; a failure is only
            // logged and the transformers are still added.
            inst.appendToSystemClassLoaderSearch(new JarFile(new File(
                    ModAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        } catch (Throwable t) {
            System.out.println("[PlantMod] append agent jar to system search failed: " + t);
        }
        // Passing true allows retransformation. WorldTransformer changes only the two world classes.
        inst.addTransformer(new WorldTransformer(), true);
        inst.addTransformer(new KernelTransformer(), true);
    }

    public static void agentmain(String args, Instrumentation inst) {
        premain(args, inst);
    }

    private static ClassPool poolFor(ClassLoader loader) {
        // The bootstrap loader arrives as null, which ConcurrentHashMap rejects as a key, so it is
        // mapped to the agent's own loader.
        return pools.computeIfAbsent(loader == null ? ModAgent.class.getClassLoader() : loader, l -> {
            ClassPool p = new ClassPool(true);
            if (l != null) {
                p.appendClassPath(new LoaderClassPath(l));
            }
            p.appendClassPath(new ClassClassPath(ModAgent.class));
            return p;
        });
    }

    private static final class WorldTransformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> cls, ProtectionDomain pd, byte[] buf) {
            // The JVM passes internal names with slashes, e.g.
            // dev/YN/PlantGame/core/server/world/GameWorld, so the dotted constants are converted
            // before comparing; returning null leaves any other class untouched.
            boolean server = SERVER_WORLD.replace('.', '/').equals(className);
            boolean client = CLIENT_WORLD.replace('.', '/').equals(className);
            if (!server && !client) return null;

            String klass = server ? SERVER_WORLD : CLIENT_WORLD;
            // $0 is Javassist's name for this, so the freshly built world object is what
            // loadServer or loadClient receives.
            String code = server
                    ? LOADER + ".loadServer($0);"
                    : LOADER + ".loadClient($0);";

            try {
                CtClass ct = poolFor(loader).get(klass);

                // 只在有参构造函数末尾注入，无参构造函数跳过。
                for (CtConstructor c : ct.getDeclaredConstructors()) {
                    if (c.getParameterTypes().length == 0) continue;
                    // insertAfter places the call at each normal return, so it runs only after the
                    // constructor body has finished setting up the world.
                    c.insertAfter(code);
                }

                // tick 注入点（仅服务器）
                if (server) {
                    // getDeclaredMethod throws when the server world declares no onTick, which
                    // lands in the catch and drops the constructor injection as well.
                    CtMethod onTick = ct.getDeclaredMethod("onTick");
                    onTick.insertAfter(LOADER + ".tickAll();");
                }

                byte[] out = ct.toBytecode();
                // Detaching drops the edited CtClass from the pool, so a later transform of the
                // same name reads the class again instead of reusing the already injected copy.
                ct.detach();
                System.out.println("[PlantMod] injected: " + klass);
                return out;
            } catch (Throwable t) {
                System.out.println("[PlantMod] inject failed for " + klass + ": " + t);
                t.printStackTrace();
                // Returning null after any failure keeps the class's original bytes, so the game
                // still runs, just without mods.
                return null;
            }
        }
    }
}
