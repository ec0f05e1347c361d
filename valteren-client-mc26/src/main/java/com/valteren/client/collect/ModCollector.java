/*
 * Builds JSON reports of the loaded mods and of the jars under the game's mods folder, and lists
 * the enabled resource packs and the shader pack files. File hashes go through `lookup`, which
 * caches a SHA-256 per absolute path and reuses it only while the file's size and modification
 * time still match. Once started, a low-priority daemon thread walks every loaded mod path and
 * every mods-folder jar each minute to keep that cache warm. Report calls can then mostly read
 * cached hashes, but they hash on the caller's thread on a miss. Any failure is logged or
 * swallowed, and the caller gets whatever was gathered before it.
 */
package com.valteren.client.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.crypto.Sha256;
import com.valteren.client.platform.LoadedMod;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 采集已加载模组/mods 目录信息。
 */
public final class ModCollector
{
    /** mods 目录只向下扫描一层子目录。 */
    private static final int MODS_DIR_LEVELS = 1;

    /** 后台复核周期（秒）。 */
    private static final int HASH_RECHECK_SECONDS = 60;

    /**
     * Shared by the scan thread and report callers; entries are overwritten on change but never
     * removed.
     */
    private static final Map<String, StampedHash> HASH_CACHE = new ConcurrentHashMap<>();
    private static volatile boolean scanStarted;

    private record StampedHash(long size, long modified, String hash) {}

    private ModCollector() {}

