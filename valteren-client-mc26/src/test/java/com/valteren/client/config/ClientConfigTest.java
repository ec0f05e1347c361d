package com.valteren.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valteren.client.platform.LoadedMod;
import com.valteren.client.platform.LoaderApi;
import com.valteren.client.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {

    @TempDir
    Path game;

    /** 构建期注入到 fabric.mod.json 的密钥。 */
    private String builtIn;

    private void start(String json) throws IOException {
        Platform.install(new LoaderApi() {
            @Override public String loaderName() { return "fabric"; }
            @Override public String loaderVersion() { return "0"; }
            @Override public String modVersion(String modId) { return null; }
            @Override public String builtInSecret() { return builtIn; }
            @Override public List<LoadedMod> loadedMods() { return List.of(); }
            @Override public File gameDir() { return game.toFile(); }
            @Override public boolean development() { return false; }
        }, null, null);
        if (json != null) {
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("config/valteren.json"), json);
        }
        ClientConfig.load();
    }

    @Test
    void buildSecretWinsOverConfigSecretWhichWinsOverDefault() throws IOException {
        start(null);
        assertEquals("REPLACE_WITH_DEFAULT_SECRET", ClientConfig.get().effectiveSecret());
        assertTrue(ClientConfig.get().isDefaultSecret());

        builtIn = "REPLACE_WITH_DEFAULT_SECRET"; // 未注入时 fabric.mod.json 里就是默认值
        start("{\"secret\":\"cfg\"}");
        ClientConfig cfg = ClientConfig.get();
        assertEquals("cfg", cfg.effectiveSecret());
        assertFalse(cfg.isSecretFromBuild() || cfg.isDefaultSecret() || cfg.isConfigSecretIgnored());

        builtIn = "build";
        assertEquals("build", cfg.effectiveSecret());
        assertTrue(cfg.isSecretFromBuild() && cfg.isConfigSecretIgnored());
        cfg.secret = "build";
        assertFalse(cfg.isConfigSecretIgnored());
    }

    @Test
    void loadKeepsDefaultsForMissingKeysAndUnreadableFiles() throws IOException {
        start("{\"enabled\":false,\"collect\":{\"mods\":false}}");
        ClientConfig cfg = ClientConfig.get();
        assertFalse(cfg.enabled || cfg.collect.mods);
        assertTrue(cfg.collect.gpu);
        assertEquals(5, cfg.announceRetries);

        cfg.acceptedNoticeHash = "h1";
        ClientConfig.save();
        ClientConfig.load();
        assertEquals("h1", ClientConfig.get().acceptedNoticeHash);
        assertFalse(ClientConfig.get().enabled);

        start("{not json");
        assertTrue(ClientConfig.get().enabled);
    }
}
