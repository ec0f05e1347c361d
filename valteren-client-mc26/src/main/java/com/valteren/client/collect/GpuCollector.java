package com.valteren.client.collect;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;

import org.lwjgl.opengl.GL11;

/**
 * 采集显卡信息（GL renderer / vendor / version），以及按配置附带的窗口与显示器信息。
 *
 * <p>GL 字符串只能在持有 GL 上下文的渲染线程上读取，因此由客户端 tick 调用
 * {@link #captureOnce()} 读一次并缓存；上报时 {@link #snapshot()} 只读缓存。
 */
public final class GpuCollector {

    private static final Gson GSON = new Gson();

    /** 只在渲染线程上读写。 */
    private static boolean attempted;

    private static volatile String renderer;
    private static volatile String vendor;
    private static volatile String version;

    private GpuCollector() {
    }

    /**
     * 在渲染线程上读取一次 GL 字符串；之后的调用直接返回。读取失败（无上下文、无本地库等）
     * 只记 debug 日志，值保持为 null，不会每 tick 重试。
     */
    public static void captureOnce() {
        if (attempted) {
            return;
        }
        attempted = true;
        try {
            renderer = clean(GL11.glGetString(GL11.GL_RENDERER));
            vendor = clean(GL11.glGetString(GL11.GL_VENDOR));
            version = clean(GL11.glGetString(GL11.GL_VERSION));
            Log.debug("已读取显卡信息: {} / {} / {}", renderer, vendor, version);
        } catch (Throwable t) {
            Log.debug("读取显卡信息失败: {}", t.toString());
        }
    }

    /**
     * 显卡信息（只含已知项），collect.displays 开启时附带 "window" 与 "displays"；
     * collect.gpu 关闭时返回 null。
     */
    public static JsonObject snapshot() {
        ClientConfig config = ClientConfig.get();
        if (!config.collect.gpu) {
            return null;
        }
        JsonObject gpu = new JsonObject();
        putIfKnown(gpu, "renderer", renderer);
        putIfKnown(gpu, "vendor", vendor);
        putIfKnown(gpu, "version", version);
        if (config.collect.displays && Platform.client() != null) {
            try {
                addIfKnown(gpu, "window", Platform.client().window());
                addIfKnown(gpu, "displays", Platform.client().displays());
            } catch (Throwable t) {
                Log.debug("读取窗口 / 显示器信息失败: {}", t.toString());
            }
        }
        return gpu;
    }

    /** 记录按字段写成 JSON，未知（null）的字段省略。 */
    private static void addIfKnown(JsonObject object, String key, Record value) {
        if (value != null) {
            object.add(key, GSON.toJsonTree(value));
        }
    }

    private static void putIfKnown(JsonObject object, String key, String value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
