// 替身（stand-in）：Fabric Loader 的 FabricLoader，只含本模组调用的成员（外加宿主启动入口用的 getEntrypoints）。
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.metadata.ModEnvironment;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;

/**
 * 加载器：列出类路径上的每个 fabric.mod.json、游戏目录 mods/ 里每个 jar 的 fabric.mod.json，
 * 外加加载器自身（fabricloader）与游戏（minecraft）。只有类路径上的模组会被启动（mods/ 里的 jar 只列出）。
 */
public final class FabricLoader {
    private static final String MOD_JSON = "fabric.mod.json";
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    /** 类路径上的模组的 fabric.mod.json，按发现顺序；入口从这里找。 */
    private final List<JsonObject> classPathMods = new ArrayList<>();

    private record Found(JsonObject json, Path path) {
    }

    private FabricLoader() {
        gameDir = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        List<Found> onClassPath = scanClassPath();
        List<Found> inModsDir = scanModsDir();
        onClassPath.forEach(found -> classPathMods.add(found.json()));

        // 游戏与加载器的版本取自被启动的模组（第一个有 client 入口的）在 depends 里要求的版本。
        JsonObject started = classPathMods.stream().filter(json -> !entrypoints(json, "client").isEmpty())
                .findFirst().orElse(null);
        List<Path> self = selfPath();
        addBuiltin("fabricloader", "Fabric Loader", dependedVersion(started, "fabricloader"),
                ModEnvironment.UNIVERSAL, self);
        addBuiltin("minecraft", "Minecraft", dependedVersion(started, "minecraft"), ModEnvironment.CLIENT, self);
        for (Found found : onClassPath) {
            add(found);
        }
        for (Found found : inModsDir) {
            add(found);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    public Path getGameDir() {
        return gameDir;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /** 创建类路径上各模组 entrypoints.KEY 里列出的类（无参构造），按发现顺序。 */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject json : classPathMods) {
            for (String className : entrypoints(json, key)) {
                if (className.contains("::")) {
                    throw new IllegalStateException("替身只支持以类名声明的入口：" + className);
                }
                try {
                    Object entry = Class.forName(className).getDeclaredConstructor().newInstance();
                    out.add(type.cast(entry));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("无法创建入口 " + className + "：" + e, e);
                }
            }
        }
        return out;
    }

    private static List<String> entrypoints(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        JsonObject all = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : null;
        if (all == null || !all.has(key)) {
            return out;
        }
        for (JsonElement entry : all.getAsJsonArray(key)) {
            out.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
        }
        return out;
    }

    private List<Found> scanClassPath() {
        List<Found> out = new ArrayList<>();
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources(MOD_JSON);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try {
                    URLConnection connection = url.openConnection();
                    Path path = connection instanceof JarURLConnection jar
                            ? Path.of(jar.getJarFileURL().toURI())
                            : Path.of(url.toURI()).getParent();
                    try (InputStream in = connection.getInputStream()) {
                        out.add(new Found(parse(in), path));
                    }
                } catch (IOException | URISyntaxException | RuntimeException e) {
                    System.out.println("[错误] 读取 " + url + " 失败：" + e);
                }
            }
        } catch (IOException e) {
            System.out.println("[错误] 扫描类路径上的 " + MOD_JSON + " 失败：" + e);
        }
        return out;
    }

    private List<Found> scanModsDir() {
        List<Found> out = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return out;
        }
        List<Path> jars;
        try (Stream<Path> entries = Files.list(modsDir)) {
            jars = entries.filter(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).sorted().toList();
        } catch (IOException e) {
            System.out.println("[错误] 扫描 " + modsDir + " 失败：" + e);
            return out;
        }
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                ZipEntry entry = zip.getEntry(MOD_JSON);
                if (entry == null) {
                    continue; // 不是 Fabric 模组
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    out.add(new Found(parse(in), jar));
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("[错误] 读取 " + jar + " 失败：" + e);
            }
        }
        return out;
    }

    private static JsonObject parse(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private void add(Found found) {
        JsonObject json = found.json();
        String id = text(json, "id", null);
        if (id == null) {
            System.out.println("[错误] " + found.path() + " 的 " + MOD_JSON + " 没有 id，已跳过");
            return;
        }
        if (mods.containsKey(id)) {
            System.out.println("[错误] 模组 " + id + " 重复（" + found.path() + "），已跳过");
            return;
        }
        List<Person> authors = new ArrayList<>();
        if (json.has("authors")) {
            for (JsonElement author : json.getAsJsonArray("authors")) {
                authors.add(new Person(author.isJsonObject()
                        ? author.getAsJsonObject().get("name").getAsString() : author.getAsString()));
            }
        }
        ModEnvironment environment = switch (text(json, "environment", "*")) {
            case "client" -> ModEnvironment.CLIENT;
            case "server" -> ModEnvironment.SERVER;
            default -> ModEnvironment.UNIVERSAL;
        };
        JsonObject custom = json.has("custom") ? json.getAsJsonObject("custom") : null;
        ModMetadata meta = new ModMetadata(id, text(json, "name", id), text(json, "version", ""), "fabric",
                environment, authors, custom);
        mods.put(id, new ModContainer(meta, new ModOrigin(ModOrigin.Kind.PATH, List.of(found.path()))));
    }

    private void addBuiltin(String id, String name, String version, ModEnvironment environment, List<Path> paths) {
        ModMetadata meta = new ModMetadata(id, name, version, "builtin", environment, List.of(), null);
        ModOrigin origin = paths.isEmpty() ? new ModOrigin(ModOrigin.Kind.UNKNOWN, List.of())
                : new ModOrigin(ModOrigin.Kind.PATH, paths);
        mods.put(id, new ModContainer(meta, origin));
    }

    /** 加载器与游戏都是替身代码：来源是替身所在的 jar（或目录）。 */
    private static List<Path> selfPath() {
        try {
            CodeSource source = FabricLoader.class.getProtectionDomain().getCodeSource();
            return source == null ? List.of() : List.of(Path.of(source.getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException e) {
            return List.of();
        }
    }

    /** depends 里对某个 id 要求的版本，去掉范围运算符；多个范围取第一个；没有时为 "unknown"。 */
    private static String dependedVersion(JsonObject json, String id) {
        if (json == null || !json.has("depends")) {
            return "unknown";
        }
        JsonElement range = json.getAsJsonObject("depends").get(id);
        if (range != null && range.isJsonArray()) {
            JsonArray ranges = range.getAsJsonArray();
            range = ranges.isEmpty() ? null : ranges.get(0);
        }
        if (range == null) {
            return "unknown";
        }
        String first = range.getAsString().trim().split("\\s+")[0];
        String version = first.replaceFirst("^[<>=~^]+", "");
        return version.isEmpty() || version.equals("*") ? "unknown" : version;
    }

    private static String text(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }
}
