/*
 * Carries JSON strings as raw UTF-8 packet bodies over three channels built from ReportProtocol
 * constants. Incoming challenge packets are decoded and handed to the caller's handler on the
 * client thread. Announce messages and report chunks go out through one shared send helper. No
 * length prefix or framing is added, so each packet body is exactly one JSON string.
 */
package com.valteren.client.net;

import com.valteren.client.platform.NetApi;
import com.valteren.client.util.Log;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * {@link NetApi} 的旧版实现：把频道收发落到 Minecraft / Fabric {@code ClientPlayNetworking} 网络 API 上。
 *
 * <p>使用的频道为 {@code valteren:announce} / {@code valteren:challenge} /
 * {@code valteren:report}，需与服务端插件一致。
 */
public final class LegacyNetApi implements NetApi {

    @Override
    public void registerChallengeReceiver(Consumer<String> handler) {
        ClientPlayNetworking.registerGlobalReceiver(challengeChannel(), (client, packetHandler, buf, rs) -> {
            // Consumes every readable byte, so the sender must put nothing but the UTF-8 JSON in
            // the body.
            String json = buf.readBytes(buf.readableBytes()).toString(StandardCharsets.UTF_8);
            // 切回客户端主线程再交给业务层处理。
            client.execute(() -> handler.accept(json));
        });
    }

    @Override
    public void sendAnnounce(String json) {
        sendRaw(announceChannel(), json);
    }

    @Override
    public void sendReportChunk(String json) {
        sendRaw(reportChannel(), json);
    }

    /**
     * Any throwable during buffer building or sending is logged at debug level and dropped, so
     * callers never see a send failure.
     */
    private void sendRaw(class_2960 channel, String json) {
        try {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.writeBytes(json.getBytes(StandardCharsets.UTF_8));
            ClientPlayNetworking.send(channel, buf);
        } catch (Throwable t) {
            Log.debug("发送 {} 失败：{}", channel, t.toString());
        }
    }

    /**
     * Each call builds a new identifier from the same namespace and path constants.
     */
    private static class_2960 announceChannel() { return new class_2960(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_ANNOUNCE); }
    private static class_2960 challengeChannel() { return new class_2960(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_CHALLENGE); }
    private static class_2960 reportChannel() { return new class_2960(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_REPORT); }
}
