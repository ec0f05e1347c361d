package com.valteren.client.net;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * ValteRen 上报载荷（CustomPacketPayload，强类型 {@code type()}）。
 * <p>
 * 每个载荷都是一段 UTF-8 JSON 串，以原始字节写入，不带长度前缀。
 */
public final class ModernPayloads {

    private ModernPayloads() {
    }

    /** 模组 → 服务端宣告。 */
    public record Announce(String json) implements CustomPacketPayload {
        public static final Type<Announce> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_ANNOUNCE));
        public static final StreamCodec<RegistryFriendlyByteBuf, Announce> CODEC =
                StreamCodec.composite(RAW_STRING, Announce::json, Announce::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 服务端 → 模组挑战。 */
    public record Challenge(String json) implements CustomPacketPayload {
        public static final Type<Challenge> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_CHALLENGE));
        public static final StreamCodec<RegistryFriendlyByteBuf, Challenge> CODEC =
                StreamCodec.composite(RAW_STRING, Challenge::json, Challenge::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 模组 → 服务端 分块上报。 */
    public record ReportChunk(String json) implements CustomPacketPayload {
        public static final Type<ReportChunk> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath(ReportProtocol.NAMESPACE, ReportProtocol.CHANNEL_REPORT));
        public static final StreamCodec<RegistryFriendlyByteBuf, ReportChunk> CODEC =
                StreamCodec.composite(RAW_STRING, ReportChunk::json, ReportChunk::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** UTF-8 字符串编解码器：写入全部字节，读取时取缓冲区中剩余的全部字节。 */
    public static final StreamCodec<RegistryFriendlyByteBuf, String> RAW_STRING = StreamCodec.of(
            (buf, value) -> buf.writeBytes(value.getBytes(StandardCharsets.UTF_8)),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            });
}
