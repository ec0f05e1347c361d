// 替身（stand-in）：Fabric Loader 的 ModContainer，只含本模组调用的成员。
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** 一个已加载的模组：元数据与来源。 */
public final class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;

    public ModContainer(ModMetadata metadata, ModOrigin origin) {
        this.metadata = metadata;
        this.origin = origin;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** 替身不拆 jar-in-jar，没有嵌套模组，所以总是空。 */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }

    public ModOrigin getOrigin() {
        return origin;
    }
}
