/*
 * Backs the CODEC of all three JSON payload records, so their wire form is exactly the UTF-8 text.
 */
package com.valteren.client.net;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * 自定义载荷共用的「直通字符串」编解码：读取/写出缓冲区全部字节，按 UTF-8
 * 还原为字符串。每个 JSON 包整体作为一个载荷，不引入分帧字段。
 */
public final class RawPayloadCodec {

    public static final class_9139<class_9129, String> RAW_STRING = new class_9139<class_9129, String>() {
        @Override
        public String decode(class_9129 buf) {
            // Takes every remaining readable byte, e.g. 5 readable bytes become one 5-byte string.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52979(bytes);
            // Malformed UTF-8 is replaced by this String constructor rather than thrown.
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public void encode(class_9129 buf, String value) {
            // No length is written; decode depends on the buffer ending where the text ends.
            buf.method_52983(value.getBytes(StandardCharsets.UTF_8));
        }
    };

    private RawPayloadCodec() {}
}
