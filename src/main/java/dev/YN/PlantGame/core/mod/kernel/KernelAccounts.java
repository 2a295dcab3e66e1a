/*
 * Decides whether a join request goes ahead by binding each player name to the token sent on its
 * first join. earlyInit loads accounts.properties once per process. When that file is missing, it
 * asks on the console whether checks are on and saves the answer. onJoin calls earlyInit first, so
 * the table is ready by the first join. With checks on, a known name passes only with its bound
 * token. beforeClientSendTCP works on the sending side: it fills an empty token from account.token
 * and creates that file with a random UUID when it is absent.
 */
package dev.YN.PlantGame.core.mod.kernel;

import dev.YN.PlantGame.core.network.Connection;
import dev.YN.PlantGame.core.packet.player.RequestJoinPlayerPacket;

import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

/**
 * 账号校验：服务端把玩家名绑定到首次加入时的 token，存进工作目录的 accounts.properties；
 * 客户端发加入请求前填上本机 account.token。
 */
public final class KernelAccounts {

    private static final String TAG = "[PlantMod] 内核账号：";
    private static final File CONFIG = new File("accounts.properties");
    private static final File TOKEN = new File("account.token");
    /** Player names are stored under this prefix, beside the "enabled" key. */
    private static final String PREFIX = "account.";

    private static final Properties ACCOUNTS = new Properties();
    /**
     * Set before the load is tried, so a failed read is not retried on later calls and the checks
     * follow whatever the table then holds.
     */
    private static boolean initialized = false;
    private static boolean enabled = false;

    private KernelAccounts() {}

    /** 在服务端 BlockManager.onUpdate 开头插入——启动时读配置，没有配置就问一次 */
    public static synchronized void earlyInit() {
        if (initialized) return;
        initialized = true;
        try {
            if (CONFIG.isFile()) {
                try (Reader r = new FileReader(CONFIG, StandardCharsets.UTF_8)) { ACCOUNTS.load(r); }
            } else {
                // No console, or no answer, leaves the checks off.
                Console console = System.console();
                // System.console() is null when the process has no terminal, as under tests or
                // redirected input, and answer then stays null.
                String answer = console == null ? null : console.readLine(TAG + "开启账号校验吗？(y/N) ");
                // Only a trimmed answer that begins with y or Y turns checks on; for example "
                // Yes" gives true, while empty input or end of input gives false.
                ACCOUNTS.setProperty("enabled", String.valueOf(answer != null && answer.trim().toLowerCase().startsWith("y")));
                save();
            }
        } catch (IOException e) {
            System.out.println(TAG + "读取/写入 " + CONFIG + " 失败: " + e);
        }
        enabled = Boolean.parseBoolean(ACCOUNTS.getProperty("enabled"));
        // Counts only keys with the account. prefix, so enabled=true with alice and bob bound
        // prints 2.
        long known = ACCOUNTS.stringPropertyNames().stream().filter(k -> k.startsWith(PREFIX)).count();
        System.out.println(TAG + "账号校验" + (enabled ? "已开启" : "已关闭") + "，已知账号 " + known + " 个");
    }

    /** 在 PlayerManager.handleRequestJoinPlayerPacket 开头插入；返回 true 则跳过游戏的加入 */
    public static synchronized boolean onJoin(Connection connection, RequestJoinPlayerPacket packet) {
        earlyInit();
        if (!enabled || packet == null) return false;
        String key = PREFIX + packet.playerName;
        String bound = ACCOUNTS.getProperty(key);
        boolean hasToken = packet.token != null && !packet.token.isEmpty();
        // A new name that arrives without a token falls through and is refused below.
        if (bound == null && hasToken) {
            // A name seen for the first time is bound to its token.
            ACCOUNTS.setProperty(key, packet.token);
            // If the save fails, the binding holds in memory only until the process ends.
            try { save(); } catch (IOException e) { System.out.println(TAG + "保存账号失败: " + e); }
            System.out.println(TAG + "新账号 " + packet.playerName + " 已绑定 token");
            return false;
        }
        // A known name passes only on an exact, case-sensitive match with its bound token.
        if (hasToken && packet.token.equals(bound)) return false;
        System.out.println(TAG + "拒绝玩家 " + packet.playerName + "：token " + (hasToken ? "不符" : "缺失"));
        return true;
    }

    /** 在客户端 NetworkClient.sendTCP 开头插入——没有 token 的加入请求填上本机 token */
    public static void beforeClientSendTCP(Object packet) {
        if (!(packet instanceof RequestJoinPlayerPacket join)) return;
        if (join.token != null && !join.token.isEmpty()) return;
        try {
            if (!TOKEN.isFile()) {
                Files.writeString(TOKEN.toPath(), UUID.randomUUID().toString());
            }
            // Trimmed so that a trailing newline in the file does not become part of the token.
            join.token = Files.readString(TOKEN.toPath()).trim();
        } catch (IOException e) {
            // The packet then goes without a token, and onJoin refuses it whenever checks are on.
            System.out.println(TAG + "读取/生成 " + TOKEN + " 失败: " + e);
        }
    }

    private static void save() throws IOException {
        try (Writer w = new FileWriter(CONFIG, StandardCharsets.UTF_8)) { ACCOUNTS.store(w, "PlantMod accounts"); }
    }
}
