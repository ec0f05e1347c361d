package com.valteren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 用 README 的启动方式（替身宿主 + 本模块 jar）从标准输入打一整局。 */
class SessionIT {

    private static final String DEFAULT_SECRET = "REPLACE_WITH_DEFAULT_SECRET";
    private static final String ANNOUNCE = "[发送] valteren:announce ";
    private static final String REPORT = "[发送] valteren:report ";

    @TempDir
    Path game;

    @Test
    void consentThenSignedReportAndCommands() throws Exception {
        config("{\"announceRetries\":3,\"announceRetryDelayMs\":500}");
        Files.writeString(game.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/Faithful.zip\"]\n");
        Host host = new Host(game);
        host.send("join localhost:25565", "wait 1300");
        assertTrue(host.count(ANNOUNCE) >= 2, "宣告在收到挑战前重发");
        JsonObject announce = json(host.last(ANNOUNCE));
        assertEquals("fabric-client", announce.get("handler").getAsString());
        assertEquals(System.getProperty("minecraft.version"), announce.get("mc").getAsString());

        host.send("challenge " + challenge("n1", longNotice()), "screen");
        String page = host.screen();
        assertTrue(page.contains("[按钮 1] ") && page.contains("我已充分阅读并接受上述全部内容"));
        assertTrue(page.contains("#FFFF5555 第1行") && !page.contains("第30行"));
        host.send("key 269", "screen");
        assertTrue(host.screen().contains("第30行") && host.screen().contains("已到底"));
        host.send("key 268", "scroll -1", "screen");
        assertTrue(!host.screen().contains("第1行") && host.screen().contains("第2行"), "Home 回顶，滚轮下移一行");
        assertEquals(0, host.count(REPORT), "未接受说明前不上报");

        int before = host.count(ANNOUNCE);
        host.send("click 1", "wait 200");
        assertTrue(Files.readString(configFile()).contains("\"acceptedNoticeHash\": \"h1\""));
        assertTrue(host.count(ANNOUNCE) > before, "接受后重新握手");

        host.send("challenge " + challenge("n2", longNotice()), "screen", "command valteren",
                "command valteren config", "command valteren report", "disconnect");
        List<String> out = host.finish();
        assertTrue(host.screen().startsWith("[界面] 无"), "同一说明不再弹窗");
        assertTrue(out.contains("[反馈] [ValteRen] 配置已写入 " + configFile()));
        assertTrue(host.has("[反馈] [ValteRen] 状态：已收到服务器挑战码；已接受信息采集说明"));
        assertTrue(host.has("[反馈] [ValteRen] 已重新向服务器上报客户端信息"));
        assertTrue(host.has("[断开] "));

        JsonObject report = report(host, "n2", DEFAULT_SECRET);
        assertEquals("fabric-client", report.getAsJsonObject("source").get("handler").getAsString());
        assertEquals("h1", report.getAsJsonObject("consent").get("noticeHash").getAsString());
        JsonObject hardware = report.getAsJsonObject("hardware");
        assertTrue(hardware.get("hwid").getAsString().matches("[0-9a-f]{32}"));
        assertTrue(hardware.has("physicalMacs"));
        assertTrue(report.getAsJsonObject("system").getAsJsonObject("os").has("name"));
        assertTrue(report.getAsJsonObject("environment").getAsJsonObject("virtualization").has("virtual"));
        assertTrue(report.getAsJsonArray("mods").toString().contains("\"id\":\"valteren\""));
        assertTrue(report.getAsJsonArray("resourcePacks").toString().contains("file/Faithful.zip"));
        JsonObject self = report.getAsJsonObject("integrity").getAsJsonObject("self");
        assertEquals(sha256(Host.jar()), self.get("sha256").getAsString());
        assertFalse(self.get("changed").getAsBoolean());
    }

    @Test
    void declineDisconnectsAndEscapeDefers() throws Exception {
        Host host = new Host(game);
        host.send("join localhost:25565", "challenge " + challenge("n1", "说明"), "esc", "screen",
                "command valteren");
        assertTrue(host.has("[界面] 无"));
        assertTrue(host.has("尚未接受信息采集说明"));
        host.send("challenge " + challenge("n2", "说明"), "click 不同意并退出服务器");
        host.finish();
        assertTrue(host.has("[断开] 你未接受本服务器的信息采集说明，已断开连接。"));
        assertEquals(0, host.count(REPORT));
        assertFalse(Files.exists(configFile()), "拒绝与稍后再决定都不记录接受");
    }

    @Test
    void configSecretSignsAndLargeReportIsChunked() throws Exception {
        config("{\"secret\":\"s3cret\"}");
        Files.createDirectories(game.resolve("mods"));
        for (int i = 0; i < 120; i++) {
            Files.write(game.resolve("mods/filler-mod-with-a-long-name-" + i + ".jar"), new byte[]{(byte) i});
        }
        Host host = new Host(game);
        host.send("join localhost:25565", "challenge " + challenge("n1", null));
        host.finish();
        assertTrue(host.count(REPORT) > 1, "超过 16000 字符分片发送");
        assertEquals(120, report(host, "n1", "s3cret").getAsJsonArray("modsDirectory").size());
    }

    @Test
    void oversizedReportIsDegradedNotDropped() throws Exception {
        Files.createDirectories(game.resolve("mods/extra"));
        for (int i = 0; i < 3700; i++) {
            Files.write(game.resolve("mods/extra/" + "a".repeat(200) + i + ".jar"), new byte[]{(byte) i});
        }
        Host host = new Host(game);
        host.send("join localhost:25565", "challenge " + challenge("n1", null));
        host.finish();
        JsonObject report = report(host, "n1", DEFAULT_SECRET);
        assertTrue(report.get("degraded").getAsBoolean());
        assertEquals("compact", report.getAsJsonObject("sections").get("level").getAsString());
    }

