// 替身（stand-in）：Minecraft 的 class_3283（ResourcePackManager），只含本模组调用的成员。
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** 资源包管理器：启用的包 = vanilla，加上启动时游戏目录 options.txt 里 resourcePacks:[...] 列出的包。 */
public class class_3283 {
    private final List<String> enabled;

    public class_3283(File gameDir) {
        List<String> ids = new ArrayList<>();
        ids.add("vanilla");
        for (String id : fromOptions(gameDir.toPath().resolve("options.txt"))) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        this.enabled = Collections.unmodifiableList(ids);
    }

    /** 启用的资源包 id（本模组经反射按这个名字调用）。 */
    public Collection<String> method_29210() {
        return enabled;
    }

    private static List<String> fromOptions(Path options) {
        List<String> out = new ArrayList<>();
        if (!Files.isRegularFile(options)) {
            return out;
        }
        try {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (line.startsWith("resourcePacks:")) {
                    for (JsonElement id : JsonParser.parseString(line.substring("resourcePacks:".length()))
                            .getAsJsonArray()) {
                        out.add(id.getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // 与游戏一样：读不懂的 options.txt 按默认处理（只有 vanilla）
            out.clear();
        }
        return out;
    }
}
