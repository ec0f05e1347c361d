/*
 * Connects the NetApi interface to Fabric networking. It registers client-to-server announce and
 * report-chunk payload types and a server-to-client challenge type, then passes each received
 * challenge's JSON string to a caller-supplied handler. The send methods wrap JSON strings in
 * payload records, so registration should run first.
 */
package com.valteren.client.net;

import com.valteren.client.platform.NetApi;
import com.valteren.client.util.Log;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** 基于 Fabric API 的 PayloadTypeRegistry / ClientPlayNetworking 的实现。 */
public final class LegacyNetApi implements NetApi {

    @Override
    public void registerChallengeReceiver(Consumer<String> handler) {
        PayloadTypeRegistry.playC2S().register(AnnouncePayload.ID, AnnouncePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ReportChunkPayload.ID, ReportChunkPayload.CODEC);
        try {
            // The registry throws IllegalArgumentException when this ID is already registered;
            // catching it lets the receiver below still be installed.
            PayloadTypeRegistry.playS2C().register(ChallengePayload.ID, ChallengePayload.CODEC);
        } catch (IllegalArgumentException alreadyRegistered) {
            Log.debug("S2C 载荷类型已注册，跳过");
        }
        // Only the payload's JSON string reaches the handler; the networking context is dropped.
        ClientPlayNetworking.registerGlobalReceiver(ChallengePayload.ID,
                (payload, context) -> handler.accept(payload.json()));
    }

    @Override
    public void sendAnnounce(String json) {
        ClientPlayNetworking.send(new AnnouncePayload(json));
    }

    @Override
    public void sendReportChunk(String json) {
        ClientPlayNetworking.send(new ReportChunkPayload(json));
    }
}
