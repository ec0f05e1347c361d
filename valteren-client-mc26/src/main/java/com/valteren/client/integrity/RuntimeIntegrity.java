package com.valteren.client.integrity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteren.client.crypto.Sha256;
import com.valteren.client.util.Log;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * 运行时完整性快照。
 * <p>
 * 启动时记下本模组 jar 的路径与 SHA-256，以及 JVM 启动参数中的 Java 代理、本地代理、
 * 调试器（jdwp）与 bootclasspath 参数；上报时重新计算 jar 哈希，标出自启动以来是否被改动。
 */
public final class RuntimeIntegrity {

    /** 自身 jar 的哈希上限。 */
    private static final long MAX_JAR_BYTES = 64L * 1024 * 1024;

    private static Snapshot snapshot;

    private RuntimeIntegrity() {
    }

    /** 启动快照：代码来源与 JVM 参数。 */
    private record Snapshot(long takenAt, String path, boolean jar, String sha256, List<String> agentArgs,
            boolean javaAgent, boolean nativeAgent, boolean debugger, boolean bootClasspath) {
    }

    /** 取启动快照（只取一次）并记日志。 */
    public static void start() {
        Snapshot s = snapshot();
        if (s.path() == null) {
            Log.warn("完整性校验：无法确定模组自身的代码来源");
        } else if (!s.jar()) {
            Log.info("完整性校验：代码来源 {} 不是 jar，不计算哈希", s.path());
        } else if (s.sha256() == null) {
            Log.warn("完整性校验：无法计算 {} 的哈希", fileName(s.path()));
        } else {
            Log.info("完整性校验：{}，SHA-256 {}", fileName(s.path()), s.sha256().substring(0, 8));
        }
        if (s.debugger()) {
            Log.warn("完整性校验：JVM 挂着调试器（jdwp）：{}", s.agentArgs());
        } else if (s.javaAgent() || s.nativeAgent() || s.bootClasspath()) {
            Log.warn("完整性校验：JVM 启动参数中有代理或 bootclasspath：{}", s.agentArgs());
        }
    }

    /** 完整性快照的 JSON；jar 在此刻重新计算哈希。未调用过 start() 时此刻取快照。 */
    public static JsonObject report() {
        Snapshot s = snapshot();
        JsonObject out = new JsonObject();
        out.addProperty("takenAt", s.takenAt());

        JsonObject self = new JsonObject();
        self.addProperty("path", s.path());
        self.addProperty("jar", s.jar());
        if (s.jar()) {
            String now = Sha256.file(Paths.get(s.path()), MAX_JAR_BYTES);
            boolean changed = !Objects.equals(s.sha256(), now);
            self.addProperty("sha256", s.sha256());
            self.addProperty("sha256Now", now);
            self.addProperty("changed", changed);
            if (changed) {
                Log.warn("完整性校验：{} 自启动以来已变化（{} → {}）", fileName(s.path()), s.sha256(), now);
            }
        }
        out.add("self", self);

        JsonObject jvm = new JsonObject();
        jvm.addProperty("javaAgent", s.javaAgent());
        jvm.addProperty("nativeAgent", s.nativeAgent());
        jvm.addProperty("debugger", s.debugger());
        jvm.addProperty("bootClasspath", s.bootClasspath());
        JsonArray args = new JsonArray();
        s.agentArgs().forEach(args::add);
        jvm.add("arguments", args);
        out.add("jvm", jvm);
        return out;
    }

    private static synchronized Snapshot snapshot() {
        if (snapshot == null) {
            snapshot = take();
        }
        return snapshot;
    }

    private static Snapshot take() {
        Path source = codeSource();
        boolean jar = source != null && Files.isRegularFile(source);
        String sha256 = jar ? Sha256.file(source, MAX_JAR_BYTES) : null;

        List<String> matched = new ArrayList<>();
        boolean javaAgent = false;
        boolean nativeAgent = false;
        boolean debugger = false;
        boolean bootClasspath = false;
        List<String> input;
        try {
            input = ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Throwable t) {
            Log.debug("读取 JVM 启动参数失败：{}", t.toString());
            input = List.of();
        }
        for (String arg : input) {
            String lower = arg.toLowerCase(Locale.ROOT);
            boolean hit = false;
            if (lower.startsWith("-javaagent:")) {
                javaAgent = hit = true;
            } else if (lower.startsWith("-agentlib:") || lower.startsWith("-agentpath:")) {
                nativeAgent = hit = true;
                if (lower.contains("jdwp")) {
                    debugger = true;
                }
            } else if (lower.startsWith("-xrunjdwp")) {
                debugger = hit = true;
            } else if (lower.startsWith("-xbootclasspath")) {
                bootClasspath = hit = true;
            }
            if (hit) {
                matched.add(arg);
            }
        }
        return new Snapshot(System.currentTimeMillis(), source == null ? null : source.toString(), jar, sha256,
                List.copyOf(matched), javaAgent, nativeAgent, debugger, bootClasspath);
    }

    /** 本类的代码来源（jar 文件或类目录）；取不到时为 null。 */
    private static Path codeSource() {
        try {
            CodeSource cs = RuntimeIntegrity.class.getProtectionDomain().getCodeSource();
            URL location = cs == null ? null : cs.getLocation();
            if (location == null) {
                return null;
            }
            URI uri = location.toURI();
            if ("jar".equals(uri.getScheme())) {
                // jar:file:/.../x.jar!/ → file:/.../x.jar
                String spec = uri.getRawSchemeSpecificPart();
                int bang = spec.indexOf("!/");
                uri = new URI(bang >= 0 ? spec.substring(0, bang) : spec);
            }
            return Paths.get(uri).toAbsolutePath();
        } catch (Throwable t) {
            Log.debug("读取代码来源失败：{}", t.toString());
            return null;
        }
    }

    private static String fileName(String path) {
        Path name = Paths.get(path).getFileName();
        return name == null ? path : name.toString();
    }
}
