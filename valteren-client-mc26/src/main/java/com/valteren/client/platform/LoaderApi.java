package com.valteren.client.platform;

import java.io.File;
import java.util.List;

/** 模组加载器适配：加载器信息、已加载模组、游戏目录与内置密钥。 */
public interface LoaderApi {

    /** 加载器名，如 {@code fabric}。 */
    String loaderName();

    String loaderVersion();

    /** 指定模组的版本；没有该模组时为 null。 */
    String modVersion(String modId);

    /** 构建期写进本模组 fabric.mod.json 的密钥；没有时为 null。 */
    String builtInSecret();

    List<LoadedMod> loadedMods();

    File gameDir();

    boolean development();
}
