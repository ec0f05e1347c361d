// 替身（stand-in）：Fabric Loader 的 ModMetadata，只含本模组调用的成员。
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.Version;

/** 一个模组的元数据（来自 fabric.mod.json，或加载器内建）。 */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;
    private final String type;
    private final ModEnvironment environment;
    private final List<Person> authors;
    private final JsonObject custom;

    public ModMetadata(String id, String name, String version, String type, ModEnvironment environment,
            List<Person> authors, JsonObject custom) {
        this.id = id;
        this.name = name;
        this.version = new Version(version);
        this.type = type;
        this.environment = environment;
        this.authors = List.copyOf(authors);
        this.custom = custom == null ? new JsonObject() : custom;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    /** "fabric"（jar 或目录里的模组）或 "builtin"（加载器与游戏本身）。 */
    public String getType() {
        return type;
    }

    public ModEnvironment getEnvironment() {
        return environment;
    }

    public Collection<Person> getAuthors() {
        return authors;
    }

    /** custom 段里的值；没有这个键时为 null。 */
    public CustomValue getCustomValue(String key) {
        JsonElement value = custom.get(key);
        return value == null ? null : new CustomValue(value);
    }
}
