package com.valteren.client.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valteren.client.collect.HardwareCollector;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;
import com.valteren.client.util.SelfInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 上报握手状态机。
 * <p>
 * 发送 {@link ReportProtocol#CHANNEL_ANNOUNCE} 模组宣告，并按配置的次数与间隔重发，
 * 直到收到服务端挑战为止；收到挑战后取消待执行的重试。
 */
public final class Handshake {

    private static final Gson GSON = new Gson();

    private static final AtomicBoolean CHALLENGE_RECEIVED = new AtomicBoolean(false);

    /** 单线程调度器，用于宣告重试。 */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "valteren-handshake");
        t.setDaemon(true);
        return t;
    });

    private static volatile ScheduledFuture<?> pendingRetry;

    private static final Object RETRY_LOCK = new Object();

    private Handshake() {
    }

    /**
     * 重置握手状态并立即发送模组宣告；若仍未收到挑战，则按配置安排重试。
     */
    public static void start() {
        reset();
        if (!ClientConfig.get().enabled) {
            Log.info("ValteRen 上报已在配置中关闭");
            return;
        }
        // 在后台预热到服务器的路由；失败不影响握手。
        try {
            String address = Platform.client().serverAddress();
            if (address != null) HardwareCollector.warmRoute(address);
        } catch (Throwable ignored) { }

        announce(0);
    }

    /**
     * 若当前仍连着服务器，则重新走一遍握手。
     */
    public static void refreshIfConnected() {
        try {
            if (!Platform.client().connected()) return;
            Log.debug("后台探针就绪，重新上报以补全数据");
            start();
        } catch (Throwable t) {
            Log.debug("刷新上报失败：{}", t.toString());
        }
    }

    /** 重置挑战标志并中止待执行的重试。 */
    public static void reset() {
        CHALLENGE_RECEIVED.set(false);
        synchronized (RETRY_LOCK) {
            cancelPendingRetry();
        }
    }

    /** 在收到服务端挑战时调用 */
    public static void markChallengeReceived() {
        if (CHALLENGE_RECEIVED.compareAndSet(false, true)) {
            synchronized (RETRY_LOCK) {
                cancelPendingRetry();
            }
            Log.debug("已收到服务端挑战码");
        }
    }

    private static void cancelPendingRetry() {
        ScheduledFuture<?> f = pendingRetry;
        if (f != null) {
            f.cancel(false);
            pendingRetry = null;
        }
    }

    public static boolean isChallengeReceived() {
        return CHALLENGE_RECEIVED.get();
    }

    private static void announce(int attempt) {
        if (CHALLENGE_RECEIVED.get()) return;
        ClientConfig config = ClientConfig.get();
        try {
            JsonObject json = new JsonObject();
            json.addProperty("v", ReportProtocol.VERSION);
            json.addProperty("role", SelfInfo.ROLE_MOD);
            json.addProperty("id", "valteren");
            json.addProperty("label", SelfInfo.LABEL);
            json.addProperty("version", SelfInfo.version());
            json.addProperty("handler", SelfInfo.handler());
            json.addProperty("mc", SelfInfo.mcVersion());
            String payload = GSON.toJson(json);

            // 宣告在客户端线程上发出
            Platform.client().runOnClient(() -> {
                if (Platform.client().connected() && !CHALLENGE_RECEIVED.get()) {
                    Platform.net().sendAnnounce(payload);
                    Log.debug("已发送模组宣告（第 {} 次）", attempt + 1);
                }
            });

            synchronized (RETRY_LOCK) {
                if (attempt + 1 < Math.max(1, config.announceRetries)
                        && !CHALLENGE_RECEIVED.get()) {
                    cancelPendingRetry();
                    pendingRetry = SCHEDULER.schedule(() -> announce(attempt + 1),
                            Math.max(500L, config.announceRetryDelayMs), TimeUnit.MILLISECONDS);
                }
            }
        } catch (Throwable t) {
            Log.error("发送模组宣告失败", t);
        }
    }
}