    /** 启动后台哈希扫描线程（仅一次）。 */
    public static void startAsyncScan()
    {
        // Returns without a thread when hashing is disabled in config, so hashes are then computed
        // only when a report asks for them.
        if (scanStarted || !ClientConfig.get().collect.modHashes) return;
        scanStarted = true;
        Thread t = new Thread(ModCollector::scanLoop, "valteren-hash");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void scanLoop()
    {
        try
        {
            while (true)
            {
                scanAll();
                // Math.max(10, 60) keeps 60, so the loop sleeps 60,000 ms between passes.
                Thread.sleep(Math.max(10, HASH_RECHECK_SECONDS) * 1000L);
            }
        }
        catch (InterruptedException interrupted)
        {
            // `scanAll` restores the interrupt flag itself, so an interrupt during a pass makes
            // this sleep throw at once and the loop ends here.
            Thread.currentThread().interrupt();
        }
        catch (Throwable t)
        {
            // Any other error ends the loop, and no further background passes run.
            Log.error("模组哈希扫描失败", t);
        }
    }

    private static void scanAll()
    {
        try
        {
            int counter = 0;
            for (LoadedMod mod : Platform.loader().loadedMods())
            {
                for (Path p : mod.paths())
                {
                    lookup(p);
                    counter++;
                }
                // The check runs once per mod, so the 20 ms pause happens only when the running
                // path count is a multiple of 20 at a mod boundary. A first mod with no paths
                // leaves the count at 0 and also pauses.
                if (counter % 20 == 0) Thread.sleep(20L);
            }
            for (File jar : modsDirJars())
            {
                lookup(jar.toPath());
                // Pre-increment carries the count on from the loaded mods, so every 20th file
                // pauses 20 ms.
                if (++counter % 20 == 0) Thread.sleep(20L);
            }
            Log.debug("模组哈希复核完成，缓存 {} 个文件", HASH_CACHE.size());
        }
        catch (InterruptedException interrupted)
        {
            Thread.currentThread().interrupt();
        }
        catch (Throwable t)
        {
            Log.error("模组哈希扫描失败", t);
        }
    }

    /** 收集已加载模组清单及其 jar 哈希。 */
    public static JsonArray collectMods()
    {
        JsonArray array = new JsonArray();
        try
        {
            List<LoadedMod> mods = new ArrayList<>(Platform.loader().loadedMods());
            // Sorting a copy by id gives a stable report order without touching the loader's own
            // collection.
            mods.sort(Comparator.comparing(LoadedMod::id));
            for (LoadedMod mod : mods)
            {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", mod.id());
                obj.addProperty("name", mod.name());
                obj.addProperty("version", mod.version());
                obj.addProperty("type", mod.type());
                obj.addProperty("environment", mod.environment());
                obj.addProperty("nested", mod.nested());
                if (mod.origin() != null && !mod.origin().isEmpty()) obj.addProperty("origin", mod.origin());
                if (!mod.authors().isEmpty()) obj.addProperty("authors", String.join(", ", mod.authors()));
                // Only the first jar path is reported. Non-jar paths are skipped, and a mod with
                // no jar gets neither "file" nor "sha256".
                for (Path p : mod.paths())
                {
                    if (!isJar(p)) continue;
                    Path fileName = p.getFileName();
                    // `getFileName` is null for a root path, so an empty name is written instead.
                    obj.addProperty("file", fileName == null ? "" : fileName.toString());
                    String h = lookup(p);
                    if (h != null) obj.addProperty("sha256", h);
                    break;
                }
                array.add(obj);
            }
        }
        catch (Throwable t)
        {
            Log.error("采集模组列表失败", t);
        }
        return array;
    }

    /** 枚举 mods 目录（含一层子目录）中的 jar。 */
    public static List<File> modsDirJars()
    {
        List<File> out = new ArrayList<>();
        try
        {
            File modsDir = new File(Platform.loader().gameDir(), "mods");
            // A depth of 1 takes jars in mods/ and in its direct subfolders, but nothing deeper.
            collectJars(modsDir, MODS_DIR_LEVELS, out);
            out.sort(Comparator.comparing(File::getName));
        }
        catch (Throwable t)
        {
            Log.error("扫描 mods 目录失败", t);
        }
        return out;
    }

    private static void collectJars(File dir, int levelsBelow, List<File> out)
    {
        if (dir == null) return;
        // `listFiles` returns null for a missing folder, a non-folder or an I/O error, so that
        // folder is skipped.
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File f : entries)
        {
            if (f.isDirectory())
            {
                if (levelsBelow > 0) collectJars(f, levelsBelow - 1, out);
            }
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".jar"))
            {
                out.add(f);
            }
        }
    }

    /** 上报 mods 目录内容：文件名、大小、mtime、子目录相对路径、加载状态与哈希。 */
    public static JsonArray modsDirJarsJson()
    {
        JsonArray array = new JsonArray();
        // Loaded status is matched by bare file name, so a jar with the same name in a subfolder
        // also counts as loaded. A failure while filling the set leaves it partial.
        Set<String> loadedFileNames = new LinkedHashSet<>();
        try
        {
            for (LoadedMod mod : Platform.loader().loadedMods())
                for (Path p : mod.paths())
                    if (isJar(p) && p.getFileName() != null) loadedFileNames.add(p.getFileName().toString());
        }
        catch (Throwable ignored) {}
        for (File f : modsDirJars())
        {
            JsonObject obj = new JsonObject();
            obj.addProperty("file", f.getName());
            String dir = subDirOf(f);
            if (!dir.isEmpty()) obj.addProperty("dir", dir);
            obj.addProperty("size", f.length());
            obj.addProperty("modified", f.lastModified());
            obj.addProperty("loaded", loadedFileNames.contains(f.getName()));
            // A cache miss hashes the file on the calling thread.
            String h = lookup(f.toPath());
            if (h != null) obj.addProperty("sha256", h);
            array.add(obj);
        }
        return array;
    }

    private static String subDirOf(File jar)
    {
        try
        {
            Path modsDir = new File(Platform.loader().gameDir(), "mods").toPath();
            // For example, mods/extra/a.jar relativizes to extra/a.jar, its parent is "extra", and
            // the result is "extra/". A jar directly in mods/ has no parent and gets "".
            Path rel = modsDir.relativize(jar.toPath());
            Path parent = rel.getParent();
            if (parent == null) return "";
            // Windows separators become "/" so the reported path looks the same on every OS.
            String s = parent.toString().replace('\\', '/');
            return s.isEmpty() ? "" : s + "/";
        }
        catch (Throwable ignored) { return ""; }
    }

    /** 已启用的资源包 id。 */
    public static List<String> enabledResourcePacks()
    {
        List<String> out = new ArrayList<>();
        try
        {
            for (String id : Platform.client().enabledResourcePacks())
            {
                if (id != null && !id.isEmpty()) out.add(id);
            }
        }
        catch (Throwable t)
        {
            Log.debug("读取资源包列表失败: {}", t.toString());
        }
        return out;
    }

    /** shaderpacks 目录文件名。 */
    public static List<String> shaderPacks()
    {
        List<String> out = new ArrayList<>();
        try
        {
            File dir = new File(Platform.client().gameDir(), "shaderpacks");
            File[] entries = dir.listFiles();
            if (entries != null)
            {
                for (File f : entries)
                {
                    String name = f.getName();
                    // Keeps .zip files in any letter case, plus folders not starting with "." with
                    // "/" appended. Everything else is ignored.
                    if (f.isFile() && name.toLowerCase(Locale.ROOT).endsWith(".zip"))
                    {
                        out.add(name);
                    }
                    else if (f.isDirectory() && !name.startsWith("."))
                    {
                        out.add(name + "/");
                    }
                }
            }
            // Sorted after the "/" is added, in plain string order.
            Collections.sort(out);
        }
        catch (Throwable t)
        {
            Log.debug("读取光影包列表失败: {}", t.toString());
        }
        return out;
    }

    private static boolean isJar(Path path)
    {
        return path != null && path.getFileName() != null
            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /** 取文件哈希；大小与修改时间未变时复用缓存，否则重新计算。 */
    private static String lookup(Path path)
    {
        if (path == null) return null;
        try
        {
            // Folders and missing files return null and leave no cache entry.
            if (!Files.isRegularFile(path)) return null;
            long size = Files.size(path);
            long modified = Files.getLastModifiedTime(path).toMillis();
            String key = path.toAbsolutePath().toString();
            StampedHash cached = HASH_CACHE.get(key);
            // A cached null hash never counts as a hit, so that file is re-hashed on every call.
            if (cached != null && cached.hash() != null && cached.size() == size && cached.modified() == modified)
                return cached.hash();

            // Passes the 64 MiB cap (67,108,864 bytes) to the hashing helper.
            String digest = Sha256.file(path, MAX_HASH_BYTES);
            // If two threads miss at once, both hash the file and the last put wins with the same
            // stamps.
            HASH_CACHE.put(key, new StampedHash(size, modified, digest));
            return digest;
        }
        catch (Throwable t)
        {
            // Nothing is cached on failure, so the next call tries again.
            return null;
        }
    }

    /**
     * Being a compile-time constant, it already holds its value in `lookup` even though it is
     * declared below it.
     */
    private static final long MAX_HASH_BYTES = 64L * 1024 * 1024;
}