    @Test
    void disabledConfigSendsNothing() throws Exception {
        config("{\"enabled\":false}");
        Host host = new Host(game);
        host.send("join localhost:25565", "challenge " + challenge("n1", null), "command valteren report");
        host.finish();
        assertEquals(0, host.count(ANNOUNCE));
        assertEquals(0, host.count(REPORT));
    }

    @Test
    void integrityReportsDebuggerAndChangedJar(@TempDir Path copy) throws Exception {
        Path jar = Files.copy(Host.jar(), copy.resolve("mod.jar"));
        Host host = new Host(game, jar, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:0");
        host.send("join localhost:25565");
        Files.write(jar, new byte[]{0}, StandardOpenOption.APPEND);
        host.send("challenge " + challenge("n1", null));
        host.finish();
        JsonObject integrity = report(host, "n1", DEFAULT_SECRET).getAsJsonObject("integrity");
        assertTrue(integrity.getAsJsonObject("jvm").get("debugger").getAsBoolean());
        assertTrue(integrity.getAsJsonObject("self").get("changed").getAsBoolean());
    }

    // ---- 工具 ----

    private Path configFile() {
        return game.resolve("config").resolve("valteren.json");
    }

    private void config(String json) throws IOException {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), json);
    }

    private static String longNotice() {
        StringBuilder sb = new StringBuilder("§c第1行");
        for (int i = 2; i <= 30; i++) {
            sb.append("\n第").append(i).append("行");
        }
        return sb.toString();
    }

    private static String challenge(String nonce, String notice) {
        JsonObject c = new JsonObject();
        c.addProperty("v", 1);
        c.addProperty("nonce", nonce);
        if (notice != null) {
            c.addProperty("notice", notice);
            c.addProperty("noticeHash", "h1");
            c.addProperty("requireAccept", true);
        }
        return c.toString();
    }

    private static JsonObject json(String line) {
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    /** 按 seq 拼回分片，独立验签，返回解码后的上报。 */
    private static JsonObject report(Host host, String nonce, String secret) throws Exception {
        List<JsonObject> chunks = host.lines.stream().filter(l -> l.startsWith(REPORT)).map(SessionIT::json)
                .sorted((a, b) -> a.get("seq").getAsInt() - b.get("seq").getAsInt()).collect(Collectors.toList());
        assertFalse(chunks.isEmpty(), "没有上报分片");
        assertEquals(chunks.size(), chunks.get(0).get("total").getAsInt());
        String base64 = chunks.stream().map(c -> c.get("c").getAsString()).collect(Collectors.joining());
        JsonObject envelope = JsonParser.parseString(decode(base64)).getAsJsonObject();
        assertEquals(nonce, envelope.get("nonce").getAsString());
        String payload = envelope.get("payload").getAsString();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sig = HexFormat.of().formatHex(mac.doFinal((nonce + ":" + payload).getBytes(StandardCharsets.UTF_8)));
        assertEquals(sig, envelope.get("sig").getAsString());
        return JsonParser.parseString(decode(payload)).getAsJsonObject();
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    /** README 的启动命令：java -cp 'target/*:target/host/*' net.minecraft.client.main.Main，游戏目录为工作目录。 */
    private static final class Host {
        final List<String> lines = new ArrayList<>();
        private final Process process;
        private final PrintStream in;
        private final Thread reader;
        private int syncs;

        Host(Path game, String... jvmArgs) throws IOException {
            this(game, jar(), jvmArgs);
        }

        Host(Path game, Path jar, String... jvmArgs) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            cmd.addAll(List.of(jvmArgs));
            cmd.addAll(List.of("-cp", jar + File.pathSeparator + target().resolve("host") + File.separator + "*",
                    "net.minecraft.client.main.Main"));
            process = new ProcessBuilder(cmd).directory(game.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            reader = new Thread(() -> out.lines().forEach(l -> {
                synchronized (lines) {
                    lines.add(l);
                    lines.notifyAll();
                }
            }));
            reader.start();
        }

        static Path target() {
            return Path.of(System.getProperty("basedir", "."), "target");
        }

        static Path jar() throws IOException {
            try (var files = Files.list(target())) {
                return files.filter(f -> f.toString().endsWith(".jar")).findFirst().orElseThrow();
            }
        }

        /** 逐行送事件，并等宿主处理完（以一条未知事件 sync-N 的报错为界）。 */
        void send(String... events) throws InterruptedException {
            String sync = "[错误] 未知事件：sync-" + ++syncs;
            for (String e : events) {
                in.println(e);
            }
            in.println(sync.substring(sync.indexOf("sync-")));
            synchronized (lines) {
                long end = System.currentTimeMillis() + 30_000;
                while (!lines.contains(sync) && System.currentTimeMillis() < end) {
                    lines.wait(200);
                }
            }
        }

        /** 最近一次 screen 画出的内容。 */
        String screen() {
            synchronized (lines) {
                int from = 0;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).startsWith("[界面]")) {
                        from = i;
                    }
                }
                return String.join("\n", lines.subList(from, lines.size()));
            }
        }

        List<String> finish() throws InterruptedException {
            in.close();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "宿主在输入结束后退出");
            reader.join();
            return lines;
        }

        int count(String prefix) {
            synchronized (lines) {
                return (int) lines.stream().filter(l -> l.startsWith(prefix)).count();
            }
        }

        boolean has(String text) {
            synchronized (lines) {
                return lines.stream().anyMatch(l -> l.contains(text));
            }
        }

        String last(String prefix) {
            synchronized (lines) {
                return lines.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElseThrow();
            }
        }
    }
}
