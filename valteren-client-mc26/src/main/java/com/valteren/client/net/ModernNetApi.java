package com.valteren.client.net;

import com.valteren.client.platform.NetApi;
import com.valteren.client.util.Log;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * 基于 CustomPacketPayload 的 {@link NetApi} 实现。
 * S2C 挑战载荷类型可能已被注册，因此用 try/catch 保护以免重复注册。
 */
public final class ModernNetApi implements NetApi {

    @Override
    public void registerChallengeReceiver(Consumer<String> onChallengeJson) {
        PayloadTypeRegistry.serverboundPlay().register(ModernPayloads.Announce.TYPE, ModernPayloads.Announce.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ModernPayloads.ReportChunk.TYPE, ModernPayloads.ReportChunk.CODEC);
        try {
            PayloadTypeRegistry.clientboundPlay().register(ModernPayloads.Challenge.TYPE, ModernPayloads.Challenge.CODEC);
        } catch (IllegalArgumentException alreadyRegistered) {
            Log.debug("S2C 载荷类型已注册，跳过");
        }
        ClientPlayNetworking.registerGlobalReceiver(ModernPayloads.Challenge.TYPE,
                (payload, ctx) -> onChallengeJson.accept(payload.json()));
    }

    @Override
    public void sendAnnounce(String json) { ClientPlayNetworking.send(new ModernPayloads.Announce(json)); }

    @Override
    public void sendReportChunk(String json) { ClientPlayNetworking.send(new ModernPayloads.ReportChunk(json)); }
}
