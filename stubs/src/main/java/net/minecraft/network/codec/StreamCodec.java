// 替身（stand-in）：Minecraft 的 StreamCodec（Mojang 名），只含本模组调用的成员；即 class_9139。
package net.minecraft.network.codec;

import java.util.function.Function;

import net.minecraft.class_9139;

/** 包编解码器的 Mojang 名。 */
public interface StreamCodec<B, V> extends class_9139<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<B, V>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(buf, value);
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec, Function<C, T1> getter,
            Function<T1, C> factory) {
        class_9139<B, C> combined = class_9139.method_56434(codec, getter, factory);
        return of(combined::encode, combined::decode);
    }
}
