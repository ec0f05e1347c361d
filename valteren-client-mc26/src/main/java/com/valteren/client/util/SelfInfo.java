package com.valteren.client.util;

import com.valteren.client.crypto.Sha256;
import com.valteren.client.platform.Platform;

/** Runtime constants and information about this mod. */
public final class SelfInfo {

    public static final String ROLE_MOD = "mod";

    /** Human-friendly label for the mod itself. */
    public static final String LABEL = "ValteRen Client (Mod)";

    private SelfInfo() {}

    /** Our self-reported handler id, derived from the loader name. */
    public static String handler() {
        try {
            return Platform.loader().loaderName() + "-client";
        } catch (Throwable t) {
            return "unknown-client";
        }
    }

    /** 从平台加载器读取内置密钥。
     *  @return 内置密钥字符串，读取失败时返回 null。 */
    public static String builtInSecret() {
        try {
            return Platform.loader().builtInSecret();
        } catch (Throwable t) {
            Log.debug("读取内置密钥失败：{}", t.toString());
            return null;
        }
    }

    /** Short fingerprint (first 8 characters of the SHA-256 hash) of a value. */
    public static String fingerprint(String value) {
        if (value == null || value.isEmpty()) return "（空）";
        String sha = Sha256.text(value);
        return sha == null ? "（无法计算）" : sha.substring(0, 8);
    }

    /** 计算密钥的指纹。 */
    public static String secretFingerprint(String secret) {
        return fingerprint(secret);
    }

    /** Mod version, or "unknown" when absent. */
    public static String version() {
        try {
            String v = Platform.loader().modVersion("valteren");
            return (v == null || v.isBlank()) ? "unknown" : v;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** Mod-loader runtime version, or "unknown" when absent. */
    public static String loaderVersion() {
        try {
            String v = Platform.loader().loaderVersion();
            return (v == null || v.isBlank()) ? "unknown" : v;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** Current Minecraft game version, or empty when it cannot be read. */
    public static String mcVersion() {
        try {
            return Platform.client().gameVersion();
        } catch (Throwable t) {
            return "";
        }
    }
}
