/*
 * Downstream challenge payload holding one JSON string; it is built the same way as the upstream
 * payloads and differs only in its channel.
 */
package com.valteren.client.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** 下行：服务端下发 challenge。 */
public record ChallengePayload(String json) implements class_8710 {

    public static final class_8710.class_9154<ChallengePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_CHALLENGE));

    /**
     * Decoding runs the raw string codec and then the record constructor, so a buffer with no
     * readable bytes yields an empty json string.
     */
    public static final class_9139<class_9129, ChallengePayload> CODEC =
            class_9139.method_56434(RawPayloadCodec.RAW_STRING, ChallengePayload::json, ChallengePayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
