/*
 * Finds mods, implementations of IMod in JAR files under a mods directory relative to the working
 * directory, and registers them with the server and client worlds. The injected world constructors
 * call loadServer and loadClient; each acts once, and both get the same mod instances because
 * discover fills the static mods list only on its first call. Discovery uses ServiceLoader
 * provider entries first and scans every class in the jars only when that finds none. Listeners
 * added through registerTick are driven by tickAll, which the server world's onTick calls, with a
 * shared running counter.
 */
package dev.YN.PlantGame.core.mod;

import dev.YN.PlantGame.core.api.client.ClientAPI;
import dev.YN.PlantGame.core.api.mod.IMod;
import dev.YN.PlantGame.core.api.server.ServerAPI;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组加载器：从 {cwd}/mods 目录加载模组 JAR，分别在服务器与客户端完成注册。
 * 由 ModAgent 在 GameWorld / World 构造函数末尾调用。
 */
public final class ModLoader {

    private static final Logger log = LoggerFactory.getLogger(ModLoader.class);

    private static final String MOD_DIR_NAME = "mods";
    private static final String ENTRY_CLASS_NAME = "dev.YN.PlantGame.core.api.mod.IMod";

    private static final List<IMod> mods = new ArrayList<>();
    private static final List<TickListener> tickListeners = new CopyOnWriteArrayList<>();
    private static ServerAPI serverApi;
    private static ClientAPI clientApi;
    private static int tickCount;
    private static final AtomicBoolean inTick = new AtomicBoolean(false);
    private static final AtomicBoolean discovered = new AtomicBoolean(false);
    private static final AtomicBoolean serverLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean clientLoaded = new AtomicBoolean(false);

    private ModLoader() {
    }

    public static synchronized void loadServer(Object world) {
        // The flag is set before the type check, so a first call with an object that is not a
        // ServerAPI still uses up the single load and later calls return at once.
        if (serverLoaded.getAndSet(true)) return;
        if (!(world instanceof ServerAPI server)) return;
        serverApi = server;
        // Whichever of loadServer or loadClient runs first reads the jars; the other receives the
        // same list and instances.
        List<IMod> discovered = discover();
        for (IMod mod : discovered) {
            // Each mod is wrapped separately so one failing registration is logged and the rest
            // still register.
            try {
                mod.registerServer(server);
                log.info("Mod registered on server: {}", mod.getClass().getSimpleName());
            } catch (Throwable t) {
                log.error("Mod server register failed: {}", mod.getClass().getName(), t);
            }
        }
        log.info("Server mods loaded: {}", discovered.size());
    }

    public static synchronized void loadClient(Object world) {
        if (clientLoaded.getAndSet(true)) return;
        if (!(world instanceof ClientAPI client)) return;
        clientApi = client;
        List<IMod> discovered = discover();
        for (IMod mod : discovered) {
            try {
                mod.registerClient(client);
                log.info("Mod registered on client: {}", mod.getClass().getSimpleName());
            } catch (Throwable t) {
                log.error("Mod client register failed: {}", mod.getClass().getName(), t);
            }
        }
        log.info("Client mods loaded: {}", discovered.size());
    }

    public static synchronized void registerTick(TickListener listener) {
        if (listener != null) {
            tickListeners.add(listener);
        }
    }

    /**
     * 由注入点在 GameWorld.onTick() 末尾调用，驱动模组 tick 回调。
     */
    public static void tickAll() {
        // Does nothing until loadServer has stored a ServerAPI world and at least one listener
        // exists; the counter does not advance then.
        if (serverApi == null || tickListeners.isEmpty()) return;
        // If a listener causes another tickAll, on this or another thread, the nested call returns
        // without counting or notifying.
        if (!inTick.compareAndSet(false, true)) return;
        try {
            // The counter starts at 0, so listeners first see tick 1.
            tickCount++;
            // The copy-on-write list iterates over a snapshot, so a listener registered during a
            // tick is first called on the next tick.
            for (TickListener listener : tickListeners) {
                try {
                    listener.onTick(tickCount, serverApi);
                } catch (Throwable t) {
                    log.error("Mod tick failed", t);
                }
            }
        } finally {
            inTick.set(false);
        }
    }

    public static int getTickCount() {
        return tickCount;
    }

    public static List<IMod> getMods() {
        return Collections.unmodifiableList(mods);
    }

    private static List<IMod> discover() {
        // Later calls return the same list even when the first call found nothing.
        if (!discovered.compareAndSet(false, true)) return mods;

        File modDir = new File(MOD_DIR_NAME);
        if (!modDir.isDirectory()) {
            log.info("Mod directory not found: {}", modDir.getAbsolutePath());
            return mods;
        }

        // listFiles returns null on an I/O error, which is treated like an empty directory.
        File[] jars = modDir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            log.info("Mod directory is empty: {}", modDir.getAbsolutePath());
            return mods;
        }

        List<URL> urls = new ArrayList<>();
        for (File f : jars) {
            try {
                urls.add(f.toURI().toURL());
            } catch (Exception e) {
                log.warn("Invalid mod jar: {}", f.getName(), e);
            }
        }

        // The parent is ModLoader's own loader, so mod classes resolve IMod and the API types to
        // the game's classes; this loader is never closed in the code shown.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ModLoader.class.getClassLoader());

        // ServiceLoader
        ServiceLoader<IMod> sl = ServiceLoader.load(IMod.class, loader);
        // A provider that is missing or fails to construct is skipped, and the iterator goes on to
        // the next one.
        Iterator<IMod> it = sl.iterator();
        while (true) {
            try {
                // hasNext sits inside the try as well, since ServiceLoader can raise the error
                // from either call.
                if (!it.hasNext()) break;
                mods.add(it.next());
            } catch (ServiceConfigurationError e) {
                log.warn("Cannot load mod provider", e);
            }
        }

        // JarEntry scan fallback
        if (mods.isEmpty()) {
            scanByInterface(loader, jars);
        }

        log.info("Discovered {} mod(s) in {}", mods.size(), modDir.getAbsolutePath());
        return mods;
    }

    private static void scanByInterface(URLClassLoader loader, File[] jars) {
        Class<?> entry;
        try {
            // Resolved through the mod loader, which delegates to the parent, so this is the
            // game's IMod and isAssignableFrom and the cast below agree.
            entry = Class.forName(ENTRY_CLASS_NAME, false, loader);
        } catch (Throwable e) {
            log.error("Entry interface not found: {}", ENTRY_CLASS_NAME, e);
            return;
        }

        for (File f : jars) {
            try (JarFile jar = new JarFile(f)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    String n = jarEntry.getName();
                    // Names containing $ are nested or anonymous classes and are skipped; e.g.
                    // com/x/MyMod.class loses its 6-character suffix and becomes com.x.MyMod.
                    if (!n.endsWith(".class") || n.contains("$")) continue;
                    String clsName = n.substring(0, n.length() - 6).replace('/', '.');
                    try {
                        Class<?> c = Class.forName(clsName, false, loader);
                        if (entry.isAssignableFrom(c) && !c.isInterface() && Modifier.isPublic(c.getModifiers())) {
                            // Needs a public no-argument constructor; any class that fails to
                            // load, link or construct is skipped without logging.
                            mods.add((IMod) c.getDeclaredConstructor().newInstance());
                            log.info("Found mod class (scan): {}", clsName);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (IOException e) {
                log.warn("Cannot read mod jar: {}", f.getName(), e);
            }
        }
    }

    public interface TickListener {
        void onTick(int tickCount, ServerAPI api);
    }
}
