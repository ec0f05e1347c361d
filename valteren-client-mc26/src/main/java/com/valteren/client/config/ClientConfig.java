package com.valteren.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;
import com.valteren.client.util.SelfInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 客户端配置，存于 {@code <游戏目录>/config/valteren.json}（JSON）。
 * <p>
 * 文件缺失或无法读取时用默认值，文件里缺的键保持默认值。通信密钥的取用顺序：
 * 构建期注入的密钥 &gt; 配置文件里的 secret &gt; 公开的默认密钥。
 */
public final class ClientConfig {

    /** 公开的默认通信密钥；构建期未注入时 fabric.mod.json 里也是这一串。 */
    private static final String DEFAULT_SECRET = "REPLACE_WITH_DEFAULT_SECRET";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile ClientConfig current = new ClientConfig();

    /** 总开关：false 时不宣告、不上报。 */
    public boolean enabled = true;

    /** 配置文件里的通信密钥；构建期注入了密钥时不生效。 */
    public String secret = "";

    /** 模组宣告最多发送的次数（含首次）。 */
    public int announceRetries = 5;

    /** 两次宣告之间的间隔（毫秒）。 */
    public long announceRetryDelayMs = 2000L;

    /** 已接受的信息采集说明 hash；空表示尚未接受。 */
    public String acceptedNoticeHash = "";

    /** 接受说明的时间（毫秒时间戳）。 */
    public long acceptedNoticeAt;

    /** 各项采集开关。 */
    public Collect collect = new Collect();

    /** 采集开关：关掉的分项不采集，上报里记为 omitted。 */
    public static final class Collect {
        public boolean hostname = true;
        public boolean osDetails = true;
        public boolean osUser = true;
        public boolean machineGuid = true;
        public boolean systemUuid = true;
        public boolean diskSerial = true;
        public boolean diskSpace = true;
        public boolean cpuDetails = true;
        public boolean jvmArgs = true;
        public boolean memory = true;
        public boolean network = true;
        public boolean localIps = true;
        public boolean gpu = true;
        public boolean displays = true;
        public boolean mods = true;
        public boolean modsDirJars = true;
        public boolean modHashes = true;
        public boolean resourcePacks = true;
        public boolean integrity = true;
        public boolean virtualization = true;
    }

    private ClientConfig() {
    }

    /** 当前配置；{@link #load()} 之前为默认配置。 */
    public static ClientConfig get() {
        return current;
    }

    /** 配置文件路径：{@code <游戏目录>/config/valteren.json}。 */
    public static Path file() {
        return Platform.loader().gameDir().toPath().resolve("config").resolve("valteren.json");
    }

    /** 读取配置文件；文件缺失或无法读取时用默认配置。 */
    public static synchronized void load() {
        ClientConfig loaded = null;
        Path file = null;
        try {
            file = file();
            if (Files.exists(file)) {
                loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), ClientConfig.class);
            }
        } catch (Throwable t) {
            Log.warn("配置文件 {} 无法读取，改用默认配置：{}", file, t.toString());
            loaded = null;
        }
        if (loaded == null) {
            loaded = new ClientConfig();
        }
        loaded.fillMissing();
        current = loaded;
    }

    /** 把当前配置写入配置文件（必要时创建 config 目录）；失败只记日志。 */
    public static synchronized void save() {
        Path file = null;
        try {
            file = file();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(current) + "\n", StandardCharsets.UTF_8);
            Log.debug("配置已写入 {}", file);
        } catch (Throwable t) {
            Log.error("写入配置文件失败：" + file, t);
        }
    }

    /** 实际使用的通信密钥：构建期注入 &gt; 配置文件 &gt; 默认密钥。 */
    public String effectiveSecret() {
        String injected = injectedSecret();
        if (injected != null) {
            return injected;
        }
        if (secret != null && !secret.isBlank()) {
            return secret;
        }
        return DEFAULT_SECRET;
    }

    /** 密钥是否来自构建期注入。 */
    public boolean isSecretFromBuild() {
        return injectedSecret() != null;
    }

    /** 实际使用的是否为公开的默认密钥。 */
    public boolean isDefaultSecret() {
        return DEFAULT_SECRET.equals(effectiveSecret());
    }

    /** 配置文件填了与构建期注入不同的密钥，因而被忽略。 */
    public boolean isConfigSecretIgnored() {
        String injected = injectedSecret();
        return injected != null && secret != null && !secret.isBlank() && !secret.equals(injected);
    }

    /** 构建期注入的密钥；未注入（空白或仍为默认值）时为 null。 */
    private static String injectedSecret() {
        String s = SelfInfo.builtInSecret();
        return s == null || s.isBlank() || DEFAULT_SECRET.equals(s) ? null : s;
    }

    /** 文件里显式写成 null 的对象项恢复默认值。 */
    private void fillMissing() {
        if (secret == null) {
            secret = "";
        }
        if (acceptedNoticeHash == null) {
            acceptedNoticeHash = "";
        }
        if (collect == null) {
            collect = new Collect();
        }
    }
}
