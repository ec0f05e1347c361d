package com.valteren.client.platform;

import java.nio.file.Path;
import java.util.List;

/** 加载器报告的一个已加载模组。 */
public record LoadedMod(String id, String name, String version, String type, String environment, boolean nested,
        String origin, List<String> authors, List<Path> paths) {
}
