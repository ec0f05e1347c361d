/*
 * Upstream report payload holding one JSON string on the report channel; the record encodes its
 * text whole as given.
 */
package com.valteren.client.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** 上行：上报载荷。 */
public record ReportChunkPayload(String json) implements class_8710 {

    public static final class_8710.class_9154<ReportChunkPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_REPORT));

    public static final class_9139<class_9129, ReportChunkPayload> CODEC =
            class_9139.method_56434(RawPayloadCodec.RAW_STRING, ReportChunkPayload::json, ReportChunkPayload::new);

    /**
     * Returns the static ID so this payload is sent on the report channel built from the shared
     * namespace.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
