// 替身（stand-in）：Fabric Loader 的 ModOrigin，只含本模组调用的成员。
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** 模组从哪里来：PATH 带文件路径；替身不拆 jar-in-jar，不会有 NESTED。 */
public final class ModOrigin {
    public enum Kind {
        PATH, NESTED, UNKNOWN
    }

    private final Kind kind;
    private final List<Path> paths;

    public ModOrigin(Kind kind, List<Path> paths) {
        this.kind = kind;
        this.paths = List.copyOf(paths);
    }

    public Kind getKind() {
        return kind;
    }

    public List<Path> getPaths() {
        if (kind != Kind.PATH) {
            throw new UnsupportedOperationException("来源 " + kind + " 没有路径");
        }
        return paths;
    }

    @Override
    public String toString() {
        if (kind != Kind.PATH) {
            return kind.name().toLowerCase(Locale.ROOT);
        }
        return paths.stream().map(Path::toString).collect(Collectors.joining(", "));
    }
}
