package com.valteren.client.platform;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;

/** {@link LoaderApi} 的 Fabric Loader 实现。 */
public final class FabricLoaderApi implements LoaderApi {

    /** 构建期写进 fabric.mod.json custom 段的密钥键名。 */
    private static final String SECRET_KEY = "valteren:secret";

    @Override
    public String loaderName() {
        return "fabric";
    }

    @Override
    public String loaderVersion() {
        return modVersion("fabricloader");
    }

    @Override
    public String modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    @Override
    public String builtInSecret() {
        CustomValue value = FabricLoader.getInstance().getModContainer("valteren")
                .map(mod -> mod.getMetadata().getCustomValue(SECRET_KEY))
                .orElse(null);
        return value == null ? null : value.getAsString();
    }

    @Override
    public List<LoadedMod> loadedMods() {
        List<LoadedMod> out = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = mod.getMetadata();
            ModOrigin origin = mod.getOrigin();
            List<String> authors = new ArrayList<>();
            for (Person person : meta.getAuthors()) {
                authors.add(person.getName());
            }
            // 只有 PATH 来源才有文件路径
            List<Path> paths = origin.getKind() == ModOrigin.Kind.PATH ? origin.getPaths() : List.of();
            out.add(new LoadedMod(meta.getId(), meta.getName(), meta.getVersion().getFriendlyString(),
                    meta.getType(), meta.getEnvironment().name().toLowerCase(Locale.ROOT),
                    mod.getContainingMod().isPresent(), origin.toString(), authors, paths));
        }
        return out;
    }

    @Override
    public File gameDir() {
        return FabricLoader.getInstance().getGameDir().toFile();
    }

    @Override
    public boolean development() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
